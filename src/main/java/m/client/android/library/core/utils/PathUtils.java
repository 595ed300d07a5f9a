/*
 * Converts page names and URLs into the paths a web view loads. isWebpage decides by a
 * case-insensitive substring match against WEBPAGE_TOKENS, and getSimeplePageName,
 * getRegularPageName and getFullPath rewrite only names that pass it. The rewrites strip the
 * shared asset and HTML directory strings held by CommonLibHandler, add a leading slash in
 * multi-path mode, or point local URLs at the local web server address.
 */
package m.client.android.library.core.utils;

import android.text.TextUtils;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.lws.webserver.WebServer;

public class PathUtils {
	/**
	 * These are matched as substrings anywhere in the lowercased name, so ".js" also matches
	 * "data.json" and ".htm" matches any ".html" name.
	 */
	public static final String[] WEBPAGE_TOKENS = {
		".html", ".do", ".js" ,".jsp", ".php", ".htm", ".php5"
		};
	
	public static String getSimeplePageName(String pageName)
	{
		String _token = File.separator;
		String _pageName = pageName;

		if(isWebpage(_pageName) == true)
		{
			// split treats File.separator as a regex; "www/html/main.html" becomes "main.html".
			String[] _splited = pageName.split(_token);
			if(_splited.length > 0)
			{
				_pageName = _splited[_splited.length -1 ];
			}
		}
		
		return _pageName;
	}

	public static String getRegularPageName(String pageName)
	{
		if(pageName == null){
			return "";
		}

		String _result = pageName;
		
		_result = Utils.makePath(_result);

		if(isWebpage(_result) == true)
		{
			// replaceAll treats the directory strings as regular expressions and removes every
			// occurrence, not only a leading one.
			_result = _result.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "");
			_result = _result.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");
			if(CommonLibHandler.getInstance().g_bIsMultiPath == true)
			{
				// In multi-path mode the stripped name is made absolute, so "main.html" becomes
				// "/main.html".
				_result = "/" + _result;
			}
		}
		
		return _result;
	}
	
	//---------------------------------------------------------------------------
	// 전체 Path를 생성 (단 http:// 나 https:// 의 경우 별도 처리)
	//---------------------------------------------------------------------------
	public static String getFullPath(String webviewPath, String pageName)
	{
		String _pageName = pageName;
		String _converted = "";
		
		// Remote URLs are returned untouched; a null pageName throws NullPointerException here.
		if(pageName.startsWith("http://") == true ||
				pageName.startsWith("https://") == true)
		{		
			return pageName;
		}
		
		// Names that fail isWebpage return an empty string, not the input.
		if(isWebpage(_pageName) == true)
		{	
			if(_pageName.startsWith("/") )
			{
				// A leading slash marks a name relative to the root, so webviewPath is not
				// prepended and only that first slash is dropped.
				_converted = _pageName.replaceFirst("/", "");
			}
			else
			{
				 _converted = webviewPath + _pageName;
			}
			
			_converted = _converted.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "");
			_converted = _converted.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");
			
			// Local-scheme results get the HTML directory prefix back after stripping, so it
			// appears exactly once.
			if(CommonLibUtil.isLocalSchema(_converted) == true)
			{
				_converted = CommonLibHandler.getInstance().g_strHTMLDirForWeb + _converted;  
			}
		}

		return _converted;
	}

			
	public static String getLocalWebServerPath(String pageName) {
		StringBuffer sb = new StringBuffer();
		
		String use_server = CommonLibUtil.getVariableFromStorage("KEY_USE_LOCAL_SERVER", CommonLibHandler.getInstance().getApplicationContext());
		// A stored value of "false", in any letter case, disables the local server and returns
		// pageName as given; an empty or missing value keeps the server enabled.
		if(TextUtils.isEmpty(use_server) == false && use_server.equalsIgnoreCase("false")) {
			// local server 사용하지 않음. 
			sb.append(pageName);
			
		}else if (CommonLibUtil.isLocalSchema(pageName) == true && CommonLibHandler.getInstance().isPowerSaveMode() == false) {
			// Outside power-save mode, local URLs become the server domain plus the name with its
			// local scheme removed.
			sb.append(WebServer.getLocalServerDomain());
			sb.append(File.separator);
			sb.append(removeLocalScheme(pageName));
		}
		else {
			
			// res 를 html 로 변경
			
			if(pageName.startsWith("file:///res/") == true)
			{
				pageName = CommonLibHandler.getInstance().g_strHTMLDirForWeb + pageName.replace("file:///res/", "");
			}
			
			
			sb.append(pageName);
		}
		return sb.toString();
	}
	
	//---------------------------------------------------------------------------
	// 로컬 Scheme을 제거 ( file:// , /android_asset )
	//---------------------------------------------------------------------------
	public static String removeLocalScheme(String url) {
		String[] REMOVE_ITEM = {"file://", "/android_asset", File.separator};
		for(String _chunk : REMOVE_ITEM) {
			if(url.startsWith(_chunk) == true) {
				url = url.substring(_chunk.length());
			}
		}
		return url;
	}
	
	//---------------------------------------------------------------------------
	// 해당 Url이 Webpage 인지 확인 (미리 정의된 token이 포함되는지 비교)
	//---------------------------------------------------------------------------
	public static boolean isWebpage(String pageName)
	{
		boolean _result = false;
		
		for(String _token : WEBPAGE_TOKENS)
		{
			if(pageName.toLowerCase().contains(_token) == true)
			{
				_result = true;
				break;
			}
		}
		
		return _result;
	}
	 
}
