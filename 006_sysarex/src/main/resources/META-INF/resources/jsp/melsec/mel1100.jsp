<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "mel1100";
	String actionPath = "/app/device/melsec/mc_config/";
	String title = "MELSEC(MCプロトコル) 機器設定";
%><%@ include file="mel_config.jspf" %>
