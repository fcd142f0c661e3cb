/*
 * Base for typed variables: it holds a mutable current value, reports each change to the shared
 * variables listener, and offers protected typed readers. Each reader returns null unless the
 * declared type matches and the stored value casts to that Kotlin type, so subclasses can fall
 * back to their defaults.
 */
package io.userwise.userwise_sdk.variables

import io.userwise.userwise_sdk.UserWise

import java.util.Date

abstract class Variable(
    open val name: String,
    val type: VariableType,
    open val defaultValue: Any?
) {
    var currentValue: Any? = null

    fun updateCurrentValue(newValue: Any) {
        // The old value is captured first because the listener receives it, and it is null on the
        // first update.
        val oldValue = currentValue
        currentValue = newValue

        // This notifies on every call, even when the new value equals the old one, and does
        // nothing if no listener is set.
        UserWise.variables.variableListener?.onVariableValueChanged(this, oldValue)
    }

    protected fun getString(): String? {
        if (type != VariableType.STRING) {
            return null
        }

        return currentValue as? String
    }

    protected fun getInteger(): Int? {
        if (type != VariableType.INTEGER) {
            return null
        }

        return currentValue as? Int
    }

    protected fun getFloat(): Float? {
        if (type != VariableType.FLOAT) {
            return null
        }

        return currentValue as? Float
    }

    protected fun getDateTime(): Date? {
        if (type != VariableType.DATETIME) {
            return null
        }

        return currentValue as? Date
    }

    protected fun getBoolean(): Boolean? {
        if (type != VariableType.BOOLEAN) {
            return null
        }

        return currentValue as? Boolean
    }

    /**
     * FILE variables keep a String id as their current value, not a File.
     */
    protected fun getUWFileId(): String? {
        if (type != VariableType.FILE) {
            return null
        }

        return currentValue as? String
    }
}
