/*
 * Installs a plugin delivered as a jar archive. authenticate runs the security verifier on the
 * file, and the nested metadata class reads install/plugin.properties and the quoted build version
 * from _buildVersion.cs inside the same archive. decompress unpacks the archive into a directory
 * named after the plugin's unique id. _install then loads the plugin's own server.Plugin class
 * from plugin.jar in that directory, runs its install and reads the resources it reports. The
 * files listed under mvp_client in those resources are passed to the webserver. decompress must
 * run before _install or getPluginRegistrationInformation, because the proxy loads plugin.jar from
 * the unpacked directory; an install failure removes that directory.
 */
package pluginManager;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import logging.Severity;
import logging.log;

import pluginManager.security.MvpPluginVerifier;
import pluginManager.security.PluginSecurityException;
import pluginManager.security.VerificationResponse;

import util.FileSystem;

final class MvpPluginInstaller extends AbstractPluginInstaller {


	/**
	 *
	 */
	public MvpPluginInstaller(File file) {
		super(file);
	}


	protected void decompress() throws PluginException{
		// The unique id comes from the inherited metadata, so an id that is missing or negative
		// fails here with INVALID before anything is unpacked.
		String decompressTargetDir = getDecompressTargetDir( metadata.getUniqueId().intValue());

		try {
			// Unpack jar file.
			MvpPluginExtractor.extract( pluginFile, decompressTargetDir);
		} catch (Exception exc) {
			// Every exception from extract, including a PluginException it raised itself, is
			// rewrapped as INSTALL_FAILURE, and only the original message is kept.
			throw new PluginException( PluginException.PluginError.INSTALL_FAILURE,
					new StringElem( exc.getMessage()) );
		}
	}

	/**
	 * Runs the plugin's own server-side installer from the decompressed jar,
	 * then registers its client components with the webserver.  On failure
	 * the partially installed files are removed.
	 */
	protected void _install() throws PluginException{
		// Any failure below, from class loading through the webserver copy, is logged, the
		// unpacked directory is removed, and an INSTALL_FAILURE without detail text is thrown.
		int uniqueId = metadata.getUniqueId().intValue();

		try {
			// The plugin's installer handles the server side -- then we
			// need to "install" on the client via webserver.

			GranitePlugin proxy = new MvpPluginInstallProxy( uniqueId );
			proxy.install();
			// The same proxy instance that ran install is asked for its resources, so both calls
			// use one loaded plugin class.
			Element resourceInfo = getPluginRegistrationInformation( proxy);
			addClientComponentsToWebserver( resourceInfo, uniqueId);

		} catch (Exception e) {
			log.write( TRACE_KEY, Severity.ERROR,
					"Unexpected exception installing " + pluginFile.getName(), e);
			cleanupPartialInstall( uniqueId);
			throw new PluginException( PluginException.PluginError.INSTALL_FAILURE);
		}
	}


	/**
	 * Do a crude check on the specified file before sending it into
	 * the abyss.  Although this is a little odd, we "throw an
	 * INVALID exception" in the event that verify fails, because for
	 * expediency we reuse the message created in verify.
	 *
	 * @throws PluginException (INVALID)
	 */
	public void authenticate() throws PluginException{
		try {
			// A response that is not verified becomes INVALID carrying the verifier's own error
			// text; a PluginSecurityException is logged as a warning and becomes INVALID carrying
			// the message built here.
			VerificationResponse vresponse = MvpPluginVerifier.verify( pluginFile);
			if ( !vresponse.isVerified()) {
				throw new PluginException( PluginException.PluginError.INVALID,
						new StringElem( vresponse.getError()));
			}
		} catch (PluginSecurityException pse) {
			throwInvalidExceptionAndLog( "Error in security verification for " + pluginFile.getName(), pse);
		}
	}

	/**
	 * Retrieve metadata from specified plugin file.
	 */
	protected PluginMetadata getPluginMetadata() throws PluginException{
		// Construction reads the archive twice, once for the properties and once for the build
		// version, so a file missing either one is rejected with INVALID here.
		return new MvpPluginMetadata( pluginFile);
	}


