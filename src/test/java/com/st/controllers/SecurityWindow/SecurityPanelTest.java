/*
 * Starts the real window through Main.start on the JavaFX thread. It then drives it as a user
 * would, finding controls by fx:id and answering dialogs through Fx.answer. Results are read from
 * the percent label, the device label and the Programmer singleton. The tests set the system
 * properties target.deviceId and target.authId before connecting or refreshing to choose which
 * device ID and auth ID they expect to see. Before each test, the target is reconnected with
 * device ID 1154, both password regressions are disabled, J-Link is deselected and the percent
 * text is cleared.
 */
package com.st.controllers.SecurityWindow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Fx;
import com.st.api.Programmer;
import com.st.app.Main;
import com.st.updaterManager.FileManager;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window that Main builds, driven as a user drives it. */
class SecurityPanelTest {

    /**
     * Four 32-bit words. The first two form a 64-bit key, and all four form a 128-bit key.
     */
    private static final String K1 = "0x12345678", K2 = "0x9ABCDEF0", K3 = "0x0BADC0DE", K4 = "0x76543210";
    private static final Programmer prog = Programmer.getInstance();
    private static Stage stage;

    @BeforeAll
    static void startMain() throws Exception {
        Fx.start();
        // The stage is made and started on the JavaFX thread. Fx.call waits up to 20 seconds for
        // it.
        stage = Fx.call(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
    }

    @BeforeEach
    void resetTarget() throws Exception {
        // Cleared so that refresh shows the "0x---" auth ID unless a test sets one.
        System.clearProperty("target.authId");
        connect(1154);
        prog.DisablePswdRDP1();
        prog.DisablePswdRDP2();
        Fx.run(() -> {
            ((ComboBox<?>) node("#probe")).getSelectionModel().selectFirst();
            ((ComboBox<?>) node("#oem2KeySize")).getSelectionModel().selectFirst();
            percent().setText("");
        });
    }

    private static Node node(String id) {
        return stage.getScene().lookup(id);
    }

    private static Label percent() {
        return (Label) node("#percent");
    }

    /**
     * Disconnects first so that the new connect reads the device ID just set. For example, 1154
     * shows as "Device ID: 0x482".
     */
    private static void connect(int deviceId) throws Exception {
        System.setProperty("target.deviceId", String.valueOf(deviceId));
        press("#disconnect");
        press("#connect");
    }

    /**
     * Waits for the handler to return, so it is used only where no dialog opens.
     */
    private static void press(String id) throws Exception {
        Fx.run(() -> ((Button) node(id)).fire());
    }

    /** Fires a button whose handler may open dialogs, without waiting for it. */
    private static void click(String id) {
        // If the handler waits on a dialog, Fx.run would block until that dialog closed. So the
        // button is fired later on the JavaFX thread, and the test thread answers the dialog.
        Platform.runLater(() -> ((Button) node(id)).fire());
    }

    /**
     * Missing words become empty strings, so keys("oem1") clears all four fields.
     */
    private static void keys(String prefix, String... words) throws Exception {
        String[] fields = {"First", "Second", "Third", "Forth"};
        Fx.run(() -> {
            for (int i = 0; i < fields.length; i++) {
                ((TextField) node("#" + prefix + fields[i])).setText(i < words.length ? words[i] : "");
            }
        });
    }

    /**
     * Lets queued label updates land before the text is read.
     */
    private static String text(String id) throws Exception {
        Fx.settle();
        return Fx.call(() -> node(id) instanceof Label ? ((Label) node(id)).getText() : ((TextField) node(id)).getText());
    }

    @Test
    void startShowsTheWindowAndWritesTheUpdaterSettings() throws Exception {
        assertTrue(stage.isShowing());
        assertNotNull(node("#connect"));
        assertNotNull(node("#lockRDP1"));
        assertNotNull(node("#progressBar"));
        // Starting the program writes the version and server entries into the updater settings.
        assertEquals("1.0.0", FileManager.getUpdateIniParameter("Programmer", "SoftVersion"));
        assertEquals("0", FileManager.getUpdateIniParameter("Server", "Prod"));
    }

    @Test
    void refreshShowsTheOemStatusAndTheAuthId() throws Exception {
        press("#refresh");
        assertEquals("0x---", text("#authId"));
        assertEquals("   not active", text("#oem1Status"));
        assertEquals("   not active", text("#oem2Status"));

        prog.LockRDP2(1, 2, 0, 0);
        // An auth ID of 26 is shown in hex as 0x1A.
        System.setProperty("target.authId", "26");
        press("#refresh");
        assertEquals("0x1A", text("#authId"));
        assertEquals("100%", text("#percent"));
        assertEquals("   not active", text("#oem1Status"));
        assertEquals("   active", text("#oem2Status"));
    }

    @Test
    void lockRdp1StoresTheKeyAndReconnects() throws Exception {
        keys("oem1", K1, K2);
        click("#lockRDP1");
        assertEquals("Locking the RDP regression from level 1 with a password.", Fx.answer("Apply Lock RDP1"));
        assertEquals("100%", text("#percent"));
        // After these tests, the lock status reads 0 with no password lock, 1 after an RDP1 lock,
        // and 2 when only RDP2 is locked.
        assertEquals(1, prog.getOEMLockstatus());
        assertEquals(1, prog.checkDeviceConnection());
        assertEquals("Device ID: 0x482", text("#deviceLabel"));
    }

    @Test
    void allOnesKeyRemovesTheRdp1Regression() throws Exception {
        prog.LockRDP1(1, 2, 0, 0);
        // An all-ones key, in either letter case, changes the confirmation to removing the RDP1
        // regression, and the lock status goes back to 0.
        keys("oem1", "0xFFFFFFFF", "0xffffffff");
        click("#lockRDP1");
        assertEquals("Remove the RDP regression with password from level 1", Fx.answer("Apply Lock RDP1"));
        assertEquals("100%", text("#percent"));
        assertEquals(0, prog.getOEMLockstatus());
    }

    @Test
    void cancelLeavesTheTargetUnchanged() throws Exception {
        keys("oem1", K1, K2);
        click("#lockRDP1");
        Fx.answer("Do Not Apply");
        // Declining the dialog leaves the percent text untouched, because no action started.
        assertEquals("", text("#percent"));
        assertEquals(0, prog.getOEMLockstatus());
    }

    @Test
    void keyErrorsOpenTheirPopupsAndLockNothing() throws Exception {
        // Each bad key opens its own error instead of a confirmation. The cases are: empty fields,
        // a word that is not hex, and a word shorter than 32 bits on the 64-bit target.
        keys("oem1");
        click("#lockRDP1");
        assertEquals("Your OEM1 key should not be empty", Fx.answer("OK"));
        keys("oem1", "0xZZ", K2);
        click("#lockRDP1");
        assertEquals("Invalid address", Fx.answer("OK"));
        keys("oem1", "0x1234", K2);
        click("#lockRDP1");
        assertEquals("For U5 and WBA : Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits",
                Fx.answer("OK"));

        // On device 1161, both OEM1 and OEM2 keys must have four full words, so a two-word or
        // short key is refused.
        connect(1161);
        keys("oem1", K1, K2, K3, "0x1");
        click("#lockRDP1");
        assertEquals("For U0 and U3 : Your OEM1 key must be composed of 128 bits: first , Second ,Third & forth Size must be 32 bits",
                Fx.answer("OK"));
        keys("oem2", K1, K2);
        click("#lockRDP2");
        assertEquals("For U0, U3 and C5 : Your OEM2 key must be composed of 128 bits: first, Second, Third & Forth Size must be 32 bits",
                Fx.answer("OK"));
        Fx.settle();
        assertEquals(0, prog.getOEMLockstatus());
    }

    @Test
    void unlockRdp1NeedsTheStoredKey() throws Exception {
        // The first unlock uses the stored words and reaches 100%. The second changes the second
        // word to K4 and ends at 0%.
        prog.LockRDP1(0x12345678L, 0x9ABCDEF0L, 0, 0);
        keys("oem1", K1, K2);
        click("#unlockRDP1");
        assertEquals("Unlocking the RDP regression from level 1 with a password.", Fx.answer("Apply Unlock RDP1"));
        assertEquals("100%", text("#percent"));

        keys("oem1", K1, K4);
        click("#unlockRDP1");
        Fx.answer("Apply Unlock RDP1");
        assertEquals("0%", text("#percent"));
    }

    @Test
    void unlockRdp1DoesNothingWhileNotConnected() throws Exception {
        press("#disconnect");
        keys("oem1", K1, K2);
        // With no connection, nothing opens, so press is used and no dialog appears.
        press("#unlockRDP1");
        assertTrue(Fx.dialog().isEmpty());
        assertEquals("", text("#percent"));
    }

    @Test
    void disableRdp1DropsTheKeyAndReconnects() throws Exception {
        prog.LockRDP1(1, 2, 0, 0);
        prog.LockRDP2(1, 2, 0, 0);
        click("#disableRDP1");
        assertEquals("Disable the RDP regression with a password.", Fx.answer("Apply"));
        assertEquals("100%", text("#percent"));
        assertEquals(2, prog.getOEMLockstatus());
        assertEquals(1, prog.checkDeviceConnection());
    }

    @Test
    void lockRdp2StoresTheKeyOnAFourWordTarget() throws Exception {
        connect(1161);
        keys("oem2", K1, K2, K3, K4);
        click("#lockRDP2");
        assertEquals("Locking the RDP regression from level 2 with a password.", Fx.answer("Apply Lock RDP2"));
        assertEquals("100%", text("#percent"));
        assertEquals(2, prog.getOEMLockstatus());
    }

    @Test
    void unlockRdp2ThroughStlinkAndJlink() throws Exception {
        prog.LockRDP2(0x12345678L, 0x9ABCDEF0L, 0, 0);
        keys("oem2", K1, K2);
        click("#unlockRDP2");
        Fx.answer("Apply Unlock RDP2");
        assertEquals("100%", text("#percent"));

        // After a disconnect, the RDP2 unlock still asks and succeeds. It uses the K1 and K2 words
        // left in the fields, unlike RDP1.
        press("#disconnect");
        click("#unlockRDP2");
        assertEquals("Unlocking the RDP regression from level 2 with a password.", Fx.answer("Apply Unlock RDP2"));
        assertEquals("100%", text("#percent"));

        keys("oem2", K1, K4);
        click("#unlockRDP2");
        Fx.answer("Apply Unlock RDP2");
        assertEquals("0%", text("#percent"));

        // Index 1 is J-Link. Through it, a successful unlock also asks for a power cycle.
        Fx.run(() -> ((ComboBox<?>) node("#probe")).getSelectionModel().select(1));
        keys("oem2", K1, K2);
        click("#unlockRDP2");
        Fx.answer("Apply Unlock RDP2");
        assertEquals("Please perform a power cycle by powering off then on your device.", Fx.answer("OK"));
        assertEquals("100%", text("#percent"));
    }

    @Test
    void disableRdp2DropsTheKeyAndReconnects() throws Exception {
        prog.LockRDP2(1, 2, 0, 0);
        click("#disableRDP2");
        assertEquals("Disable the RDP regression with a password.", Fx.answer("Apply"));
        assertEquals("100%", text("#percent"));
        assertEquals(0, prog.getOEMLockstatus());
        assertEquals(1, prog.checkDeviceConnection());
    }

    @Test
    void boundaryScanKeyLockAndUnlock() throws Exception {
        // Locking with the default 1154 target fails (0%), while on device 1102 it succeeds.
        Fx.run(() -> ((TextField) node("#bsKey")).setText("0x11223344"));
        press("#bsLock");
        assertEquals("0%", text("#percent"));

        connect(1102);
        press("#bsLock");
        assertEquals("100%", text("#percent"));
        // Unlocking while still connected only opens the disconnect message.
        click("#bsUnlock");
        assertEquals("Bskey transition is possible only in RDP2 with boundray scan, Please disconnect to perform this action",
                Fx.answer("OK"));

        press("#disconnect");
        // Cleared so that the next 100% must come from the unlock, not be left over from the lock.
        Fx.run(() -> percent().setText(""));
        press("#bsUnlock");
        assertEquals("100%", text("#percent"));
        // A key differing in its last digit fails the unlock (0%).
        Fx.run(() -> ((TextField) node("#bsKey")).setText("0x11223345"));
        press("#bsUnlock");
        assertEquals("0%", text("#percent"));
    }
}
