/*
 * Builds and shows the main window on the JavaFX stage, after filling the updater settings and
 * running the analytics start-up. The analytics steps run in a fixed order: initialise, send
 * queued CLI requests, resend backed-up requests, then sync with the updater. A missing FXML or
 * icon resource stops start with a NullPointerException, so no window is shown.
 */
package com.st.app;

import com.st.Analytics.AnalyticsManager;
import com.st.updaterManager.Utility;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * The program's start: prepares the settings and analytics, then shows the main window.
 */
public class Main extends Application {

    /**
     * Set before anything else in start, because com.st.utility.Utility.messagePopup uses it as
     * the owner of every dialog that is given no owner.
     */
    public static Stage parentStage;

    @Override
    public void start(Stage stage) throws IOException {
        parentStage = stage;
        Utility.cubeProgrammerBinPath = new File("bin").getAbsolutePath();
        new File(Utility.getProgrammerPath() + "Analytics").mkdirs();
        Utility.setIniParameters();
        AnalyticsManager.initAnalytics();
        AnalyticsManager.sendCliRequest();
        AnalyticsManager.sendBackupRequest();
        AnalyticsManager.synchronizeAnalyticsWithUpdater();
        stage.setScene(new Scene(FXMLLoader.load(Objects.requireNonNull(Main.class.getResource("/fxml/MainWindow.fxml")))));
        stage.getIcons().add(new Image(Objects.requireNonNull(Main.class.getResource("/images/Icon32.png")).toString()));
        stage.setTitle("Programmer");
        stage.show();
    }

    /**
     * Start the program
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }
}