	/**
	 * Retrieve plugin registration information from installed plugin file.
	 *
	 * @return an element containing a map detailing the plugin's server and/or
	 * client resources.
	 */
	protected Element getPluginRegistrationInformation() throws PluginException{

		try {
			// Each call builds a fresh proxy, which loads server.Plugin again through a new class
			// loader from the unpacked plugin.jar.
			GranitePlugin plugin = new MvpPluginInstallProxy( metadata.getUniqueId().intValue());
			return getPluginRegistrationInformation( plugin);
		} catch (Exception ex) {
			throw new PluginException( PluginException.PluginError.INSTALL_FAILURE,
					new StringElem( ex.getMessage()) );
		}
	}

	private Element getPluginRegistrationInformation( GranitePlugin proxy) {
		return proxy.reportResources();
	}




	/**
	 * Writes all pieces that get copied to the webserver
	 */
	private void addClientComponentsToWebserver( Element resourceInfo, int uniqueId) throws PluginException{
		// A missing mvp_client child and an empty one are treated alike, and the method returns
		// without touching the webserver.
		if (!resourceInfo.hasChild( "mvp_client")
				|| resourceInfo.getChild( "mvp_client").getNumChildren() <= 0)
			return;	// no web components

		try {
			// copy the individual files listed under mvp_client into the webserver
			String pluginDir = Util.getInstalledPlugin( uniqueId) + System.getProperty("file.separator");
			Enumeration e = resourceInfo.getChild( "mvp_client").getChildren();

			while ( e.hasMoreElements()) {
				Element relPath = (Element) e.nextElement();

				File clientFile = new File( pluginDir + relPath.stringValue() );
				WebServerInterface.add( clientFile, uniqueId);
			}
		} catch (Exception e) {
			// Any failure stops the loop, so files added earlier stay on the webserver, and the
			// caller receives a fixed message rather than the cause.
			log.write( Util.TRACE_KEY, Severity.ERROR, "Error adding components to webserver", e);
			throw new PluginException( PluginException.PluginError.INSTALL_FAILURE,
					new StringElem( "Error copying files to webserver"));
		}
	}


	/** directory the plugin gets decompressed into **/
	private static String getDecompressTargetDir( int uniqueId) {
		// The id is appended directly to the returned directory string, so the proxy and the
		// cleanup step both find the unpacked files through this same method.
		return Util.getInstalledPluginDirectory() + uniqueId;
	}

	/** Attempt to remove any cruft which was left behind **/
	private void cleanupPartialInstall( int uniqueId) {
		File toRemove = new File( getDecompressTargetDir( uniqueId));
		// A failure before decompression leaves no directory, so there is nothing to remove.
		if ( !toRemove.exists()) return;

		try {
			FileSystem.remove( toRemove);
		} catch (Exception e) {
			// A removal error is only logged, so the caller still throws its own INSTALL_FAILURE
			// rather than this error.
			log.write( TRACE_KEY, Severity.ERROR, "Unable to cleanup partial install", e);
		}
	}


	/**
	 * This method always throws, which is what lets callers such as getUniqueId continue as if the
	 * value were valid after calling it.
	 */
	private static void throwInvalidExceptionAndLog( String message, Throwable t) throws PluginException {
		if (t != null) {
			log.write( TRACE_KEY, Severity.WARNING, message, t);
		} else {
			log.write( TRACE_KEY, Severity.WARNING, message);
		}
		throw new PluginException( PluginException.PluginError.INVALID, new StringElem( message));
	}

