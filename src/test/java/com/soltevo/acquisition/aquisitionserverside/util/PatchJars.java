/*
 * Builds patch jars for tests: a keytool-made RSA key pair installed once as the acquisition
 * keystore, default valid patch properties and entries, a method that zips and signs them with
 * that key, and a copier that changes one entry after signing. Tests start from properties() and
 * files(), change what they need, and pass the result to signed(); changed() then breaks a signed
 * jar. The key lives in a static field, so the install runs the first time the class is used, and
 * every jar in one JVM is signed with the same key.
 */
package com.soltevo.acquisition.aquisitionserverside.util;

import com.soltevo.oci.common.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

/**
 * Builds signed patch jars for tests. On first use it makes a key pair with the JDK's keytool and
 * installs its certificate as the acquisition certificate under onaro.home, as an installation
 * does with its own, so this must run before AcquisitionPatch is first loaded.
 */
public class PatchJars {
	/**
	 * Set once during class initialisation, so the keystore is rewritten once per JVM and all jars
	 * share one key.
	 */
	private static final KeyStore.PrivateKeyEntry KEY = installAcquisitionCertificate();

	private static KeyStore.PrivateKeyEntry installAcquisitionCertificate() {
		try {
			Path keyStore = Paths.get(SystemUtil.getOnaroHome(), "wildfly/standalone/configuration/acqcert.keystore");
			Files.createDirectories(keyStore.getParent());
			// keytool -genkeypair fails when the alias already exists, so a keystore left by an
			// earlier run is deleted first.
			Files.deleteIfExists(keyStore);
			// The keytool of the running JDK is found through java.home, so no keytool on the PATH
			// is needed; inheritIO sends its output to the test log.
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "acqcert",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=Test acquisition", "-storepass", "changeit", "-keypass", "changeit",
					"-keystore", keyStore.toString()).inheritIO().start();
			// A non-zero exit leaves no usable keystore, so the install fails here instead of
			// failing later at load.
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			// keytool and this code read the default keystore type from the same JDK, so the file
			// loads with that type.
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(keyStore.toFile())) {
				store.load(in, "changeit".toCharArray());
			}
			// The cast holds because -genkeypair stores a private key entry under the alias.
			return (KeyStore.PrivateKeyEntry) store.getEntry("acqcert", new KeyStore.PasswordProtection("changeit".toCharArray()));
		} catch (Exception e) {
			// The unchecked exception fails the class initialisation, so every test that uses
			// PatchJars then fails.
			throw new IllegalStateException("Cannot install the test acquisition certificate", e);
		}
	}

	/**
	 * The properties of a valid patch for data source types 12 and 14, with the files of
	 * {@link #files()}.
	 */
	public static Properties properties() {
		// A new Properties object on each call, so callers can change or remove keys without
		// affecting other jars.
		Properties properties = new Properties();
		properties.setProperty(AcquisitionPatch.NAME, "Array fix");
		properties.setProperty(AcquisitionPatch.DESCRIPTION, "Fixes volume collection");
		properties.setProperty(AcquisitionPatch.DEFECT_ID, "D-42");
		properties.setProperty(AcquisitionPatch.TIME, "2026-12-01 10:00");
		properties.setProperty(AcquisitionPatch.COMPATIBILITY_LEVEL, "1");
		properties.setProperty(AcquisitionPatch.SERVER_OCI_VERSION, "7.3.1");
		properties.setProperty(AcquisitionPatch.AFFECTED_DATA_SOURCE_TYPE_IDS, "12, 14");
		// These are base names; the matching entries in files() may sit inside folders, as
		// lib/collector.jar and icons/array.svg do.
		properties.setProperty(AcquisitionPatch.FILE_NAMES, "collector.jar, model.xml, array.svg, rootloader.properties");
		return properties;
	}

	/** The entries of a valid patch besides patch.properties, with a folder entry as the jar tool writes one. */
	public static Map<String, String> files() {
		// LinkedHashMap keeps insertion order, which becomes the order of the entries in the jar.
		Map<String, String> files = new LinkedHashMap<>();
		files.put(AcquisitionPatch.EXTENDED_META_DATA_FILE_NAME, "{\"version\": \"11.4.3\"}");
		files.put(AcquisitionPatch.README_TXT, "Apply to arrays and switches.");
		// An empty folder entry, which no listed file name refers to.
		files.put("lib/", "");
		files.put("lib/collector.jar", "collector classes");
		files.put("model.xml", "<model/>");
		files.put("icons/array.svg", "<svg/>");
		files.put("rootloader.properties", "loader=root");
		return files;
	}

	/**
	 * A jar of patch.properties and the given entries, signed with the installed certificate's key.
	 */
	public static File signed(Path dir, Properties properties, Map<String, String> files) throws Exception {
		// patch.properties goes first, followed by the given entries in map order.
		Map<String, String> entries = new LinkedHashMap<>();
		StringWriter text = new StringWriter();
		// With a null comment, store writes only its date line before the properties.
		properties.store(text, null);
		entries.put(AcquisitionPatch.PATCH_PROPERTIES, text.toString());
		entries.putAll(files);
		// The unsigned jar always has the same name and each call overwrites it; only the signed
		// output gets a unique temporary name.
		File unsigned = dir.resolve("unsigned.jar").toFile();
		// A plain zip with no manifest; JarSigner adds the manifest and signature files while
		// signing.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(unsigned.toPath()))) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		File signed = Files.createTempFile(dir, "patch", ".jar").toFile();
		// The keystore's certificate chain becomes the signer's cert path, so the signature
		// carries the installed certificate.
		JarSigner signer = new JarSigner.Builder(KEY.getPrivateKey(),
				CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(KEY.getCertificateChain()))).build();
		// Both streams must be closed before the signed file is read, which the try block ensures.
		try (ZipFile in = new ZipFile(unsigned); OutputStream out = Files.newOutputStream(signed.toPath())) {
			signer.sign(in, out);
		}
		return signed;
	}

	/**
	 * A copy of a jar with one entry's content replaced, or added where the jar has no such entry,
	 * leaving the signature as it was.
	 */
	public static File changed(File jar, String name, String content) throws IOException {
		// The copy is made next to the original, which stays untouched.
		File copy = Files.createTempFile(jar.toPath().getParent(), "changed", ".jar").toFile();
		// Every entry, signature files included, is copied under a new ZipEntry, so sizes and CRCs
		// are worked out again for the new bytes.
		try (ZipFile in = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(copy.toPath()))) {
			for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				// Only the matching entry gets the new content, which then no longer fits its
				// digest in the signed manifest.
				if (entry.getName().equals(name)) {
					out.write(content.getBytes(StandardCharsets.UTF_8));
				} else {
					in.getInputStream(entry).transferTo(out);
				}
			}
			// A name missing from the jar is appended at the end, where no signature covers it.
			if (in.getEntry(name) == null) {
				out.putNextEntry(new ZipEntry(name));
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
		return copy;
	}
}
