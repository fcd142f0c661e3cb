/*
 * Boolean variable whose getValue returns the current Boolean, or defaultValue when none is set.
 */
package io.userwise.userwise_sdk.variables

data class BooleanVariable internal constructor(
    override val name: String,
    override val defaultValue: Boolean,
) : Variable(name, VariableType.BOOLEAN, defaultValue) {
    fun getValue(): Boolean {
        return getBoolean() ?: defaultValue
    }
}
