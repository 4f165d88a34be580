/*
 * Tests AnalyticsManager against real files rather than mocks. These are the Java user-preferences
 * store under the home folder, a property list under Library/Preferences, and the JSON files in
 * the programmer's Analytics folder. Sending is checked by capturing System.out and counting the
 * lines the analytics library prints for each message. Tests share this on-disk state and run in
 * no set order, so each one that needs a given status sets it itself through analytics().
 */
package com.st.Analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsState;
import com.st.updaterManager.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Analytics start-up, preferences and the tracked data. */
class AnalyticsManagerTest {

    /**
     * The user-preferences file for the analyticscore package, which the preference test deletes
     * and then reads as text.
     */
    private static final Path PREFS = Path.of(SystemUtils.USER_HOME, ".java/.userPrefs/com/st/library/analyticscore/prefs.xml");
    private static final Path ANALYTICS = Path.of(Utility.getProgrammerPath(), "Analytics");
    private static final Path BACKUP = ANALYTICS.resolve("Backup.json");

    @BeforeAll
    static void programmerFolder() {
        // Runs once before all tests: points the bin path, makes sure the Analytics folder exists,
        // and initialises analytics once.
        Utility.cubeProgrammerBinPath = new File("bin").getAbsolutePath();
        ANALYTICS.toFile().mkdirs();
        AnalyticsManager.initAnalytics();
    }

    /**
     * Sets the enable status, marks the server flag ENABLED, then initialises again, so the
     * activation state is re-read from the updated preferences.
     */
    private static void analytics(String sStatus) {
        AnalyticsManager.setAnalyticsStatus(sStatus);
        AnalyticsManager.updatePreferenceFile("isServerEnableSTM32CUBEPRG1.0.0", "ENABLED");
        AnalyticsManager.initAnalytics();
    }

    /**
     * Swaps System.out for an auto-flushing buffer. The finally block puts the console back even
     * if the runnable throws, and the buffer's text is returned.
     */
    private static String printed(Runnable runnable) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            runnable.run();
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    /**
     * Counts one line per message actually sent.
     */
    private static long sent(String output) {
        return output.lines().filter(l -> l.startsWith("[AnalyticsAPI] sent")).count();
    }

    @Test
    void initAnalyticsFollowsThePreference() {
        analytics("ENABLED");
        assertEquals(AnalyticsState.ENABLED, AnalyticsAPI.getActivationState());
        // When enabled, the sync prints a line holding the product, its version and ENABLED. When
        // disabled, it prints nothing at all.
        assertTrue(printed(AnalyticsManager::synchronizeAnalyticsWithUpdater).contains("STM32CUBEPRG 1.0.0 ENABLED"));
        analytics("DISABLED");
        assertEquals(AnalyticsState.DISABLED, AnalyticsAPI.getActivationState());
        assertEquals("", printed(AnalyticsManager::synchronizeAnalyticsWithUpdater));
    }

    @Test
    void preferencesAreWrittenAndReadBack() throws Exception {
        Files.deleteIfExists(PREFS);
        AnalyticsManager.setAnalyticsStatus("ENABLED");
        AnalyticsManager.setAskAgainStatus("true");
        assertTrue(AnalyticsManager.isAnalyticsEnabled());
        assertEquals("true", AnalyticsManager.askAgainStatus());
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        assertFalse(AnalyticsManager.isAnalyticsEnabled());
        // Splitting on the key and taking the part count minus one counts how often the key
        // appears. "a K b" gives two parts, so one occurrence, which shows the second status write
        // replaced the entry instead of adding another.
        assertEquals(1, Files.readString(PREFS).split("isEnableSTM32CUBEPRG1.0.0").length - 1);

        // The status key still counts as present after it was set to DISABLED. For isCliEnable,
        // however, the answer follows the stored value.
        assertTrue(AnalyticsManager.isAnalyticsEnabledKeyExists("isEnableSTM32CUBEPRG"));
        AnalyticsManager.updatePreferenceFile("isCliEnable", "DISABLED");
        assertFalse(AnalyticsManager.isAnalyticsEnabledKeyExists("isCliEnable"));
        AnalyticsManager.updatePreferenceFile("isCliEnable", "ENABLED");
        assertTrue(AnalyticsManager.isAnalyticsEnabledKeyExists("isCliEnable"));
    }

