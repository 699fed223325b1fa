<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "pna2000";
	String actionPath = "/app/device/panasonic/fp7_config/";
	String title = "Panasonic FP7 機器設定";
	String protocolTitle = "MEWTOCOL7-COM";
%><%@ include file="pna_config.jspf" %>
