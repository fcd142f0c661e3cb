/*
 * String variable whose value is the current String, or defaultValue when it is absent.
 */
package io.userwise.userwise_sdk.variables

data class StringVariable internal constructor(
    override val name: String,
    override val defaultValue: String,
): Variable(name, VariableType.STRING, defaultValue) {
    val value get(): String {
        return getString() ?: defaultValue
    }
}
