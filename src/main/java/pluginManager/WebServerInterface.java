package pluginManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import util.FileSystem;
import util.Parameter;

/**
 * Places plugin client files in the directory the web server serves (setting webserver.pluginDir),
 * one folder per plugin id, served under the URL in webserver.pluginUrl.
 */
public final class WebServerInterface {
    private WebServerInterface() {}

    public static void add(File file, int pluginId) throws IOException {
        File dir = getPluginDirectory(pluginId);
        dir.mkdirs();
        Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static String toUrlString(int pluginId, String filename) {
        return Parameter.get("webserver.pluginUrl") + "/" + pluginId + "/" + filename;
    }

    static void remove(int pluginId) throws IOException {
        File dir = getPluginDirectory(pluginId);
        if (dir.exists()) FileSystem.remove(dir);
    }

    private static File getPluginDirectory(int pluginId) {
        return new File(Parameter.get("webserver.pluginDir"), String.valueOf(pluginId));
    }
}
