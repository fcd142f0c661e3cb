/*
 * Sends messages to a java.util.logging logger named UserWiseSDK, only when UserWise.debugMode is
 * on and the message is not marked silent.
 */
package io.userwise.userwise_sdk.internal.utils

import io.userwise.userwise_sdk.UserWise

internal object Logger {
    val logger: java.util.logging.Logger = java.util.logging.Logger.getLogger("UserWiseSDK")

    internal fun log(message: String, silent: Boolean = false) {
        if (UserWise.debugMode && !silent) {
            logger.info(message)
        }
    }
}
