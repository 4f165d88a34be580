/*
 * Passes each security-panel action to one RDPRegWithPwdController. Each button handler reads the
 * current text of its key fields and hands them over together with its own button. The delegate
 * knows nothing of the connection bar or progress bar until setControllers runs.
 * MainWindowController.initialize makes that call, so it must happen before any handler is fired.
 * Refresh is the only handler that writes results back into this panel's own controls.
 */
package com.st.controllers.SecurityWindow;

import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Controller of the security panel: RDP regression with a password and the boundary-scan key.
 */
public class SecurityWindowController {

    @FXML
    private TextField oem1First, oem1Second, oem1Third, oem1Forth;
    @FXML
    private TextField oem2First, oem2Second, oem2Third, oem2Forth;
    @FXML
    private ComboBox<Integer> oem2KeySize;
    @FXML
    private TextField bsKey, authId;
    @FXML
    private Label oem1Status, oem2Status;
    @FXML
    private Button lockRDP1, unlockRDP1, disableRDP1, lockRDP2, unlockRDP2, disableRDP2, bsLock, bsUnlock;

    /**
     * One delegate for the whole panel, so the controllers given in setControllers serve every
     * handler.
     */
    private final RDPRegWithPwdController rdpRegWithPwdController = new RDPRegWithPwdController();

    @FXML
    private void initialize() {
        // Offers 2 and 4, with 2 preselected. Of all the handlers, only unlockRDP2 passes this
        // value on; lockRDP2 sends its four fields without it.
        oem2KeySize.getItems().addAll(2, 4);
        oem2KeySize.getSelectionModel().selectFirst();
    }

    /**
     * Give the panel the connection bar and the main window
     *
     * @param configCtrl controller of the connection bar
     * @param mainCtrl   controller of the main window
     */
    public void setControllers(ConfigController configCtrl, MainWindowController mainCtrl) {
        rdpRegWithPwdController.setConfigController(configCtrl);
        rdpRegWithPwdController.setMainController(mainCtrl);
    }

    @FXML
    private void lockRDP1() {
        rdpRegWithPwdController.lockRDP1(lockRDP1, oem1First.getText(), oem1Second.getText(), oem1Third.getText(),
                oem1Forth.getText());
    }

    @FXML
    private void unlockRDP1() {
        rdpRegWithPwdController.unlockRDP1(unlockRDP1, oem1First.getText(), oem1Second.getText(),
                oem1Third.getText(), oem1Forth.getText());
    }

    @FXML
    private void disablePasswordRDP1() {
        rdpRegWithPwdController.disablePasswordRDP1(disableRDP1);
    }

    @FXML
    private void lockRDP2() {
        rdpRegWithPwdController.lockRDP2(lockRDP2, oem2First.getText(), oem2Second.getText(), oem2Third.getText(),
                oem2Forth.getText());
    }

    @FXML
    private void unlockRDP2() {
        // Unlike the OEM1 unlock, this also passes the chosen key size, so an OEM2 unlock can
        // differ between two-word and four-word keys.
        rdpRegWithPwdController.unlockRDP2(unlockRDP2, oem2First.getText(), oem2Second.getText(),
                oem2Third.getText(), oem2Forth.getText(), oem2KeySize.getValue());
    }

    @FXML
    private void disablePasswordRDP2() {
        rdpRegWithPwdController.disablePasswordRDP2(disableRDP2);
    }

    @FXML
    private void bsLock() {
        rdpRegWithPwdController.bsLock(bsLock, bsKey.getText());
    }

    @FXML
    private void bsUnlock() {
        rdpRegWithPwdController.bsUnlock(bsUnlock, bsKey.getText());
    }

    @FXML
    private void refresh() {
        // The auth ID field is refreshed first, then both statuses are read in a single call.
        rdpRegWithPwdController.refreshAuthID(authId);
        // Index 0 holds the OEM1 status text and index 1 holds the OEM2 text. Both are shown
        // exactly as returned, leading spaces included, for example "   active".
        String[] statusTexts = rdpRegWithPwdController.getOEMStatus();
        oem1Status.setText(statusTexts[0]);
        oem2Status.setText(statusTexts[1]);
    }
}
