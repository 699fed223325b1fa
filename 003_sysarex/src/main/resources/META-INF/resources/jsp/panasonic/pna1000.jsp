<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "pna1000";
	String actionPath = "/app/device/panasonic/fp0h_config/";
	String title = "Panasonic FP0H 機器設定";
	String protocolTitle = "MEWTOCOL-COM";
%><%@ include file="pna_config.jspf" %>
