/*
 * Immutable record of a named media variant: its maximum dimensions and URL.
 */
package io.userwise.userwise_sdk

data class MediaVariant(
    val variantName: String,
    val maxHeight: Int,
    val maxWidth: Int,
    val url: String,
)
