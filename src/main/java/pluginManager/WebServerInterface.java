/*
 * Copies a plugin's client files into a folder named after the plugin id under
 * webserver.pluginDir, builds the URL under webserver.pluginUrl that serves them, and deletes that
 * folder again. add and remove both go through getPluginDirectory, so the id segment toUrlString
 * produces names the same folder that add writes and remove deletes.
 */
package pluginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.FileSystem;
import util.Parameter;

/**
 * Places plugin client files in the directory the web server serves (setting webserver.pluginDir),
 * one folder per plugin id, served under the URL in webserver.pluginUrl.
 */
public final class WebServerInterface {
    private WebServerInterface() {}

    /**
     * Only the file's name is kept, not its path, and a file of the same name already in the
     * folder is overwritten.
     */
    public static void add(File file, int pluginId) throws IOException {
        File dir = getPluginDirectory(pluginId);
        dir.mkdirs();
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = new FileOutputStream(new File(dir, file.getName()));
            try {
                // Copies in 4096-byte chunks until read returns -1 at the end of the file.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static String toUrlString(int pluginId, String filename) {
        return Parameter.get("webserver.pluginUrl") + "/" + pluginId + "/" + filename;
    }

    /**
     * Does nothing when the folder was never made.
     */
    static void remove(int pluginId) throws IOException {
        File dir = getPluginDirectory(pluginId);
        if (dir.exists()) FileSystem.remove(dir);
    }

    private static File getPluginDirectory(int pluginId) {
        return new File(Parameter.get("webserver.pluginDir"), String.valueOf(pluginId));
    }
}
