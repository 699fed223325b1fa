<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.xc.webfw.ctrl.FormBean"%><%
	String ctx = request.getContextPath();
	FormBean fb = (FormBean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>ログイン</title>
</head>
<body id="lin1000">
<h1>ログイン</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= ctx %>/app/login/">
	<input type="hidden" name="commandAction" value="login">
	<p><label>パスワード <input type="password" name="password" value="" autofocus></label></p>
	<p><button type="submit">ログイン</button></p>
</form>
<p><a href="<%= ctx %>/app/setup_reset/">パスワードを忘れた場合(キーワードで再設定)</a></p>
</body>
</html>
