<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.top.Top1000Bean"%><%
	String ctx = request.getContextPath();
	Top1000Bean fb = (Top1000Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>メニュー</title>
</head>
<body id="top1000">
<h1>メニュー</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<h2>機器</h2>
<ul>
	<li><a href="<%= ctx %>/app/device/list/">機器一覧</a>(詳細・データ項目・列編集・データ表示は一覧から)</li>
	<li><a href="<%= ctx %>/app/device/add/">機器の追加</a></li>
</ul>
<h2>転送</h2>
<ul>
	<li><a href="<%= ctx %>/app/forward/list/">転送一覧</a>(詳細・機器データ選択・列の対応付け・計算式は一覧から)</li>
	<li><a href="<%= ctx %>/app/forward/add/">転送の追加</a></li>
</ul>
<h2>タグ</h2>
<ul>
	<li><a href="<%= ctx %>/app/tag/edit/list/">タグ設定一覧</a></li>
</ul>
<h2>ログ</h2>
<ul>
	<li><a href="<%= ctx %>/app/log/">ログ表示</a></li>
</ul>
<h2>システム</h2>
<ul>
	<li><a href="<%= ctx %>/app/system/">システム設定(パスワード変更・Syslog・再起動)</a></li>
	<li><a href="<%= ctx %>/app/system_jdbc/">JDBCドライバ</a></li>
	<li><a href="<%= ctx %>/app/system_plugin/">プラグイン</a></li>
	<li><a href="<%= ctx %>/app/system_status/">システム状態</a></li>
	<li><a href="<%= ctx %>/app/setting_export/">設定のエクスポート</a></li>
	<li><a href="<%= ctx %>/app/setting_import/">設定のインポート</a></li>
	<li><a href="<%= ctx %>/app/setting_datasave/">データ保存エラー設定</a></li>
	<li><a href="<%= ctx %>/app/error_list/">データ保存エラーファイル一覧</a></li>
	<li><a href="<%= ctx %>/app/cert/">証明書の作成</a></li>
</ul>
<%	if (fb != null && fb.manualSize != null && !"0.0KB".equals(fb.manualSize)) { %>
<p><a href="<%= ctx %>/common/xcc_manual.pdf">マニュアル</a> (<%= h(fb.manualSize) %>)</p>
<%	} %>
<p><a id="logout" href="<%= ctx %>/app/logout/">ログアウト</a></p>
</body>
</html>
