<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	String screenId = "pna2010";
	String actionPath = "/app/device/panasonic/fp7_value/";
	String title = "Panasonic FP7 機器データ設定";
	boolean fp7 = true;
%><%@ include file="pna_value.jspf" %>
