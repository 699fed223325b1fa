<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.xc.webfw.ctrl.FormBean"%><%
	String ctx = request.getContextPath();
	FormBean fb = (FormBean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>初期設定</title>
</head>
<body id="sup1000">
<h1>初期設定</h1>
<p>管理者パスワード(8文字以上)と、パスワードを忘れたときに使うキーワードを設定してください。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= ctx %>/app/setup/">
	<input type="hidden" name="commandAction" value="save">
	<p><label>パスワード <input type="password" name="pass1" value=""></label></p>
	<p><label>パスワード(確認) <input type="password" name="pass2" value=""></label></p>
	<p><label>キーワード <input type="text" name="keyword" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("keyword") %>"></label></p>
	<p><button type="submit">設定する</button></p>
</form>
</body>
</html>
