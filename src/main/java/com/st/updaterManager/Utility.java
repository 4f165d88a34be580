/*
 * Static helpers for an updater GUI. They choose the update server from an INI flag, show JavaFX
 * dialogs owned by the main stage, and read version files from the programmer's bin folder and the
 * updater folder. They also append timestamped lines to a log in the user's programmer folder and
 * rebuild the shared INI file. Other helpers map the running OS and architecture to labels,
 * compute MD5 checksums, and check code signatures with PowerShell on Windows or codesign on
 * macOS. The path and version helpers build their paths from cubeProgrammerBinPath, so it must be
 * set before they are called; the programmer version is cached in currentVersion once it has been
 * read.
 */
package com.st.updaterManager;

import com.st.app.Main;
import com.st.controllers.Translation.LanguageUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.SystemUtils;

public class Utility {

    /**
     * Bin folder of the installed programmer. While it is empty, the version lookups use
     * "/version" and "/componentsVersion" exactly as written.
     */
    public static String cubeProgrammerBinPath = "";
    /**
     * Validation and production base URLs; getUpdaterUrlServer appends "Updater/" to one of them.
     */
    public static String VALID_SERVER = "https://updates.example/packs/cubeprg_ValidationServer/";
    public static String PROD_SERVER = "https://updates.example/packs/cubeprog_test/";

    /**
     * Cache for getProgrammerVersion(true). An empty value counts as not cached, so a missing or
     * empty version file is read again on every call.
     */
    private static String currentVersion = "";

    /**
     * For example, a Prod value of "0" in the Server section yields PROD_SERVER followed by
     * "Updater/"; any other non-empty value yields the validation URL.
     */
    public static String getUpdaterUrlServer() {
        if (isProductionServer()) {
            return PROD_SERVER + "Updater/";
        } else {
            return VALID_SERVER + "Updater/";
        }
    }

    /**
     * An empty Prod value and "0" both mean production. setIniParameters writes 1 for a dash
     * version without "-RC", which selects validation here.
     */
    public static boolean isProductionServer() {
        String serverType = FileManager.getUpdateIniParameter("Server", "Prod");
        return serverType.isEmpty() || serverType.equals("0");
    }

