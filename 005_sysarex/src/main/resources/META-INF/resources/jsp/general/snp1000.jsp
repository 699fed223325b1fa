<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.snmp.Snp1000Bean"%><%
	String ctx = request.getContextPath();
	Snp1000Bean fb = (Snp1000Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>SNMP 接続設定</title>
</head>
<body id="snp1000">
<h1>SNMP 接続設定</h1>
<p><%= h(fb.getMakerName()) %> / <%= h(fb.getModelName()) %> / <%= h(fb.getProtocolName()) %></p>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode() && !fb.isTestError()) { %>
<p class="message" id="testSuccess">接続テストに成功しました。</p>
<%	} %>
<form method="post" action="<%= ctx %>/app/device/snmp/config/" onsubmit="return xcCollect(this)">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="modelCd" value="<%= fb.getHtmlInputEncodeValue("modelCd") %>">
	<input type="hidden" name="protocolCd" value="<%= fb.getHtmlInputEncodeValue("protocolCd") %>">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="valueJson" value="">
	<p><label>設定名 <input type="text" name="configName" data-key="configName" value="<%= fb.getHtmlInputEncodeValue("configName") %>"></label></p>
	<p><label>ホスト名 <input type="text" data-key="hostName"></label>
		<label>ポート番号 <input type="text" data-key="portNo" value="161"></label></p>
	<p><label>SNMPバージョン <select data-key="snmpVersion">
		<option value="1">v1</option>
		<option value="2c" selected>v2c</option>
		<option value="3">v3</option>
	</select></label>
		<label>コミュニティ名(v1/v2c) <input type="text" data-key="communityName" value="public"></label></p>
	<fieldset>
		<legend>SNMPv3</legend>
		<p><label>ユーザー名 <input type="text" data-key="snmpUserName"></label>
			<label>セキュリティレベル <select data-key="snmpSecurityType">
				<option value="noAuthNoPriv">noAuthNoPriv(認証なし・暗号化なし)</option>
				<option value="authNoPriv">authNoPriv(認証あり・暗号化なし)</option>
				<option value="authPriv" selected>authPriv(認証あり・暗号化あり)</option>
			</select></label></p>
		<p><label>認証プロトコル <select data-key="snmpAuthType">
				<option value="MD5">MD5</option>
				<option value="SHA1" selected>SHA</option>
			</select></label>
			<label>認証パスワード <input type="password" data-key="snmpPassword"></label></p>
		<p><label>暗号化プロトコル <select data-key="snmpEncryptType">
				<option value="DES">DES</option>
				<option value="3DES">3DES</option>
				<option value="AES" selected>AES(128)</option>
				<option value="AES192">AES192</option>
				<option value="AES256">AES256</option>
			</select></label>
			<label>暗号化パスワード <input type="password" data-key="snmpEncryptPassword"></label></p>
	</fieldset>
	<p><label>タイムアウト(ms) <input type="text" data-key="connectTimeout" value="1000"></label>
		<label>ローカルポート番号(0は自動) <input type="text" data-key="localPortNo" value="0"></label>
		<label>WALKの一括取得数 <input type="text" data-key="maxRepetitions" value="10"></label></p>
	<p><label>再接続間隔(ms) <input type="text" data-key="connectRetryTm" value="10000"></label></p>
	<p><label><input type="checkbox" name="serviceStartType" data-key="serviceStartType" value="1"> 起動時に自動で開始する</label></p>
	<p>
		<button type="submit" name="commandAction" value="test">接続テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<%@ include file="/jsp/common/valuejson.jspf" %>
<script>
xcFill(document.forms[0], JSON.parse("<%= fb.configJson == null ? "{}" : fb.configJson %>"));
</script>
</body>
</html>
