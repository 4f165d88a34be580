/*
 * Stand-in for the analytics client library and the server it reports to, which can't be had
 * here. It keeps the activation state and queues the registered data; a flush stands for the send
 * and prints the queued data as one line of JSON to standard output.
 */
package com.st.library.analyticscore;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONObject;

public class AnalyticsAPI {

    private static ToolID tool;
    private static String version = "";
    private static AnalyticsState state = AnalyticsState.DISABLED;
    private static final JSONObject queue = new JSONObject();

    public static void initialize(ToolID toolId, String sVersion, boolean isRelease, String sDataPath) {
        tool = toolId;
        version = sVersion;
        try {
            Preferences.userRoot().node("/com/st/library/analyticscore").flush();
        } catch (BackingStoreException e) {
            System.out.println("[AnalyticsAPI] unable to create the preferences: " + e.getMessage());
        }
    }

    public static void enable() {
        state = AnalyticsState.ENABLED;
    }

    public static void disable() {
        state = AnalyticsState.DISABLED;
    }

    public static AnalyticsState getActivationState() {
        return state;
    }

    public static void registerData(String sKey, String sValue) {
        queue.put(sKey, sValue);
    }

    public static void flushAnalyticsData() {
        System.out.println("[AnalyticsAPI] sent " + queue);
        queue.clear();
    }

    public static void checkAnalyticsUpdater() {
        System.out.println("[AnalyticsAPI] synchronized " + tool + " " + version + " " + state);
    }
}
