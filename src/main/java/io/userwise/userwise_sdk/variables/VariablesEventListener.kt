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
     * Indicates that the SDK has finished loading the variables; fromCache is true only when a
     * failed request fell back to the cache.
     */
    fun onVariablesLoaded(fromCache: Boolean) {}
}
