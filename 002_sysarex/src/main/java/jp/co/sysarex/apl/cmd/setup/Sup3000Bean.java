/*
 * Form bean for a plugin list screen. recordList holds one Sup3000Record per plugin, with display
 * fields, versions, status flags and its libraries, and updateFileList carries an array of file
 * names through its accessors. Sup3000Record.getLibs joins a plugin's library entries into one
 * text value.
 */
package jp.co.sysarex.apl.cmd.setup;

import java.util.ArrayList;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

public class Sup3000Bean extends FormBean {
	private static final long serialVersionUID = 1129488017641475460L;

	/**
	 * Defaults to an empty array rather than null, so a loop over it works before anything is set.
	 */
	public Sup3000Record[] recordList = new Sup3000Record[0];
	
	/**
	 * Stays null until the setter is called.
	 */
	private String[] updateFileList = null;
	
	public String[] getUpdateFileList() {
		return updateFileList;
	}

	public void setUpdateFileList(String[] updateFileList) {
		this.updateFileList = updateFileList;
	}

	
	/**
	 * All fields are public and start as null or false.
	 */
	public static class Sup3000Record extends FormBean {
		private static final long serialVersionUID = -6253201558031224190L;

		public String no = null;
		public String title = null;
		public String icon = null;
		public String fileName = null;
		public String fileCd = null;
		public String pluginCd = null;
		public String className = null;
		public String updateDate = null;
		public String status = null;
		public String fileVer = null;
		public String execVer = null;
		public String loadErrorMessage = null;
		
		public boolean isExists = false;
		public boolean isExecute = false;
		public boolean isLoadSuccess = false;

		public String updateVer = null;
		public boolean isUpdate = false;
		public boolean isPackageUpdate = false;
		public boolean isCustomize = false;
		
		public ArrayList<Sup3000LibRecord> libArray = new ArrayList<>();
		
		/**
		 * Returns "" when the list is null or empty. Otherwise each library becomes
		 * "fileName:status" followed by the HTML entities for CR and LF. For example, a.jar/OK and
		 * b.jar/NG give "a.jar:OK&#13;&#10;b.jar:NG&#13;&#10;", including a trailing separator. A
		 * null field is appended as the text "null".
		 */
		public String getLibs(){
			if(libArray == null || libArray.size() == 0){
				return "";
			}
			
			StringBuilder sb = new StringBuilder();
			
			for(int i=0;i<libArray.size();i++){
				Sup3000LibRecord lib = libArray.get(i);
				sb.append(lib.fileName + ":" + lib.status + "&#13;&#10;");
			}
			
			return sb.toString();
		}
	}

	/**
	 * Holds one library's file name and status for display through getLibs.
	 */
	public static class Sup3000LibRecord extends FormBean {
		private static final long serialVersionUID = -6253201558031224190L;

		public String fileName = null;
		public String status = null;
		
	}
	
	
	
}
