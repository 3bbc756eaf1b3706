// Stand-in for the Glass Development Kit (not served by any registry): the touchpad gestures GestureDetector reports.
package com.google.android.glass.touchpad;

public enum Gesture {
	TAP, SWIPE_LEFT, SWIPE_RIGHT, SWIPE_DOWN
}