	private static class MvpPluginExtractor {
		/**
		 * Unpacks the plugin file into the destination directory, skipping
		 * META-INF entries and id.xml files.
		 */
		public static void extract( File pluginFile, String destinationPath) throws PluginException {
			// mkdir creates only the last directory level, so the parent of the target directory
			// must already exist.
			verifyTargetExists( destinationPath);

			ZipFile sourceZip = null;
			try {
				sourceZip = new ZipFile( pluginFile);
				// The canonical base path is taken once, and every entry is compared against it
				// after its own path has been canonicalized.
				String basePath = new File( destinationPath).getCanonicalPath();
				for (Enumeration i = sourceZip.entries(); i.hasMoreElements();) {
					ZipEntry ze = (ZipEntry) i.nextElement();
					// Skipped entries are never written and are never checked for containment.
					if ( shouldSkipEntry( ze)) continue;
					String targetName = new StringBuffer( destinationPath).append( File.separator).append( ze.getName()).toString();
					// An entry that resolves outside the target aborts the whole extraction, and
					// files already written are left behind.
					if ( !isWithinDirectory( basePath, new File( targetName)))
						throw new PluginException( PluginException.PluginError.INSTALL_FAILURE, new StringElem( "Invalid entry in plugin file: " + ze.getName()));

					if ( ze.isDirectory()) {
						File d = new File( targetName);
						// An existing directory is accepted, so extracting over an earlier unpack
						// does not fail on directory entries.
						if (d.exists() && d.isDirectory())	// ignore
							continue;
						// mkdir does not create parents, so a directory entry whose parent
						// directory has not already been created fails the install.
						if ( !d.mkdir())
							throw new PluginException( PluginException.PluginError.INSTALL_FAILURE, new StringElem( "Unable to create directory: " + targetName));
					} else {
						// FileOutputStream replaces an existing file and throws
						// FileNotFoundException if the parent directory is absent; that
						// IOException is turned into INSTALL_FAILURE below.
						copyInputStream( sourceZip.getInputStream( ze),
								new BufferedOutputStream( new FileOutputStream( targetName)));
					}
				}

			} catch (IOException e) {
				log.write( TRACE_KEY, Severity.ERROR, "Unable to decompress plugin file", e);
				throw new PluginException( PluginException.PluginError.INSTALL_FAILURE, new StringElem( "Unexcpected exception in decompress"));
			} finally {
				try {
					if ( sourceZip != null) sourceZip.close();
				} catch (IOException e1) {}
			}

		}

		private static boolean isWithinDirectory( String basePath, File target) throws IOException {
			String targetPath = target.getCanonicalPath();
			// Appending the separator stops a sibling with a longer name from passing: with base
			// /p/7, the entry "../70/x" resolves to /p/70/x, which starts with "/p/7" but not with
			// "/p/7/", so it is rejected, as is "../8/x".
			return targetPath.equals( basePath) || targetPath.startsWith( basePath + File.separator);
		}

		private static void verifyTargetExists( String dir) throws PluginException {
			File f = new File( dir);
			if ( !f.exists()) {
				if ( !f.mkdir())	// create empty dir
					throw new PluginException( PluginException.PluginError.INSTALL_FAILURE, new StringElem( "Unable to create " + dir));
			}
		}

		private static boolean shouldSkipEntry( ZipEntry entry) {
			String entryName = entry.getName();

			// The test matches META-INF anywhere in the name and any name ending in id.xml, so
			// "lib/META-INF-old/a" and "myid.xml" are both skipped.
			if (entryName.indexOf( "META-INF") < 0 &&		// a simple filter to ignore MANIFEST
					!entryName.endsWith( "id.xml")) return false;
			return true;
		}

		public static void copyInputStream( InputStream input, OutputStream output) throws IOException {
			try {
				byte[] buffer = new byte[1024];
				int bytes;
				// read returns -1 only at end of stream, so a read of 0 bytes writes nothing and
				// the loop continues.
				while ((bytes = input.read(buffer)) >= 0) {
					output.write(buffer, 0, bytes);
				}
			} finally {
				// Both streams are closed here, so callers must not reuse the stream they passed
				// in.
				input.close();
				output.close();
			}
		}


		MvpPluginExtractor() {
			super();
		}
	}



	/**
	 * Proxy installation class for Mvp Plugins.  Standardizes installation,
	 * cloak's plugin details from facility
	 */
	private static class MvpPluginInstallProxy implements GranitePlugin {
		// Plugin install Class
		private static String PLUGIN_INSTALL_CLASS = "server.Plugin";
		private GranitePlugin _instance;

		public void install() throws PluginException {
			_instance.install();
		}

		public void uninstall() throws PluginException {
			_instance.uninstall();
		}

		public MapElem reportResources() {
			return _instance.reportResources();
		}