    /**
     * Translates both title and message, and shows no header. Blocks until the user dismisses the
     * alert.
     */
    public static void showWarning(String title, String msgContent) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(LanguageUtility.getTranslatedMessage(title));
        alert.setHeaderText(null);
        alert.setContentText(LanguageUtility.getTranslatedMessage(msgContent));
        // To set the alert owner to be the parent stage
        alert.initOwner(Main.parentStage);
        // The dialog window is cast to Stage only so the icon can be added. requireNonNull makes a
        // missing icon resource fail with a NullPointerException instead of passing null to Image.
        Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
        alertStage.getIcons()
                .add(new Image(Objects.requireNonNull(Utility.class.getResource("/images/Icon32.png")).toString()));
        alert.showAndWait();
    }

    /**
     * Builds a modal dialog with an image, the translated text and a "do not show again" checkbox.
     * The checkbox state is written to Windows/ShowAgain only when OK is pressed: "0" if checked,
     * "1" if not. Cancel or closing the window leaves the INI unchanged.
     */
    public static void showError(String title, String text) {
        Dialog<ButtonType> dialog = new Dialog<>();
        VBox vBox = new VBox();
        HBox stBox = new HBox();
        stBox.setId("error");
        vBox.setId("vError");
        ImageView stImage = new ImageView(new Image(
                Objects.requireNonNull(Utility.class.getResource("/images/ProgrammerAbout.png")).toString()));
        Text stLabel = new Text(LanguageUtility.getTranslatedMessage(text));
        stLabel.setId("Error");
        // Blank label used as a spacer above the message text.
        Label dummy = new Label("     ");
        CheckBox checkBox = new CheckBox(LanguageUtility.getTranslatedMessage("Do not show this message again"));
        vBox.getChildren().addAll(dummy, stLabel, checkBox);
        VBox.setMargin(checkBox, new Insets(10, 0, 10, 0));
        stBox.getChildren().addAll(stImage, vBox);
        HBox.setMargin(stImage, new Insets(0, 10, 0, 0));
        ButtonType buttonOK = new ButtonType(LanguageUtility.getTranslatedMessage("OK"));
        ButtonType buttonCancel = new ButtonType(LanguageUtility.getTranslatedMessage("Cancel"));
        dialog.getDialogPane().setContent(stBox);
        dialog.getDialogPane().getButtonTypes().add(buttonOK);
        dialog.getDialogPane().getButtonTypes().add(buttonCancel);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(LanguageUtility.getTranslatedMessage(title));
        // To set the alert owner to be the parent stage
        dialog.initOwner(Main.parentStage);
        Window window = dialog.getDialogPane().getScene().getWindow();
        // Both buttons are custom ButtonTypes without cancel data, so closing the window is
        // handled here by hiding it. showAndWait then returns no OK result, so nothing is
        // persisted.
        window.setOnCloseRequest(event -> {
            window.hide();
        });
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons()
                .add(new Image(Objects.requireNonNull(Utility.class.getResource("/images/Icon32.png")).toString()));
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == buttonOK) {
            if (checkBox.isSelected()) {
                FileManager.setUpdateIniParameter("Windows", "ShowAgain", "0");
            } else {
                FileManager.setUpdateIniParameter("Windows", "ShowAgain", "1");
            }
        }
    }

    /**
     * Shows the translated message in a blocking error alert with a single OK button. The button's
     * text is forced to the literal "OK" whatever the locale.
     */
    public static void errorMessage(String message) {
        final Alert alert = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage(message));
        alert.setHeaderText(null);
        alert.getDialogPane().getButtonTypes().remove(ButtonType.CANCEL);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("OK");
        // To set the alert owner to be the parent stage
        alert.initOwner(Main.parentStage);
        alert.showAndWait();
    }

    /**
     * Same layout as showError, but with no checkbox, a single OK button, and no INI write. The
     * owner is set after the icon is added, which still comes before showAndWait as JavaFX
     * requires.
     */
    public static void showMsg(String title, String text) {
        Dialog<ButtonType> dialog = new Dialog<>();
        VBox vBox = new VBox();
        HBox stBox = new HBox();
        stBox.setId("Msg");
        vBox.setId("vMsg");
        ImageView stImage = new ImageView(new Image(
                Objects.requireNonNull(Utility.class.getResource("/images/ProgrammerAbout.png")).toString()));
        Text stLabel = new Text(LanguageUtility.getTranslatedMessage(text));
        stLabel.setId("Msg");
        Label dummy = new Label("     ");
        vBox.getChildren().addAll(dummy, stLabel);
        stBox.getChildren().addAll(stImage, vBox);
        HBox.setMargin(stImage, new Insets(0, 10, 0, 0));
        ButtonType buttonOK = new ButtonType("OK");
        dialog.getDialogPane().setContent(stBox);
        dialog.getDialogPane().getButtonTypes().add(buttonOK);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(LanguageUtility.getTranslatedMessage(title));
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons()
                .add(new Image(Objects.requireNonNull(Utility.class.getResource("/images/Icon32.png")).toString()));
        dialog.initOwner(Main.parentStage);
        dialog.showAndWait();
    }

    /**
     * Removes a trailing "bin" and then turns backslashes into forward slashes. The lookahead
     * matches "bin" only at the end, optionally followed by one slash or backslash. For example,
     * "C:\Tools\bin" becomes "C:\Tools\" and then "C:/Tools/".
     */
    public static String cubePrgPath() {
        String softwarePath = cubeProgrammerBinPath;
        softwarePath = softwarePath.replaceAll("bin(?=[\\\\/]?$)", "");
        softwarePath = softwarePath.replace("\\", "/");
        return softwarePath;
    }

    /**
     * Returns the last line of "version" (programmer) or "componentsVersion" (components) in the
     * bin folder. For example, a file whose lines are "x" and "2.15.0" gives "2.15.0". A missing
     * file returns "" at once, without caching.
     */
    public static String getProgrammerVersion(boolean isCubeProg) {
        if (!currentVersion.isEmpty() && isCubeProg) {
            return currentVersion;
        }
        String version = "";
        try {
            String versionFile = "/version";
            // If the checking is not for the cubeprog to check other files version
            if (!isCubeProg) {
                versionFile = "/componentsVersion";
            }
            File file = new File(cubeProgrammerBinPath + versionFile);

            if (!file.exists()) {
                return version;
            }
            Scanner reader = new Scanner(file);
            while (reader.hasNextLine()) {
                version = reader.nextLine();
            }
            reader.close();
        } catch (FileNotFoundException e) {
            System.out.println("An error occurred on get Programmer/components Version");
        }
        // Only the programmer version is cached; the components version is read each time.
        if (isCubeProg) {
            currentVersion = version;
        }
        return version;
    }

    /**
     * Returns the last line of the updater's version file. On macOS and Linux this file is the
     * fixed "/tmp/updater/version" instead of the one under LOCAL_UPDATER_PATH. Every line read is
     * logged, and a missing file gives "".
     */
    public static String getUpdaterVersion() {
        String updaterVersion = "";
        String versionFile = FileManager.LOCAL_UPDATER_PATH + "/version";

        if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX) {
            versionFile = "/tmp/updater/version";
        }

        try {
            File file = new File(versionFile);

            if (!file.exists()) {
                return updaterVersion;
            }

            Scanner myReader = new Scanner(file);
            while (myReader.hasNextLine()) {
                updaterVersion = myReader.nextLine();
                writeLog(LanguageUtility.getTranslatedMessage("Updater version") + ": " + updaterVersion);
            }
            myReader.close();
        } catch (FileNotFoundException e) {
            writeLog(LanguageUtility.getTranslatedMessage("An error occurred while reading the Updater version."));
        }
        return updaterVersion;
    }

    /**
     * Per-user programmer folder under the home directory: a dot-prefixed folder on Linux and
     * macOS, a nested folder elsewhere. The result ends with a slash.
     */
    public static String getProgrammerPath() {
        String userProfile = SystemUtils.USER_HOME;
        String programmerPath = "";
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
            programmerPath = userProfile + "/.STM32CubeProgrammer/";
        } else {
            programmerPath = userProfile + "/STMicroelectronics/STM32CubeProgrammer/";
        }
        return programmerPath;
    }

    /**
     * Appends one line made of the date (month/day/year, 12-hour time with an AM/PM marker), a
     * space and the message. Append mode keeps earlier entries until cleanupUpdaterGuiLog
     * truncates the file. I/O errors are only printed, so logging never throws to the caller.
     */
    public static void writeLog(String log) {
        String logFile = getProgrammerPath() + "/Updater_Gui_Log.txt";
        try {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a");
            String formattedDate = sdf.format(date);
            FileWriter myWriter = new FileWriter(logFile, true);
            myWriter.write(formattedDate + " " + log + "\n");
            myWriter.close();
        } catch (IOException e) {
            System.out.println("An error occurred.");
        }
    }

    /**
     * Loads the INI file if it exists and overwrites the values computed now: paths, versions, JRE
     * details and the server type. User settings (EnableUpdater, proxy, ShowAgain, LastUpdate) are
     * kept, with defaults filling any gaps, and the file is saved. Writing preserved values back
     * also normalises them; for example, a non-numeric HttpPort is saved as 80.
     */
    public static void setIniParameters() {
        String softwarePath = "";
        try {
            softwarePath = new File(".").getCanonicalPath();
            softwarePath = Utility.cubeProgrammerBinPath;
        } catch (IOException e) {
            System.out.println("Unable to gzt the CubeProg path: " + e.getMessage());
        }
        writeLog(softwarePath);
        // Same bin-stripping and slash conversion as cubePrgPath, so SoftwarePath ends with a
        // forward slash.
        softwarePath = softwarePath.replaceAll("bin(?=[\\\\/]?$)", "");
        softwarePath = softwarePath.replace("\\", "/");
        // This call also fills the currentVersion cache, so the two later calls in this method
        // reuse it.
        String softVersion = getProgrammerVersion(true);
        String jreVersion = System.getProperty("java.version");
        String jreArchitecture = System.getProperty("sun.arch.data.model");
        String updaterVersion = getUpdaterVersion();
        File iniFile = new File(FileManager.PROGRAMMER_PATH + FileManager.INI_FILE);
        INIConfiguration config = new INIConfiguration();
        try {
            // When the file is absent, the configuration starts empty and every section below is
            // created from defaults.
            if (iniFile.exists()) {
                FileHandler handler = new FileHandler(config);
                handler.load(iniFile);
            }
            // Path Section
            SubnodeConfiguration pathSection = config.getSection("Path");
            pathSection.setProperty("SoftwarePath", softwarePath);
            pathSection.setProperty("UpdaterPath",
                    Paths.get(FileManager.LOCAL_UPDATER_PATH).toAbsolutePath().toString().replace("\\", "/"));
            // Programmer Section
            SubnodeConfiguration programmerSection = config.getSection("Programmer");
            programmerSection.setProperty("SoftVersion", softVersion);
            programmerSection.setProperty("JreVersion", jreVersion);
            programmerSection.setProperty("JreArchitecture", jreArchitecture);
            // check if enableUpadater is already defined or else set it to true
            if (programmerSection.getProperty("EnableUpdater") == null
                    || programmerSection.getProperty("EnableUpdater").toString().isEmpty()) {
                programmerSection.setProperty("EnableUpdater", "true");
            } else {
                programmerSection.setProperty("EnableUpdater", programmerSection.getProperty("EnableUpdater").toString());
            }
            // Updater Section
            SubnodeConfiguration updaterSection = config.getSection("Updater");
            updaterSection.setProperty("UpdaterVersion", updaterVersion);
            // Proxy Section
            SubnodeConfiguration proxySection = config.getSection("Proxy");
            // getString's default applies only when a key is absent. Writing each value back
            // ensures the saved file contains every proxy key.
            proxySection.setProperty("Type", proxySection.getString("Type", ProxyManager.SYSTEM_PROXY));
            proxySection.setProperty("HttpName", proxySection.getString("HttpName", ""));
            int testValue;
            try {
                // Test and HttpPort are saved as integers. Unparsable text falls back to 0 and 80;
                // for example, "abc" as the port becomes 80.
                testValue = Integer.parseInt(proxySection.getString("Test", "0"));
            } catch (NumberFormatException e) {
                testValue = 0;
            }
            proxySection.setProperty("Test", testValue);
            int port;
            try {
                port = Integer.parseInt(proxySection.getString("HttpPort", "80"));
            } catch (NumberFormatException e) {
                port = 80;
            }
            proxySection.setProperty("HttpPort", port);
            proxySection.setProperty("User", proxySection.getString("User", ""));
            proxySection.setProperty("Password", proxySection.getString("Password", ""));
            // Server Section
            SubnodeConfiguration serverSection = config.getSection("Server");
            int serverType;
            // Validation server
            serverType = 1;
            // Versions containing "-RC" or no dash at all map to production (0); for example,
            // "2.15.0" and "2.15.0-RC1" give 0, while "2.15.0-B01" gives 1. An empty version has
            // no dash and also gives 0. The result replaces whatever Prod held before, so
            // isProductionServer follows the installed version after each call.
            if (getProgrammerVersion(true).contains("-RC") || !getProgrammerVersion(true).contains("-")) {
                // Production server
                serverType = 0;
            }
            serverSection.setProperty("Prod", serverType);
            // Windows Section
            SubnodeConfiguration windowsSection = config.getSection("Windows");
            int showAgain;
            try {
                // ShowAgain defaults to 1 and holds the value showError writes: 0 to suppress the
                // message, 1 to show it.
                showAgain = Integer.parseInt(windowsSection.getString("ShowAgain", "1"));
            } catch (NumberFormatException e) {
                showAgain = 1;
            }
            windowsSection.setProperty("ShowAgain", showAgain);
            // Time and Date Section
            SubnodeConfiguration timeDateSection = config.getSection("TimeDate");
            timeDateSection.setProperty("LastUpdate", timeDateSection.getString("LastUpdate", ""));
            FileHandler handler = new FileHandler(config);
            handler.save(iniFile);
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Packs a version into major*10000 + minor*100 + micro; the qualifier is ignored. For example,
     * "2.15.1.A" gives 21501. find() accepts the first match anywhere in the string, so
     * "v1.2.3-RC" gives 10203. An empty string returns 0, and text with no match throws
     * IllegalArgumentException. The packing keeps versions in order only while minor and micro
     * stay below 100.
     */
    public static int convertVersionToInt(String version) {
        if (version != null && version.isEmpty()) {
            return 0;
        }
        int iVersion = 0;
        Pattern versionPattern = Pattern.compile("(\\d+)\\.{1}(\\d+)\\.{1}(\\d+)(?:\\.{1}(\\w+))?");
        Matcher m = versionPattern.matcher(version);

        if (!m.find()) {
            throw new IllegalArgumentException("Version must be in form <major>.<minor>.<micro>.<qualifier>");
        }
        // make sure that there are 4 groups in the pattern
        int groups = m.groupCount();
        if (groups != 4) {
            throw new IllegalArgumentException("Version must be in form <major>.<minor>.<micro>.<qualifier>");
        }
        // Parse major, minor, micro to a single integer
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int micro = Integer.parseInt(m.group(3));

        iVersion = major * 10000;
        iVersion += minor * 100;
        iVersion += micro;

        return iVersion;
    }

    /**
     * Get OS architecture of Windows
     *
     * @return OS name and architecture or empty string
     */
    public static String getWindowsOsArch() {
        // Based on the JVM's data model, not the OS, so a 32-bit JVM on 64-bit Windows reports
        // "Win32". Returns "" on other systems or for an unknown data model.
        String sOsArch = "";
        String jreArchitecture = System.getProperty("sun.arch.data.model");
        if (SystemUtils.IS_OS_WINDOWS) {
            if (jreArchitecture.equals("32")) {
                sOsArch = "Win32";
            } else if (jreArchitecture.equals("64")) {
                sOsArch = "Win64";
            }
        }
        return sOsArch;
    }

    /**
     * Get OS name
     *
     * @return OS name or empty string
     */
    public static String getOsName() {
        // Returns "Windows", "Linux", "MacOS_ARM" or "MacOS", and "" for other systems. Windows
        // falls into the Linux check's else branch, keeps its value there because IS_OS_MAC is
        // false, and is returned unchanged.
        String osName = "";
        if (SystemUtils.IS_OS_WINDOWS) {
            osName = "Windows";
        }
        if (SystemUtils.IS_OS_LINUX) {
            osName = "Linux";
        } else {
            if (SystemUtils.IS_OS_MAC) {
                if (Utility.getMacArch().contains("ARM")) {
                    osName = "MacOS_ARM";
                } else {
                    osName = "MacOS";
                }
            }
        }
        return osName;
    }

    /**
     * Get OS name
     *
     * @return OS name or empty string
     */
    public static String getOs() {
        // On Windows this is the full os.name value; on macOS it is getMacArch's "Mac" or "Mac
        // ARM"; other systems give "".
        String sOs = "";
        if (SystemUtils.IS_OS_WINDOWS) {
            Properties sysProps = System.getProperties();
            if (sysProps != null && sysProps.get("os.name") != null) {
                sOs = sysProps.get("os.name").toString();
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            sOs = "Linux";
        } else if (SystemUtils.IS_OS_MAC) {
            sOs = getMacArch();
        }
        return sOs;
    }

    /**
     * Get the machine OS bitness
     *
     * @return the machine OS bitness
     */
    public static String getMachineArch() {
        // Unlike getWindowsOsArch, this asks the OS through wmic, so 64-bit Windows reports
        // "Win64" even under a 32-bit JVM. If the process cannot start, the result is "".
        String sMachineOs = "";
        if (SystemUtils.IS_OS_WINDOWS) {
            ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", "wmic OS get OSArchitecture");
            builder.redirectErrorStream(true);
            Process proc = null;
            try {
                proc = builder.start();
            } catch (IOException e) {
                System.out.println("Unable to get machine architecture");
            }
            if (proc != null) {
                String result = getStringFromInputStream(proc.getInputStream());
                // Any output containing "64" counts as 64-bit. Because stderr is merged into
                // stdout, other output, such as an error message, falls through to "Win32".
                if (result.contains("64")) {
                    sMachineOs = "Win64";
                } else {
                    sMachineOs = "Win32";
                }
            }
        } else {
            if (SystemUtils.IS_OS_LINUX) {
                sMachineOs = "Linux";
            } else if (SystemUtils.IS_OS_MAC) {
                sMachineOs = getMacArch();
            }
        }
        return sMachineOs;
    }

    /**
     * get Mac Os Architecture
     *
     * @return Mac Os Architecture
     */
    public static String getMacArch() {
        // Returns "Mac" by default, which also happens on non-mac systems. Only os.arch "aarch64"
        // gives "Mac ARM", which getOsName detects by checking for "ARM".
        String sOS = "Mac";
        if (SystemUtils.IS_OS_MAC) {
            String osArch = System.getProperty("os.arch");
            if (osArch.equals("aarch64")) {
                sOS = "Mac ARM";
            }
        }
        return sOS;
    }

    /**
     * Get the operating system and architecture of the system.
     *
     * @return the operating system and architecture of the system.
     */
    public static String detectOSAndArch() {
        String OsAndArch = "";
        String osName = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        String dataModel = System.getProperty("sun.arch.data.model");
        // isArm is computed from the raw os.arch value, before the normalisation below.
        boolean isArm = arch.contains("arm") || arch.contains("aarch64");

        if (arch.equals("aarch64") || arch.equals("arm64")) {
            arch = "arm64";
        }

        // On Windows, ARM takes precedence, then the JVM data model. The arch string is the
        // fallback when sun.arch.data.model is neither "32" nor "64". An unrecognised OS returns
        // "".
        if (osName.contains("windows")) {
            if (isArm) {
                OsAndArch = "Win64 ARM64";
            } else if ("32".equals(dataModel)) {
                OsAndArch = "Wind32 Intel";
            } else if ("64".equals(dataModel)) {
                OsAndArch = "Wind64 Intel";
            } else if (arch.contains("64")) {
                OsAndArch = "Wind64 Intel";
            } else {
                OsAndArch = "Wind32 Intel";
            }
        } else if (osName.contains("linux")) {
            if (isArm) {
                OsAndArch = "Linux ARM64";
            } else {
                OsAndArch = "Linux Intel";
            }
        } else if (osName.contains("mac") || osName.contains("darwin")) {
            if (isArm) {
                OsAndArch = "Mac ARM64";
            } else {
                OsAndArch = "Mac Intel";
            }
        }
        return OsAndArch;
    }

    /**
     * Reads String from stream
     *
     * @param is stream to read
     * @return String from stream
     */
    private static String getStringFromInputStream(InputStream is) {
        // Concatenates all lines without separators, so the caller sees one string. On a read
        // error the trace is printed and whatever was read so far is returned. Closing the reader
        // in finally also closes the underlying stream.
        BufferedReader bReader = null;
        StringBuilder sBuilder = new StringBuilder();

        try {
            bReader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = bReader.readLine()) != null) {
                sBuilder.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sBuilder.toString();
    }

    /**
     * Compute the checksum of a file using MD5 algorithm
     *
     * @param filePath path to file
     * @return string containing checksum
     */
    public static String computeChecksum(String filePath) {
        // Returns null when the file is missing or cannot be hashed.
        Path path = Paths.get(filePath);
        if (!Files.exists(path)) {
            return null;
        }

        String checksum = null;

        // On macOS the md5 tool's output ends with the 32-character hex digest, so the last 32
        // characters are taken as the checksum.
        if (SystemUtils.IS_OS_MAC) {
            ProcessBuilder builder = new ProcessBuilder("md5", filePath);
            builder.redirectErrorStream(true);
            Process proc = null;
            try {
                proc = builder.start();
            } catch (IOException e) {
                return null;
            }
            String result = getStringFromInputStream(proc.getInputStream());
            String md5Checksum = result.substring(result.length() - 32);
            if (!md5Checksum.isEmpty()) {
                checksum = md5Checksum;
            }
        }

        // Java fallback, used off macOS or when the tool gave nothing. It reads the whole file
        // into memory and formats each digest byte as two lowercase hex digits; a 16-byte MD5
        // digest gives 32 characters, and byte 0xAB becomes "ab".
        if (checksum == null) {
            byte[] data = new byte[0];
            try {
                data = Files.readAllBytes(path);
            } catch (IOException e) {
                return null;
            }

            byte[] hash = new byte[0];
            try {
                hash = MessageDigest.getInstance("MD5").digest(data);
            } catch (NoSuchAlgorithmException e) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            checksum = sb.toString();
        }
        return checksum;

    }

    /**
     * Opening the writer without append truncates the log to zero length. A missing log file is
     * not created.
     */
    public static void cleanupUpdaterGuiLog() {
        String updaterLogFile = getProgrammerPath() + "/Updater_Gui_Log.txt";
        if (Files.exists(Paths.get(updaterLogFile))) {
            try (FileWriter fileWriter = new FileWriter(updaterLogFile, false)) {
                // Clear the file content
                fileWriter.write("");
            } catch (IOException e) {
                System.err.println("An error occurred while clearing the file content Updater_Gui_Log.txt");
            }
        }
    }

    /**
     * Check the signature result of a windows archive
     *
     * @param filePath archive path
     * @return boolean true if signature is valid
     */
    private static boolean checkWindowsSignature(String filePath) {
        // Runs PowerShell to read the Authenticode signature. The signature is accepted only if
        // its status is Valid and the signer subject contains a SERIALNUMBER equal to the expected
        // value. A non-zero exit code, an invalid signature, a missing subject or serial, or an
        // exception all yield false.
        boolean signatureMatches = true;
        String expectedSerialNumber = "54298350"; // Define the expected serial number

        try {
            // PowerShell command to get the certificate information for a PE file
            // Single quotes are doubled so the path stays a literal PowerShell string
            String powerShellCommand = String.format(
                    "$signature = Get-AuthenticodeSignature -FilePath '%s'; if ($signature.Status -eq 'Valid') {" +
                            "    $certificate = $signature.SignerCertificate;" +
                            "    $certificate | Select-Object Subject | Format-List; } else {" +
                            "    'Invalid or no signature'; }",
                    filePath == null ? null : filePath.replace("'", "''")
            );

            // Execute the PowerShell command
            Process powerShellProcess = Runtime.getRuntime().exec(new String[]{"powershell.exe", "-Command", powerShellCommand});

            // Read the output from PowerShell
            BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            // Wait for the process to finish and get the exit code
            int exitCode = powerShellProcess.waitFor();

            if (exitCode == 0) {
                // Output was successfully retrieved
                String result = output.toString().trim();
                if (result.contains("Invalid or no signature")) {
                    return false;
                } else {
                    System.out.println("Certificate Information:\n" + result);
                    String subject = getSignatureSubject(result);
                    if (subject.isEmpty()) {
                        signatureMatches = false;
                    }
                    // Check if the serial number matches the expected value
                    String subjectSerialNumber = "";
                    // Captures the text after "SERIALNUMBER=" up to the next comma, then trims it.
                    // For example, "SERIALNUMBER=123 , O=X" gives "123".
                    Matcher matcher = Pattern.compile("SERIALNUMBER=([^,]+)").matcher(subject);
                    if (matcher.find()) {
                        subjectSerialNumber = matcher.group(1).trim();
                    } else {
                        signatureMatches = false;
                    }
                    // Check if the Serial number has the right value
                    if (!subjectSerialNumber.equals(expectedSerialNumber)) {
                        signatureMatches = false;
                    }
                }
            } else {
                signatureMatches = false;
            }

        } catch (IOException | InterruptedException e) {
            // Handle exceptions if any errors occur during the execution of the PowerShell script
            System.err.println("An error occurred: " + e.getMessage());
            signatureMatches = false;
        }

        return signatureMatches;
    }

    /**
     * Format-List can wrap a long subject over several lines. This method joins the trimmed lines
     * from the first one starting with "Subject" through the first later line ending with "NL",
     * without separators. With no Subject line it returns "", and with no closing line it collects
     * through to the end.
     */
    private static String getSignatureSubject(String result) {
        StringBuilder subjectBuilder = new StringBuilder();
        boolean subjectStarted = false;
        for (String line : result.split("\n")) {
            if (line.trim().startsWith("Subject")) {
                subjectStarted = true;
            }
            if (subjectStarted) {
                subjectBuilder.append(line.trim());
            }
            if (subjectStarted && line.trim().endsWith("NL")) {
                break;
            }
        }
        return subjectBuilder.toString();
    }

    /**
     * Runs codesign on the file and takes the first TeamIdentifier line from the output it reads.
     * The signature is accepted only if the exit code is 0 and that identifier equals the expected
     * value. If no identifier is found, teamIdentifier stays null and the comparison fails.
     */
    private static boolean checkMacSignature(String filePath) {
        boolean signatureMatches = true;
        String expectedTeamIdentifier = "GN36UZ5PDF"; // Define the expected Team Identifier
        String line;

        try {
            // Execute the codesign command on the executable file
            ProcessBuilder processBuilder = new ProcessBuilder("codesign", "-dvvv", filePath);
            Process process = processBuilder.start();

            // Read the output from the codesign command
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String teamIdentifier = null;

            while ((line = reader.readLine()) != null) {
                if (line.contains("TeamIdentifier=")) {
                    // split("=")[1] keeps only the text between the first and second '=' signs.
                    teamIdentifier = line.split("=")[1].trim();
                    break;
                }
            }

            // Wait for the process to finish and get the exit code
            int exitCode = process.waitFor();

            // If the exit code is not 0, return false
            if (exitCode != 0) {
                return false;
            }

            // Check for a valid signature and identify the signer
            if (!expectedTeamIdentifier.equals(teamIdentifier)) {
                signatureMatches = false;
            }

        } catch (IOException | InterruptedException e) {
            signatureMatches = false;
        }

        return signatureMatches;
    }

    /**
     * Check the signature result of the file
     *
     * @param filePath archive path
     * @return boolean true if signature is valid
     */
    public static boolean checkFileSignature(String filePath) {
        // Dispatches to the Windows or macOS check. On Linux and any other system no check runs
        // and the result is true.
        boolean signatureMaches = true;
        if (SystemUtils.IS_OS_WINDOWS) {
            signatureMaches = checkWindowsSignature(filePath);
        } else if (SystemUtils.IS_OS_MAC) {
            signatureMaches = checkMacSignature(filePath);
        }

        return signatureMaches;
    }
}
