<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.xc.webfw.ctrl.FormBean"%><%
	String ctx = request.getContextPath();
	FormBean fb = (FormBean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>パスワード再設定</title>
</head>
<body id="sup2000">
<h1>パスワード再設定</h1>
<p>初期設定で決めたキーワードを入力し、新しいパスワード(8文字以上)を設定してください。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= ctx %>/app/setup_reset/">
	<input type="hidden" name="commandAction" value="save">
	<p><label>キーワード <input type="password" name="keyword" value=""></label></p>
	<p><label>新しいパスワード <input type="password" name="pass1" value=""></label></p>
	<p><label>新しいパスワード(確認) <input type="password" name="pass2" value=""></label></p>
	<p><button type="submit">再設定する</button></p>
</form>
<p><a href="<%= ctx %>/app/login/">ログインへ戻る</a></p>
</body>
</html>