    @Test
    void propertyListRoundTrip() throws Exception {
        Path plist = Path.of(SystemUtils.USER_HOME, "Library/Preferences/com.st.library.plist");
        Files.createDirectories(plist.getParent());
        Files.deleteIfExists(plist);
        // With no property list on disk, reading a key gives null instead of throwing.
        assertNull(AnalyticsManager.parsePropertyListFile("DO_NOT_ASK_ME_AGAIN"));
        AnalyticsManager.createPropertylistFile();
        AnalyticsManager.updatePropertyListFile("DO_NOT_ASK_ME_AGAIN", "true");
        assertEquals("true", AnalyticsManager.parsePropertyListFile("DO_NOT_ASK_ME_AGAIN"));
    }

    @Test
    void guiRequestsAreBackedUpOnce() throws Exception {
        analytics("ENABLED");
        Files.deleteIfExists(BACKUP);
        // Sending the same request twice stores it once, as Request1. The backup also records the
        // GUI mode.
        AnalyticsManager.sendGuiRequest("series", "U5", false);
        AnalyticsManager.sendGuiRequest("series", "U5", false);
        JSONObject backup = new JSONObject(Files.readString(BACKUP));
        assertEquals("GUI", backup.getString("CubePRG_GI_PRGMode"));
        assertEquals("{\"Request1\":{\"series\":\"U5\"}}", backup.getJSONObject("Requests").toString());
        // A different request is added under the next number, Request2.
        AnalyticsManager.sendGuiRequest("series", "WBA", false);
        assertEquals("WBA", new JSONObject(Files.readString(BACKUP)).getJSONObject("Requests")
                .getJSONObject("Request2").getString("series"));

        // With analytics disabled, a GUI request writes no backup file at all.
        analytics("DISABLED");
        Files.delete(BACKUP);
        AnalyticsManager.sendGuiRequest("series", "U5", false);
        assertFalse(Files.exists(BACKUP));
    }

    @Test
    void saveBackupFileKeepsTheTrackedData() throws Exception {
        Files.deleteIfExists(BACKUP);
        // Each save writes the data gathered since the previous one as a new RequestN. Two saves
        // therefore give two separate requests, not one merged entry.
        AnalyticsManager.saveAnalyticsBackupData("series", "U5");
        AnalyticsManager.saveBackupFile();
        AnalyticsManager.saveAnalyticsBackupData("CubePRG_SI_DeviceID", "0x482");
        AnalyticsManager.saveBackupFile();
        JSONObject requests = new JSONObject(Files.readString(BACKUP)).getJSONObject("Requests");
        assertEquals("U5", requests.getJSONObject("Request1").getString("series"));
        assertEquals("0x482", requests.getJSONObject("Request2").getString("CubePRG_SI_DeviceID"));
        assertEquals(2, requests.length());
    }

    @Test
    void cliRequestsAreSentOneBatchEachThenEmptied() throws Exception {
        analytics("ENABLED");
        Path tracked = ANALYTICS.resolve("TrackedData.json");
        // Both requests are sent, one message each, and each message is tagged with CLI mode. The
        // file is then emptied to zero bytes but kept, so a second call finds nothing to send.
        Files.writeString(tracked, "{\"Requests\":{\"Request1\":{\"series\":\"U5\"},\"Request2\":{\"series\":\"WBA\"}}}");
        String output = printed(AnalyticsManager::sendCliRequest);
        assertEquals(2, sent(output));
        assertTrue(output.contains("\"CubePRG_GI_PRGMode\":\"CLI\""));
        assertEquals(0, Files.size(tracked));
        assertEquals(0, sent(printed(AnalyticsManager::sendCliRequest)));
    }

    @Test
    void backedUpRequestsAreResentThenEmptied() throws Exception {
        analytics("ENABLED");
        // The backup holds the GUI mode plus two requests. Both are resent and the file is left
        // empty.
        Files.writeString(BACKUP, "{\"CubePRG_GI_PRGMode\":\"GUI\",\"Requests\":{\"Request1\":{\"series\":\"U5\"},"
                + "\"Request2\":{\"series\":\"WBA\"}}}");
        String output = printed(AnalyticsManager::sendBackupRequest);
        assertEquals(2, sent(output));
        assertTrue(output.contains("\"series\":\"WBA\""));
        assertEquals(0, Files.size(BACKUP));
    }
}
