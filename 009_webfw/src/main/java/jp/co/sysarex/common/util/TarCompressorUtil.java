/*
 * Builds and unpacks gzip-compressed tar archives with Commons Compress. createTarGz stacks file,
 * gzip and tar output streams and writes each FileEntry that points to a regular file, under its
 * chosen relative name, through addFileToTar. extractTarGz stacks the matching input streams and
 * resolves each entry name against the normalized destination. It writes only directory and
 * regular-file entries. FileEntry pairs the path on disk with the name stored in the archive.
 */
package jp.co.sysarex.common.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * tar.gzの作成・展開ユーティリティ<br>
 */
public class TarCompressorUtil {

	/**
	 * tarに格納するファイル(絶対パスとtar内の相対パス)<br>
	 */
	public static class FileEntry {

		private final Path absolutePath;

		private final String relativePath;

		public FileEntry(Path absolutePath, String relativePath) {
			this.absolutePath = absolutePath;
			this.relativePath = relativePath;
		}

		public Path getAbsolutePath() {
			return absolutePath;
		}

		public String getRelativePath() {
			return relativePath;
		}
	}

	protected TarCompressorUtil() {
	}

	/**
	 * tar.gzを作成する。通常ファイル以外(フォルダ、存在しないパス)は格納しない。<br>
	 * @param files 格納するファイル
	 * @param outputTarGz 出力するtar.gz
	 * @throws IOException
	 */
	public static void createTarGz(List<FileEntry> files, Path outputTarGz) throws IOException {
		// Resources close in reverse order, tar first, so the tar trailer and gzip footer are
		// written before the file closes; newOutputStream with default options truncates an
		// existing output file.
		try (OutputStream fileOut = Files.newOutputStream(outputTarGz);
				GZIPOutputStream gzipOut = new GZIPOutputStream(fileOut);
				TarArchiveOutputStream tarOut = new TarArchiveOutputStream(gzipOut)) {
			// POSIX long-file mode stores names longer than the classic 100-character header field
			// in PAX headers instead of failing.
			tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			for (FileEntry entry : files) {
				// Directories and missing paths are skipped silently, not reported.
				if (Files.isRegularFile(entry.getAbsolutePath())) {
					addFileToTar(tarOut, entry.getAbsolutePath(), entry.getRelativePath());
				}
			}
		}
	}

	/**
	 * ファイルをtarに追加する。<br>
	 * @param tarOut tar出力
	 * @param file ファイル
	 * @param entryName tar内の名前
	 * @throws IOException
	 */
	public static void addFileToTar(TarArchiveOutputStream tarOut, Path file, String entryName) throws IOException {
		// The entry takes its size and modification time from the file, so the bytes copied next
		// must match that size; putArchiveEntry, copy and closeArchiveEntry must run in this order
		// for every file.
		TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), entryName);
		tarOut.putArchiveEntry(entry);
		Files.copy(file, tarOut);
		tarOut.closeArchiveEntry();
	}

	/**
	 * tar.gzを展開する。展開先フォルダがなければ作成し、既存のファイルは上書きする。<br>
	 * 展開先フォルダの外に出るエントリがある場合はIOExceptionとする。
	 * フォルダ・通常ファイル以外のエントリ(リンクなど)は展開しない。<br>
	 * @param tarGz tar.gz
	 * @param destDir 展開先フォルダ
	 * @throws IOException
	 */
	public static void extractTarGz(Path tarGz, Path destDir) throws IOException {
		// Normalizing the absolute destination first lets startsWith compare like with like: for
		// dest /out, the entry "../x" resolves to /x and throws, while "a/../b" becomes /out/b and
		// is accepted.
		Path dest = destDir.toAbsolutePath().normalize();
		Files.createDirectories(dest);
		try (InputStream fileIn = Files.newInputStream(tarGz);
				InputStream gzipIn = new GZIPInputStream(new BufferedInputStream(fileIn));
				TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
			TarArchiveEntry entry;
			while ((entry = tarIn.getNextEntry()) != null) {
				Path target = dest.resolve(entry.getName()).normalize();
				if (!target.startsWith(dest)) {
					throw new IOException("tar entry is outside of the target folder: " + entry.getName());
				}
				// Entries that are neither directories nor regular files, such as symbolic links,
				// match neither branch and are skipped.
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else if (entry.isFile()) {
					// Parent directories are created here because an archive may list a file
					// before its directory entry, or without one.
					Path parent = target.getParent();
					if (parent != null) {
						Files.createDirectories(parent);
					}
					// Files.copy reads only the current entry's bytes from the tar stream;
					// REPLACE_EXISTING overwrites an existing file, including one written by an
					// earlier entry of the same name.
					Files.copy(tarIn, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

}