		/**
		 * Construct the plugin installation proxy for the given plugin.
		 *
		 * @param pluginId the identifier for the referenced plugin.  Used in location finding for the plugin files
		 * @throws Exception if the plugin's install class cannot be loaded or instantiated
		 */
		public MvpPluginInstallProxy( int pluginId) throws Exception {
			// This resolves to plugin.jar in the directory that decompress filled, so construction
			// fails if extraction has not run.
			String pluginJarPath = MvpPluginInstaller.getDecompressTargetDir( pluginId) + File.separator + "plugin.jar";
			File pluginJar = new File( pluginJarPath);

			URL[] installerLocations = { pluginJar.toURL() };
			// restrict parentage to this class' classloader
			ClassLoader loader = new URLClassLoader( installerLocations, this.getClass().getClassLoader());
			// newInstance needs a public no-argument constructor, and the cast fails if the loaded
			// class does not implement GranitePlugin; the constructor's throws clause passes
			// either failure to its caller.
			_instance = (GranitePlugin) loader.loadClass( PLUGIN_INSTALL_CLASS).newInstance();
		}

	}


	private static final class MvpPluginMetadata implements PluginMetadata {
		// name of our metadata file denoting build characteristics
		private static final String BUILD_VERSION_FILE = "_buildVersion.cs";

		private static final String PROPERTIES_FILENAME = "install/plugin.properties";

		private static final String ID_PROPERTY = "plugIn.id";
		private static final String NAME_PROPERTY = "plugIn.name";
		private static final String DISPLAY_NAME_PROPERTY = "displayName";
		private static final String VERSION_PROPERTY = "plugIn.version";
		private static final String BASE_GRANITE_VERSION = "plugIn.baseGraniteVersion";
		private static final String INSTALL_DEPENDENCIES_PROPERTY = "plugIn.installDeps";
		private static final String INSTALL_DEPENDENCY_NAMES_PROPERTY = "plugIn.installDepNames";
		private static final String OBSOLETE_DEPENDENCIES_PROPERTY = "plugIn.obsoleteDeps";
		private static final String OBSOLETE_DEPENDENCY_NAMES_PROPERTY = "plugIn.obsoleteDepNames";
		private static final String INSTALL_SERVER_RESTART_REQUIRED = "plugIn.installRequiresServerRestart";
		private static final String REMOVE_SERVER_RESTART_REQUIRED = "plugIn.removeRequiresServerRestart";
		private static final String INSTALL_CLIENT_RESTART_REQUIRED = "plugIn.installRequiresClientRestart";
		private static final String REMOVE_CLIENT_RESTART_REQUIRED = "plugIn.removeRequiresClientRestart";

		/**
		 * The properties are loaded once in the constructor; most getters below cache their result
		 * in the matching field on first use, while the display name and the two name lists are
		 * rebuilt on every call.
		 */
		private Properties prop;
		private IntegerElem _uniqueId;
		private StringElem _name;
		private StringElem _version;
		private ListElem _installDependencies;
		private ListElem _obsoleteDependencies;
		private BooleanElem _installServerRestartRequired;
		private BooleanElem _removeServerRestartRequired;
		private BooleanElem _installClientRestartRequired;
		private BooleanElem _removeClientRestartRequired;

		private StringElem _buildVersion;

		@Override
		public IntegerElem getUniqueId() throws PluginException {
			if (_uniqueId == null) {
				int pid = -1;
				try {
					// A missing property makes parseInt fail, and that failure becomes INVALID;
					// "-3" parses but is rejected just below, while "0" is accepted.
					pid = Integer.parseInt((String) prop.get(ID_PROPERTY));
				} catch (Exception ex) {
					throwInvalidExceptionAndLog( "Unable to retrieve unique Id", ex);
				}

				if (pid < 0)
					throwInvalidExceptionAndLog( "Invalid plugin id: " + pid, null);
				_uniqueId = new IntegerElem(pid);
			}
			return _uniqueId;
		}

		@Override
		public StringElem getDisplayName() throws PluginException {
			// The display name is not cached; without the displayName property it falls back to
			// the required plugIn.name, so a missing name still fails as INVALID.
			String displayName = (String) prop.get(DISPLAY_NAME_PROPERTY);
			if (displayName == null) {
				return getName();	// delegate
			}
			return new StringElem(displayName);
		}

