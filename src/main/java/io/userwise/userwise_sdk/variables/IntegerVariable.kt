/*
 * Integer variable whose value is the current Int, or defaultValue when it is absent.
 */
package io.userwise.userwise_sdk.variables

data class IntegerVariable internal constructor(
    override val name: String,
    override val defaultValue: Int,
): Variable(name, VariableType.INTEGER, defaultValue) {
    val value get(): Int {
        return getInteger() ?: defaultValue
    }
}
