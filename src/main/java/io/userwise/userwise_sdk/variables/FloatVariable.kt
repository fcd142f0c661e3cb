/*
 * Float variable whose value is the current Float, or defaultValue when it is absent.
 */
package io.userwise.userwise_sdk.variables

data class FloatVariable internal constructor(
    override val name: String,
    override val defaultValue: Float,
) : Variable(name, VariableType.FLOAT, defaultValue) {
    val value get(): Float {
        return getFloat() ?: defaultValue
    }
}
