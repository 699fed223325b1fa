/*
 * Packs a file or directory tree into ZIP, TAR or CPIO archives, unpacks them, and
 * gzip/bzip2-compresses single files; the tar.gz, tar.bz2 and cpio.gz methods chain the two
 * through a temporary file. Each archive method walks the tree breadth-first from a queue and
 * stores paths relative to the source's parent, so the source's own name becomes the top-level
 * entry. Each deploy method resolves entry names under the target directory and passes them
 * through checkEntryPath before creating anything. Every stream is closed by try-with-resources,
 * compressors before the file streams they wrap.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;

// アーカイブユーティリティ
public class ArchiveUtil {

	// ZIP
	// ==============================================================

	public static void archiveZip(final File src, final File dest) throws FileNotFoundException, IOException {

		// The archive file is created or truncated by the FileOutputStream below, before any
		// source is read.
		final String outputFile = dest.getAbsolutePath();
		// src must have a parent path. getParent returns null for a root, and the length call
		// below then throws NullPointerException.
		final String outputPath = src.getAbsoluteFile().getParent();

		// Resources close in reverse order, so the zip stream writes its central directory before
		// the buffered and file streams close.
		try (FileOutputStream fos = new FileOutputStream(outputFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos)) {

			// Used as a FIFO queue, offer at the tail and poll at the head, so the tree is visited
			// breadth-first: all children of a directory are entered before any grandchild.
			final LinkedList<File> fileLinkList = new LinkedList<File>();
			fileLinkList.offer(src);

			while (!fileLinkList.isEmpty()) {
				// The relative path cuts off the parent path and then one more character, the
				// separator. Example: src /data/site gives outputPath /data, so /data/site/a.txt
				// becomes site/a.txt and src itself becomes site.
				final File file = fileLinkList.poll();

				// 相対パスを作成
				final String filePath = file.getAbsolutePath().substring(outputPath.length()).substring(1);

				// ファイルタイプを判定
				if (file.isDirectory()) {
					// ファイル情報を書き込み
					final ZipArchiveEntry entry = new ZipArchiveEntry(file, filePath);
					// A directory entry carries no data, so it is closed at once; the entry must
					// be closed before the next putArchiveEntry.
					zos.putArchiveEntry(entry);
					zos.closeArchiveEntry();

					// 子を追加キューに挿入
					for (final File f : file.listFiles()) {
						// Children are only queued here and are written on later loop turns, after
						// the rest of the current level.
						fileLinkList.offer(f);
					}
				} else {

					// ファイル情報を書き込み
					final ZipArchiveEntry entry = new ZipArchiveEntry(file, filePath);
					// Bytes written from here until closeArchiveEntry become this entry's content.
					zos.putArchiveEntry(entry);

					// ファイルを書き込み
					try (FileInputStream fis = new FileInputStream(file);
							BufferedInputStream bis = new BufferedInputStream(fis)) {

						int size = 0;
						final byte[] buf = new byte[1024];
						// read returns -1 at end of file, which ends the loop; a 1024-byte buffer
						// copies the file in chunks of at most that size.
						while ((size = bis.read(buf)) > 0) {
							zos.write(buf, 0, size);
						}
					}

					// Closing the entry lets the zip stream finish its size and CRC for this file.
					zos.closeArchiveEntry();
				}
			}
		}
	}

	/**
	 * Extracts into dest, which is taken as a directory; existing files with the same paths are
	 * overwritten.
	 */
	public static void deployZip(final File src, final File dest) throws FileNotFoundException, IOException {

		final String inputFile = src.getAbsolutePath();
		final String outputPath = dest.getAbsolutePath();

		try (FileInputStream fis = new FileInputStream(inputFile);
				ZipArchiveInputStream zis = new ZipArchiveInputStream(fis);) {

			ZipArchiveEntry entry = null;
			while ((entry = zis.getNextZipEntry()) != null) {

				// The raw entry name is appended to the target path, so names containing .. or a
				// leading separator are possible until checked on the next line.
				final File file = new File(outputPath + "/" + entry.getName());
				// The check runs before mkdirs or any write, so a rejected entry creates nothing
				// and ends the whole extraction with an IOException.
				checkEntryPath(file, outputPath);

				if (entry.isDirectory()) {

					// ディレクトリを作成
					file.mkdirs();
				} else {

					// 親ディレクトリを作成
					if (!file.getParentFile().exists()) {
						// Needed because a file entry may arrive without a preceding directory
						// entry for its parent.
						file.getParentFile().mkdirs();
					}

					// ファイルを展開
					try (FileOutputStream fos = new FileOutputStream(file);
							BufferedOutputStream bos = new BufferedOutputStream(fos)) {

						int size = 0;
						final byte[] buf = new byte[1024];
						// zis.read returns -1 at the end of the current entry, not the whole
						// archive, so this copies exactly one entry's data.
						while ((size = zis.read(buf)) > 0) {
							bos.write(buf, 0, size);
						}
					}
				}
			}
		}
	}

	// TAR
	// ==============================================================

	public static void archiveTar(final File src, final File dest) throws Exception {

		// Same layout and breadth-first order as archiveZip, written as a TAR stream.
		final String outputFile = dest.getAbsolutePath();
		final String outputPath = src.getAbsoluteFile().getParent();

		try (FileOutputStream fos = new FileOutputStream(outputFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				TarArchiveOutputStream taos = new TarArchiveOutputStream(bos);) {

			final LinkedList<File> fileLinkList = new LinkedList<File>();
			fileLinkList.offer(src);

			while (!fileLinkList.isEmpty()) {
				final File file = fileLinkList.poll();

				// 相対パスを作成
				final String filePath = file.getAbsolutePath().substring(outputPath.length()).substring(1);

				// ファイルタイプを判定
				if (file.isDirectory()) {
					// ファイル情報を書き込み
					final TarArchiveEntry entry = new TarArchiveEntry(file, filePath);
					taos.putArchiveEntry(entry);
					taos.closeArchiveEntry();

					// 子を追加キューに挿入
					for (final File f : file.listFiles()) {
						fileLinkList.offer(f);
					}
				} else {

					// ファイル情報を書き込み
					final TarArchiveEntry entry = new TarArchiveEntry(file, filePath);
					// POSIX long-file mode lets names over 100 characters be stored in extended
					// headers. The mode stays set on the stream, but directory entries written
					// before the first file use the stream's default mode.
					taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
					taos.putArchiveEntry(entry);

					// ファイルを書き込み
					try (FileInputStream fis = new FileInputStream(file);
							BufferedInputStream bis = new BufferedInputStream(fis)) {

						int size = 0;
						final byte[] buf = new byte[1024];
						while ((size = bis.read(buf)) > 0) {
							taos.write(buf, 0, size);
						}
					}

					taos.closeArchiveEntry();
				}
			}
		}
	}

	/**
	 * Same steps as deployZip, reading TAR entries.
	 */
	public static void deployTar(final File src, final File dest) throws FileNotFoundException, IOException {

		final String inputFile = src.getAbsolutePath();
		final String outputPath = dest.getAbsolutePath();

		try (FileInputStream fis = new FileInputStream(inputFile);
				TarArchiveInputStream tais = new TarArchiveInputStream(fis);) {

			TarArchiveEntry entry = null;
			while ((entry = tais.getNextTarEntry()) != null) {

				final File file = new File(outputPath + "/" + entry.getName());
				checkEntryPath(file, outputPath);

				if (entry.isDirectory()) {

					// ディレクトリを作成
					file.mkdirs();
				} else {

					// 親ディレクトリを作成
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					// ファイルを展開
					try (FileOutputStream fos = new FileOutputStream(file);
							BufferedOutputStream bos = new BufferedOutputStream(fos);) {

						int size = 0;
						final byte[] buf = new byte[1024];
						// Like the zip stream, tais.read stops at the end of the current entry.
						while ((size = tais.read(buf)) > 0) {
							bos.write(buf, 0, size);
						}
					}
				}
			}
		}
	}

	// CPIO
	// ==============================================================

	public static void archiveCpio(final File src, final File dest) throws FileNotFoundException, IOException {

		// Same layout and breadth-first order as archiveZip, written as a CPIO stream.
		final String outputFile = dest.getAbsolutePath();
		final String outputPath = src.getAbsoluteFile().getParent();

		try (FileOutputStream fos = new FileOutputStream(outputFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				CpioArchiveOutputStream cpos = new CpioArchiveOutputStream(bos)) {

			final LinkedList<File> fileLinkList = new LinkedList<File>();
			fileLinkList.offer(src);

			while (!fileLinkList.isEmpty()) {
				final File file = fileLinkList.poll();

				// 相対パスを作成
				final String filePath = file.getAbsolutePath().substring(outputPath.length()).substring(1);

				// ファイルタイプを判定
				if (file.isDirectory()) {
					// ファイル情報を書き込み
					final CpioArchiveEntry entry = new CpioArchiveEntry(file, filePath);
					cpos.putArchiveEntry(entry);
					cpos.closeArchiveEntry();

					// 子を追加キューに挿入
					for (final File f : file.listFiles()) {
						fileLinkList.offer(f);
					}
				} else {

					// ファイル情報を書き込み
					final CpioArchiveEntry entry = new CpioArchiveEntry(file, filePath);
					cpos.putArchiveEntry(entry);

					// ファイルを書き込み
					try (FileInputStream fis = new FileInputStream(file);
							BufferedInputStream bis = new BufferedInputStream(fis)) {

						int size = 0;
						final byte[] buf = new byte[1024];
						while ((size = bis.read(buf)) > 0) {
							cpos.write(buf, 0, size);
						}
					}

					cpos.closeArchiveEntry();
				}
			}
		}
	}

	/**
	 * Same steps as deployZip, reading CPIO entries.
	 */
	public static void deployCpio(final File src, final File dest) throws FileNotFoundException, IOException {

		final String inputFile = src.getAbsolutePath();
		final String outputPath = dest.getAbsolutePath();

		try (FileInputStream fis = new FileInputStream(inputFile);
				CpioArchiveInputStream cpis = new CpioArchiveInputStream(fis);) {

			CpioArchiveEntry entry = null;
			while ((entry = cpis.getNextCPIOEntry()) != null) {

				final File file = new File(outputPath + "/" + entry.getName());
				checkEntryPath(file, outputPath);

				if (entry.isDirectory()) {

					// ディレクトリを作成
					file.mkdirs();
				} else {

					// 親ディレクトリを作成
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					// ファイルを展開
					try (FileOutputStream fos = new FileOutputStream(file);
							BufferedOutputStream bos = new BufferedOutputStream(fos);) {

						int size = 0;
						final byte[] buf = new byte[1024];
						while ((size = cpis.read(buf)) > 0) {
							bos.write(buf, 0, size);
						}
					}
				}
			}
		}
	}

	// 展開先ディレクトリの外を指すエントリを拒否
	private static void checkEntryPath(final File file, final String outputPath) throws IOException {

		// Canonical paths resolve .. segments and symbolic links, so the comparison is made on
		// where the file would really land.
		String basePath = new File(outputPath).getCanonicalPath();
		// The trailing separator stops a sibling such as /out2 from passing the prefix test for
		// /out; a root path already ends with one.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		final String filePath = file.getCanonicalPath();
		// Example: outputPath /out and entry ../etc/x give /etc/x, which does not start with
		// /out/, so it is rejected. The second test admits the base directory itself, as for an
		// entry named . whose canonical path is /out.
		if (!filePath.startsWith(basePath) && !(filePath + File.separator).equals(basePath)) {
			throw new IOException("Invalid entry path: " + file.getPath());
		}
	}

	// GZIP
	// ==============================================================
	// 圧縮・解凍処理のみを実装

	public static void compressGz(final File src, final File dest) throws FileNotFoundException, IOException {

		// Compresses a single file, with no archive entries or names inside; the gzip stream
		// closes before the file stream, which writes the gzip trailer first.
		try (FileInputStream fis = new FileInputStream(src);
				BufferedInputStream bis = new BufferedInputStream(fis);
				FileOutputStream fos = new FileOutputStream(dest);
				GzipCompressorOutputStream archive = new GzipCompressorOutputStream(fos);) {

			// ファイルを圧縮
			int size = 0;
			final byte[] buf = new byte[1024];
			while ((size = bis.read(buf)) > 0) {
				archive.write(buf, 0, size);
			}
		}
	}

	/**
	 * Writes the decompressed bytes straight to the unbuffered file stream in 1024-byte chunks.
	 */
	public static void decompressGz(final File src, final File dest) throws FileNotFoundException, IOException {

		try (FileInputStream fis = new FileInputStream(src);
				GzipCompressorInputStream archive = new GzipCompressorInputStream(fis);
				FileOutputStream fos = new FileOutputStream(dest);) {

			// ファイルを解凍
			int size = 0;
			final byte[] buf = new byte[1024];
			while ((size = archive.read(buf)) > 0) {
				fos.write(buf, 0, size);
			}
		}
	}

	// BZIP2
	// ==============================================================
	// 圧縮・解凍処理のみを実装

	public static void compressBz2(final File src, final File dest) throws FileNotFoundException, IOException {

		// Same as compressGz, with bzip2 compression.
		try (FileInputStream fis = new FileInputStream(src);
				BufferedInputStream bis = new BufferedInputStream(fis);
				FileOutputStream fos = new FileOutputStream(dest);
				BZip2CompressorOutputStream archive = new BZip2CompressorOutputStream(fos);) {

			// ファイルを圧縮
			int size = 0;
			final byte[] buf = new byte[1024];
			while ((size = bis.read(buf)) > 0) {
				archive.write(buf, 0, size);
			}
		}
	}

	/**
	 * Same as decompressGz, for bzip2 input.
	 */
	public static void decompressBz2(final File src, final File dest) throws FileNotFoundException, IOException {

		try (FileInputStream fis = new FileInputStream(src);
				BZip2CompressorInputStream archive = new BZip2CompressorInputStream(fis);
				FileOutputStream fos = new FileOutputStream(dest);) {

			// ファイルを解凍
			int size = 0;
			final byte[] buf = new byte[1024];
			while ((size = archive.read(buf)) > 0) {
				fos.write(buf, 0, size);
			}
		}
	}

	// tar.gz
	// ==============================================================

	public static void archiveTarGz(final File src, final File dest) throws Exception {

		// The intermediate plain TAR goes in dest's directory under a random name, so concurrent
		// calls do not collide. If dest has no parent, the null parent makes the name relative to
		// the working directory.
		final File tarDest = new File(dest.getParent(), UUID.randomUUID().toString() + ".tar.gz.tmp");
		try {
			// Order matters: the TAR must be complete and closed before compressGz reads it.
			archiveTar(src, tarDest);
			compressGz(tarDest, dest);
		} finally {
			try {
				// The temporary file is removed whether or not either step failed. A delete
				// failure is only logged, so it cannot replace an exception from the steps above;
				// if the first step failed before creating the file, the missing file is logged
				// here too.
				FileUtils.forceDelete(tarDest);
			} catch (final Exception e) {
				XCWebFwLog.error(e);
			}
		}
	}

	public static void deployTarGz(final File src, final File dest) throws FileNotFoundException, IOException {

		// The temporary TAR is placed inside dest itself, so dest must already exist as a
		// directory; it stays there while deployTar extracts next to it.
		final File tarDest = new File(dest, UUID.randomUUID().toString() + ".tar.gz.tmp");
		try {
			decompressGz(src, tarDest);
			deployTar(tarDest, dest);
		} finally {
			try {
				FileUtils.forceDelete(tarDest);
			} catch (final Exception e) {
				XCWebFwLog.error(e);
			}
		}
	}

	// tar.bz2
	// ==============================================================

	public static void archiveTarBz2(final File src, final File dest) throws Exception {

		// Same two-step flow as archiveTarGz, compressing the TAR with bzip2.
		final File tarDest = new File(dest.getParent(), UUID.randomUUID().toString() + ".tar.bz2.tmp");
		try {
			archiveTar(src, tarDest);
			compressBz2(tarDest, dest);
		} finally {
			try {
				FileUtils.forceDelete(tarDest);
			} catch (final Exception e) {
				XCWebFwLog.error(e);
			}
		}
	}

	public static void deployTarBz2(final File src, final File dest) throws FileNotFoundException, IOException {

		// Same as deployTarGz, with bzip2 decompression and the temporary TAR inside dest.
		final File tarDest = new File(dest, UUID.randomUUID().toString() + ".tar.bz2.tmp");
		try {
			decompressBz2(src, tarDest);
			deployTar(tarDest, dest);
		} finally {
			try {
				FileUtils.forceDelete(tarDest);
			} catch (final Exception e) {
				XCWebFwLog.error(e);
			}
		}
	}

	// cpio.gz
	// ==============================================================

	public static void archiveCpioGz(final File src, final File dest) throws FileNotFoundException, IOException {

		// Same two-step flow as archiveTarGz, but the intermediate file is a CPIO archive.
		final File tarDest = new File(dest.getParent(), UUID.randomUUID().toString() + ".cpio.gz.tmp");
		try {
			archiveCpio(src, tarDest);
			compressGz(tarDest, dest);
		} finally {
			try {
				FileUtils.forceDelete(tarDest);
			} catch (final Exception e) {
				XCWebFwLog.error(e);
			}
		}
	}

	public static void deployCpioGz(final File src, final File dest) throws FileNotFoundException, IOException {

		// Decompresses to a temporary CPIO file inside dest, then extracts it there; dest must
		// already exist.
		final File tarDest = new File(dest, UUID.randomUUID().toString() + ".cpio.gz.tmp");
		try {
			decompressGz(src, tarDest);
			deployCpio(tarDest, dest);
		} finally {
			try {
				FileUtils.forceDelete(tarDest);
			} catch (final Exception e) {
				XCWebFwLog.error(e);
			}
		}
	}
}
