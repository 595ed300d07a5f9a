/*
 * Uploads local files and form parameters to a URL as a multipart POST on a background thread, and
 * reports the outcome through an abstract callback. The constructor stores its inputs and may show
 * a horizontal progress dialog. It then starts a thread that parses the headers, builds an
 * HttpRequestor with the parameters and files, sends it, and maps the JSON reply to onSuccess or
 * onFail. The dialog, the requestor and two Handlers are shared between the UI thread and the
 * worker, and cancelTrans tears down the dialog and the requestor on completion, on failure or
 * when the dialog is cancelled.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpBinaryTransManager
{
	// Error
	private final String RETURN_HTTP_FILE_UPLOAD_ERR = "FILE_UPLOAD_ERROR";
	// http 파일 매니저 콜백 인터페이스.
	private HttpBinaryTransCallBack httpBanaryTransCallBackObj = null;

	private String stTargetUrl;
	private String stParameters;
	private String stJsonFilesInfo;

	/**
	 * Default timeout handed to sendMultipartPost, replaced when the constructor receives a
	 * non-empty timeout string.
	 */
	private int networkTimeout = 30000;

	/**
	 * onSuccess and onFail are called on the worker thread, so implementations that touch views
	 * must post to the main thread themselves; onProgress has an empty default body.
	 */
	public static abstract class HttpBinaryTransCallBack
	{
		/**
		 * Http 통신 종료.
		 * @param headerInfo
		 * @param _stSuccessParamString
		 */
		public abstract void onSuccess(String headerInfo, String _stSuccessParamString);

		/**
		 * 통신 실패.
		 * @param _stFailParamString [Error]
		 */
		public abstract void onFail(String _stFailParamString);

		/**
		 * 통신의 진행개략 전송.
		 *
		 * @param _overallTotal
		 *            총량.
		 * @param uploadedTotal
		 *            진행량.
		 * @param _remainingTotal
		 *            남은량.
		 * @param _ratio
		 *            진행률.
		 */
		public void onProgress(int _overallTotal, int uploadedTotal, int _remainingTotal, int _ratio)
		{
		}
	}

	public interface TransferProgressListener
	{
		void transferred(long num) throws IOException;
	}

	/**
	 * Constructing the object starts the upload at once. headers is a JSON object or a
	 * Parameters-style string, parameters is a JSON object, and jsonFilesInfo is a JSON array of
	 * objects with name, localpath and mimetype. bWillWaitRes chooses dialog mode over background
	 * mode, which ends with a toast.
	 */
	public HttpBinaryTransManager(String targetUrl, String headers, String parameters, String jsonFilesInfo, boolean bWillWaitRes, boolean bWillUseWebProg, final HttpBinaryTransCallBack httpBinaryTransCallBack, final Activity callerAct, final String encoding, final String timeout)
	{
		stTargetUrl = targetUrl;
		stParameters = parameters;
		stJsonFilesInfo = jsonFilesInfo;
		httpBanaryTransCallBackObj = httpBinaryTransCallBack;
		bWillWaitResult = bWillWaitRes;
		bWillUseWebProgress = bWillUseWebProg;
		callerActivity = callerAct;

		// Integer.parseInt throws NumberFormatException for non-numeric text, which leaves the
		// constructor before the thread is started.
		if(timeout != null && !TextUtils.isEmpty(timeout))
			networkTimeout = Integer.parseInt(timeout);

		if(bWillWaitResult)
		{
			if(bWillUseWebProgress)
			{
				// The dialog exists only when both waiting and web progress are requested, and
				// progressHandler updates it later.
				progressDialog = new ProgressDialog(this.callerActivity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle(CommonLibUtil.getResourceString(callerActivity, "mp_file_send"));
				progressDialog.setMessage(CommonLibUtil.getResourceString(callerActivity, "mp_file_sending")); 
				progressDialog.show();
				
				//default cancelable 기본은 true
				progressDialog.setCancelable(true);
				try
				{
					// The dialog stays cancelable only when the stored
					// FILE_UPLOAD_PROGRESS_CANCELABLE value parses as "true"; Boolean.valueOf
					// gives false for null or any other text, while an exception here leaves it
					// cancelable.
					if(!Boolean.valueOf(CommonLibUtil.getVariableFromStorage("FILE_UPLOAD_PROGRESS_CANCELABLE", callerActivity.getApplicationContext())))
					{
						progressDialog.setCancelable(false);
					}
				}
				catch(Exception e)
				{
				}
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Dismisses the dialog and calls cancel on the requestor; the worker then
						// continues with whatever sendMultipartPost returns or throws.
						cancelTrans();
					}
				});

			}
		}
		else
		{
			PLog.i("HttpBinaryTransManager", CommonLibUtil.getResourceString(callerActivity, "mp_start_file_upload")); 
		}
		new Thread()
		{
			public void run()
			{
				String errType = RETURN_HTTP_FILE_UPLOAD_ERR;
				boolean isSuccess = false;
				String resultString = "";
				String headerString = "";
				long totalFileSize = 0;
				HashMap<String, String> headerInfo = null;

				// Headers are first parsed as a JSON object, falling back to Parameters parsing on
				// JSONException; each value is URL-decoded with the given encoding, so "a%20b"
				// becomes "a b".
				if(headers != null && !headers.equals(""))
				{
					headerInfo = new HashMap<String, String>();
					try
					{
						JSONObject hparams = new JSONObject(headers);

						Iterator it = hparams.keys();
						while(it.hasNext())
						{
							String key = (String)it.next();
							String value = URLDecoder.decode(hparams.getString(key), encoding);
							headerInfo.put(key, value);
						}
					}
					catch(JSONException e)
					{
						Parameters hparams = new Parameters(headers);
						Iterator it = hparams.getParamKeys().iterator();
						while(it.hasNext())
						{
							String key = (String)it.next();
							try
							{
								String value = URLDecoder.decode((String)hparams.getParam(key), encoding);

								PLog.i("HttpHeaders", "HEADERS:[" + key + "]");

								headerInfo.put(key, value);
							}
							catch(UnsupportedEncodingException e1)
							{
								e1.printStackTrace();
							}
						}
					}
					catch(UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				try
				{

					URL url = new URL(stTargetUrl);
					// headerInfo stays null when headers is null or empty, which selects the
					// constructor without headers.
					if(headerInfo != null)
					{
						httpconnector = new HttpRequestor(url, headerInfo);
					}
					else
					{
						httpconnector = new HttpRequestor(url);
					}
					httpconnector.setContext(callerActivity.getApplicationContext());

					// parameter
					JSONObject strParams = new JSONObject(stParameters);
					Iterator it = strParams.keys();
					String key = null;
					String val = null;
					while(it.hasNext())
					{
						key = (String)it.next();
						val = strParams.getString(key);
						httpconnector.addParameter(key, val);
					}
					// file 추가.
					JSONArray jsonArrFile = new JSONArray(stJsonFilesInfo);
					for(int i = 0; i < jsonArrFile.length(); i++)
					{
						JSONObject jobj = jsonArrFile.getJSONObject(i);
						String name = jobj.getString("name");
						String localpath = jobj.getString("localpath");
						String contentType = jobj.getString("mimetype");
						if(localpath.startsWith("local://"))
							localpath = localpath.replace("local://", "");
						else
							localpath = IOUtils.getRealPath(callerActivity, localpath);
						File file = new File(localpath.replace("file://", ""));
						totalFileSize += file.length();

						String mimeType = contentType;

						// mimetype 이 지정되지 않은 경우 확장자로 mimetype 문자열 셋팅
						if("DEFAULT".equals(contentType) || TextUtils.isEmpty(contentType))
						{
							// The extension is the lowercased text after the last dot; with no dot
							// lastIndexOf gives -1, so "README" yields "readme".
							String fileExtension = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();
							Uri uri = FileUtil.getUri(callerActivity, file.getAbsolutePath());
							mimeType = Utils.getMimeType(callerActivity.getApplicationContext(), uri);

							// When the resolver finds no type, a few document extensions are
							// mapped by hand and everything else is sent as
							// application/octet-stream.
							if(TextUtils.isEmpty(mimeType))
							{
								if("hwp".equals(fileExtension))
									mimeType = "application/hwp";
								else if("doc".equals(fileExtension) || "docx".equals(fileExtension))
									mimeType = "application/msword";
								else if("xls".equals(fileExtension) || "xlsx".equals(fileExtension) || "xlsm".equals(fileExtension))
									mimeType = "application/vnd.ms-excel";
								else if("ppt".equals(fileExtension) || "pptx".equals(fileExtension))
									mimeType = "application/vnd.ms-powerpoint";
								else
									mimeType = "application/octet-stream";
							}
						}
						PLog.i("sFile", "mimeType:" + mimeType);

						httpconnector.addFile(name, file, mimeType);
					}
					// file 전송.
					JSONObject result = httpconnector.sendMultipartPost(callerActivity, totalFileSize, httpBanaryTransCallBackObj, bWillUseWebProgress, progressHandler, networkTimeout);

					if(result != null)
						Logger.w(result.toString());
					else
						Logger.e(" result : none");

					int statusCode = LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK;
					JSONObject headerObj = result.getJSONObject("HEADER");
					JSONObject bodyObj = result.getJSONObject("BODY");
					statusCode = headerObj.getInt("code");
					// Only code 200 can succeed. A BODY object always serializes to at least "{}",
					// so any 200 reply that has a BODY is treated as success.
					if(statusCode == HttpURLConnection.HTTP_OK)
					{
						headerString = headerObj.toString();
						resultString = bodyObj.toString();
						if(TextUtils.isEmpty(resultString))
							isSuccess = false;
						else
							isSuccess = true;
					}

				}
				catch(MalformedURLException e)
				{
					Logger.e(e.getMessage());
					e.printStackTrace();
					errType = RETURN_HTTP_FILE_UPLOAD_ERR;
					httpBanaryTransCallBackObj.onFail(errType);
					cancelTrans();
					return;
				}
				catch(Exception e)
				{
					PLog.printTrace(e);
					Logger.e(e.getMessage());
					e.printStackTrace();
					errType = RETURN_HTTP_FILE_UPLOAD_ERR;
					httpBanaryTransCallBackObj.onFail(errType);
					cancelTrans();
					return;
				}

				// The dialog is dismissed before the callbacks run.
				cancelTrans();
				if(httpBanaryTransCallBackObj != null)
				{
					final boolean isSucc = isSuccess;
					if(isSucc)
						httpBanaryTransCallBackObj.onSuccess(headerString, resultString);
					else
						httpBanaryTransCallBackObj.onFail(errType);

					// In background mode a toast reports the result, posted through mHandler
					// because Toast must be shown from a Looper thread.
					if(!bWillWaitResult)
					{
						mHandler.post(new Runnable()
						{

							@Override
							public void run()
							{
								if(isSucc)
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), CommonLibUtil.getResourceString(callerActivity, "mp_success_file_upload"), Toast.LENGTH_LONG).show();
								else
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), CommonLibUtil.getResourceString(callerActivity, "mp_fail_file_upload"), Toast.LENGTH_LONG).show();
							}
						});
					}

				}
			}
		}.start();

	}

	public static String getMimeType(String fileUrl, Context mContext) throws IOException
	{
		String type = null;
		Uri uri = Uri.parse("file://" + fileUrl);
		ContentResolver cR = mContext.getContentResolver();

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		type = mime.getExtensionFromMimeType(cR.getType(uri));

		return type;
	}

	/**
	 * The dialog is cleared only in waiting mode. Nulling httpconnector means a second call skips
	 * cancel.
	 */
	final void cancelTrans()
	{
		if(bWillWaitResult)
		{
			progressClear();
		}

		if(httpconnector != null)
		{
			httpconnector.cancel();
			httpconnector = null;
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs this object, which is where the result
	 * toast runs.
	 */
	Handler mHandler = new Handler();
	final Activity callerActivity;
	private final boolean bWillWaitResult;
	private final boolean bWillUseWebProgress;

	ProgressDialog progressDialog = null;
	final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	HttpRequestor httpconnector;

	public void progressClear()
	{
		if(progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			catch(Exception e)
			{
				PLog.printTrace(e);
			}
		}

	}

	/**
	 * Sets the dialog to msg.arg1; messages that arrive after the dialog has been cleared change
	 * nothing.
	 */
	Handler progressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.e("test", "progressDialog: " + msg.arg1);
			if(progressDialog != null)
				progressDialog.setProgress(msg.arg1);
		};
	};
}
