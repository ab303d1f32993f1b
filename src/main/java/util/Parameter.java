/*
 * Holds process-wide configuration in three static Properties layers, looked up in this order: JVM
 * system properties, then runtime parameters, then defaults. Runtime parameters come from a file
 * in the data directory or from set; defaults come from a classpath resource plus an OS-specific
 * overlay. The static initializer takes the two file names from system properties and then calls
 * refresh to fill the layers. Values may embed ${key} references, which get resolves through the
 * same lookup order, and persist writes only the runtime layer back to its file. Every public
 * method is synchronized on the class, so all three layers are read and changed under one lock.
 */
package util;

import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import logging.Severity;
import logging.log;

public class Parameter
{
	/**
	 * Highest-priority layer. It holds the JVM's system properties, or an empty set if access was
	 * denied, so a system property overrides both files.
	 */
	private static Properties _system = null;
	private static Properties _default = null;
	private static Properties _parameters = null;

	/**
	 * Both names can be replaced through the system properties default.fileName and
	 * parameters.fileName before the first load.
	 */
	private static String _defaultFileName = "parameter.properties";
	private static String _parametersFileName = "mvserver.properties";

	static
	{
		getSystemAndOrParameterProperties();
	}

	private synchronized static void getSystemAndOrParameterProperties()
	{
		try
		{
			_defaultFileName = System.getProperty("default.fileName", _defaultFileName);
			_parametersFileName = System.getProperty("parameters.fileName", _parametersFileName);

			_system = System.getProperties();
		}
		catch (SecurityException e)
		{
			log.dump("util", Severity.WARNING, "Couldn't get system properties: ", e);
			_system = new Properties();
		}

		_default = new Properties();
		_parameters = new Properties();

		// refresh loads into _default and _parameters, so it must run only after both exist.
		refresh();
	}

	/**
	 * Reads a set of properties based on the current OS from a properties resource.
	 * If the resource cannot be found or read for some reason, an error
	 * is logged. The filenames and prefixes used for determining the OS are defined in the given properties.
	 *
	 * @param props existing properties to use when determining OS and the file name for reading additional properties
	 */
	private synchronized static void loadOSProperties(Properties props)
	{
		String osName = System.getProperty("os.name");
		String osFileName;
		// The OS name prefixes and file names can themselves be set in props, so the defaults
		// decide how the overlay is found. An OS that matches none of the three prefixes falls
		// back to the Unix file name.
		if (osName.startsWith(props.getProperty("WindowsOSNameStartsWith", "Windows")))
		{
			osFileName = props.getProperty("parameters.WindowsFileName", "windows.properties");
		}
		else if (osName.startsWith(props.getProperty("MacOSNameStartsWith", "Mac")))
		{
			osFileName = props.getProperty("parameters.MacFileName", "mac.properties");
		}
		else if (osName.startsWith(props.getProperty("AixOSNameStartsWith", "AIX")))
		{
			osFileName = props.getProperty("parameters.AixFileName", "aix.properties");
		}
		else
		{
			osFileName = props.getProperty("parameters.UnixFileName", "unix.properties");
		}

		InputStream is = null;
		try
		{
			is = ResourceLoader.getResourceAsStream(osFileName);
			// Loading into the same props lets OS-specific keys overwrite generic defaults that
			// have the same name.
			props.load(is);
		}
		catch (Exception e)
		{
			log.dump(
				"util",
				Severity.ERROR,
				"Couldn't get platform properties: " + osFileName, e);
		}
		finally
		{
			close(is);
		}
	}

	public synchronized static void set(String key, String value)
	{
		// Runtime values go to the parameters layer, so a system property with the same key still
		// wins in get, and persist will save them.
		_parameters.put(key, value);
	}

	public synchronized static void set(String key, int value)
	{
		_parameters.put(key, String.valueOf(value));
	}

	public synchronized static String get(String key)
	{
		String value = _system.getProperty(key);

		if (value == null)
		{
			value = _parameters.getProperty(key);
		}

		if (value == null)
		{
			value = _default.getProperty(key);
		}

		// Substitution runs after the layered lookup, so each placeholder is resolved with the
		// same precedence.
		return parseProperty(key, value);
	}

	public synchronized static String get(String key, String defaultValue)
	{
		String value = _system.getProperty(key);

		if (value == null)
		{
			value = _parameters.getProperty(key);
		}

		if (value == null)
		{
			// The fallback is used only when no layer has the key, and it still passes through ${}
			// substitution.
			value = _default.getProperty(key, defaultValue);
		}

		return parseProperty(key, value);
	}

