package util;

import java.io.File;
import java.io.IOException;

/** File and directory helpers. */
public class FileSystem {
    /** Deletes f and, for a directory, everything under it; throws IOException when something stays. */
    public static void remove(File f) throws IOException {
        if (!deltree(f)) throw new IOException("Unable to remove " + f);
    }

    public static boolean createDirIfNotExist(String dir) {
        File f = new File(dir);
        return f.isDirectory() || f.mkdirs();
    }

    /** Deletes dir and its contents; true when nothing is left. */
    public static boolean deltree(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) deltree(children[i]);
        }
        return dir.delete() || !dir.exists();
    }

    /** Renames from to to, trying again after a short pause up to retries times. */
    public static boolean renameFileWithRetries(File from, File to, int retries) {
        for (int i = 0; ; i++) {
            if (from.renameTo(to)) return true;
            if (i >= retries) return false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
