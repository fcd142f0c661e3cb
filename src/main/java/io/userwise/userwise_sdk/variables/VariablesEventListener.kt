package io.userwise.userwise_sdk.variables

/**
 * Both callbacks have empty defaults, so implementers override only what they need.
 */
interface VariablesEventListener {
    /**
     * Indicates that the value of a variable has changed.
     */
    fun onVariableValueChanged(
        variable: Variable,
        previousValue: Any?
    ) {}

    /**
     * Indicates that the SDK has finished loading the variables.
     */
    fun onVariablesLoaded(wasStoredDataAvailable: Boolean) {}
}