		@Override
		public StringElem getName() throws PluginException {
			if (_name == null) {
				String name = (String) prop.get(NAME_PROPERTY);
				if (name == null)
					throwInvalidExceptionAndLog( "Unable to retrieve plugin name", null);
				_name = new StringElem(name);
			}
			return _name;
		}


		@Override
		public StringElem getVersion() throws PluginException {
			if (_version == null) {
				String version = (String) prop.get(VERSION_PROPERTY);
				if (version == null)
					throwInvalidExceptionAndLog( "Unable to retrieve plugin version", null);
				_version = new StringElem(version);
			}
			return _version;
		}

		@Override
		public ListElem getInstallDependencies() {
			if (_installDependencies == null) {
				String deps = (String) prop.get(INSTALL_DEPENDENCIES_PROPERTY);
				final ListElem depList;

				if (deps != null) {
					// StringTokenizer drops empty tokens and keeps spaces, so "12,,15" gives "12"
					// and "15", while "12, 15" gives "12" and " 15".
					StringTokenizer tokenizer = new StringTokenizer( deps, ",");
					depList = new ListElem();
					while ( tokenizer.hasMoreTokens())
						depList.add( tokenizer.nextToken());
				} else {
					depList = ListElem.EMPTY_LIST;
				}
				_installDependencies = depList;
			}
			return _installDependencies;
		}

		@Override
		public ListElem getInstallDependencyNames() {
			// This list is rebuilt on every call, so it follows the current properties, and its
			// order matches the id list only if the file lists them in the same order.
			String names = (String) prop.get(INSTALL_DEPENDENCY_NAMES_PROPERTY);
			final ListElem depList;

			if (names != null) {
				StringTokenizer tokenizer = new StringTokenizer( names, ",");
				depList = new ListElem();
				while ( tokenizer.hasMoreTokens())
					depList.add( tokenizer.nextToken());
			} else {
				depList = ListElem.EMPTY_LIST;
			}

			return depList;
		}

		@Override
		public ListElem getObsoleteDependencies() {
			if (_obsoleteDependencies == null) {
				String deps = (String) prop.get(OBSOLETE_DEPENDENCIES_PROPERTY);
				final ListElem depList;

				if (deps != null) {
					StringTokenizer tokenizer = new StringTokenizer( deps, ",");
					depList = new ListElem();
					while ( tokenizer.hasMoreTokens())
						depList.add( tokenizer.nextToken());
				} else {
					// An absent property gives a new empty list here, while the install lists
					// above return the shared ListElem.EMPTY_LIST.
					depList = new ListElem();
				}
				_obsoleteDependencies = depList;
			}
			return _obsoleteDependencies;
		}

		@Override
		public ListElem getObsoleteDependencyNames() {
			String names = (String) prop.get(OBSOLETE_DEPENDENCY_NAMES_PROPERTY);
			final ListElem depList;

			if (names != null) {
				StringTokenizer tokenizer = new StringTokenizer( names, ",");
				depList = new ListElem();
				while ( tokenizer.hasMoreTokens())
					depList.add( tokenizer.nextToken());
			} else {
				depList = new ListElem();
			}

			return depList;
		}


		public BooleanElem getServerInstallRestartRequired() {
			if (_installServerRestartRequired == null) {
				// All four restart flags default to TRUE when their property is absent.
				_installServerRestartRequired = getBooleanProperty(INSTALL_SERVER_RESTART_REQUIRED, BooleanElem.TRUE);
			}
			return _installServerRestartRequired;
		}

		public BooleanElem getServerRemoveRestartRequired() {
			if (_removeServerRestartRequired == null) {
				_removeServerRestartRequired = getBooleanProperty(REMOVE_SERVER_RESTART_REQUIRED, BooleanElem.TRUE);
			}
			return _removeServerRestartRequired;
		}

		public BooleanElem getClientInstallRestartRequired() {
			if (_installClientRestartRequired == null) {
				_installClientRestartRequired = getBooleanProperty(INSTALL_CLIENT_RESTART_REQUIRED, BooleanElem.TRUE);
			}
			return _installClientRestartRequired;
		}

