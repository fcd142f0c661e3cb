package io.userwise.userwise_sdk.variables

/**
 * The raw type string is what the API sends and receives as a variable's data_type.
 */
enum class VariableType(val type: String) {
    STRING("string"),
    INTEGER("integer"),
    FLOAT("float"),
    BOOLEAN("boolean"),
    FILE("file"),
    DATETIME("datetime");
}
