<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.device.Dev2000Bean"%><%@ page import="jp.co.sysarex.config.device.ModelManager"%><%@ page import="java.util.LinkedHashMap"%><%
	String ctx = request.getContextPath();
	Dev2000Bean fb = (Dev2000Bean) request.getAttribute("formBean");
	String makerName = (fb == null || fb.getMakerName() == null) ? "" : fb.getMakerName();
	String modelCd = (fb == null || fb.getModelCd() == null) ? "" : fb.getModelCd();
	String protocolCd = (fb == null || fb.getProtocolCd() == null) ? "" : fb.getProtocolCd();
	ModelManager modelMng = ModelManager.getInstance();
	// maker name -> maker title
	LinkedHashMap<String, String> makers = new LinkedHashMap<String, String>();
	for (String cd : modelMng.deviceKeySet()) {
		ModelManager.DeviceData d = modelMng.getDeviceData(cd);
		makers.put(d.getMakerName(), d.getMakerTitle());
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>機器の追加</title>
</head>
<body id="dev2000">
<h1>機器の追加</h1>
<p>メーカ、機種、プロトコルを選んで「次へ」を押してください。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= ctx %>/app/device/add/">
	<input type="hidden" name="returnKey" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("returnKey") %>">
	<p><label>メーカ
	<select name="makerName" id="makerName" onchange="filterOptions()">
		<option value="">(選択)</option>
<%	for (String name : makers.keySet()) { %>		<option value="<%= h(name) %>"<%= name.equals(makerName) ? " selected" : "" %>><%= h(makers.get(name)) %></option>
<%	} %>	</select></label></p>
	<p><label>機種
	<select name="modelCd" id="modelCd" onchange="filterOptions()">
		<option value="">(選択)</option>
<%	for (String cd : modelMng.deviceKeySet()) {
		ModelManager.DeviceData d = modelMng.getDeviceData(cd); %>		<option value="<%= h(cd) %>" data-maker="<%= h(d.getMakerName()) %>"<%= cd.equals(modelCd) ? " selected" : "" %>><%= h(d.getModelName()) %></option>
<%	} %>	</select></label></p>
	<p><label>プロトコル
	<select name="protocolCd" id="protocolCd">
		<option value="">(選択)</option>
<%	for (String cd : modelMng.deviceKeySet()) {
		ModelManager.DeviceData d = modelMng.getDeviceData(cd);
		for (String pcd : d.getProtocolList()) {
			ModelManager.ProtocolData p = d.getProtocol(pcd); %>		<option value="<%= h(pcd) %>" data-model="<%= h(cd) %>"<%= (cd.equals(modelCd) && pcd.equals(protocolCd)) ? " selected" : "" %>><%= h(p.getProtocolName()) %></option>
<%		}
	} %>	</select></label></p>
	<p>
		<button type="submit" name="commandAction" value="next">次へ</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
// show only the models of the chosen maker and the protocols of the chosen model
function filterOptions() {
	var maker = document.getElementById("makerName").value;
	var model = document.getElementById("modelCd");
	for (var i = 1; i < model.options.length; i++) {
		var o = model.options[i];
		o.hidden = (maker !== "" && o.getAttribute("data-maker") !== maker);
		if (o.hidden && o.selected) { model.selectedIndex = 0; }
	}
	var proto = document.getElementById("protocolCd");
	for (var j = 1; j < proto.options.length; j++) {
		var p = proto.options[j];
		p.hidden = (p.getAttribute("data-model") !== model.value);
		if (p.hidden && p.selected) { proto.selectedIndex = 0; }
	}
}
filterOptions();
</script>
</body>
</html>
