/*
 * Builds an Android Intent for a navigation request from an activity index, adds a launch flag
 * chosen by an action type, attaches a Parameters bundle and starts the Intent from the calling
 * activity. The two abstract actionMoveActivity entry points are left to subclasses, while
 * moveActivity holds the shared launch logic. The three actionHistoryBack overloads run the other
 * way: they record a back animation and result on an activity, store returned data through
 * CommonLibHandler.setBackParameter and finish that activity on a UI thread. moveActivity sets
 * callerActivity, which the first two back overloads need for runOnUiThread; the third falls back
 * to the history's top activity.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IParameterManageable;
import m.client.android.library.core.view.MainActivity;

public abstract class AbstractController {
	/**
	 * Package-private; holds the last Intent built by moveActivity and is reassigned on each call.
	 * In the default case it is the caller's own oIntent object.
	 */
	Intent intent = null;
	
	/**
	 * Activity that launches the next screen and whose UI thread runs the back transitions; set by
	 * every moveActivity call, or by the three-argument actionHistoryBack when still null.
	 */
	private Activity callerActivity = null;
	/**
	 * True only after moveActivity takes the default case; the CLEAR_TOP branch then reads the
	 * target class name from the intent instead of TARGET_URL.
	 */
	private boolean nativeActivity;
	
	/**
	 * Index of the last requested screen, starting at ACTY_MAIN; the same index is the request
	 * code given to startActivityForResult.
	 */
	protected int nCurrentActInx = LibDefinitions.libactivities.ACTY_MAIN;
	
	public abstract void actionMoveActivity(int iActionType, int nActivityIdx, Activity preActivity,
			String sLinkParam, Parameters param);

	public abstract void actionMoveActivity(int iActionType, int nActivityIdx, Activity preActivity,
			String sLinkParam, Parameters param, String parameters);
    
	/**
	 * Two switches run in order: the first picks the Intent by nActivityIdx, the second picks one
	 * launch flag by iActionType. WEBBROWSER and START_PAGE start their Intent and return at once,
	 * skipping flags, orientation and the history check at the end. param is read without a null
	 * check in WEBBROWSER, START_PAGE, AUDIO_PLAY and CLEAR_TOP, so those paths need a non-null
	 * param.
	 */
	protected void moveActivity(Intent oIntent, int nActivityIdx, int iActionType, Activity preActivity,
			String sLinkParam, Parameters param){
	    Logger.print("nextActivityIdx : " + nActivityIdx);
	    nCurrentActInx = nActivityIdx;
	    callerActivity = preActivity;
	    
	    String targetUrl = null;
		// Reset on every call so a default-case result from an earlier call cannot steer this
		// call's CLEAR_TOP lookup.
		nativeActivity = false;

		switch (nActivityIdx) {
			case LibDefinitions.libactivities.ACTY_MAIN:
				// m_bIsOldVersion chooses between the MainActivity and BaseActivity classes, both
				// resolved by simple name through ClassManager against the application context.
				if (CommonLibHandler.getInstance().m_bIsOldVersion == true) {
				    intent = new Intent(callerActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "MainActivity"));
				} else {
				    intent = new Intent(callerActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "BaseActivity"));
				}
			break;
			// Builds no new Intent; the intent field keeps whatever the previous call left in it.
			case LibDefinitions.libactivities.ACTY_SUB:
			break;
			case LibDefinitions.libactivities.ACTY_IMAGE_PICKER:
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			break;
			case LibDefinitions.libactivities.ACTY_MOVIE_PICKER:
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("video/*");
				break;
			case LibDefinitions.libactivities.ACTY_LISTIMAGE1:
				intent = new Intent(callerActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "ImageList1Activity"));
				// Casts the caller to AbstractActivity and copies six string options from the
				// caller's own parameters, not from param, onto extras under the same keys.
				Parameters callerParams = ((AbstractActivity)callerActivity).getParameters();
				String mediaType = (String) callerParams.getParam("mediaType");
				String detailMode = (String) callerParams.getParam("detailMode");
				String zoomMode = (String) callerParams.getParam("zoomMode");
				String columns = (String) callerParams.getParam("columns");
				String maxCount = (String) callerParams.getParam("maxCount");
				String path = (String) callerParams.getParam("path");
				
				intent.putExtra("mediaType", mediaType);
				intent.putExtra("detailMode", detailMode);
				intent.putExtra("zoomMode", zoomMode);
				intent.putExtra("columns", columns);
				intent.putExtra("maxCount", maxCount);
				intent.putExtra("path", path);
				
				break;
			case LibDefinitions.libactivities.ACTY_LISTIMAGE2:
				intent = new Intent(callerActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "ImageList2Activity"));
				break;
			case LibDefinitions.libactivities.ACTY_TAKE_PHOTO:
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// 카메라 Direction 설정
				String strDirection = (String) ((AbstractActivity) callerActivity).getParameters().getParam("TakePhoto_Direction");
				// FRONT maps to camerasensortype 2 with CAMERA_FACING 1; any other value maps to 1
				// and 0.
				if (strDirection.equals("FRONT")) {
					intent.putExtra("camerasensortype", 2);
					intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
				} else {
					intent.putExtra("camerasensortype", 1);
					intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
				}

				File oCameraFile = null;
				String strTakePhotoUri = (String) ((AbstractActivity) callerActivity).getParameters().getParam("TakePhoto_URI");
				
				// With an empty TakePhoto_URI no EXTRA_OUTPUT is set. Otherwise the parent
				// directories are created and FileUtil.getUri turns the path into the Uri handed
				// to the camera.
				if (strTakePhotoUri.length() != 0) {
					oCameraFile = new File(strTakePhotoUri);
					oCameraFile.getParentFile().mkdirs();
					Uri oUri = FileUtil.getUri(callerActivity, strTakePhotoUri);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, oUri);
					intent.putExtra("return-data", true);
				}
				break;
			case LibDefinitions.libactivities.ACTY_TAKE_MOVIE:
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				
				// 카메라 Direction 설정
				String strDirection2 = (String) ((AbstractActivity) callerActivity).getParameters().getParam("TakeMovie_Direction");
				if (strDirection2.equals("FRONT")) {
					intent.putExtra("camerasensortype", 2);
					intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
				} else {
					intent.putExtra("camerasensortype", 1);
					intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
				}

				File oCameraFile2 = null;
				String strTakeMovieUri = (String) ((AbstractActivity) callerActivity).getParameters().getParam("TakeMovie_URI");

				// A TakeMovie_URI other than "COMMON" sets an output file; the parent directories are
				// created first so the camera app has somewhere to write.
				if (strTakeMovieUri.length() != 0 && "COMMON".equals(strTakeMovieUri) == false) {
					oCameraFile2 = new File(strTakeMovieUri);
					oCameraFile2.getParentFile().mkdirs(); // set dir path.
					Uri oUri = FileUtil.getUri(callerActivity, strTakeMovieUri);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, oUri);
					intent.putExtra("return-data", true);
				}
				break;
			case LibDefinitions.libactivities.ACTY_TAKE_VOICE:
				intent = new Intent(callerActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "AudioRecoderActivity"));
			break;
			case LibDefinitions.libactivities.ACTY_VIDEO_VIEW:
				intent = new Intent(callerActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "MediaPlayActivity"));
			break;
			case LibDefinitions.libactivities.ACTY_WEBBROWSER:
				// http URL은 외부 뷰어로 바로 연다
				String url = (String) param.getParam("url");
				intent = new Intent(Intent.ACTION_VIEW);
				// The prefix test also admits https; any other scheme is logged and dropped,
				// though the intent field has already been replaced by then.
				if (url.startsWith("http") == false) {
					PLog.e("AbstractController", "URI Schema not found");
					return;
				}
				intent.setData(Uri.parse(url));
				// Started with plain startActivity, so there is no request code, no flag and no
				// PARAMS extra.
				callerActivity.startActivity(intent);
				return;
			case LibDefinitions.libactivities.ACTY_VOICE_PICKER:
				
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				break;
			case LibDefinitions.libactivities.ACTY_TRANSPARENT:
				intent = new Intent(callerActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "TransparentActivity"));
			break;
			case LibDefinitions.libactivities.ACTY_START_PAGE:
				Class<?> targetClass = null ;
				// TARGET_URL is first tried as a fully qualified class name; on any exception
				// ClassManager resolves it against the application context instead.
				try{
					targetClass = Class.forName((String) param.getParam("TARGET_URL"));
				}catch(Exception e){
					targetClass = ClassManager.getClass(callerActivity.getApplicationContext(),(String) param.getParam("TARGET_URL")) ;
				} 				
				   
				intent = new Intent(callerActivity, targetClass);
				// Started with NO_ANIMATION plus the "NONE" transition, bypassing the flag switch
				// and orientation handling below.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	
				if (param != null) {
					param.putParam("ANI_TYPE", sLinkParam);
					param.putParam("ACTION_TYPE", String.valueOf(iActionType));
					intent.putExtra("PARAMS", param);
				}
				callerActivity.startActivityForResult(intent, nActivityIdx);
	
				CommonLibUtil.activityAnimation("NONE", callerActivity);

				return;
			case LibDefinitions.libactivities.ACTY_AUDIO_PLAY:
				intent = new Intent (Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse((String) param.getParam("url")), "audio/*");
				// Clearing param keeps the later block from adding ORIENT_TYPE, ANI_TYPE or PARAMS
				// to the external player Intent.
				param = null;
				break;

			case LibDefinitions.libactivities.ACTY_ALL_PICKER:
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*"+" "+"video/*");
				break;

			default:
				// The caller's oIntent is used as given, and the shared handler is told another
				// activity is about to open.
				CommonLibHandler.getInstance().willMoveOtherActivity = true;
				intent = oIntent;
				nativeActivity = true;
			break;
		}

		// Action types not listed leave flags at 0, so addFlags adds nothing; ACTY_NO_HISTORY, for
		// example, is handled only after launch.
		int flags = 0;

		switch (iActionType) {

			case LibDefinitions.constants.ACTY_SINGLE_TOP:
				flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
			break;
			case LibDefinitions.constants.ACTY_NEW_TASK:
				flags = Intent.FLAG_ACTIVITY_NEW_TASK;
			break;
			case LibDefinitions.constants.ACTY_REORDER_TO_FRONT:
				flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
			break;
			case LibDefinitions.constants.ACTY_CLEAR_TOP:
				
				// The target name is compared with screenName values in the history: either the
				// intent's component class name, or TARGET_URL trimmed and passed through
				// Utils.makePath.
				targetUrl = "";
				if(nativeActivity){
					// intent태운 것들
					targetUrl = intent.getComponent().getClassName();

				}else{
					// 바로 액션 태운것들
					targetUrl = (String) param.getParam("TARGET_URL");
					targetUrl = targetUrl.trim();
					targetUrl = Utils.makePath(targetUrl);
			    }
				
				
				// 대상 화면이 이미 최상단인지 확인
				boolean bIsTopActivity = false;
				// A failed cast or missing top activity is printed and counts as "not on top".
				try{
					if (((AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity()).screenName.equals(targetUrl)){
						bIsTopActivity = true;
					}
				}catch(Exception e){
		    		e.printStackTrace();
		    	}
				
				// If the target is already on top, or removeClearTopActivity returns true, no new
				// activity starts: PARAMETERS goes back through setBackParameter and only a
				// transition plays. Because of short-circuiting, removeClearTopActivity is not
				// called when the target is already on top.
				if((bIsTopActivity) == true ||
                   (ActivityHistoryManager.getInstance().removeClearTopActivity(targetUrl)) == true ) {
                        
					CommonLibHandler.getInstance().setBackParameter((String)param.getParam("PARAMETERS"));

			    	final AbstractActivity topAct = (AbstractActivity)ActivityHistoryManager.getInstance().getTopActivity();
			    	
			    	String cleartop_ani = sLinkParam;
			    	
					Parameters topParams = topAct.getParameters();
					topParams.putParam("BK_ANI_TYPE", sLinkParam);
					
					// When the target itself is on top, or is a MainActivity with that screen
					// name, the transition plays on topAct; otherwise it plays on preActivity.
					// "DEFAULT" maps to SLIDE_RIGHT in both.
					if((bIsTopActivity == true) || (topAct instanceof MainActivity &&  topAct.screenName.equals(targetUrl))){
				    	callerActivity.runOnUiThread(new Runnable(){
							public void run(){
								if(cleartop_ani != null && cleartop_ani.equals("DEFAULT")) {
				            		CommonLibUtil.activityAnimation("SLIDE_RIGHT", topAct);
				            	} else {
			                        CommonLibUtil.activityAnimation(cleartop_ani, topAct);
			                    }
							}  						
				   	 	});
				        return;  
					}
					
					callerActivity.runOnUiThread(new Runnable(){
						public void run(){
							if(cleartop_ani != null && cleartop_ani.equals("DEFAULT")) {
			            		CommonLibUtil.activityAnimation("SLIDE_RIGHT", preActivity);
			            	} else {
		                        CommonLibUtil.activityAnimation(cleartop_ani, preActivity);
		                    }
						}  						
			   	 	});				

                    return;
				} else {
					// Target not found in history: the flow continues to a normal launch with
					// flags 0, and PARAMS carries SHOULD_REMOVE_ACTS = "Y".
					param.putParam("SHOULD_REMOVE_ACTS", "Y");
				}
			break;
		}

		intent.addFlags(flags);
	
	  String strOrientType = null;
	    if (param != null) {
		        strOrientType = (String) param.getParam("ORIENT_TYPE");
		    String nextPage = (String) param.getParam("IS_START_PAGE");
		    // Unless IS_START_PAGE is "true", an empty or null ORIENT_TYPE, or "DEFAULT" while
		    // g_Orientation is not DEFAULT, is replaced by g_Orientation. Example: g_Orientation
		    // "PORTRAIT" and ORIENT_TYPE "DEFAULT" yield "PORTRAIT"; with IS_START_PAGE "true" it
		    // stays "DEFAULT".
		    if (((nextPage == null) || Boolean.parseBoolean(nextPage) == false) && 
		        ((strOrientType == null) || (strOrientType.equals("")) == true || (!CommonLibHandler.getInstance().g_Orientation.equalsIgnoreCase("DEFAULT") && strOrientType.equalsIgnoreCase("DEFAULT")))) {
		        	
					param.putParam("ORIENT_TYPE", CommonLibHandler.getInstance().g_Orientation);

			}
				// Written whether or not the orientation was replaced.
				param.putParam("ANI_TYPE", sLinkParam);
				param.putParam("ACTION_TYPE", String.valueOf(iActionType));
				intent.putExtra("PARAMS", param);
		}
	
		// Orient 에서 사용하기 위해 이전 페이지 회전상태를 전달해 주는 부분
		intent.putExtra("PRE_ACT_ORI", callerActivity.getResources().getConfiguration().orientation);
			
		CommonLibUtil.showLoadingProgress(callerActivity);
		
		// 액티비티 이동
		callerActivity.startActivityForResult(intent, nActivityIdx);
		// The caller's own ACTION_TYPE decides this: a caller opened with ACTY_NO_HISTORY is
		// removed from ActivityHistoryManager once the next screen has been started.
		if (callerActivity instanceof AbstractActivity) {
			String strPreActAction = (String) ((AbstractActivity) callerActivity).getParameters().getParam("ACTION_TYPE");
			if (strPreActAction != null && Integer.parseInt(strPreActAction) == LibDefinitions.constants.ACTY_NO_HISTORY) {
				ActivityHistoryManager.getInstance().removeActivity(callerActivity);
				Logger.i("NO HISTORY ACTION");
			}
		}
	}

	/**
	 * Acts on the history's top activity, not on callerActivity: sets BK_ANI_TYPE, RESULT_OK with
	 * no data, and the back parameter from param.getParamString(). The finish is posted through
	 * callerActivity, so an earlier moveActivity must have set it; sLinkParam is passed as-is,
	 * with no DEFAULT mapping.
	 */
	public void actionHistoryBack(Parameters param, String sLinkParam) {
		Object activity = ActivityHistoryManager.getInstance().getTopActivity();
		((IParameterManageable)activity).getParameters().putParam("BK_ANI_TYPE", sLinkParam);
		((Activity)activity).setResult(Activity.RESULT_OK, null);
		CommonLibHandler.getInstance().setBackParameter(param.getParamString());
		
		// With one or no entries left, the result and back parameter are already stored but the
		// page is not finished.
		if (ActivityHistoryManager.getInstance().getActivityHistoryCount() <= 1) {
			Logger.e("last page");
			return;
		}

		final Object activi = activity;
		final String ani = sLinkParam;
		callerActivity.runOnUiThread(new Runnable(){
			public void run(){
				((Activity)activi).finish();
				CommonLibUtil.activityAnimation(ani, (Activity) activi);
			}
		});
	}
	
	/**
	 * Like the Parameters overload, but it stores the raw fileData string, returns an empty Intent
	 * as the result, and maps "DEFAULT" to SLIDE_RIGHT.
	 */
	public void actionHistoryBack(String fileData, String sLinkParam) {
		Object activity = ActivityHistoryManager.getInstance().getTopActivity();
		((IParameterManageable)activity).getParameters().putParam("BK_ANI_TYPE", sLinkParam);

		Intent intent = new Intent();
		((Activity)activity).setResult(Activity.RESULT_OK, intent);
		CommonLibHandler.getInstance().setBackParameter(fileData);

		if (ActivityHistoryManager.getInstance().getActivityHistoryCount() <= 1) {
			Logger.e("last page");
			return;
		}

		final Object activi = activity;
    	final String ani = sLinkParam;
    	
		callerActivity.runOnUiThread(new Runnable(){
			public void run(){
				((Activity)activi).finish();

				if (ani.equals("DEFAULT")) {
					CommonLibUtil.activityAnimation("SLIDE_RIGHT", (Activity) activi);
				} else {
                    CommonLibUtil.activityAnimation(ani, (Activity) activi);
                }
			}
		});
	}
	
	/**
	 * Finishes the given activity rather than the history's top, so the caller chooses which
	 * screen closes.
	 */
	public void actionHistoryBack(final Activity activity, String fileData, String sLinkParam) {
		((IParameterManageable)activity).getParameters().putParam("BK_ANI_TYPE", sLinkParam);

		final Intent intent = new Intent();
		final String ani = sLinkParam;
		activity.setResult(Activity.RESULT_OK, intent);
		CommonLibHandler.getInstance().setBackParameter(fileData);

		if (ActivityHistoryManager.getInstance().getActivityHistoryCount() <= 1) {
			Logger.e("last page");
			return;
		}

		// The fallback is kept in the field, so later back calls reuse that activity.
		if (callerActivity == null) {
			Logger.i("caller activity historyback [0x01]");
			callerActivity = ActivityHistoryManager.getInstance().getTopActivity();
		}
		
		if (callerActivity != null) {
			Logger.i("caller activity historyback");
			callerActivity.runOnUiThread(new Runnable(){
				public void run(){
					if (activity != null) {
						Logger.i("activity finish");
						activity.finish();

						// "DEFAULT" becomes SLIDE_RIGHT only when m_iDefaultAnimation is 1;
						// otherwise the literal "DEFAULT" is passed on.
						if (ani.equals("DEFAULT") && CommonLibHandler.getInstance().m_iDefaultAnimation == 1) {
							CommonLibUtil.activityAnimation("SLIDE_RIGHT", activity);
						} else {
                            CommonLibUtil.activityAnimation(ani, activity);
                        }
					}
				}
			});
		}
	}
}
