/*
 * Holds a file name together with its content in memory, serializable as one object.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;

/**
 * ファイル名とファイル内容を保持する
 *
 */
public class FileObject implements Serializable {
	private static final long serialVersionUID = -3574756969621202253L;

	public String fileName = null;

	public byte [] bytes = null;

	public FileObject(String fileName, byte [] bytes) {
		this.fileName = fileName;
		this.bytes = bytes;
		return;
	}

	public FileObject(File file) {
		fileName = file.getName();
		try {
			// On a read error the stack trace is printed and bytes stays null.
			bytes = FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
