<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "mel1010";
	String actionPath = "/app/device/melsec/fx5_value/";
	String title = "MELSEC iQ-F(FX5) 機器データ設定";
%><%@ include file="mel_value.jspf" %>
