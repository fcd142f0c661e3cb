/*
 * Process-wide splash logo and colours, replaced through the setters.
 * SurveyWebViewActivity.buildSplash reads them when each survey activity is created, so a change
 * affects only later surveys.
 */
package io.userwise.userwise_sdk.surveys.internal.views

import android.graphics.Color
import android.graphics.drawable.Drawable

/**
 * The look of the splash that SurveyWebViewActivity shows while the survey page loads.
 */
internal object SurveySplashScreenStyles {
    /**
     * Stays null until setLogo is called, and buildSplash then leaves the image out.
     */
    var splashLogo: Drawable? = null
        private set
    var primaryColor: Int = Color.rgb(0x1E, 0x88, 0xE5)
        private set
    var splashScreenBackgroundColor: Int = Color.WHITE
        private set

    fun setLogo(logo: Drawable) {
        splashLogo = logo
    }

    fun setPrimaryColor(color: Int) {
        primaryColor = color
    }

    fun setSplashScreenBackgroundColor(color: Int) {
        splashScreenBackgroundColor = color
    }
}
