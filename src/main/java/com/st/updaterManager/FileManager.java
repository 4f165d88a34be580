package com.st.updaterManager;

import java.io.File;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * Reads and writes the updater settings file kept in the programmer folder.
 */
public class FileManager {

    /**
     * This is fixed when the class first loads, so later changes to what getProgrammerPath returns
     * are not seen here.
     */
    public static final String PROGRAMMER_PATH = Utility.getProgrammerPath();
    public static final String INI_FILE = "Updater.ini";
    /**
     * No separator is added here or below, so the programmer path has to end with one.
     */
    public static final String LOCAL_UPDATER_PATH = PROGRAMMER_PATH + "Updater";

    /**
     * Get a value of the updater settings file
     *
     * @param section section of the value
     * @param key     key of the value
     * @return the value, or an empty string when the file, the section or the key is missing
     */
    public static String getUpdateIniParameter(String section, String key) {
        File iniFile = new File(PROGRAMMER_PATH + INI_FILE);
        // A missing file gives the same empty string as a missing key.
        if (!iniFile.exists()) {
            return "";
        }
        INIConfiguration config = new INIConfiguration();
        try {
            FileHandler handler = new FileHandler(config);
            handler.load(iniFile);
        } catch (ConfigurationException e) {
            // A file that cannot be read is reported on stderr and treated like a missing value.
            System.err.println(e.getMessage());
            return "";
        }
        // A missing section yields an empty configuration, so the default "" is returned.
        return config.getSection(section).getString(key, "");
    }

    /**
     * Set a value of the updater settings file and save it
     *
     * @param section section of the value
     * @param key     key of the value
     * @param value   the new value
     */
    public static void setUpdateIniParameter(String section, String key, String value) {
        File iniFile = new File(PROGRAMMER_PATH + INI_FILE);
        INIConfiguration config = new INIConfiguration();
        try {
            // Without a file, a new one is saved that holds only this value.
            if (iniFile.exists()) {
                FileHandler handler = new FileHandler(config);
                handler.load(iniFile);
            }
            // An existing value for the key is replaced.
            config.getSection(section).setProperty(key, value);
            FileHandler handler = new FileHandler(config);
            // The whole file is rewritten. A save failure is only printed, and the caller is not
            // told.
            handler.save(iniFile);
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
        }
    }
}
