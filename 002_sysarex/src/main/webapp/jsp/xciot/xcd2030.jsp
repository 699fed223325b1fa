<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.sysarex.Xcd2030Bean"%><%
	String ctx = request.getContextPath();
	Xcd2030Bean fb = (Xcd2030Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XCC蓄積データ 連携機器設定</title>
</head>
<body id="xcd2030">
<h1>XCC蓄積データ 連携機器設定</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= ctx %>/app/device/xcc/data_cnf/">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="configName" value="<%= fb.getHtmlInputEncodeValue("configName") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="valueName" value="<%= fb.getHtmlInputEncodeValue("valueName") %>">
	<input type="hidden" name="dataConfigUCd" value="<%= fb.getHtmlInputEncodeValue("dataConfigUCd") %>">
	<input type="hidden" name="dataConfigName" value="<%= fb.getHtmlInputEncodeValue("dataConfigName") %>">
	<input type="hidden" name="selectConfigUCd" value="<%= fb.getHtmlInputEncodeValue("selectConfigUCd") %>">
	<input type="hidden" name="selectValueUCd" value="<%= fb.getHtmlInputEncodeValue("selectValueUCd") %>">
	<input type="hidden" name="selectDataLimitType" value="<%= fb.getHtmlInputEncodeValue("selectDataLimitType") %>">
	<input type="hidden" name="useCarryOver" value="<%= fb.getHtmlInputEncodeValue("useCarryOver") %>">
	<input type="hidden" name="baseMode" value="<%= fb.getHtmlInputEncodeValue("baseMode") %>">
	<input type="hidden" name="targetId" value="<%= fb.getHtmlInputEncodeValue("targetId") %>">
	<input type="hidden" name="createTime" value="<%= fb.getHtmlInputEncodeValue("createTime") %>">
	<input type="hidden" name="limitSampleData" value="<%= fb.getHtmlInputEncodeValue("limitSampleData") %>">
	<input type="hidden" name="exprValue" value="<%= fb.getHtmlInputEncodeValue("exprValue") %>">
	<input type="hidden" name="sampleData" value="<%= fb.getHtmlInputEncodeValue("sampleData") %>">
	<input type="hidden" name="editJson" value="<%= fb.getHtmlInputEncodeValue("editJson") %>">
	<p><label>dataConfigJson<br><textarea name="dataConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("dataConfigJson") %></textarea></label></p>
	<p><label>rootColumnConfigJson<br><textarea name="rootColumnConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("rootColumnConfigJson") %></textarea></label></p>
	<p><label>columnConfigJson<br><textarea name="columnConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("columnConfigJson") %></textarea></label></p>
	<p><label>whereConfigJson<br><textarea name="whereConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("whereConfigJson") %></textarea></label></p>
	<p><label>splitConfigJson<br><textarea name="splitConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("splitConfigJson") %></textarea></label></p>
	<p><label>prevResultJson<br><textarea name="prevResultJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("prevResultJson") %></textarea></label></p>
	<p>
		<button type="submit" name="commandAction" value="selectDataSource">データ元の選択</button>
		<button type="submit" name="commandAction" value="selectColumn">取得項目の選択</button>
		<button type="submit" name="commandAction" value="selectWhereColumn">条件項目の選択</button>
		<button type="submit" name="commandAction" value="selectSplitColumn">分割項目の選択</button>
		<button type="submit" name="commandAction" value="expr">計算式の編集</button>
		<button type="submit" name="commandAction" value="read">再読み込み</button>
		<button type="submit" name="commandAction" value="temp_save">一時保存</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p>プレビュー(JSON): <code><%= ctx %>/app/device/xcc/data_cnf_api/</code> に jsonString を POST します。</p>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
