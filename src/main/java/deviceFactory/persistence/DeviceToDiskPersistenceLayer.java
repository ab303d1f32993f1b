/*
 * Stores each device's XML as one file in a configured directory, with the file named from the key
 * by a reversible character mapping. A full save is backed by a backup directory: startSession
 * moves the current directory to the backup and creates an empty one, and endSession deletes the
 * backup. initialize, run at construction and whenever the directory is missing on store, treats a
 * leftover backup as an unfinished session and puts it back, so an interrupted save is rolled
 * back. File work goes through invokeBlockingIfNecessary, which hands it to the current Task when
 * there is one.
 */
package deviceFactory.persistence;

import core.Task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Severity;
import logging.log;

import util.FileSystem;
import util.Parameter;

public final class DeviceToDiskPersistenceLayer implements DevicePersistenceLayer
{
    private static final String TRACE_KEY = "deviceFactory.persistence";
    /**
     * Characters not allowed in keys, since they are used to escape keys for the file system
     */
    private static final char[] ESCAPE_CHARS = new char[] { ' ', '_' };
    
    /**
     * The directory where devices will be persisted
     */
    static final String DEVICE_PERSISTENCE_DIR = Parameter.get(
        "directories.devicePersistenceDir",
        Parameter.get("directories.dataDir", "./data") + File.separator + "devices");
    /**
     * The backup directory holding the previously persisted devices during a persistence session
     */
    static final String DEVICE_PERSISTENCE_BACKUP_DIR = new StringBuffer()
            .append(DEVICE_PERSISTENCE_DIR)
            .append("Backup")
            .toString();
    
    /**
     * Built when the class loads, so the rollback or directory creation in initialize happens at
     * class initialization.
     */
    private static final DeviceToDiskPersistenceLayer _instance = new DeviceToDiskPersistenceLayer();
    
    /**
     * No backup means no interrupted session, so only the main directory is ensured. A backup
     * means the last session never reached endSession, so the partial main directory is deleted
     * and the backup renamed into place, with up to 10 tries. Failures are logged, never thrown.
     */
    protected void initialize() {
        invokeBlockingIfNecessary(new Runnable()
        {
            public void run()
            {
                File backupDir = new File(DEVICE_PERSISTENCE_BACKUP_DIR);
                if (!backupDir.exists()) {
                    try {
                        if (!FileSystem.createDirIfNotExist(DEVICE_PERSISTENCE_DIR)) {
                            throw new Exception("Unable to create directory");
                        }
                    } catch (Exception e) {
                        log.write(TRACE_KEY, Severity.CRITICAL, "Unable to create DevPersistenceDirectory!", e);
                    }
                } else {
                    File mainPersistDir = new File(DEVICE_PERSISTENCE_DIR);
                    if (mainPersistDir.exists()) {
                        if (!FileSystem.deltree(mainPersistDir)) {
                            log.write(TRACE_KEY, Severity.ERROR, "Unable to cleanup old persistence dir for rollback");
                        }
                    }
                    if (!FileSystem.renameFileWithRetries(backupDir, mainPersistDir, 10)) {
                        log.write(TRACE_KEY, Severity.ERROR, "Unable to rename backup to main persistence directory for rollback");
                    }
                }
            }
        });
    }
    
    /**
     * Each step only logs its failure and the next still runs. If the rename fails, the old
     * directory still exists, mkdirs returns false, and a second error is logged while the old
     * files stay in place.
     */
    public void startSession()
    {
        invokeBlockingIfNecessary(new Runnable()
        {
            public void run()
            {
                File devPersistDir = new File(DEVICE_PERSISTENCE_DIR);
                File devBackupPersistDir = new File(DEVICE_PERSISTENCE_BACKUP_DIR);
                if (devBackupPersistDir.exists()) {
                    FileSystem.deltree(devBackupPersistDir);
                }
                
                if (!FileSystem.renameFileWithRetries(devPersistDir, devBackupPersistDir, 10)) {
                    log.write(TRACE_KEY, Severity.ERROR, "Unable to backup device factory before persistence");
                }
                
                if (!devPersistDir.mkdirs()) {
                    log.write(TRACE_KEY, Severity.ERROR, "Unable to recreate device persistence dir!");
                }
            }
        });
    }
    
    /**
     * Deleting the backup commits the session; until then initialize would roll back to it.
     */
    public void endSession() {
        invokeBlockingIfNecessary(new Runnable()
        {
            public void run()
            {
                if (!FileSystem.deltree(new File(DEVICE_PERSISTENCE_BACKUP_DIR))) {
                    log.write(TRACE_KEY, Severity.ERROR, "Unable to remove device factory backup.");
                }
            }
        });
    }

    /**
     * Example: key "host:9100" is written as file "host_9100". Keys containing a space or
     * underscore are rejected, because transformKeyFromFileSystem would turn those into a path
     * separator or colon when read back.
     */
    public void store(String key, String xmlRepresentation)
    {
        validateKey(key);
        // recreate the directory if it has been deleted
        if (!new File(DEVICE_PERSISTENCE_DIR).exists()) {
            initialize();
        }
        writeToFile(transformKeyForFileSystem(key), xmlRepresentation);
    }

