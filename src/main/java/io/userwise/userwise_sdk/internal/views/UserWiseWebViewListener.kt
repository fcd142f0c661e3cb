/*
 * Two callbacks report whether a web page finished loading or failed.
 */
package io.userwise.userwise_sdk.internal.views

internal interface UserWiseWebViewListener {
    fun didPageLoadSuccessfully()
    fun didPageLoadFail()
}
