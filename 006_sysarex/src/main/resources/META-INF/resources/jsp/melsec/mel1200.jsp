<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "mel1200";
	String actionPath = "/app/device/melsec/q_config/";
	String title = "MELSEC Qシリーズ 機器設定";
%><%@ include file="mel_config.jspf" %>
