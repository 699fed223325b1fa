<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "mel1110";
	String actionPath = "/app/device/melsec/mc_value/";
	String title = "MELSEC(MCプロトコル) 機器データ設定";
%><%@ include file="mel_value.jspf" %>
