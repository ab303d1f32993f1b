/*
 * Registers log, trace, data and installation paths with a native library that records them for
 * uninstall. The LexLog library is loaded once when the class is initialized. When
 * runtimeFile.enable is above zero, eval passes paths taken from Parameter and from the
 * RuntimeFile.txt resource to addFile or addDirectory. Those normalize each path with checkForDot
 * before calling the native RegisterRuntimeFile. If the library could not be loaded, every add
 * call returns false and registers nothing.
 */
package util;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import logging.Severity;
import logging.log;

public final class RuntimeFile extends OperationElem
{
    private static final String INSTALL_COMPONENT = "MVINET";
    private static final String INSTALL_SECTION = "MVINETServer";
    private static final String INSTALL_DLL = "LexLog";

    /**
     * Computed once at class initialization. It is false when the native library could not be
     * loaded, which makes every add call return false without registering.
     */
    private static final boolean _initialized = initialize();

    /**
     * Implemented in the native library; the last argument says whether the path is a directory.
     */
    private native void RegisterRuntimeFile(
        String component,
        String section,
        String path,
        boolean container);

    private static synchronized boolean initialize()
    {
        try
        {
            System.loadLibrary(INSTALL_DLL);
            return true;
        } catch (UnsatisfiedLinkError e)
        {
        }
        return false;
    }

    public boolean addFile(String file)
    {
        if (_initialized)
        {
            try
            {
                RegisterRuntimeFile(
                    INSTALL_COMPONENT,
                    INSTALL_SECTION,
                    checkForDot(file),
                    false);
                return true;
            } catch (UnsatisfiedLinkError e)
            {
                log.write(
                    "util",
                    Severity.ERROR,
                    "Could not add file to uninstall: " + file,
                    e);
            }
        }
        return false;
    }

    public boolean addDirectory(String dir)
    {
        if (_initialized)
        {
            try
            {
                RegisterRuntimeFile(
                    INSTALL_COMPONENT,
                    INSTALL_SECTION,
                    checkForDot(dir),
                    true);
                return true;
            } catch (UnsatisfiedLinkError e)
            {
                log.write(
                    "util",
                    Severity.ERROR,
                    "Could not add directory to uninstall: " + dir,
                    e);
            }
        }
        return false;
    }

    private String checkForDot(String path)
    {
        int index = -1;
        File file = new File(path);
        // Making the path absolute first resolves a relative entry against the current working
        // directory.
        path = file.getAbsolutePath();

        // check for \.\ and \..\ in path
        index = path.indexOf("." + File.separator);
        // Only the first ./ segment is removed, and not when it is preceded by another dot, since
        // it would then be part of ../. For example, /a/b/./c becomes /a/b/c.
        if (index > 0 && path.charAt(index - 1) != '.')
        {
            path =
                path.substring(0, index) + path.substring(index + 2);
        }
        index = path.indexOf(".." + File.separator);
        if (index > 0)
        {
            // The directory before the first ../ is dropped together with it. For example, in
            // /a/b/../c the last separator before /b is at index 2, so the result is /a/c.
            int dirIndex = path.substring(0, index - 1).lastIndexOf(File.separator);
            path = path.substring(0, dirIndex + 1) + path.substring(index + 3);
        }

        return path;
    }

    private void addFromFile()
    {
        int none = 0;
        int file = 1;
        int dir = 2;
        String line = null;
        int type = none;

        BufferedReader reader = null;
        try
        {
            reader =
                new BufferedReader(
                    new InputStreamReader(
                        ResourceLoader.getResourceAsStream(
                            "RuntimeFile.txt",
                            true)));

            // Lines are lowercased before matching, so section headers match in any case and
            // registered paths are lowercase.
            while ((line = reader.readLine().toLowerCase()) != null)
            {
                if (line.length() == 0)
                {
                    continue;
                } else if (line.startsWith("[files]"))
                {
                    type = file;
                    continue;
                } else if (line.startsWith("[directories]"))
                {
                    type = dir;
                    continue;
                } else
                {
                    // Lines before any section header leave type as none and are ignored.
                    if (type == file)
                    {
                        addFile(line);
                    } else if (type == dir)
                    {
                        addDirectory(line);
                    }
                }
            }
        } catch (Exception e)
        {
            // end of file or missing resource ends the listing
        } finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            } catch (IOException e)
            {
                // Ignore
            }
        }
    }

    public Element eval(Element client, ListElem args)
        throws ObjectStoreException
    {
        // A missing or unparsable runtimeFile.enable counts as 0, so registration happens only
        // when it is set to a positive number.
        if (Parameter.get("runtimeFile.enable", 0) > 0)
        {
            addFile(Parameter.get("trace.fileName"));
            addFile(Parameter.get("log.fileName"));
            addDirectory(Parameter.get("directories.dataDir"));
            addDirectory(Parameter.get("directories.pluginDir"));
            addDirectory(Parameter.get("directories.flashfiles"));

            // These sibling directories are built from workingDir with .., which checkForDot
            // collapses before registration.
            addDirectory(
                Parameter.get("directories.workingDir") + "/../Granite");
            addDirectory(Parameter.get("directories.workingDir") + "/../JRE");
            addDirectory(Parameter.get("directories.workingDir") + "/../WWW");

            addFromFile();
        }
        return NullElem.getInstance();
    }

    public RuntimeFile(ListElem args)
    {
        // The constructor only warns when the library failed to load. Instances are still created,
        // and their add calls then return false.
        if (!_initialized)
        {
            log.write(
                "util",
                Severity.WARNING,
                "Could not register with Install/Uninstall library: "
                    + INSTALL_DLL);
        }
    }
}
