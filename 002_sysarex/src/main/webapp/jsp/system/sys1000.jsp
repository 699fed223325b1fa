<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.system.Sys1000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.Map"%><%@ page import="java.util.HashMap"%><%
	String ctx = request.getContextPath();
	Sys1000Bean fb = (Sys1000Bean) request.getAttribute("formBean");
	// saved syslog settings (the system config file as read by the command)
	Map<String, Object> sys = new HashMap<String, Object>();
	if (fb != null && fb.getSystemConfigJson() != null && fb.getSystemConfigJson().length() != 0) {
		try {
			sys = JsonUtils.toMap(fb.getSystemConfigJson());
		} catch (Exception e) {
		}
	}
%><%!
	static String v(Map<String, Object> map, String key) {
		Object o = map.get(key);
		return o == null ? "" : String.valueOf(o);
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>システム設定</title>
</head>
<body id="sys1000">
<h1>システム設定</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isUpdateCommand && fb.isSuccess) { %>
<p class="message"><%= fb.isPasswordSuccess ? "パスワードを変更しました。" : "" %><%= fb.isKeywordSuccess ? "キーワードを変更しました。" : "" %></p>
<%	} %>
<%	if (fb != null && fb.isSyslogUpdateCommand && fb.isSyslogSuccess) { %>
<p class="message">Syslogの設定を保存しました。</p>
<%	} %>
<p>データフォルダ: <%= fb == null ? "" : h(fb.getDataFolder()) %></p>

<form method="post" action="<%= ctx %>/app/system/" onsubmit="return makeJson()">
	<input type="hidden" name="commandAction" value="passSave">
	<input type="hidden" name="valueJson" id="valueJson" value="">
	<input type="hidden" name="systemConfigJson" id="systemConfigJson" value="">
	<h2>パスワード</h2>
	<p><label><input type="checkbox" id="useAdvanced1" value="1"> パスワードを変更する</label></p>
	<p><label>新しいパスワード <input type="password" id="password1"></label></p>
	<p><label>新しいパスワード(確認) <input type="password" id="password2"></label></p>
	<h2>キーワード</h2>
	<p><label><input type="checkbox" id="useAdvanced2" value="1"> キーワードを変更する</label></p>
	<p><label>新しいキーワード <input type="password" id="keyword1"></label></p>
	<p><label>新しいキーワード(確認) <input type="password" id="keyword2"></label></p>
	<h2>Syslog</h2>
	<p><label><input type="checkbox" id="useAdvanced3" value="1"<%= "1".equals(v(sys, "useAdvanced3")) ? " checked" : "" %>> Syslogサーバーへ送信する</label></p>
	<p><label>サーバー名 <input type="text" id="syslogHostName" value="<%= h(v(sys, "syslogHostName")) %>"></label></p>
	<p><label>ポート番号 <input type="text" id="syslogPortNo" value="<%= h(v(sys, "syslogPortNo")) %>"></label></p>
	<p><label>プロトコル
	<select id="syslogProtocol">
		<option value="udp"<%= "udp".equals(v(sys, "syslogProtocol")) ? " selected" : "" %>>UDP</option>
		<option value="tcp"<%= "tcp".equals(v(sys, "syslogProtocol")) ? " selected" : "" %>>TCP</option>
	</select></label></p>
	<p><label>フォーマット
	<select id="syslogMessageFormat">
		<option value="RFC_3164"<%= "RFC_3164".equals(v(sys, "syslogMessageFormat")) ? " selected" : "" %>>RFC 3164</option>
		<option value="RFC_5424"<%= "RFC_5424".equals(v(sys, "syslogMessageFormat")) ? " selected" : "" %>>RFC 5424</option>
		<option value="RFC_5425"<%= "RFC_5425".equals(v(sys, "syslogMessageFormat")) ? " selected" : "" %>>RFC 5425</option>
	</select></label></p>
	<p><label>ホスト名(自分) <input type="text" id="syslogMyHostName" value="<%= h(v(sys, "syslogMyHostName")) %>"></label></p>
	<p><label>アプリケーション名(自分) <input type="text" id="syslogMyAppName" value="<%= h(v(sys, "syslogMyAppName")) %>"></label></p>
	<p><label><input type="checkbox" id="syslogUseSSL" value="1"<%= "1".equals(v(sys, "syslogUseSSL")) ? " checked" : "" %>> SSL/TLSを使用する(TCP)</label></p>
	<p><label>クライアント証明書(証明書の作成で得たJSON) <input type="text" id="encryptFileJson" value="<%= h(v(sys, "encryptFileJson")) %>"></label></p>
	<p><button type="submit">保存</button></p>
</form>

<h2>その他</h2>
<form method="post" action="<%= ctx %>/app/system/">
	<p>
		<button type="submit" name="commandAction" value="openStatus">システム状態</button>
		<button type="submit" name="commandAction" value="createCert">証明書の作成</button>
		<button type="submit" name="commandAction" value="addPlugin">プラグイン</button>
		<button type="submit" name="commandAction" value="add">JDBCドライバ</button>
		<button type="submit" name="commandAction" value="settingExport">設定のエクスポート</button>
		<button type="submit" name="commandAction" value="settingImport">設定のインポート</button>
		<button type="submit" name="commandAction" value="settingDataSave">データ保存エラー設定</button>
	</p>
</form>
<form method="post" action="<%= ctx %>/app/system/" onsubmit="return confirm('再起動しますか？')">
	<input type="hidden" name="commandAction" value="reboot">
	<p><button type="submit">再起動</button></p>
</form>
<p><a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
// the command reads the inputs as two JSON values
function makeJson() {
	function val(id) { return document.getElementById(id).value; }
	function chk(id) { return document.getElementById(id).checked ? "1" : "0"; }
	document.getElementById("valueJson").value = JSON.stringify({
		useAdvanced1: chk("useAdvanced1"), password1: val("password1"), password2: val("password2"),
		useAdvanced2: chk("useAdvanced2"), keyword1: val("keyword1"), keyword2: val("keyword2")
	});
	document.getElementById("systemConfigJson").value = JSON.stringify({
		useAdvanced3: chk("useAdvanced3"), syslogHostName: val("syslogHostName"), syslogPortNo: val("syslogPortNo"),
		syslogProtocol: val("syslogProtocol"), syslogMessageFormat: val("syslogMessageFormat"),
		syslogMyHostName: val("syslogMyHostName"), syslogMyAppName: val("syslogMyAppName"),
		syslogUseSSL: chk("syslogUseSSL"), encryptFileJson: val("encryptFileJson")
	});
	return true;
}
</script>
</body>
</html>
