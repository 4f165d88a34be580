package com.st.controllers;

import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

/**
 * Controller of the connection bar: the probe, its access port and the connection to the target.
 */
public class ConfigController {

    // General information of the target; the last target's after a disconnect
    public Programmer.GeneralInf generalInfo = new Programmer.GeneralInf();
    /**
     * This is reset on disconnect, while generalInfo is not.
     */
    public boolean isConnected = false;
    @FXML
    public ComboBox<Integer> accessPort;
    @FXML
    private ComboBox<String> probe;
    @FXML
    private Label deviceLabel;

    private final Programmer prog = Programmer.getInstance();

    @FXML
    private void initialize() {
        probe.getItems().addAll("ST-LINK", "J-Link");
        probe.getSelectionModel().selectFirst();
        accessPort.getItems().addAll(0, 1, 2, 3);
        accessPort.getSelectionModel().selectFirst();
    }

    /**
     * Connect to the target through the chosen probe
     */
    @FXML
    public void connect() {
        // The bar's probe and access port go to the API before every connect, so a change made
        // since the last connect takes effect.
        if (isJlinkTarget()) {
            synchronizeJLinkConfig();
        } else {
            synchronizeStlinkConfig();
        }
        // Any nonzero result from connect counts as connected. On zero, generalInfo and the label
        // keep their previous values.
        isConnected = prog.connect() != 0;
        if (isConnected) {
            generalInfo = prog.getDeviceGeneralInf();
            // The ID is shown in upper-case hex, for example 1154 gives "Device ID: 0x482".
            deviceLabel.setText(LanguageUtility.getTranslatedMessage("Device ID") + ": 0x"
                    + Integer.toHexString(generalInfo.deviceId).toUpperCase());
        }
    }

    /**
     * Disconnect from the target
     */
    @FXML
    public void disconnect() {
        prog.disconnect();
        isConnected = false;
        deviceLabel.setText(LanguageUtility.getTranslatedMessage("Not connected"));
    }

    /**
     * @return true if the chosen probe is a J-Link
     */
    public boolean isJlinkTarget() {
        // The constant comes first, so a null value (no selection) returns false and the ST-LINK
        // path is used.
        return "J-Link".equals(probe.getValue());
    }

    /**
     * Hand the ST-LINK settings of the bar to the device API
     */
    public void synchronizeStlinkConfig() {
        prog.setProbeConfig("STLINK", accessPort.getValue());
    }

    /**
     * Hand the J-Link settings of the bar to the device API
     */
    public void synchronizeJLinkConfig() {
        prog.setProbeConfig("JLINK", accessPort.getValue());
    }
}
