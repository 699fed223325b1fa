<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.forward.Frd2000Bean"%><%@ page import="jp.co.sysarex.config.forward.ForwardModelManager"%><%@ page import="java.util.LinkedHashMap"%><%
	String ctx = request.getContextPath();
	Frd2000Bean fb = (Frd2000Bean) request.getAttribute("formBean");
	String protocolCategory = (fb == null || fb.getProtocolCategory() == null) ? "" : fb.getProtocolCategory();
	String protocolCd = (fb == null || fb.getProtocolCd() == null) ? "" : fb.getProtocolCd();
	ForwardModelManager modelMng = ForwardModelManager.getInstance();
	// category -> category title
	LinkedHashMap<String, String> categories = new LinkedHashMap<String, String>();
	for (String cd : modelMng.protocolKeySet()) {
		ForwardModelManager.ForwardProtocolData p = modelMng.getForwardProtocolData(cd);
		categories.put(p.getProtocolCategory(), p.getProtocolCategoryTitle());
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>転送の追加</title>
</head>
<body id="frd2000">
<h1>転送の追加</h1>
<p>種類とプロトコルを選んで「次へ」を押してください。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= ctx %>/app/forward/add/">
	<input type="hidden" name="returnKey" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("returnKey") %>">
	<p><label>種類
	<select name="protocolCategory" id="protocolCategory" onchange="filterOptions()">
		<option value="">(選択)</option>
<%	for (String cat : categories.keySet()) { %>		<option value="<%= h(cat) %>"<%= cat.equals(protocolCategory) ? " selected" : "" %>><%= h(categories.get(cat)) %></option>
<%	} %>	</select></label></p>
	<p><label>プロトコル
	<select name="protocolCd" id="protocolCd">
		<option value="">(選択)</option>
<%	for (String cd : modelMng.protocolKeySet()) {
		ForwardModelManager.ForwardProtocolData p = modelMng.getForwardProtocolData(cd); %>		<option value="<%= h(cd) %>" data-category="<%= h(p.getProtocolCategory()) %>"<%= cd.equals(protocolCd) ? " selected" : "" %>><%= h(p.getProtocolName()) %></option>
<%	} %>	</select></label></p>
	<p>
		<button type="submit" name="commandAction" value="next">次へ</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/forward/list/">転送一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
// show only the protocols of the chosen category
function filterOptions() {
	var cat = document.getElementById("protocolCategory").value;
	var proto = document.getElementById("protocolCd");
	for (var j = 1; j < proto.options.length; j++) {
		var p = proto.options[j];
		p.hidden = (cat !== "" && p.getAttribute("data-category") !== cat);
		if (p.hidden && p.selected) { proto.selectedIndex = 0; }
	}
}
filterOptions();
</script>
</body>
</html>
