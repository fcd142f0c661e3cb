package io.userwise.userwise_sdk.internal.utils

import io.userwise.userwise_sdk.UserWise

/**
 * Where API requests go, read at each request from UserWise's overrides.
 */
internal object APIConfiguration {
    val API_SCHEME: String get() = UserWise.httpSchemeOverride ?: "https"

    val API_HOST: String get() = UserWise.hostOverride ?: "app.vendor.example"
}
