/*
 * Callback for a short and a long press of the home key.
 */
package com.obvilio.radioparsifal.Utility;

public interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}
