/*
 * Checks that extractTarGz rejects an archive entry whose name leads out of the destination
 * folder. The archive is built in memory with a single "../evil.txt" entry.
 */
package jp.co.sysarex.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * extractTarGz refuses an entry that resolves outside the destination folder.
 */
public class TarCompressorUtilTest {

	@TempDir
	Path tmp;

	@Test
	void entryOutsideTheDestinationIsRefused() throws Exception {
		Path tarGz = tmp.resolve("evil.tar.gz");
		byte[] data = "x".getBytes(StandardCharsets.UTF_8);
		// Try-with-resources closes the tar stream before extraction, which writes the archive's
		// end blocks and the gzip trailer.
		try (OutputStream out = Files.newOutputStream(tarGz);
				TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
			// Passing true keeps the name as given, including the leading "..".
			TarArchiveEntry entry = new TarArchiveEntry("../evil.txt", true);
			// The entry's declared size has to match the bytes written, or closeArchiveEntry
			// fails.
			entry.setSize(data.length);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}

		// From "out/check", the entry resolves to "out/evil.txt", one level above the destination.
		Path dest = tmp.resolve("out/check");
		assertThrows(IOException.class, () -> TarCompressorUtil.extractTarGz(tarGz, dest));
		// Checks that no file was created at the escaped location before the exception was thrown.
		assertFalse(Files.exists(tmp.resolve("out/evil.txt")));
	}
}
