/*
 * Tests the updater's static helpers against a real settings file in the programmer folder: INI
 * parameters, server choice, proxy setup, version files, host detection, checksums, the GUI log
 * and JavaFX dialogs. Each test starts from a deleted settings file, so getters fall back to
 * defaults. The static bin path is shared by all tests and must be restored after any test that
 * changes it. Version lookups are cached in a private static field, which a reflective reset
 * clears.
 */
package com.st.updaterManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Analytics.AnalyticsManager;
import com.st.Fx;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater's settings, proxy, versions, host, checksum, log and dialogs. */
class UpdaterTest {

    /**
     * Read back directly in the first test to check which sections were really written to disk.
     */
    private static final File INI = new File(FileManager.PROGRAMMER_PATH + FileManager.INI_FILE);
    private static final String BIN = new File("bin").getAbsolutePath();

    @BeforeAll
    static void programmerFolder() {
        // The settings and log files are written here, so the folder must exist before any test
        // runs.
        new File(Utility.getProgrammerPath()).mkdirs();
        Utility.cubeProgrammerBinPath = BIN;
    }

    @BeforeEach
    void noSettings() {
        // Each test then sees default values. A false return when the file is absent is ignored.
        INI.delete();
    }

    @Test
    void setIniParametersWritesEverySectionAndKeepsTheUserChoices() throws Exception {
        // Set before setIniParameters so the test can check that these user choices survive the
        // rewrite.
        FileManager.setUpdateIniParameter("Programmer", "EnableUpdater", "false");
        FileManager.setUpdateIniParameter("Windows", "ShowAgain", "0");
        Utility.setIniParameters();

        INIConfiguration ini = new INIConfiguration();
        new FileHandler(ini).load(INI);
        // Exactly these seven sections, no more, must appear after setIniParameters.
        assertEquals(Set.of("Path", "Programmer", "Updater", "Proxy", "Server", "Windows", "TimeDate"), ini.getSections());
        assertEquals("false", FileManager.getUpdateIniParameter("Programmer", "EnableUpdater"));
        assertEquals("0", FileManager.getUpdateIniParameter("Windows", "ShowAgain"));
        assertEquals("1.0.0", FileManager.getUpdateIniParameter("Programmer", "SoftVersion"));
        assertEquals(ProxyManager.SYSTEM_PROXY, FileManager.getUpdateIniParameter("Proxy", "Type"));
        assertEquals("0", FileManager.getUpdateIniParameter("Server", "Prod"));
        // A key that is absent reads back as an empty string, not null.
        assertEquals("", FileManager.getUpdateIniParameter("Server", "Missing"));
    }

    @Test
    void serverFollowsTheProdSetting() {
        // With no settings file, the production server is chosen. A Prod value of "1" switches to
        // VALID_SERVER, and "0" returns to PROD_SERVER.
        assertTrue(Utility.isProductionServer());
        FileManager.setUpdateIniParameter("Server", "Prod", "1");
        assertFalse(Utility.isProductionServer());
        assertEquals(Utility.VALID_SERVER + "Updater/", Utility.getUpdaterUrlServer());
        FileManager.setUpdateIniParameter("Server", "Prod", "0");
        assertEquals(Utility.PROD_SERVER + "Updater/", Utility.getUpdaterUrlServer());
    }

