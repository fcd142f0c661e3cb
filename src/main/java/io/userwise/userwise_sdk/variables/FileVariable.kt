/*
 * Exposes a file variable's id, read from a String current value, without any default fallback.
 */
package io.userwise.userwise_sdk.variables

import java.io.File

data class FileVariable internal constructor(
    override val name: String,
    override val defaultValue: File?,
) : Variable(name, VariableType.FILE, defaultValue) {
    val fileId: String? get() = getUWFileId()

}
