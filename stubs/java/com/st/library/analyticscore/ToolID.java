/*
 * Stand-in for the analytics client library's tool identifiers; the library can't be had here.
 */
package com.st.library.analyticscore;

public enum ToolID {
    STM32CUBEPRG
}
