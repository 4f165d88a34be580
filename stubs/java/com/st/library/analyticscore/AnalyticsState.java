/*
 * Stand-in for the analytics client library's activation states; the library can't be had here.
 */
package com.st.library.analyticscore;

public enum AnalyticsState {
    ENABLED,
    DISABLED
}
