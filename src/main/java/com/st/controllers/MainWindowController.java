package com.st.controllers;

import com.st.controllers.SecurityWindow.SecurityWindowController;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/**
 * Controller of the main window: the connection bar, the security panel and the progress bar.
 */
public class MainWindowController {

    @FXML
    public Label percent;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private ConfigController configController;
    @FXML
    private SecurityWindowController securityController;

    @FXML
    private void initialize() {
        // Nested controllers are injected before initialize runs, so both are set when they are
        // handed over here.
        securityController.setControllers(configController, this);
    }

    /**
     * Show the state of the running action
     *
     * @param iState 0 empty, -1 running, 1 done, 2 failed
     */
    public void setProgress(int iState) {
        // The style is cleared for every state except failure, so a red bar from an earlier
        // failure does not carry over.
        progressBar.setStyle(iState == 2 ? "-fx-accent: red;" : "");
        // Every value other than -1, 1 and 2, including 0, empties the bar.
        switch (iState) {
            case -1:
                progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                break;
            case 1:
            case 2:
                progressBar.setProgress(1);
                break;
            default:
                progressBar.setProgress(0);
                break;
        }
    }
}
