/*
 * A color counts as light when its luminance, from 0 to 1, is at least 0.7; otherwise it is dark.
 */
package io.userwise.userwise_sdk.internal.utils

import androidx.core.graphics.ColorUtils

internal fun isColorLight(color: Int): Boolean =  ColorUtils.calculateLuminance(color) >= 0.7

internal fun isColorDark(color: Int): Boolean =  !isColorLight(color)
