package com.st.utility;

import com.st.app.Main;
import com.st.controllers.Translation.LanguageUtility;

import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * Helpers shared by the program's windows.
 */
public class Utility {

    /**
     * Show a message dialog
     *
     * @param type    type of the dialog
     * @param message text of the dialog
     * @param title   title of the dialog
     * @param owner   owner window, or null for the main window
     * @param wait    true to wait until the dialog is closed
     */
    public static void messagePopup(Alert.AlertType type, String message, String title, Window owner, boolean wait) {
        Alert alert = new Alert(type, LanguageUtility.getTranslatedMessage(message));
        alert.setTitle(LanguageUtility.getTranslatedMessage(title));
        // With no header, the dialog shows only the message.
        alert.setHeaderText(null);
        // initOwner must come before the dialog is shown. parentStage is null until Main.start has
        // run.
        alert.initOwner(owner != null ? owner : Main.parentStage);
        // showAndWait blocks the caller until the dialog closes and must run on the JavaFX thread.
        if (wait) {
            alert.showAndWait();
        } else {
            alert.show();
        }
    }
}
