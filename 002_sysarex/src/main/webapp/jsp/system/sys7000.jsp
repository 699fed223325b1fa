<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.system.Sys7000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.Map"%><%
	String ctx = request.getContextPath();
	Sys7000Bean fb = (Sys7000Bean) request.getAttribute("formBean");
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
	// the saved settings (the data-save config file) as read by the command
	Map<String, Object> conf = null;
	try {
		conf = (fb == null) ? null : JsonUtils.toMap(fb.getValueJson());
	} catch (Exception ex) {
		conf = null;
	}
	String skipFlg = (conf == null || conf.get("saveErrorSkipFlg") == null) ? "0" : String.valueOf(conf.get("saveErrorSkipFlg"));
	String keepDays = (conf == null || conf.get("saveErrorKeepDays") == null) ? "" : String.valueOf(conf.get("saveErrorKeepDays"));
	String keepType = (conf == null || conf.get("saveErrorKeepType") == null) ? "0" : String.valueOf(conf.get("saveErrorKeepType"));
	String autoOn = (fb == null) ? "1" : fb.saveErrorAutoDeleteOn;
	String autoOff = (fb == null) ? "0" : fb.saveErrorAutoDeleteOff;
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データ保存設定</title>
</head>
<body id="sys7000">
<h1>データ保存設定</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isSuccess) { %>
<p class="message">設定を保存しました。</p>
<%	} %>
<form method="post" action="<%= ctx %>/app/setting_datasave/" onsubmit="return makeValueJson()">
	<input type="hidden" name="commandAction" value="save">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<input type="hidden" name="valueJson" id="valueJson" value="">
	<h2>データ保存に失敗したとき</h2>
	<p><label><input type="radio" name="saveErrorSkipFlg" value="1"<%= "1".equals(skipFlg) ? " checked" : "" %>> 失敗したデータをエラーファイルに保存して次のデータの保存を続ける</label></p>
	<p><label><input type="radio" name="saveErrorSkipFlg" value="0"<%= "1".equals(skipFlg) ? "" : " checked" %>> 保存を中断して再度保存を試みる</label></p>
	<h2>エラーファイルの保存期間</h2>
	<p><label><input type="radio" name="saveErrorKeepType" value="<%= h(autoOff) %>"<%= autoOn.equals(keepType) ? "" : " checked" %>> 削除しない</label></p>
	<p><label><input type="radio" name="saveErrorKeepType" value="<%= h(autoOn) %>"<%= autoOn.equals(keepType) ? " checked" : "" %>> 自動で削除する</label>
		<label><input type="number" name="saveErrorKeepDays" id="saveErrorKeepDays" min="0" value="<%= h(keepDays) %>"> 日経過したファイル</label></p>
	<p><button type="submit">保存</button></p>
</form>
<form method="post" action="<%= ctx %>/app/setting_datasave/">
	<input type="hidden" name="commandAction" value="errorList">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">エラーファイル一覧</button></p>
</form>
<form method="post" action="<%= ctx %>/app/setting_datasave/">
	<input type="hidden" name="commandAction" value="back">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/system/">システム設定</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
// the skip flag and the kept days go to the command as valueJson (the keep type is its own field)
function makeValueJson() {
	var skip = "0";
	var radios = document.getElementsByName("saveErrorSkipFlg");
	for (var i = 0; i < radios.length; i++) {
		if (radios[i].checked) { skip = radios[i].value; }
	}
	document.getElementById("valueJson").value = JSON.stringify({
		saveErrorSkipFlg: skip,
		saveErrorKeepDays: document.getElementById("saveErrorKeepDays").value
	});
	return true;
}
</script>
</body>
</html>
