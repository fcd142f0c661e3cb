/*
 * Maps each attribute data type to the lowercase string it serializes as, and parses such strings
 * back.
 */
package io.userwise.userwise_sdk

enum class AttributableDataType(val rawValue: String) {
    STRING("string"),
    BOOLEAN("boolean"),
    INTEGER("integer"),
    FLOAT("float"),
    DATETIME("datetime");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "String" or any unknown value returns null
         * instead of throwing.
         */
        fun fromString(rawValue: String): AttributableDataType? {
            return when (rawValue) {
                STRING.rawValue -> STRING;
                BOOLEAN.rawValue -> BOOLEAN;
                INTEGER.rawValue -> INTEGER;
                FLOAT.rawValue -> FLOAT;
                DATETIME.rawValue -> DATETIME;
                else -> null;
            }
        }
    }
}
