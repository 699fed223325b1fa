<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "mel1210";
	String actionPath = "/app/device/melsec/q_value/";
	String title = "MELSEC Qシリーズ 機器データ設定";
%><%@ include file="mel_value.jspf" %>