    @Test
    void proxyFromTheSettings() throws Exception {
        // Builds the Password value in the form initProxySettings accepts: encrypted with
        // FieldCrypt.KEY, then Base64-encoded. The test expects it to decrypt back to "s3cret".
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, FieldCrypt.KEY);
        String password = Base64.getEncoder().encodeToString(cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));
        FileManager.setUpdateIniParameter("Proxy", "Type", ProxyManager.MANUAL_PROXY);
        FileManager.setUpdateIniParameter("Proxy", "HttpName", "proxy.test");
        FileManager.setUpdateIniParameter("Proxy", "HttpPort", "3128");
        FileManager.setUpdateIniParameter("Proxy", "User", "bob");
        FileManager.setUpdateIniParameter("Proxy", "Password", password);
        AnalyticsManager.initProxySettings();

        assertEquals("proxy.test", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        // Goes through the default Authenticator. The test expects initProxySettings to have
        // installed one that answers proxy requests with the stored user and password.
        PasswordAuthentication auth = Authenticator.requestPasswordAuthentication("proxy.test", null, 3128, "http",
                "", "basic", null, Authenticator.RequestorType.PROXY);
        assertEquals("bob", auth.getUserName());
        assertEquals("s3cret", new String(auth.getPassword()));

        FileManager.setUpdateIniParameter("Proxy", "Type", ProxyManager.SYSTEM_PROXY);
        AnalyticsManager.initProxySettings();
        assertEquals("true", System.getProperty("java.net.useSystemProxies"));
        // Switching back to the system proxy must also clear the manual host property.
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    void versionsFromTheVersionFiles(@TempDir Path dir) throws Exception {
        Path bin = Files.createDirectories(dir.resolve("robin/bin"));
        Utility.cubeProgrammerBinPath = bin.toString();
        // Clears any version cached by an earlier test, so the empty-folder case really reads the
        // disk.
        forgetProgrammerVersion();
        try {
            // With neither version file present, both lookups return an empty string.
            assertEquals("", Utility.getProgrammerVersion(false));
            assertEquals("", Utility.getProgrammerVersion(true));
            Files.writeString(bin.resolve("version"), "2.15.1\n");
            Files.writeString(bin.resolve("componentsVersion"), "1.4.0\n");
            // false reads componentsVersion and true reads version, each without its trailing
            // newline.
            assertEquals("1.4.0", Utility.getProgrammerVersion(false));
            assertEquals("2.15.1", Utility.getProgrammerVersion(true));
            // 2.15.1 becomes 2*10000 + 15*100 + 1 = 21501.
            assertEquals(21501, Utility.convertVersionToInt(Utility.getProgrammerVersion(true)));
            assertThrows(IllegalArgumentException.class, () -> Utility.convertVersionToInt("abc"));
            // The software path is the parent of the bin folder, with a trailing slash.
            assertEquals(dir + "/robin/", Utility.cubePrgPath());
            Utility.setIniParameters();
            assertEquals(dir + "/robin/", FileManager.getUpdateIniParameter("Path", "SoftwarePath"));
        } finally {
            // Restored in finally so a failed assertion can't leave later tests pointing at the
            // temporary folder.
            Utility.cubeProgrammerBinPath = BIN;
            forgetProgrammerVersion();
        }
    }

    /**
     * Reflection reaches the private static cache. Setting it to "" makes the next
     * getProgrammerVersion reread the files.
     */
    private static void forgetProgrammerVersion() throws Exception {
        Field cache = Utility.class.getDeclaredField("currentVersion");
        cache.setAccessible(true);
        cache.set(null, "");
    }

    @Test
    void hostIsDetected() {
        // The expected strings assume a Linux host, either ARM64 or Intel.
        boolean arm = System.getProperty("os.arch").contains("aarch64");
        assertEquals(arm ? "Linux ARM64" : "Linux Intel", Utility.detectOSAndArch());
        assertEquals("Linux", Utility.getOsName());
        assertEquals("Linux", Utility.getOs());
        assertEquals("Linux", Utility.getMachineArch());
        assertEquals("Mac", Utility.getMacArch());
        assertEquals("", Utility.getWindowsOsArch());
    }

    @Test
    void checksumAndSignature(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("archive.zip"), "hello");
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utility.computeChecksum(file.toString()));
        // A file that does not exist gives null rather than an exception.
        assertNull(Utility.computeChecksum(dir.resolve("missing.zip").toString()));
        assertTrue(Utility.checkFileSignature(file.toString()));
    }

    @Test
    void logLinesAreDatedThenCleared() throws Exception {
        Path log = Path.of(Utility.getProgrammerPath(), "Updater_Gui_Log.txt");
        Utility.cleanupUpdaterGuiLog();
        Utility.writeLog("first");
        Utility.writeLog("second");
        List<String> lines = Files.readAllLines(log);
        assertEquals(2, lines.size());
        // Each line starts with a dd/mm/yyyy date, an unpadded hour, minutes and seconds, and one
        // more word, then the message.
        assertTrue(lines.get(1).matches("\\d\\d/\\d\\d/\\d{4} \\d+:\\d\\d:\\d\\d \\S+ second"), lines.get(1));
        Utility.cleanupUpdaterGuiLog();
        // Cleanup empties the log rather than deleting it, since Files.size would throw on a
        // missing file.
        assertEquals(0, Files.size(log));
    }

    @Test
    void dialogsShowTheirTextAndShowErrorSavesTheChoice() throws Exception {
        Fx.start();
        // Dialogs are opened through Platform.runLater because JavaFX requires them on its
        // application thread.
        Platform.runLater(() -> Utility.showWarning("Updater", "No update found"));
        assertEquals("No update found", Fx.answer("OK"));
        Platform.runLater(() -> Utility.errorMessage("Download failed"));
        assertEquals("Download failed", Fx.answer("OK"));
        Platform.runLater(() -> Utility.showMsg("Updater", "Restart to finish"));
        Fx.answer("OK");

        Platform.runLater(() -> Utility.showError("Updater", "Update failed"));
        DialogPane pane = Fx.waitDialog();
        // Ticking the dialog's check box before OK must store ShowAgain as "0". Closing without
        // ticking stores "1".
        Fx.run(() -> ((CheckBox) pane.lookup(".check-box")).setSelected(true));
        Fx.answer("OK");
        Fx.settle();
        assertEquals("0", FileManager.getUpdateIniParameter("Windows", "ShowAgain"));
        Platform.runLater(() -> Utility.showError("Updater", "Update failed"));
        Fx.answer("OK");
        Fx.settle();
        assertEquals("1", FileManager.getUpdateIniParameter("Windows", "ShowAgain"));
    }
}
