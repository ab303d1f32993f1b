package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** Finds resources on the class path (context loader, then this class's loader) and the file system. */
public final class ResourceLoader {
    private ResourceLoader() {
    }

    private static ClassLoader[] loaders() {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        ClassLoader own = ResourceLoader.class.getClassLoader();
        return ctx == null || ctx == own ? new ClassLoader[] { own } : new ClassLoader[] { ctx, own };
    }

    /** Class path first, then a file path; a missing resource throws FileNotFoundException. */
    public static InputStream getResourceAsStream(String name) throws IOException {
        return getResourceAsStream(name, true);
    }

    /** fileSystem: also look for name as a file path (relative to the working directory). */
    public static InputStream getResourceAsStream(String name, boolean fileSystem) throws IOException {
        ClassLoader[] l = loaders();
        for (int i = 0; i < l.length; i++) {
            InputStream in = l[i].getResourceAsStream(name);
            if (in != null) return in;
        }
        if (fileSystem && new File(name).isFile()) return new FileInputStream(name);
        throw new FileNotFoundException("Resource not found: " + name);
    }

    /** Every match: each class-path resource of that name and the file, as URLs, without duplicates. */
    public static Enumeration getResources(String name) throws IOException {
        Set urls = new LinkedHashSet();
        Set files = new HashSet();
        ClassLoader[] l = loaders();
        for (int i = 0; i < l.length; i++) {
            Enumeration e = l[i].getResources(name);
            while (e.hasMoreElements()) {
                URL u = (URL) e.nextElement();
                if ("file".equals(u.getProtocol())) files.add(new File(u.getPath()).getCanonicalFile());
                urls.add(u);
            }
        }
        File f = new File(name);
        if (f.isFile() && !files.contains(f.getCanonicalFile())) urls.add(f.getCanonicalFile().toURI().toURL());
        return Collections.enumeration(urls);
    }
}
