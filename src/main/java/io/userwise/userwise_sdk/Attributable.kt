package io.userwise.userwise_sdk

/**
 * A named, typed value that trigger logic can test: player attributes, event attributes and
 * region metadata.
 */
interface Attributable {
    val name: String
    val dataType: AttributableDataType
    val value: Any
}
