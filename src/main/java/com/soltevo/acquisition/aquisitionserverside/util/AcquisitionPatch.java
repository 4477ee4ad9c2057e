/*
 * Loads and checks a patch packaged as a signed jar, then gives access to its properties and
 * payload files. The constructor first streams the jar once to collect patch.properties,
 * readme.txt, the metadata.json version and a count of payload entries. It then reopens the jar as
 * a JarFile to verify entry signatures against the Acquisition keystore certificate, and rejects
 * missing or malformed properties. A successfully built instance can write its payload files to a
 * directory through PatchReader, which streams the jar again. The certificate is loaded once
 * during class initialization and shared by all instances, and verification synchronizes on it.
 */
package com.soltevo.acquisition.aquisitionserverside.util;

import com.google.common.base.Splitter;
import com.soltevo.acquisition.aquisitionserverside.interfaces.impl.ExtendedMetaDataVersion;
import com.soltevo.oci.common.util.SystemUtil;
import com.soltevo.oci.metadata.interfaces.SearchMetaDataRegistry;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class AcquisitionPatch {
	private static final Logger logger = Logger.getLogger(AcquisitionPatch.class);

	/*
	 * Patch.properties
	 */
	public static final String DEFECT_ID = "defect-id"; 
	public static final String DESCRIPTION = "description";
	public static final String AFFECTED_DATA_SOURCE_TYPE_IDS = "affected-types";
	public static final String NAME = "name";
	public static final String SERVER_OCI_VERSION = "server-oci-version";
	public static final String SERVICE_PACK_VERSION = "service-pack-version";
	public static final String TIME = "build-time";
	public static final String COMPATIBILITY_LEVEL = "compatibility-level";
	/**
	 * A patch must declare exactly this level. checkIfValid trims and parses compatibility-level,
	 * so " 1 " and "01" pass, while "2" is rejected as incompatible and "x" as invalid.
	 */
	public static final Integer CURRENT_PATCH_COMPATIBILITY_LEVEL = 1;
	
	/**
	 * Names a comma-separated list of file names. Each listed name must match the last path
	 * element of some file entry outside META-INF, or signature verification fails.
	 */
	public static final String FILE_NAMES = "file-names";

	public static final String README_TXT = "readme.txt";
	public static final Charset README_TXT_CHARSET = StandardCharsets.UTF_8;
	public static final String PATCH_PROPERTIES = "patch.properties";
	public static final Charset PATCH_PROPERTIES_CHARSET = StandardCharsets.UTF_8;
	public static final String EXTENDED_META_DATA_FILE_NAME = "metadata.json";

	//The key store for Acquisition.  Currently just one.
	private static final String KEY_STORE_PATH = SystemUtil.getOnaroHome() + "/wildfly/standalone/configuration/acqcert.keystore";

	//The Acquisition certificate returned when keytool cert is run on the keystore
	private static final Certificate ACQ_CERTIFICATE = loadAcquisitionCertificate();
	
	/**
	 * Runs during static initialization, so KEY_STORE_PATH and logger must stay declared above
	 * ACQ_CERTIFICATE. The keystore on disk is preferred; otherwise a classpath resource beside
	 * this class is used. Any failure yields null, and every later patch construction then fails
	 * in verifyPatchFileSignature.
	 */
	private static Certificate loadAcquisitionCertificate() {
		InputStream in = null;
		try {
			File serverKeyStore = new File(KEY_STORE_PATH);
			if (serverKeyStore.isFile() && serverKeyStore.canRead()) {
				in = new FileInputStream(serverKeyStore);
			} else {
				logger.error(serverKeyStore.getAbsolutePath() + " may not exist or is not a readable file");
				in = AcquisitionPatch.class.getResourceAsStream("acqcert.keystore");
			}
			// getResourceAsStream returns null when the fallback resource is absent too.
			if(in == null) {
				return null;
			}
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(new BufferedInputStream(in), "changeit".toCharArray());
			return ks.getCertificate("acqcert");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			// closeQuietly tolerates a null stream, covering the early return above.
			IOUtils.closeQuietly(in);
		}
	}

	private final File patchFile;
	private final PatchMetadata patchMetadata;

	public AcquisitionPatch(String patchFileName) throws IOException {
		this(new File(patchFileName));
	}

	/**
	 * Metadata must be loaded before checkIfValid runs, because validation reads the properties
	 * and file-names list from it. A failed check throws, so no instance exists for an invalid
	 * patch.
	 */
	public AcquisitionPatch(File patchFile) throws IOException {
		this.patchFile = patchFile;
		this.patchMetadata = loadPatchMetadata();
		checkIfValid();
	}

	/**
	 * Makes a single pass over the jar. Reading from in consumes only the current entry, because
	 * JarInputStream reports end of stream at each entry boundary. A repeated patch.properties
	 * loads over the earlier one, and a repeated readme replaces it. Only a top-level
	 * metadata.json reaches the metadata branch, so it is not counted as a payload file, although
	 * PatchReader still yields it.
	 */
	private PatchMetadata loadPatchMetadata() throws IOException {
		final Properties patchProperties = new Properties();
		int patchFileCount = 0;
		String readme = null;
		String extendedMetadataVersion = null;
		
		try (JarInputStream in = createJarInputStream(patchFile)) {
			JarEntry jarEntry;
			while ((jarEntry = in.getNextJarEntry()) != null) {
				String jarEntryName = jarEntry.getName();
				if(isMetaInfPath(jarEntryName)) {
					continue;
				} else if(PATCH_PROPERTIES.equals(jarEntryName)) {
					patchProperties.load(new InputStreamReader(in, PATCH_PROPERTIES_CHARSET));
				} else if(README_TXT.equals(jarEntryName)){
					readme = IOUtils.toString(in, README_TXT_CHARSET);
				} else if(EXTENDED_META_DATA_FILE_NAME.equals(jarEntryName)){
					JSONObject extendedMetadata = SearchMetaDataRegistry.parseExtendedMetaData(in);
					extendedMetadataVersion = SearchMetaDataRegistry.getExtendedMetaDataVersion(extendedMetadata);
				} else if(isPatchFileName(jarEntryName)){
					patchFileCount++;
				}
			}
		}
		return new PatchMetadata(patchProperties, patchFileCount, readme, extendedMetadataVersion);
	}
	
	/**
	 * Example: "lib/a.JAR" is true, "conf/rootloader.properties" is true, "META-INF/x.jar" is
	 * false and "notes.txt" is false.
	 */
	static boolean isPatchFileName(String path) {
		if(path == null || isMetaInfPath(path)) {
			return false;
		}
		if(StringUtils.endsWithIgnoreCase(path, ".jar") ||
			    StringUtils.endsWithIgnoreCase(path, ".xml") ||
				StringUtils.endsWithIgnoreCase(path, ".svg")) {
				return true;
		}
		String fileName = lastPathElementName(path);
		return fileName.equals("rootloader.properties") || fileName.equals(EXTENDED_META_DATA_FILE_NAME);
	}
	
	/**
	 * Signatures are checked first. Property checks then run in a fixed order, and the first
	 * failure determines the message. Service pack version is optional and is only parsed when
	 * present.
	 */
	private void checkIfValid() throws IOException {
		verifyPatchFileSignature();

		if (getPatchProperties().isEmpty()) {
			throw new InvalidPatchException("Missing patch properties.");
		}
		if(getName().isEmpty()) {
			throw new InvalidPatchException("Failed to load patch name.");
		}
		if(getTimeStamp().isEmpty()) {
			throw new InvalidPatchException("Failed to load patch timestamp.");
		}
		if(getDescription().isEmpty()) {
			throw new InvalidPatchException("Failed to load patch description.");
		}
		if(getDefectId().isEmpty()) {
			throw new InvalidPatchException("Failed to load patch defect ID.");
		}
		if(getCompatibilityLevel().isEmpty()) {
			throw new InvalidPatchException("Patch is not compatible with the current version of OCI.");
		}

		try {
			Integer patchCompatibilityLevel = Integer.parseInt(getCompatibilityLevel().trim());
			if (!CURRENT_PATCH_COMPATIBILITY_LEVEL.equals(patchCompatibilityLevel)) {
				throw new InvalidPatchException("Patch is not compatible with the current version of OCI.");
			} 
		} catch (NumberFormatException nfe) {
			throw new InvalidPatchException("Patch compatibility level is not valid.");
		}
		
		if (getVersion().isEmpty()) {
			throw new InvalidPatchException("Failed to load patch version.");
		}

		if(getServicePackVersion() != null){
			try {
				Integer.parseInt(getServicePackVersion().trim());
			} catch (NumberFormatException nfe) {
				throw new InvalidPatchException("Service pack version is not valid.");
			} 
		}
		
		try {
			// Long.valueOf inside the getter throws NumberFormatException for a token such as
			// "12a", which the catch below turns into an invalid-IDs error. Every ID must be
			// positive.
			Set<Long> affectedTypeIds = getAffectedDataSourceTypeIDs();
			if(affectedTypeIds.isEmpty()) {
				throw new InvalidPatchException("Failed to load patch affected source type IDs.");
			}
			for(Long affectedTypeId : affectedTypeIds) {
				if (affectedTypeId.intValue() <= 0) {
					throw new InvalidPatchException("Affected data source type ID " + affectedTypeId + " is not valid");
				}
			}
		} catch (NumberFormatException nfe) {
			throw new InvalidPatchException("Affected source type IDs are not valid.");
		} 
		// This count and the version come from the streaming pass, not from the JarFile pass.
		if (patchMetadata.patchFileCount == 0) {
			throw new InvalidPatchException("Contains no patch files.");
		}
		if (StringUtils.isEmpty(patchMetadata.extendedMetadataVersion)) {
			throw new InvalidPatchException("Contains no extended metadata.");
		}
	}

	/**
	 * Checks only file entries outside META-INF. If file-names is blank, the expected set is empty
	 * and no names are required.
	 */
	private void verifyPatchFileSignature() throws IOException {
		if(ACQ_CERTIFICATE == null) {
			//certificate failed to load
			throw new InvalidPatchException("Failed to load Acquisition certificate from " + KEY_STORE_PATH);
		}

		// Names are matched by their last path element only, so either "a/x.jar" or "b/x.jar"
		// satisfies "x.jar".
		final Set<String> expectedFileNames = stringToSet(getPatchProperties().getProperty(FILE_NAMES));
		
		// Serializes verification across all instances and threads, since the certificate is a
		// shared static object.
		synchronized (ACQ_CERTIFICATE) {
			//We want to read the jar file's META-INF directory which is needed for certificate
			//checking.  In order to read this you have to open the jar file not only as
			//a JarInputStream, but as a JarFile which at the Java level isn't an input stream
			//or anything else - it's just a JarFile object we can call methods on, like getEntry()
			try (JarFile jarFile = new JarFile(patchFile, true)) {
				NullOutputStream stream = new NullOutputStream();
				// One buffer is reused for every entry to avoid allocating per entry.
				byte[] buffer = new byte[8192]; 
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String entryName = entry.getName();
					
					// Directory entries carry no content, so they are never signed.
					if(isMetaInfPath(entryName) || entry.isDirectory()) {
						continue;
					}
					
					expectedFileNames.remove(AcquisitionPatch.lastPathElementName(entryName));
				
					try (InputStream jarIn = jarFile.getInputStream(entry)) {
						//We copy the jar entry to a null output stream just because that's how
						//we have to determine whether it's already been loaded.  "getCertificates()"
						//will return null if the jar entry hasn't been loaded yet
						IOUtils.copyLarge(jarIn, stream, buffer);
					} catch(SecurityException e) {
						// JarFile opened with verification throws SecurityException when an
						// entry's content does not match its signed digest.
						throw new InvalidPatchException("Patch file is corrupted: " + e.getMessage(), e);
					}
					// Every file entry outside META-INF must carry at least one certificate. Only the
					// first is used.
					Certificate[] certificates = entry.getCertificates();
					if (certificates == null || certificates.length == 0) {
						throw new InvalidPatchException("No certificate found for file " + entryName);
					}
					
					try {
						// Checks that the Acquisition certificate's signature verifies under the
						// public key of the entry's first certificate. Failure surfaces as a plain
						// IOException, not InvalidPatchException.
						ACQ_CERTIFICATE.verify(certificates[0].getPublicKey());
					} catch (Exception e) {
						String message = "Invalid certificate for file " + entryName + ": " + e.getMessage();
						throw new IOException(message, e);
					}
				}
			}
		}
		// At the end of this, we should have removed any file that is indicated in
		// our "file-names" property. If not, that means there was a file we expected
		// to find that we did not.
		if (!expectedFileNames.isEmpty()) {
			throw new IOException("Patch file is missing one or more entries: " + StringUtils.join(expectedFileNames, ", "));
		}		
	}

	public Properties getPatchProperties() {
		return patchMetadata.patchProperties;
	}

	/**
	 * These getters default to "" so checkIfValid can test isEmpty without null checks.
	 */
	public String getName() {
		return getPatchProperties().getProperty(NAME, "");
	}

	public String getTimeStamp() {
		return getPatchProperties().getProperty(TIME, "");
	}

	public String getDescription() {
		return getPatchProperties().getProperty(DESCRIPTION, "");
	}
	
	public String getDefectId() {
		return getPatchProperties().getProperty(DEFECT_ID, "");
	}

	public String getVersion() {
		return getPatchProperties().getProperty(SERVER_OCI_VERSION, "");
	}

	public String getCompatibilityLevel() {
		return getPatchProperties().getProperty(COMPATIBILITY_LEVEL, "");
	}
	
	/**
	 * Has no default and returns null when absent, which is how checkIfValid treats the property
	 * as optional.
	 */
	public String getServicePackVersion() {
		return getPatchProperties().getProperty(SERVICE_PACK_VERSION);
	}
	
	/**
	 * Built from the version string read out of metadata.json during loading.
	 */
	public ExtendedMetaDataVersion getExtendedMetadataVersion() {
		return ExtendedMetaDataVersion.newInstance(patchMetadata.extendedMetadataVersion);
	}

	/**
	 * Example: "12, 7,,12" splits to "12", " 7", "12". After trimming, the result is {7, 12},
	 * sorted with the duplicate collapsed. Blank tokens are skipped.
	 */
	public Set<Long> getAffectedDataSourceTypeIDs() {
		Set<Long> idTypeSet = new TreeSet<>();
		String idString = getPatchProperties().getProperty(AFFECTED_DATA_SOURCE_TYPE_IDS, "");
		for (String id : StringUtils.split(idString, ',')) {
			if(StringUtils.isNotBlank(id)) {
				idTypeSet.add(Long.valueOf(id.trim()));
			}
		}
		return idTypeSet;
	}

	/**
	 * Null when the jar has no top-level readme.txt.
	 */
	public String getReadmeTXTContents() {
		return patchMetadata.readme;
	}

	/**
	 * Each reader opens its own stream on the jar, and the caller must close it.
	 */
	public PatchReader createReader() throws IOException {
		return new PatchReader(this.patchFile);
	}

	/**
	 * Entries are flattened to their last path element, so "a/x.jar" and "b/x.jar" collide and are
	 * rejected. Files already written before the collision stay on disk.
	 */
	public void writePatchFiles(final String patchDirPath) throws IOException {
		if (patchDirPath == null) {
			throw new IOException("no patch dir specified");
		}
		File patchDir = new File(patchDirPath);
		if (patchDir.exists()) {
			if (patchDir.isDirectory()) {
				if (!patchDir.canWrite()) {
					throw new IOException("Patch dir exists, but can not be written to: " + patchDir.getAbsolutePath());
				}
			} else {
				throw new IOException("Patch dir exists, but is not a directory: " + patchDir.getAbsolutePath());
			}
		} else {
			if (!patchDir.mkdirs()) {
				throw new IOException("Failed to create patch dir: " + patchDir.getAbsolutePath());
			}
		}
		try (PatchReader reader = createReader()) {
			Set<String> fileNames = new HashSet<>();
			for (PatchFileEntry entry : reader) {
				String fileName = entry.getName();
				if (fileNames.contains(fileName)) {
					throw new InvalidPatchException("Patch file contains multiple files named " + fileName);
				}
				fileNames.add(fileName);
				File file = new File(patchDir, fileName);
				// The stream passed here is close-shielded, so copyInputStreamToFile closing it
				// leaves the shared jar stream open for the next entry.
				FileUtils.copyInputStreamToFile(entry.openStream(), file);
			}
		}
	}

	/**
	 * JarInputStream reads the manifest in its constructor. If that throws, the underlying file
	 * stream is closed here so its handle does not leak. On success, the JarInputStream owns it.
	 */
	static JarInputStream createJarInputStream(File jarFile) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(jarFile));
		try {
			return new JarInputStream(in, true);
		} catch (IOException | RuntimeException e) {
			IOUtils.closeQuietly(in);
			throw e;
		}
	}
	
	/**
	 * @param path The path name of a jar entry, e.g. "META-INF/MANIFEST.MF"
	 * @return True if the jar entry name is in the META-INF directory. 
	 */
	static boolean isMetaInfPath(String path) {
		// Only a top-level META-INF matches. A bare "META-INF" with no separator also matches,
		// because firstPathElementName returns the whole name.
		return "META-INF".equals(firstPathElementName(path));
	}

	/**
	 * @param path The path name of a jar entry, e.g. "META-INF/MANIFEST.MF"
	 * @return The first portion of the path, e.g. "META-INF".
	 */
	static String firstPathElementName(String path) {
		// A name without a separator comes back unchanged, e.g. "x.jar" gives "x.jar".
		String[] parts = splitPath(path);
		return parts.length == 0 ? path : parts[0];
	}

	/**
	 * @param path The path name of a jar entry, e.g. "META-INF/MANIFEST.MF"
	 * @return The last portion of the path, e.g. "MANIFEST.MF".
	 */
	static String lastPathElementName(String path) {
		// Example: "a\\b.jar" gives "b.jar". Because split drops empty tokens, "dir/" gives "dir".
		String[] parts = splitPath(path);
		return parts.length == 0 ? path : parts[parts.length - 1];
	}

	/**
	 * Splits a path on '/' or, if it contains none, on '\'.
	 * @param path The path to split
	 * @return The path elements, or an empty array if the path is empty or
	 * 	contains no separator.
	 */
	private static String[] splitPath(String path) {
		if(StringUtils.isEmpty(path)) {
			return ArrayUtils.EMPTY_STRING_ARRAY;
		} else if(path.indexOf('/') >= 0) {
			// A path containing both separators is split only on '/', e.g. "a/b\\c.jar" gives "a"
			// and "b\\c.jar".
			return StringUtils.split(path, '/');
		} else if(path.indexOf('\\') >= 0) {
			return StringUtils.split(path, '\\');
		} else {
			return ArrayUtils.EMPTY_STRING_ARRAY;
		}
	}

	/**
	 * Example: " a.jar, ,b.xml " gives "a.jar" and "b.xml".
	 */
	private static Splitter COMMA_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();
	/**
	 * @param str A string containing a comma-separated list of file names
	 * @return A set containing the file names in str. May return an empty set
	 * 	but never null.
	 */
	static Set<String> stringToSet(String str) {
		// The empty set returned here is immutable, so adding to it fails. Removing an absent
		// name, as verification does, is harmless.
		if(StringUtils.isBlank(str)) {
			return Collections.emptySet();
		} else {
			return new HashSet<>(COMMA_SPLITTER.splitToList(str));
		}
	}

	/**
	 * Immutable holder for everything gathered by the single streaming pass in loadPatchMetadata.
	 */
	private static class PatchMetadata {
		public final Properties patchProperties;
		public final int patchFileCount;
		public final String readme;
		public final String extendedMetadataVersion;

		public PatchMetadata(
				Properties patchProperties, 
				int patchFileCount, 
				String readme,
				String extendedMetadataVersion) {
			this.patchProperties = patchProperties;
			this.patchFileCount = patchFileCount;
			this.readme = readme;
			this.extendedMetadataVersion = extendedMetadataVersion;
		}
	}

	/**
	 * Shares the reader's JarInputStream, so its stream is only readable until the reader advances
	 * to the next entry.
	 */
	public static class PatchFileEntry {
		private final String name;
		private final InputStream in;

		PatchFileEntry(String name, InputStream in) {
			this.name = name;
			this.in = in;
		}

		public String getName() {
			return name;
		}

		public InputStream openStream() { 
			return new CloseShieldInputStream(in);
		}
	}

	/**
	 * Acts as its own iterator, so it can be iterated only once, and iterating again continues
	 * from the current position.
	 */
	public static class PatchReader implements Iterable<PatchFileEntry>, 
	Iterator<PatchFileEntry>, Closeable {
		private final JarInputStream patchIn;
		private PatchFileEntry nextEntry = null;

		PatchReader(File patchFile) throws IOException {
			this.patchIn = createJarInputStream(patchFile);
		}

		@Override
		public Iterator<PatchFileEntry> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			// Caching nextEntry makes repeated hasNext calls safe. Advancing with getNextJarEntry
			// skips any unread data of the previous entry.
			if(nextEntry != null) {
				return true;
			}
			try {
				String jarEntryName;
				JarEntry jarEntry;
				while ((jarEntry = patchIn.getNextJarEntry()) != null){
					jarEntryName = jarEntry.getName();
					if(isPatchFileName(jarEntryName)) {
						// The entry's stream is the JarInputStream itself, now positioned at this
						// entry's data.
						nextEntry = new PatchFileEntry(lastPathElementName(jarEntryName), patchIn);
						return true;
					}
				}
				return false;
			} catch (IOException e) {
				// Wrapped as unchecked because Iterator.hasNext cannot throw IOException.
				throw new RuntimeException("Error reading patch file: " + e.getMessage(), e);
			}
		}

		@Override
		public PatchFileEntry next() {
			// Calling hasNext here lets callers use next without checking first.
			if(hasNext()) {
				PatchFileEntry result = nextEntry;
				nextEntry = null;
				return result;
			} else {
				throw new NoSuchElementException("No next element");
			}
		}

		@Override
		public void close() throws IOException {
			// Errors on close are swallowed, so try-with-resources never fails here.
			IOUtils.closeQuietly(patchIn);
		}
	}
}