	private synchronized static String parseProperty(String key, String value)
	{
		// hack to scan for any ${...} and replace.
		try
		{
			// A null value throws NullPointerException here and is returned as null. Example: with
			// a=${b}/x and b=/opt, get of a gives /opt/x, while if b has no value the placeholder
			// is dropped and the result is /x. Each pass rescans from the start, so substituted
			// text that itself contains ${ is expanded too.
			int startIndex = value.indexOf("${");
			while (startIndex != -1)
			{
				int endIndex = value.indexOf("}", startIndex);
				String subKey = value.substring(startIndex + 2, endIndex);
				String subValue = get(subKey);

				if (subValue != null)
				{
					value =
						value.substring(0, startIndex)
							+ subValue
							+ value.substring(endIndex + 1);
					}
				else
				{
					value =
						value.substring(0, startIndex)
							+ value.substring(endIndex + 1);
				}

				startIndex = value.indexOf("${");
			}
		}
		catch (NullPointerException npe)
		{
			// no value for the key
		}
		catch (StringIndexOutOfBoundsException sie)
		{
			// An opening ${ with no closing brace makes indexOf return -1 and substring throw. The
			// value is then returned as far as it had been substituted.
			log.write(
				"util",
				Severity.WARNING,
				"Bad embedded key: "
					+ key
					+ " in parameters value: "
					+ value,
				sie);
					}
		return value;
	}

	public synchronized static int get(String key, int def)
	{
		int value = def;
		String valueString = get(key);

		try
		{
			// Examples: 0x1F gives 31, #ff gives 255, 010 is read as octal and gives 8, and a lone
			// 0 is decimal 0. A missing key or unparsable text returns def.
			if (valueString.startsWith("0x")) {
				value = Integer.parseInt(valueString.substring(2),16);
			} else if (valueString.startsWith("#")) {
				value = Integer.parseInt(valueString.substring(1),16);
			} else if (valueString.startsWith("0") && valueString.length() > 1) {
				value = Integer.parseInt(valueString.substring(1),8);
			} else {
				value = Integer.parseInt(valueString);
			}
		}
		catch (Exception e)
		{
			value = def;
		}

		return value;
	}

	public synchronized static void refresh()
	{
		InputStream defaultPropertiesFile = null;
		FileInputStream parmsFile = null;
		try
		{
			defaultPropertiesFile =
				ResourceLoader.getResourceAsStream(_defaultFileName);
			// Defaults load first because the data directory used below is looked up through get,
			// which can fall back to them. A failure at any step skips the remaining loads in this
			// try, and loading adds or overwrites keys without removing ones already held.
			_default.load(defaultPropertiesFile);

			//load any properties file for the current OS.
			loadOSProperties(_default);

			parmsFile =
				new FileInputStream(
					Parameter.get("directories.dataDir", ".")
						+ File.separatorChar
						+ _parametersFileName);
			_parameters.load(parmsFile);
		}
		catch (Exception e)
		{
			log.dump("util", Severity.WARNING,"Exception loading parameters.", e);
		}
		finally
		{
			close(defaultPropertiesFile);
			close(parmsFile);
		}
	}

	/**
	 * Closes a properties stream; a failure to close it is ignored.
	 */
	private static void close(InputStream in)
	{
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (IOException ioe)
		{
		}
	}

	public synchronized static void persist()
	{
		FileOutputStream parmsFile = null;
		try
		{
			FileSystem.createDirIfNotExist(Parameter.get("directories.dataDir", "."));
			parmsFile =
				new FileOutputStream(
					Parameter.get("directories.dataDir", ".")
						+ File.separatorChar
						+ _parametersFileName);
			// Only the parameters layer is written here; defaults and system properties are not
			// saved.
			_parameters.save(parmsFile, "MarkVision Server System Parameters");
		}
		catch (IOException ioe)
		{
			log.dump("util", Severity.WARNING,"Exception saving parameters.", ioe);
		}
		finally
		{
			try
			{
				if (parmsFile != null)
				{
					parmsFile.close();
				}

			}
			catch (IOException ioe)
			{
			}
		}
	}

	public synchronized static void remove()
	{
		File parmsFile =
			new File(
				Parameter.get("directories.dataDir", ".")
					+ File.separatorChar
					+ _parametersFileName);
		// Deletes the saved parameters file; the in-memory layers keep their values.
		parmsFile.delete();
	}

	public synchronized static void clear()
	{
		// System properties are not cleared, so get can still find them.
		_default.clear();
		_parameters.clear();
	}

	public synchronized static void remove(String key)
	{
		_default.remove(key);
		_parameters.remove(key);
	}

	public synchronized static void list(PrintStream out)
	{
		_default.list(out);
		_parameters.list(out);
	}

	public synchronized static void list(PrintWriter out)
	{
		_default.list(out);
		_parameters.list(out);
	}

