/*
 * Collects pairs of a source path and an archive entry name in an instance list, then writes them
 * in list order into one gzip-compressed tar at a given path. The list persists across archive
 * calls until clearFileEntry empties it. For each regular file, createTarGz hands the write to
 * TarCompressorUtil.addFileToTar, either directly or inside a callback passed to
 * XCFileLockManager.sharedLock keyed on the file path plus ".lock". main builds a fixed list,
 * creates an archive with the static utility, then extracts it.
 */
package jp.co.sysarex.apl.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jp.co.sysarex.common.util.TarCompressorUtil;
import jp.co.sysarex.common.util.TarCompressorUtil.FileEntry;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class XCTarCompressorManager {

	/**
	 * Entries are kept between createTarGz calls, so calling it twice without clearFileEntry
	 * writes the same files again.
	 */
	private List<FileEntry> filesToCompress = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		List<FileEntry> filesToCompress = List.of(
				new FileEntry(Paths.get("C://mnt/XCCDATA_SC/data/device/771fdad3-fb05-4fca-81e2-4a5de4231e26"), "device/771fdad3-fb05-4fca-81e2-4a5de4231e26"),
				new FileEntry(Paths.get("C://mnt/XCCDATA_SC/data/device/1467747c-a7d9-42dc-82bb-66fb8833890a"), "device/1467747c-a7d9-42dc-82bb-66fb8833890a"),
				new FileEntry(Paths.get("C://mnt/XCCDATA_SC/data/forward/8e711de4-56a0-42a0-9215-298f4570e9d1"), "forward/8e711de4-56a0-42a0-9215-298f4570e9d1"),
				new FileEntry(Paths.get("C://mnt/XCCDATA_SC/data/tag/7c107f71-11ef-4702-aa3b-3344f357cfa5"), "tag/7c107f71-11ef-4702-aa3b-3344f357cfa5")
		);

		Path outputTarFile = Paths.get("C://mnt/XCCDATA_SC/system/setting/export/output.tar.gz");
		TarCompressorUtil.createTarGz(filesToCompress, outputTarFile);
		// 展開の例（オプション）
		Path extractDir = Paths.get("extracted");
		// The relative path resolves against the working directory.
		TarCompressorUtil.extractTarGz(outputTarFile, extractDir);
	}


	public void addFileEntry(String absolutePath,String relativePath) throws Exception {
		// Existence is not checked here; paths that are not regular files are skipped only when
		// the archive is written.
		filesToCompress.add(new FileEntry(Paths.get(absolutePath), relativePath));
	}

	public void clearFileEntry() {
		filesToCompress.clear();
	}

	public void createTarGz(String outputTarPath) throws IOException, Exception {
		createTarGz(outputTarPath, false);
	}

	public void createTarGz(String outputTarPath, boolean isFileLock) throws IOException, Exception {
		// Try-with-resources closes in reverse order (tar, then gzip, then file), so the tar
		// stream finishes before the gzip footer and the file are closed.
		try (
				OutputStream fileOut = Files.newOutputStream(Paths.get(outputTarPath));
				GZIPOutputStream gzipOut = new GZIPOutputStream(fileOut);
				TarArchiveOutputStream tarOut = new TarArchiveOutputStream(gzipOut)
				) {
			// POSIX mode stores entry names longer than the classic 100-character tar limit in PAX
			// headers instead of failing.
			tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

			for(FileEntry fileEntry : filesToCompress) {
				// Directories and missing paths give false and are silently left out of the
				// archive.
				if (Files.isRegularFile(fileEntry.getAbsolutePath())) {
					if(isFileLock) {
						XCFileLockManager lockMng = XCFileLockManager.getInstance();
						// The add runs inside the callback so that it happens while the lock on
						// the ".lock" path is held.
						File file = (File)lockMng.sharedLock(fileEntry.getAbsolutePath() + ".lock", true, 0, () -> {
							TarCompressorUtil.addFileToTar(tarOut,fileEntry.getAbsolutePath(),fileEntry.getRelativePath());
							return fileEntry.getAbsolutePath().toFile();
						});
					}else {
						TarCompressorUtil.addFileToTar(tarOut,fileEntry.getAbsolutePath(),fileEntry.getRelativePath());
					}
				}
			}
		}
	}
}
