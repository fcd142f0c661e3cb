/*
 * Keeps a name-keyed registry of typed variables that the host app defines, and fills their
 * current values when the UserWise session initializes. Values come from the API when the request
 * succeeds. Otherwise they come, at most once per flag reset, from a SharedPreferences file keyed
 * by user id. After an API load and on every stop, the current values are written back to that
 * file. Upcoming variable groups are fetched alongside and passed to the schedulable content
 * controller, and any group activation or deactivation triggers a full reload. Variables must
 * already be defined when a load callback runs for them to receive values.
 */
package io.userwise.userwise_sdk.variables

import android.content.Context
import android.content.SharedPreferences
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Module whose constructor subscribes to UserWise lifecycle events through the init block, so
 * loading starts without further calls.
 */
class VariablesModule(
    private val userWise : UserWise,
    sessionData: SessionData
) : Module {
    override fun getModuleName(): String {
        return "VariablesModule"
    }

    /**
     * Names are unique because defineVariable rejects repeats. HashMap order is unspecified, so
     * getAllVariables returns no fixed order.
     */
    private val variables : HashMap<String, Variable> = HashMap()
    private val apiRequestor : APIRequestor = APIRequestor(sessionData)
    var variableListener : VariablesEventListener? = null
    /**
     * Set by setVariablesFromCache and cleared by a start without an initialized session; it gates
     * the cache fallback in loadVariablesFromAPI.
     */
    private var hasCacheBeenLoaded = false

    init {
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(isSessionInitialized: Boolean) {
                // A start within a session keeps the flag, so a cache load from earlier in the
                // session is not repeated.
                if (!isSessionInitialized) {
                    hasCacheBeenLoaded = false;
                }
            }
            override fun onStop() {
                commitToCache()
            }

            // Both requests are issued back to back, and their callbacks may complete in either
            // order.
            override fun onSessionInitialized(sessionId: String) {
                loadVariablesFromAPI()
                loadUpcomingVariableGroupsFromAPI()
            }
        })
    }

    fun getAllVariables() : List<Variable> {
        return variables.values.toList()
    }

    /**
     * With an erased T, the cast is unchecked, so a wrong type argument fails where the caller
     * uses the result, not here. An undefined name gives null.
     */
    fun <T : Variable?> getVariableDefinition(name: String): T? {
        return variables[name] as? T
    }

    /**
     * Activation schedules the group's end if it has one, then reloads every variable from the
     * API.
     */
    internal fun setUpcomingVariableGroupAsActive(variableGroup: VariableGroup) {
        removeVariableGroupFromUpcoming(variableGroup)
        addVariableGroupAsActive(variableGroup)
    }

    internal fun removeVariableGroupFromUpcoming(variableGroup : VariableGroup) {

    }

    internal fun addVariableGroupAsActive(variableGroup: VariableGroup) {
        // Only groups with an end time are scheduled to end; every group reloads the values.
        if (variableGroup.endAtTime != null) {
            userWise.schedulableContentController.addEndingSchedulable(variableGroup)
        }
        loadVariablesFromAPI()
    }

    /**
     * Reloads all values from the API instead of undoing only this group's values.
     */
    internal fun removeVariableGroupFromActive(variableGroup: VariableGroup) {
        loadVariablesFromAPI()
    }

    internal fun addVariableGroupAsUpcoming(variableGroup: VariableGroup) {
        // Groups without a start time are not scheduled.
        if (variableGroup.startAtTime != null) {
            userWise.schedulableContentController.addUpcomingSchedulable(variableGroup)
        }
    }

    /**
     * Variables are defined in array order. A duplicate throws partway through, and the variables
     * before it stay defined.
     */
    fun defineVariables(variables: Array<out Variable>){
        for (variable in variables) {
            defineVariable(variable)
        }
    }

    /**
     * Throws VariableRedefinitionException when the name is already registered; otherwise stores
     * and returns the same instance.
     */
    fun defineVariable(variable: Variable): Variable {
        if (this.variables[variable.name] != null) {
            throw VariableRedefinitionException("A variable named " + variable.name + " has already been defined.")
        }
        this.variables[variable.name] = variable
        return variable
    }

    private fun loadVariablesFromAPI() {
        apiRequestor.getCurrentVariables { apiResponse ->
            if ((!apiResponse.isError) && (apiResponse.data != null)) {
                setVariablesFromAPI(apiResponse.data)
            } else {
                // The cache is read at most once until a start without a session clears the
                // flag, so repeated failures do not overwrite values already loaded.
                if (!hasCacheBeenLoaded) {
                    setVariablesFromCache()
                }
            }
        }
    }

    private fun loadUpcomingVariableGroupsFromAPI() {
        apiRequestor.getUpcomingVariableGroups { apiResponse ->
            if ((!apiResponse.isError) && (apiResponse.data != null)) {
                // A missing "variable_groups" key becomes an empty array, and then 0..-1 is an
                // empty range, so no groups are added.
                val variableGroups = apiResponse.data.optJSONArray("variable_groups") ?: JSONArray()
                for (i in 0..variableGroups.length()-1) {
                    // Non-object entries and objects that VariableGroup.fromJSONObject turns into
                    // null are skipped silently.
                    val variableGroupObject = variableGroups.optJSONObject(i)
                    if (variableGroupObject != null) {
                        val varGroup = VariableGroup.fromJSONObject(variableGroupObject)
                        if (varGroup != null) {
                            addVariableGroupAsUpcoming(varGroup)
                        }
                    }
                }
            }
        }
    }

    private fun setVariablesFromAPI(json: JSONObject) {
        var unknownVariables = ArrayList<Variable>()
        for (entry in variables.entries){
            // Every value is first reset to its default, so variables absent from the response end
            // up at the default. For example, with a and b defined and a response of {"a":5}, a
            // becomes 5, b gets its default, and b is sent as an unknown definition.
            entry.value.currentValue = entry.value.defaultValue
            if (!json.has(entry.value.name)) {
                unknownVariables.add(entry.value);
                continue
            }
            entry.value.currentValue =  when(entry.value.type) {
                VariableType.STRING ->
                    json.optString(entry.value.name)
                // For a present key whose value has the wrong JSON type, org.json falls back to 0
                // for optInt, NaN for optDouble and false for optBoolean.
                VariableType.INTEGER ->
                    json.optInt(entry.value.name)
                VariableType.FLOAT ->
                    json.optDouble(entry.value.name).toFloat()
                VariableType.BOOLEAN ->
                    json.optBoolean(entry.value.name)
                VariableType.FILE ->
                    json.optString(entry.value.name)
                VariableType.DATETIME -> {
                    val iso8601 = json.optString(entry.value.name)
                    // An empty string yields null rather than a parse attempt.
                    if (iso8601.isEmpty()) {
                        null
                    } else {
                        DateTimeUtils.dateFromISO8601(iso8601)
                    }
                }
            }
        }
        if (unknownVariables.size>0){
            updateVariableDefinitions(unknownVariables)
        }
        // false marks values that came from the API; the cache path passes true.
        variableListener?.onVariablesLoaded(false)
        commitToCache()
        return
    }

    private fun setVariablesFromCache() {
        // When there is no context, sharedPrefs is null and each safe call sets the value to null
        // instead of the default.
        hasCacheBeenLoaded = true
        val sharedPrefs = getSharedPrefs()
        for (entry in variables.entries){
            entry.value.currentValue = when(entry.value.type) {
                VariableType.STRING ->
                    sharedPrefs?.getString(entry.value.name, (entry.value as StringVariable).defaultValue)
                VariableType.INTEGER ->
                    sharedPrefs?.getInt(entry.value.name, (entry.value as IntegerVariable).defaultValue)
                VariableType.FLOAT ->
                    sharedPrefs?.getFloat(entry.value.name, (entry.value as FloatVariable).defaultValue)
                VariableType.BOOLEAN ->
                    sharedPrefs?.getBoolean(entry.value.name, (entry.value as BooleanVariable).defaultValue)
                VariableType.FILE ->
                    sharedPrefs?.getString(entry.value.name, null)
                VariableType.DATETIME -> {
                    val iso8601 = sharedPrefs?.getString(entry.value.name, null)
                    if (iso8601 != null) {
                        DateTimeUtils.dateFromISO8601(iso8601)
                    } else {
                        null
                    }
                }
            }
        }
        variableListener?.onVariablesLoaded(true)
    }

    private fun updateVariableDefinitions(variables: List<Variable>) {
        // The response is not used; the definitions are sent in the background.
        apiRequestor.setVariableDefinitions(variables) { apiResponse -> //Just wait for this to finish independently, though how it goes, doesn't matter
            if (apiResponse.isError) {
            }
        }

    }

    /**
     * Stores the fields that setVariablesFromCache reads back: fileId for FILE and the iso8601
     * string for DATETIME. apply writes to disk asynchronously. With no context, nothing is
     * written.
     */
    internal fun commitToCache() {
        val sharedPrefs = getSharedPrefs()
        val editor = sharedPrefs?.edit()
        for (entry in variables.entries){
            when(entry.value.type) {
                VariableType.STRING -> editor?.putString(entry.value.name, (entry.value as StringVariable).value)
                VariableType.INTEGER -> editor?.putInt(entry.value.name, (entry.value as IntegerVariable).value)
                VariableType.FLOAT -> editor?.putFloat(entry.value.name, (entry.value as FloatVariable).value)
                VariableType.BOOLEAN -> editor?.putBoolean(entry.value.name, (entry.value as BooleanVariable).getValue())
                VariableType.FILE -> editor?.putString(entry.value.name, (entry.value as FileVariable).fileId)
                VariableType.DATETIME -> editor?.putString(entry.value.name, (entry.value as DateTimeVariable).iso8601)
            }
        }
        editor?.apply()

    }

    /**
     * The file name includes userId, so each user gets a separate cache; the method returns null
     * while UserWise has no context.
     */
    private fun getSharedPrefs() : SharedPreferences? {
        val context = userWise.context
        if (context != null) {
            return context.getSharedPreferences(
                "userwise_variables_" + userWise.userId,
                Context.MODE_PRIVATE
            )
        }
        return null
    }

}
