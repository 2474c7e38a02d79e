package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings the program starts with, read from the optional file talbevik.properties in the
 * folder the program was started in. Without the file the defaults stay.
 */
public class StartupConfig {

    /** Name of the optional settings file. */
    public static final String FILE_NAME = "talbevik.properties";

    /** Where output files go: the start folder unless the settings name another. */
    public static File workingFolder = new File(System.getProperty("user.dir"));

    public static void load() {
        File file = new File(System.getProperty("user.dir"), FILE_NAME);
        workingFolder = new File(System.getProperty("user.dir"));
        if (!file.isFile()) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            ErrorReporter.report(e, "StartupConfig");
            return;
        }
        String folder = settings.getProperty("workingFolder");
        if (folder != null && !folder.isBlank()) {
            workingFolder = new File(folder.trim());
        }
    }
}