	public synchronized static LinkedList enumerate()
	{
		LinkedList unsorted = new LinkedList();
		LinkedList sorted = new LinkedList();

		Enumeration defaults = _default.propertyNames();
		while (defaults.hasMoreElements())
		{
			String key = (String) defaults.nextElement();

			// Keys starting with _ hold the metadata read by getAll and are hidden unless also set
			// in the parameters layer. Defaults that are overridden are skipped here so they are
			// listed once, from the parameters loop below.
			if (!_parameters.containsKey(key) && !key.startsWith("_"))
			{
				unsorted.add(key);
			}
		}

		Enumeration parameters = _parameters.propertyNames();
		while (parameters.hasMoreElements())
		{
			unsorted.add(parameters.nextElement());
		}

		// Keys are sorted before values are attached, and each line is key=value with the
		// parameters value preferred over the default. System properties are not consulted here,
		// unlike in get.
		Collections.sort(unsorted);

		Iterator i = unsorted.iterator();
		while (i.hasNext())
		{
			String key = (String) i.next();
			String value = _parameters.getProperty(key);
			if (value == null)
			{
				value = _default.getProperty(key);
			}
			sorted.add(key + "=" + value);
		}

		return sorted;
	}

	public synchronized static ListElem getAll()
	{
		LinkedList lines = enumerate();
		ListElem elements = new ListElem();

		/* Load overall platform properties. Then load the given
		 * OS specific properties file. These platform properties will
		 * be added in with each parameterElem returned.
		 */
		Properties platformProps = new Properties();
		String osName = System.getProperty("os.name");

		String osFileName;
		// The OS file name is chosen from the parameters layer with built-in fallbacks; only
		// Windows and Mac are tested, so any other system uses the Unix file.
		if (osName.startsWith(_parameters.getProperty("WindowsOSNameStartsWith", "Windows")))
		{
			osFileName = _parameters.getProperty("parameters.WindowsFileName", "windows.properties");
		}
		else if (osName.startsWith(_parameters.getProperty("MacOSNameStartsWith", "Mac")))
		{
			osFileName = _parameters.getProperty("parameters.MacFileName", "mac.properties");
		}
		else
		{
			osFileName = _parameters.getProperty("parameters.UnixFileName", "unix.properties");
		}

		InputStream platformFile = null;
		InputStream osFile = null;
		try
		{
			// Metadata comes from the fixed parameter.properties resource overlaid with the OS
			// file, not from the loaded defaults layer.
			platformFile = ResourceLoader.getResourceAsStream("parameter.properties");
			platformProps.load(platformFile);
			osFile = ResourceLoader.getResourceAsStream(osFileName);
			platformProps.load(osFile);
		}
		catch (IOException e)
		{
			log.dump("util", Severity.ERROR, "Couldn't get platform properties (enumerateWithDesc()): " + osFileName, e);
		}
		finally
		{
			close(platformFile);
			close(osFile);
		}

		Iterator i = lines.iterator();
		while (i.hasNext())
		{
			String line = (String) i.next();
			MapElem parameterElem = new MapElem();

			int indexOfEquals = line.indexOf("=");
			// Splitting at the first equals sign keeps any later = inside the value.
			String key = line.substring(0, indexOfEquals);
			String value = line.substring(indexOfEquals + 1);

			parameterElem.addChild("key", new StringElem(key));
			parameterElem.addChild("value", new StringElem(value));

			// Each attribute is looked up as _key.attribute, for example _log.fileName.desc. Only
			// desc gets a fallback text; the other attributes are added only when defined.
			String desc = platformProps.getProperty("_" + key + ".desc");
			if (desc != null)
			{
				parameterElem.addChild("desc", new StringElem(desc));
			}
			else
			{
				parameterElem.addChild("desc", new StringElem("(runtime parameter)"));
			}

			String disable = platformProps.getProperty("_" + key + ".disable");
			if (disable != null)
			{
				parameterElem.addChild("disable", new StringElem(disable));
			}

			String min = platformProps.getProperty("_" + key + ".min");
			if (min != null)
			{
				parameterElem.addChild("min", new StringElem(min));
			}

			String max = platformProps.getProperty("_" + key + ".max");
			if (max != null)
			{
				parameterElem.addChild("max", new StringElem(max));
			}

			String defaultVal = platformProps.getProperty("_" + key + ".default");
			if (defaultVal != null)
			{
				parameterElem.addChild("defaultValue", new StringElem(defaultVal));
			}

			String type = platformProps.getProperty("_" + key + ".type");
			if (type != null)
			{
				parameterElem.addChild("type", new StringElem(type));
			}

			String needsRestart = platformProps.getProperty("_" + key + ".needsRestart");
			if (needsRestart != null)
				parameterElem.addChild("needsRestart", new StringElem(needsRestart));

			String readOnly = platformProps.getProperty("_" + key + ".readOnly");
			if (readOnly != null)
				parameterElem.addChild("readOnly", new StringElem(readOnly));

			elements.add(parameterElem);
		}

		return elements;
	}

	public static void main(String args[])
	{
		// Prints the current layers, reloads them from the files, then saves the parameters layer
		// back.
		list(System.err);

		refresh();

		persist();
	}
}
