package AlmeRix;

import java.io.File;

/** Where the terminal keeps its files: a folder under the user's home. */
public class AppPaths {

    /** The terminal's own folder. */
    public static File configDir() {
        return new File(System.getProperty("user.home"), ".almerix");
    }

    /** The properties file with the engine's address and the bar code. */
    public static File configFile() {
        return new File(configDir(), "config.properties");
    }

    /** Where loadResources copies the support jars. */
    public static File lib() {
        return new File(configDir(), "lib");
    }
}