    /**
     * A missing file raises IllegalStateException. A read error is only logged, and the caller
     * gets whatever was read, possibly an empty string.
     */
    public String retrieve(String key)
    {
        if (key == null) throw new IllegalArgumentException("Null 'key'!");
        File dataFile = new File(DEVICE_PERSISTENCE_DIR, transformKeyForFileSystem(key));
        if (!dataFile.exists()) throw new IllegalStateException(new StringBuffer().append(dataFile).append(" does not exist!").toString());
        return readDataFromFile(dataFile);
    }
    
    /**
     * A key with no file is ignored, and a failed delete is only logged.
     */
    public void delete(final String key) {
        invokeBlockingIfNecessary(new Runnable()
        {
            public void run() 
            {
                String transformedKey = transformKeyForFileSystem(key);
                File f = new File(DEVICE_PERSISTENCE_DIR, transformedKey);
                
                if (f.exists()) {
                    if (!f.delete()) {
                        log.write(TRACE_KEY, Severity.ERROR , new StringBuffer("Unable to delete: ").append(f).toString());
                    }
                }
            }
        });
    }
    
    /**
     * Returns one key per entry listed in the directory. When listFiles returns null, such as when
     * the directory is missing, the result is an empty list. The result is read after
     * invokeBlockingIfNecessary returns, so it relies on the runnable having finished by then.
     */
    public List keys()
    {
        final ArrayList returnList = new ArrayList();
        invokeBlockingIfNecessary(new Runnable()
        {
            public void run()
            {
                File f = new File(DEVICE_PERSISTENCE_DIR);
                File[] persistedFiles = f.listFiles();
                if (persistedFiles == null) { return;}
                for (int i = 0; i < persistedFiles.length; i++)
                {
                    File file = persistedFiles[i];
                    String key = transformKeyFromFileSystem(file.getName());
                    returnList.add(key);
                }
            }
        });
        return Collections.unmodifiableList(returnList);
    }

    /**
     * Example on a '/' file system: "a:b/c" becomes "a_b c", and transformKeyFromFileSystem turns
     * it back into "a:b/c". That round trip holds only because validateKey forbids '_' and ' ' in
     * stored keys.
     */
    static String transformKeyForFileSystem(String key)
    {
        key = key.replace(':', '_');
        // a path separator in the key would otherwise be read as a subdirectory
        key = key.replace(File.separatorChar, ' ');
        return key;
    }
    
    static String transformKeyFromFileSystem(String transformedKey)
    {
        transformedKey = transformedKey.replace('_', ':');
        transformedKey = transformedKey.replace(' ', File.separatorChar);
        return transformedKey;
    }
    
    private void validateKey(String key)
    {
        if (key == null) throw new IllegalArgumentException("null key!");
        for (int i = 0; i < ESCAPE_CHARS.length; i++)
        {
            char c = ESCAPE_CHARS[i];
            if (key.indexOf(c) != -1) {
                throw new IllegalArgumentException(new StringBuffer()
                        .append("Cannot store ")
                        .append(key)
                        .append(". It contains illegal character ('")
                        .append(c)
                        .append("')")
                        .toString());
            }
        }
    }
    
    private void invokeBlockingIfNecessary(Runnable task) {
    	// without a current task the runnable is invoked directly
    	final Task blockingTask = Task.getCurrentTask();
        if (blockingTask == null) {
        	task.run();
        } else {
        	// Inside a task, the runnable is passed to the task's invokeBlocking; readDataFromFile
        	// and keys read their captured results right after this returns.
        	blockingTask.invokeBlocking(task);            
        }
    }
    
    /**
     * Overwrites any existing file with the same name. FileWriter uses the platform default
     * encoding. An IOException is logged and rethrown unchecked, so it propagates out of store.
     */
    private void writeToFile(final String key, final String xmlRepresentation) {
        invokeBlockingIfNecessary(new Runnable()
        {
            public void run() {
                BufferedWriter write = null;
                try {
                    final File storedDeviceData = new File(DEVICE_PERSISTENCE_DIR, key);
                    write = new BufferedWriter(new FileWriter(storedDeviceData));
                    write.write(xmlRepresentation);
                } catch (IOException e) {
                    log.write(TRACE_KEY, Severity.WARNING, new StringBuffer("Problem writing-out device: ").append(key).toString(), e);
                    throw new RuntimeException(e);
                } finally {
                    try
                    {
                        // Reached even when opening failed and write is still null. Closing
                        // flushes the rest of the data, so its failure is thrown as a write's is.
                        if (write != null) write.close();
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }
    
    /**
     * Reads in 4096-char blocks. Any exception is logged and the text read so far is returned, and
     * an error while closing is ignored.
     */
    private String readDataFromFile(final File file) {
        final StringBuffer data = new StringBuffer();
        invokeBlockingIfNecessary(new Runnable()
        {
            public void run() {
                BufferedReader reader = null;
                char[] input = new char[4096];
                int count;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    // read in blocks, so the document keeps its line terminators
                    while ((count = reader.read(input)) != -1) {
                        data.append(input, 0, count);
                    }
                } catch (Exception e) {
                    log.write(TRACE_KEY, Severity.WARNING, new StringBuffer("Error reading from file: ").append(file).toString(), e);
                } finally {
                    if (reader != null) {
                        try
                        {
                            reader.close();
                        }
                        catch (IOException e){}
                    }
                }
            }
        });
        return data.toString();
    }
    
    public static DeviceToDiskPersistenceLayer getInstance()
    {
        return _instance;
    }
    
    /**
     * Private, so getInstance's shared instance is the only one; initialize runs once here.
     */
    private DeviceToDiskPersistenceLayer()
    {
        initialize();
    }
}
