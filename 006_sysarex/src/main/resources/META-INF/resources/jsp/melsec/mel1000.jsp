<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "mel1000";
	String actionPath = "/app/device/melsec/fx5_config/";
	String title = "MELSEC iQ-F(FX5) 機器設定";
%><%@ include file="mel_config.jspf" %>
