<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "pna1010";
	String actionPath = "/app/device/panasonic/fp0h_value/";
	String title = "Panasonic FP0H 機器データ設定";
	boolean fp7 = false;
%><%@ include file="pna_value.jspf" %>
