/*
 * Repeats the touch-target and radius numbers as Int compile-time constants.
 */
package com.example.placeholder.ui.theme

object AppTokenValues {
    /**
     * Nothing links these constants to the Dp values, so each change must be made in both places.
     */
    const val GridDp = 4
    const val MinimumTouchTargetDp = 44
    const val ComfortableTouchTargetDp = 48
    const val RadiusXsDp = 6
    const val RadiusSmDp = 10
    const val RadiusMdDp = 14
    const val RadiusLgDp = 20
    const val RadiusFullDp = 999
}
