/*
 * Singleton that routes plugin creation and Android activity results to plugin classes by
 * reflection. pluginCreate invokes onPluginCreate on every class named in CommonLibHandler's
 * plugin list. pluginActivityResult first hands the result to a directly registered
 * PluginInterface. If a target plugin name is set and appears in that list, it then packs the
 * result into a JSON array and invokes that class's onPluginActivityResult through ClassManager.
 * The registered interface and the target name are both one-shot and are cleared after use.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginManager
{

	private static PluginManager instance = null;

	/**
	 * Lazily creates the single instance, checking again inside the class lock so that racing
	 * first callers create only one.
	 */
	public static PluginManager getInstance()
	{
		if(instance == null)
		{
			synchronized(PluginManager.class)
			{
				if(instance == null)
				{
					instance = new PluginManager();
				}
			}
		}
		return instance;
	}

	private PluginInterface mInterface;
	private String targetPlugin = "";

	public void setTargetPlugin(String targetPlugin)
	{
		this.targetPlugin = targetPlugin;
	}

	/**
	 * Plugins are built with null activity and WebView constructor arguments; each plugin's
	 * exception is swallowed so the loop continues.
	 */
	public void pluginCreate(final Activity activity)
	{
		ArrayList<String> pluginClassName = new ArrayList<String>();
		if(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null)
			pluginClassName.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
		
		Class[] _paramCls = { Activity.class };
		Object[] _param = { activity };
		Class[] _constructorCls = { AbstractActivity.class, WebView.class };
		Object[] _constructParam = { null, null };
		
		for(String _name : pluginClassName.toArray(new String[0]))
		{
			try
			{
				ClassManager.getInstance().invoke(_name, "onPluginCreate", _paramCls, _param, _constructorCls, _constructParam);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public void setClass(PluginInterface pluginInterface)
	{
		mInterface = pluginInterface;
	}

	/**
	 * The registered interface receives the raw intent, while the target plugin receives a
	 * flattened JSON form of it.
	 */
	public void pluginActivityResult(int requestCode, int resultCode, Intent data, final AbstractActivity callerActivity, final WebView webView)
	{
		
		if(mInterface != null)
		{
			mInterface.onPluginActivityResult(requestCode, resultCode, data);
			setClass(null);
		}
		
		if(targetPlugin != null && targetPlugin.length() > 0 && isUsedPlugin(targetPlugin))
		{
			try
			{
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(requestCode);
				jsonArray.put(resultCode);
				JSONObject obj = new JSONObject();
				
				Bundle bundle = null;
				if(data != null)
				{
					obj.put("intentAction", data.getAction());
				}
				if(data != null)
				{
					obj.put("intentData", data.getDataString());
					bundle = data.getExtras();
				}
				if(bundle != null)
				{
					for(String key : bundle.keySet())
					{
						Object value = bundle.get(key);
						// byte[] extras become Strings using the platform default charset; other
						// values are put as they are.
						if(value instanceof byte[])
						{
							obj.put(key, new String((byte[])value));
						}
						else
						{
							obj.put(key, value);
						}
					}
				}
				// The extras travel as a string, so request 7 with result -1 becomes
				// [7,-1,"{...}"] and is invoked as onPluginActivityResult(int, int, String).
				jsonArray.put(obj.toString());
				callPluginMethod("onPluginActivityResult", jsonArray.toString(), targetPlugin, callerActivity, webView);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Cleared even when the invocation fails, so a later result reaches no plugin until
			// setTargetPlugin is called again.
			targetPlugin = "";
		}
	}
	
	private void callPluginMethod(final String method, final String param, final String className, final AbstractActivity callerActivity, final WebView webView) throws Exception
	{
		if(method == null)
		{
			throw new Exception("parameter [method] is empty");
		}

		if(param == null)
		{
			throw new Exception("parameter [param] is empty");
		}

		// Only Boolean and Integer keep primitive types, and everything else is passed as a
		// String; a Long such as 3000000000 arrives as "3000000000".
		JSONArray _jsonArray = new JSONArray(param);
		Class[] _paramCls = new Class[_jsonArray.length()];
		Object[] _param = new Object[_jsonArray.length()];

		for(int i = 0; i < _jsonArray.length(); i++)
		{
			Object _objItem = _jsonArray.get(i);

			if(_objItem instanceof Boolean)
			{
				_paramCls[i] = boolean.class;
				_param[i] = _objItem;
			}
			else if(_objItem instanceof Integer)
			{
				_paramCls[i] = int.class;
				_param[i] = _objItem;
			}
			else
			{
				_paramCls[i] = String.class;
				_param[i] = String.valueOf(_objItem);
			}
		}
		Class[] _constructorCls = { AbstractActivity.class, WebView.class };
		Object[] _constructParam = { callerActivity, webView };
		try
		{
			ClassManager.getInstance().invoke(className, method, _paramCls, _param, _constructorCls, _constructParam);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Plugin names must match the configured list exactly; an unset list matches nothing.
	 */
	private boolean isUsedPlugin(final String className)
	{
		ArrayList<String> pluginClassName = new ArrayList<String>();
		if(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null)
			pluginClassName.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
		
		for(String _name : pluginClassName.toArray(new String[0]))
		{
			if(_name.equals(className))
				return true;
		}
		return false;
	}
}