		public BooleanElem getClientRemoveRestartRequired() {
			if (_removeClientRestartRequired == null) {
				_removeClientRestartRequired = getBooleanProperty(REMOVE_CLIENT_RESTART_REQUIRED, BooleanElem.TRUE);
			}
			return _removeClientRestartRequired;
		}

		public StringElem getBuildInfo() {
			return _buildVersion;
		}

		private BooleanElem getBooleanProperty( String keyName, BooleanElem defaultValue) {
			String propertyVal = (String) prop.get( keyName);
			if (propertyVal == null) {
				return defaultValue;
			}
			// Only "true", in any letter case, yields TRUE; any other value that is present, such
			// as "yes" or "1", yields FALSE.
			return ("true".equalsIgnoreCase( propertyVal) ? BooleanElem.TRUE : BooleanElem.FALSE);
		}

		private void initProperties( File sourcePluginFile) throws PluginException {
			JarFile jf = null;
			InputStream jin = null;
			try {
				jf = new JarFile( sourcePluginFile);
				// The entry name must match exactly and is case-sensitive, so
				// "Install/plugin.properties" is not found and the file is rejected as INVALID.
				JarEntry jarEntry = findPluginPropertiesFile( jf);
				if (jarEntry == null)
					throw new PluginException( PluginException.PluginError.INVALID, new StringElem( "Unable to retrieve metadata"));
				jin = jf.getInputStream( jarEntry);

				prop = new Properties();
				prop.load( jin);
			} catch (PluginException pluginEx) {
				throw pluginEx;
			} catch (Exception ex) {
				log.write( TRACE_KEY, Severity.WARNING, "Error retrieving metadata from file", ex);
				throw new PluginException( PluginException.PluginError.INVALID, new StringElem( "Error retrieving metadata"));
			} finally {
				try {
					jf.close();
					jin.close();
				} catch (Exception ex) {}
			}
		}


		private void loadBuildVersion( File pluginFile) throws PluginException {
			JarFile jf = null;
			BufferedReader jin = null;

			try {
				jf = new JarFile( pluginFile);
				JarEntry buildVersionEntry = jf.getJarEntry( BUILD_VERSION_FILE);
				if (buildVersionEntry == null) throw new PluginException( PluginException.PluginError.INVALID);

				jin = new BufferedReader( new InputStreamReader( jf.getInputStream( buildVersionEntry)));
				String aLine = jin.readLine();

				if (aLine == null) throw new PluginException( PluginException.PluginError.INVALID);

				// the build version is the quoted text on the first line
				if (aLine.indexOf( '"') == aLine.lastIndexOf( '"')) throw new PluginException( PluginException.PluginError.INVALID);
				// The build version is the text between the first and last double quote on the
				// first line; for example, the line  version = "2.1.4";  yields 2.1.4. A line with
				// one quote, or none, has equal first and last positions and is rejected above.
				_buildVersion = new StringElem( aLine.substring( aLine.indexOf( '"') + 1,
						aLine.lastIndexOf( '"')));
			} catch (IOException e) {
				throw new PluginException( PluginException.PluginError.INVALID);
			} finally {
				try {
					if (jin != null) jin.close();
					if (jf != null)	jf.close();
				} catch (IOException io_ex) {}
			}
		}


		private JarEntry findPluginPropertiesFile( JarFile jf) {
			// Loop through looking for the desired file
			for (Enumeration el = jf.entries(); el.hasMoreElements();) {
				JarEntry je = (JarEntry) el.nextElement();
				if (PROPERTIES_FILENAME.equals( je.getName()))
					return je;
			}

			return null;
		}


		@Override
	    public StringElem getBaseGraniteVersion() {
	        // Without the plugIn.baseGraniteVersion property the base version defaults to "10.0".
	        return new StringElem( prop.getProperty( BASE_GRANITE_VERSION, "10.0"));
	    }


		public MvpPluginMetadata( File pluginFile) throws PluginException{
			// The properties are loaded before the build version, and a failure in either one
			// means no metadata object is created.
			initProperties( pluginFile);
			loadBuildVersion( pluginFile);
		}

	}
}
