/*
 * Static checks on an uploaded file bean for presence, size limit and extension; isLength and
 * isExtension return false for a null bean.
 */
package jp.co.sysarex.xc.webfw.util;

import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;

public class UploadFileUtil {
	
	/**
	 * UploadFileBeanが存在しているかを判定する。
	 * @return 存在しない場合true
	 */
	public static boolean isNull(UploadFileBean fileBean) {
		if (fileBean != null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * アップロードファイルの最大サイズを超えるファイルが指定されていないかを判定する。
	 * @param fileBean バリデーション対象のUploadFileBean
	 * @param maxSize ファイルサイズ上限値
	 * @return バリデーションOKの場合、true
	 */
	public static boolean isLength(UploadFileBean fileBean, int maxSize) {
		if (fileBean != null) {
			// A size equal to maxSize passes; only a larger one fails.
			if (fileBean.getFileSize() > maxSize) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 許可された拡張子のファイルであるかどうかを判定する。
	 */
	public static boolean isExtension(UploadFileBean fileBean, String ext) {
		if (fileBean != null) {
			String fileName = fileBean.getFileName();
			String extName = FileUtil.getExtention(fileName);
			// Exact, case-sensitive match, so "PDF" differs from "pdf"; a null extension fails.
			if (extName != null && extName.equals(ext)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
