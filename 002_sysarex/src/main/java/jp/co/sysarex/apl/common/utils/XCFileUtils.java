/*
 * Provides file helpers in two groups: deletion confined to a top folder, and lookup of files
 * below a folder. Before deleting, the two delete methods normalise the absolute paths of both
 * arguments and refuse, with an IOException, anything not inside topPath. getFileDirPath returns
 * the first regular file found by a depth-first search, and getFileListDirPath collects every
 * regular file found by a tree walk.
 */
package jp.co.sysarex.apl.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class XCFileUtils {

	/**
	 * When topPath is null no containment check is made.
	 */
	public static void delete(File topPath, File file) throws IOException {
		if(topPath != null) {
			String topPathStr = topPath.getAbsolutePath();
			String fileStr = file.getAbsolutePath();
			// normalize resolves "." and ".." and returns null when ".." climbs above the root,
			// which is treated as outside; for example /data/../etc/x becomes /etc/x and is
			// rejected for top /data.
			topPathStr = FilenameUtils.normalize(topPathStr);
			fileStr = FilenameUtils.normalize(fileStr);
			// Path.startsWith compares whole name elements, so /data2/x is not inside /data, while
			// topPath itself passes.
			if (topPathStr == null || fileStr == null || !Paths.get(fileStr).startsWith(Paths.get(topPathStr))) {
				throw new IOException("規定フォルダ以下への削除アクセスがありました。");
			}
		}
		FileUtils.delete(file);
	}

	/**
	 * Applies the same containment check as delete, then removes the directory with all its
	 * contents.
	 */
	public static void deleteDirectory(File topPath, File directory) throws IOException {
		if(topPath != null) {
			String topPathStr = topPath.getAbsolutePath();
			String directoryStr = directory.getAbsolutePath();
			topPathStr = FilenameUtils.normalize(topPathStr);
			directoryStr = FilenameUtils.normalize(directoryStr);
			if (topPathStr == null || directoryStr == null || !Paths.get(directoryStr).startsWith(Paths.get(topPathStr))) {
				throw new IOException("規定フォルダ以下への削除アクセスがありました。");
			}
		}
		FileUtils.deleteDirectory(directory);
	}

	/**
     * 指定したフォルダ内のファイルのファイルオブジェクトを返します。
     * フォルダがない場合やファイルがない場合はnullを返します
     * @param dirPath 検索フォルダ
     * @return ファイルオブジェクト
     */
    public static File getFileDirPath(String dirPath) {

    	// The search follows listFiles order, which is unsorted. A subfolder listed before a
    	// sibling file is searched first, and a file found inside it wins. The result is null for
    	// a missing folder, a plain file path, or a tree with no files.
    	File ret = null;

    	File dir = new File(dirPath);
    	if (dir.exists()) {
    	    File[] files = dir.listFiles();
    	    if (files != null) {
    	        for (File file : files) {
    	            if (!file.isDirectory()) {
    	                ret =  file;
    	                break;
    	            }
    	            ret = getFileDirPath(file.getAbsolutePath());
    	            if (ret != null) {
    	            	break;
    	            }
    	        }
    	    }
    	}

		return ret;
	}

    /**
     * 指定したフォルダ内のファイルのファイルオブジェクト配列を返します。
     * フォルダがない場合やファイルがない場合は空配列を返します
     * @param dirPath 検索フォルダ
     * @return ファイルオブジェクト配列
     */
    public static File[] getFileListDirPath(String dirPath) throws IOException{

        // walkFileTree does not follow symbolic links by default, and it calls visitFile for every
        // entry that is not a directory; if the start path is a plain file, the result holds just
        // that file.
        Path startPath = Paths.get(dirPath);
        List<File> fileList = new ArrayList<File>();

        Files.walkFileTree(startPath, new SimpleFileVisitor<Path>() {

            @Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                fileList.add(file.toFile());
                return FileVisitResult.CONTINUE;
            }

            // Unreadable files and folders, including a missing start path, are logged and
            // skipped, so the walk continues and may return an empty array.
            @Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // ファイルアクセス失敗時の処理
                System.err.println("Failed to access file: " + file);
                return FileVisitResult.CONTINUE;
            }
        });

        return fileList.toArray(new File[0]);
	}

}
