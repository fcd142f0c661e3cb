/*
 * Holds one media item's metadata plus a list of variants filled through addVariant.
 */
package io.userwise.userwise_sdk

data class MediaInfo (
    val mediaId: String,
    val name: String,
    val contentType: String,
    val byteSize: Int,
    val url: String,
) {
    /**
     * Declared in the class body, so equals, hashCode and copy ignore it.
     */
    val variants = mutableListOf<MediaVariant>();

    internal fun addVariant(variant: MediaVariant) {
        variants.add(variant);
    }
}
