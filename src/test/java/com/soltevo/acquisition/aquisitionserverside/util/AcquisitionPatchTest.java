/*
 * Checks AcquisitionPatch on jars built by PatchJars. It covers reading a signed patch's
 * properties, readme and metadata version; writePatchFiles dropping the folder part of entry
 * names; and the refusal of changed, incomplete, undescribed or incompatible jars, each with its
 * own exception type and message.
 */
package com.soltevo.acquisition.aquisitionserverside.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.acquisition.aquisitionserverside.interfaces.impl.ExtendedMetaDataVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcquisitionPatchTest {
	@TempDir
	Path dir;

	@Test
	void readsSignedPatchAndWritesItsFilesFlat() throws Exception {
		// The name, defect id, version and types come from PatchJars.properties, and the readme
		// text from PatchJars.files.
		AcquisitionPatch patch = new AcquisitionPatch(PatchJars.signed(dir, PatchJars.properties(), PatchJars.files()));
		assertEquals("Array fix", patch.getName());
		assertEquals("D-42", patch.getDefectId());
		assertEquals("7.3.1", patch.getVersion());
		assertEquals(Set.of(12L, 14L), patch.getAffectedDataSourceTypeIDs());
		assertEquals("Apply to arrays and switches.", patch.getReadmeTXTContents());
		// The extended metadata version is read from the JSON entry in PatchJars.files.
		assertEquals(ExtendedMetaDataVersion.newInstance("11.4.3"), patch.getExtendedMetadataVersion());

		Path out = dir.resolve("files");
		// Each file is written under its base name, so lib/collector.jar and icons/array.svg land
		// next to model.xml in one flat folder.
		patch.writePatchFiles(out.toString());
		try (Stream<Path> written = Files.list(out)) {
			// The expected names are the four listed files plus the metadata entry;
			// patch.properties, the readme and the lib/ folder entry are not written.
			assertEquals(Set.of("collector.jar", "model.xml", "array.svg", "rootloader.properties", "metadata.json"),
					written.map(file -> file.getFileName().toString()).collect(Collectors.toSet()));
		}
		assertEquals("<model/>", Files.readString(out.resolve("model.xml")));
	}

	@Test
	void rejectsPatchesThatFailItsChecks() throws Exception {
		File valid = PatchJars.signed(dir, PatchJars.properties(), PatchJars.files());
		// An entry added after signing has no signature, and it is reported by name as an
		// InvalidPatchException.
		assertEquals("No certificate found for file extra.xml",
				assertThrows(InvalidPatchException.class, () -> new AcquisitionPatch(PatchJars.changed(valid, "extra.xml", "<extra/>"))).getMessage());
		// The verifying jar stream that reads the metadata meets the changed entry first.
		assertEquals("SHA-256 digest error for model.xml",
				assertThrows(SecurityException.class, () -> new AcquisitionPatch(PatchJars.changed(valid, "model.xml", "<changed/>"))).getMessage());

		Properties missingFile = PatchJars.properties();
		// Listing a file that the jar lacks fails with an IOException that names only the missing
		// entries.
		missingFile.setProperty(AcquisitionPatch.FILE_NAMES, "model.xml, gone.xml");
		File missing = PatchJars.signed(dir, missingFile, PatchJars.files());
		assertEquals("Patch file is missing one or more entries: gone.xml", assertThrows(IOException.class, () -> new AcquisitionPatch(missing)).getMessage());

		Properties noDescription = PatchJars.properties();
		// Without a description the patch is refused outright, not loaded with an empty
		// description.
		noDescription.remove(AcquisitionPatch.DESCRIPTION);
		File undescribed = PatchJars.signed(dir, noDescription, PatchJars.files());
		assertEquals("Failed to load patch description.", assertThrows(InvalidPatchException.class, () -> new AcquisitionPatch(undescribed)).getMessage());

		Properties nextLevel = PatchJars.properties();
		// Raising the compatibility level from the 1 that PatchJars writes to 2 makes
		// AcquisitionPatch refuse the jar; only the start of the message is checked.
		nextLevel.setProperty(AcquisitionPatch.COMPATIBILITY_LEVEL, "2");
		File incompatible = PatchJars.signed(dir, nextLevel, PatchJars.files());
		assertTrue(assertThrows(InvalidPatchException.class, () -> new AcquisitionPatch(incompatible)).getMessage().startsWith("Patch is not compatible"));
	}
}
