<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true"%><%@ page import="jp.co.sysarex.xc.webfw.ctrl.ActionTaskBean"%><%@ page import="jp.co.sysarex.xc.webfw.ctrl.FormBean"%><%
	String ctx = request.getContextPath();
	// set by the framework's error page (ActionController.errorPage)
	ActionTaskBean taskBean = (ActionTaskBean) request.getAttribute("taskBean");
	// set when a command forwards to its "commonerror" view
	FormBean fb = (FormBean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>エラー</title>
</head>
<body id="commonerror">
<h1>エラー</h1>
<p>処理中にエラーが発生しました。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isError()) { %>
<p class="error"><%= h(fb.getExceptionsMessageAll("jp", " / ")) %></p>
<%	} %>
<%	if (fb instanceof jp.co.sysarex.apl.common.cmd.ConfigFormBean && ((jp.co.sysarex.apl.common.cmd.ConfigFormBean) fb).getViewExceptionMessage() != null) { %>
<p class="error" id="viewException"><%= h(((jp.co.sysarex.apl.common.cmd.ConfigFormBean) fb).getViewExceptionMessage()) %></p>
<%	} %>
<%	if (taskBean != null) { %>
<p>処理番号: <%= h(taskBean.getTaskCd()) %></p>
<%	} %>
<p><a href="<%= ctx %>/app/top/">トップへ戻る</a></p>
</body>
</html>
