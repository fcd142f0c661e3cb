/*
 * Checks the SDK's variables against the stub back end. content() gives every test one active
 * group, g1, that overrides each defined variable. For tests whose name starts with upcoming, it
 * also adds later groups that change lives over time. Each test defines variables, starts a
 * session and waits on the onVariablesLoaded calls recorded in loaded before reading values. The
 * first test also switches userId to show that a failed load falls back to the cache of the user
 * that is set, so the values read depend on which user that is.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import io.userwise.userwise_sdk.variables.BooleanVariable
import io.userwise.userwise_sdk.variables.DateTimeVariable
import io.userwise.userwise_sdk.variables.FileVariable
import io.userwise.userwise_sdk.variables.FloatVariable
import io.userwise.userwise_sdk.variables.IntegerVariable
import io.userwise.userwise_sdk.variables.StringVariable
import io.userwise.userwise_sdk.variables.VariableRedefinitionException
import io.userwise.userwise_sdk.variables.VariablesEventListener
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import stub.backend.StubBackend

/** Variables: defined by the app, valued by the back end's active groups, cached, scheduled. */
class VariablesTest : SdkTest() {
    /**
     * Keys are built once, when the properties are initialized, so they keep the first userId even
     * after the test changes userId.
     */
    private fun name(short: String) = "$short-$userId"
    private val loaded = mutableListOf<Boolean>()
    private val string = StringVariable(name("title"), "Hello")
    private val integer = IntegerVariable(name("lives"), 3)
    private val float = FloatVariable(name("speed"), 1f)
    private val boolean = BooleanVariable(name("sale"), false)
    private val dateTime = DateTimeVariable(name("deadline"), Date(0))
    private val file = FileVariable(name("banner"), null)
    private val extra = IntegerVariable(name("extra"), 42)

    @get:Rule
    val testName = TestName()

    override fun content(): JSONObject {
        val groups = JSONArray().put(JSONObject().put("id", "g1").put("start_at", "2020-01-01T00:00:00Z").put("variables", JSONObject()
            .put(string.name, "Welcome").put(integer.name, 5).put(float.name, 2.5).put(boolean.name, true)
            .put(dateTime.name, "2030-01-02T03:04:05Z").put(file.name, "media-9")))
        if (testName.methodName.startsWith("upcoming")) {
            // g1 has no end_at and g2 and g3 come after it in the array, so
            // StubBackend.currentVariables writes their lives last. That gives 99 while g2 is
            // active and 5 again after g2 ends. It then gives 7 once g3 starts, and for good,
            // since g3 has no end_at.
            groups.put(JSONObject().put("id", "g2").put("start_at", inSeconds(4)).put("end_at", inSeconds(6))
                .put("start_at_tz", "utc").put("variables", JSONObject().put(integer.name, 99)))
                .put(JSONObject().put("id", "g3").put("start_at", inSeconds(8)).put("start_at_tz", "utc").put("variables", JSONObject().put(integer.name, 7)))
        }
        return JSONObject().put("api_keys", JSONArray().put(apiKey)).put("variable_groups", groups)
    }

    private fun listen() {
        UserWise.variables.variableListener = object : VariablesEventListener {
            override fun onVariablesLoaded(fromCache: Boolean) { loaded.add(fromCache) }
        }
    }

    @Test
    fun definedVariablesReadTheBackEndsValuesAndFallBackToTheCache() {
        UserWise.variables.defineVariables(arrayOf(string, integer, float, boolean, dateTime, file))
        UserWise.variables.defineVariable(extra)
        // A second definition under a name already taken throws even with a different default, and
        // the lookup below still returns the first instance.
        assertThrows(VariableRedefinitionException::class.java) { UserWise.variables.defineVariable(IntegerVariable(integer.name, 0)) }
        assertSame(integer, UserWise.variables.getVariableDefinition<IntegerVariable>(integer.name))
        assertTrue(UserWise.variables.getAllVariables().containsAll(listOf(string, integer, extra)))

        listen()
        startSession()
        idleUntil("the values") { loaded == listOf(false) }
        assertEquals("Welcome", string.value)
        assertEquals(5, integer.value)
        assertEquals(2.5f, float.value)
        assertEquals(true, boolean.getValue())
        assertEquals(DateTimeUtils.dateFromISO8601("2030-01-02T03:04:05Z"), dateTime.value)
        assertEquals("media-9", file.fileId)
        assertEquals(42, extra.value)
        // Only extra's definition reaches the back end; the six defined through the array must not
        // appear among its variableDefinitions.
        idleUntil("the new definition") { StubBackend.variableDefinitions.containsKey(extra.name) }
        assertTrue(listOf(string, integer, float, boolean, dateTime, file).none { StubBackend.variableDefinitions.containsKey(it.name) })
        assertEquals("integer", StubBackend.variableDefinitions[extra.name]!!.getString("data_type"))
        UserWise.onStop()

        val firstUser = userId
        userId = "other-$firstUser"
        UserWise.userId = userId
        // StubBackend answers 503 to any path containing this, so the load falls back to the new
        // user's cache, which is empty. The result is onVariablesLoaded(true) and the defaults.
        StubBackend.failing.add("/variables/")
        startSession()
        idleUntil("the defaults from an empty cache") { loaded == listOf(false, true) }
        assertEquals(3, integer.value)
        assertEquals("Hello", string.value)
        UserWise.onStop()

        // failing is not cleared here, so this session also fails and reads the cache left by the
        // first user's session: the back-end values, with fromCache true.
        userId = firstUser
        UserWise.userId = userId
        startSession()
        idleUntil("the cached values") { loaded == listOf(false, true, true) }
        assertEquals(5, integer.value)
        assertEquals(2.5f, float.value)
        assertEquals("Welcome", string.value)
        assertEquals(DateTimeUtils.dateFromISO8601("2030-01-02T03:04:05Z"), dateTime.value)
    }

    @Test
    fun upcomingVariableGroupReloadsTheValuesWhenItStartsAndEnds() {
        UserWise.variables.defineVariable(integer)
        listen()
        startSession()
        idleUntil("the values") { loaded.size == 1 }
        assertEquals(5, integer.value)
        idleUntil("the group's start") { integer.value == 99 }
        // Back at 5 after g2's end, with one more load at its start and one at its end, three in
        // all.
        idleUntil("the group's end") { integer.value == 5 && loaded.size == 3 }
        idleUntil("the start of a group with no end") { integer.value == 7 }
    }
}
