/*
 * Keeps the app's own back stack of open screens as three parallel lists, where one index gives an
 * id, a screen name and the Activity. Entries are appended on top, and lookups scan them by id, by
 * index, or by the last segment of the screen name. Removal calls keep the three lists the same
 * length and finish the removed Activity. For a MainActivity on API 19 and lower, its web view and
 * layout are torn down on the UI thread first. The name of the last removed page is kept for later
 * reads, and printStack logs the stack and memory figures.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.Iterator;
import java.util.LinkedList;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared stack; all of its state lives in the instance's lists, which most methods read and
 * change without locking.
 */
public class ActivityHistoryManager {
	public static final int ACTIVITY_TYPE_WEB = 0;
	public static final int ACTIVITY_TYPE_NATIVE = 1;
	
	/**
	 * Created lazily by getInstance, which checks twice around a lock on the class so that only
	 * one instance is built.
	 */
	private static ActivityHistoryManager instance = null;
	/**
	 * These three lists are parallel: index i in each describes the same entry, index 0 is the
	 * bottom and the last index is the top, so every change must touch all three at the same
	 * index.
	 */
	private LinkedList<Integer> mActivityId;
	private LinkedList<String> mScreenName;
	private LinkedList<Activity> mActivities;
	/**
	 * Name of the page most recently removed through removeActivity; it starts empty until the
	 * first removal.
	 */
	private String m_strPrevPage = "";
	
	private ActivityHistoryManager() {
		mActivityId = new LinkedList<Integer>();
		mScreenName = new LinkedList<String>();
		mActivities = new LinkedList<Activity>();
	}
	
	public static ActivityHistoryManager getInstance() {
		if(instance == null) {
			synchronized(ActivityHistoryManager.class) {
				if(instance == null)
					instance = new ActivityHistoryManager();
			}
		}
		return instance;
	}
	
	/**
	 * Pushes a new entry on top; nothing checks for a duplicate id or activity.
	 */
	public void addActivity(Integer activityId, String screenName, Activity activity) {			
		mActivityId.add(activityId);
		mScreenName.add(screenName);
		mActivities.add(activity);
	}
	
	/**
	 * Overwrites the entry at an existing index in all three lists; an index outside the lists
	 * makes set throw IndexOutOfBoundsException.
	 */
	public void setActivity(Integer location, Integer activityId, String screenName, Activity activity) {			
		mActivityId.set(location, activityId);
		mScreenName.set(location, screenName);
		mActivities.set(location, activity);
	}
	
	/**
	 * Returns the last entry, or null when the stack is empty.
	 */
	public Activity getTopActivity() {
		if(mActivities.size() > 0) {
			return mActivities.get(mActivities.size() - 1);
		}
		return null;
	}
	
	public int getActivityHistoryCount() {
		return mActivities.size();
	}
	
	/**
	 * Needs at least two entries and an exact name match in the list, or returns false without
	 * removing anything.
	 */
	public boolean removeClearTopActivity(final String screenName) {	
		if(mActivityId.size() > 1 && mScreenName.contains(screenName)) {
			PLog.e("removeClearTopActivity", screenName);
			int count = mActivityId.size()-1;
			// Walks down from the top and removes every entry above the first one whose trimmed
			// name matches, keeping that one; e.g. stack [A, B, C] with target A removes C, then
			// B, then returns true at A.
			for (int i = count; i >= 0; i--) {
				
				if(mScreenName.get(i).trim().equals(screenName)) {
					return true;
				}
				// The id and name are removed before the activity is read, which works because the
				// activity list still holds index i until it is removed at the end of this
				// iteration.
				mActivityId.remove(i);
				mScreenName.remove(i);
				
				LinkedList<Activity> activitiesArray = (LinkedList<Activity>) mActivities.clone();
				final Activity _act = activitiesArray.get(i);
				
				if(_act instanceof MainActivity) {
					// On API 19 and lower the web view is cleared, destroyed and emptied on the UI
					// thread before finish; errors there are swallowed, and this posted work runs
					// after the entry has already left the lists.
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
						_act.runOnUiThread(new Runnable() {									
							
							@Override
							public void run() {								
								try {
									if(((MainActivity) _act).getWebView() != null) {
										try {
											((MainActivity) _act).getWebView().clearHistory();
											((MainActivity) _act).getWebView().destroy();
										} catch(Exception e) {}
										((MainActivity) _act).getWebView().removeAllViews();
									}
									((MainActivity) _act).getMainLayout().removeAllViews();
									_act.finish();
								} catch(Exception ex) {
								}
							}
						});
					} else {
						_act.finish();
					}
				} else {
					_act.finish();
				}				
				mActivities.remove(i);
			}
		}	
		// Also reached when the loop ends without any trimmed name matching, after every walked
		// entry has been removed.
		return false;
	}
		
	/**
	 * Calls finish on indices untilIdx-1 down to 0, for example 2, 1, 0 when untilIdx is 3. The
	 * entries stay in the lists. An untilIdx above the stack size makes get throw.
	 */
	public void removeActivitiesUtilIndex(int untilIdx) {
		if(mActivityId.size() > 0) {
			
			for (int j = untilIdx-1; j >= 0; j--) {
				Activity _act = mActivities.get(j);
				_act.finish();
			}
		}		
	}
	
	/**
	 * Removes the entry holding this activity from all three lists and returns true, or returns
	 * false if it is absent; finish is only called when willUseFinish is true.
	 */
	public boolean removeActivity(final Activity activity, boolean willUseFinish) {
		boolean _result = false;
		int _idx = mActivities.indexOf(activity);
		if(_idx != -1) {	
			LinkedList<Activity> activitiesArray = (LinkedList<Activity>) mActivities.clone();
			final Activity _act = activitiesArray.get(_idx);
			// Records the removed page before removal: a MainActivity gives the name of the
			// topmost web view in its sub view flipper, any other activity gives its simple class
			// name.
			if(_act instanceof MainActivity) {
				getInstance().setPrevPage(((MainActivity)_act).getSubViewFlipper());
			} else {
				getInstance().setPrevPage(_act.getClass().getSimpleName());
			}
			
			mActivityId.remove(_idx);
			mScreenName.remove(_idx);
			mActivities.remove(_idx);
			if(willUseFinish) {
				if(_act instanceof MainActivity) {
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
						_act.runOnUiThread(new Runnable() {									
							
							@Override
							public void run() {								
								try {
									if(((MainActivity) _act).getWebView() != null) {
										((MainActivity) _act).getWebView().clearHistory();
										((MainActivity) _act).getWebView().destroy();
										((MainActivity) _act).getWebView().removeAllViews();
									}
																		
									((MainActivity) _act).getMainLayout().removeAllViews();
									_act.finish();
									
								} catch(Exception ex) {}
							}
						});
					} else {
						_act.finish();
					}
				} else {
					_act.finish();
				}
			}
			_result = true;
		}
		return _result;
	}
	
	/**
	 * Same as removeActivity(activity, true); the index is checked first, so an unknown activity
	 * returns false.
	 */
	public boolean removeActivity(final Activity activity) {
		int _idx = mActivities.indexOf(activity);
		if(_idx != -1) {						
			return removeActivity(activity, true);
		}
		return false;
	}

	/**
	 * Changes only the name list; the id and activity at that index stay as they are.
	 */
	public boolean renameScreenName(Activity activity, String screenName) {
		boolean isSuccess = false;
		int selectedIndex = mActivities.indexOf(activity);
		if(selectedIndex>-1){
			mScreenName.set(selectedIndex, screenName);				
			isSuccess = true;
		}
		return isSuccess;
	}
	
	public boolean isExistActivity(Integer activityId) {	
		for (Integer chkActivity : mActivityId) { 
			if(chkActivity.equals(activityId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans from the bottom, so with duplicate ids the lowest matching entry is returned.
	 */
	public Activity getCurrentActivity(Integer activityId) {
		for (int i = 0; i <= mActivityId.size()-1; i++) {
			if(mActivityId.get(i).equals(activityId)) {
				return mActivities.get(i);
			}
		}
		return null;
	}
	
	// param: html_class, result: activity
	public Activity getCurrentActivity(String html_class) {	
		// For names containing ".html" the last "/" segment is compared, otherwise the last "."
		// segment; e.g. "www/html/main.html" matches "main.html" and "com.app.LoginActivity"
		// matches "LoginActivity". The scan runs from the bottom, so the lowest match wins.
		int count = 0;
		
		for (Integer id : mActivityId) { 
			if(mActivityId.size() > count) {
				String full_path = mScreenName.get(count);
				count++;
				if(full_path.contains(".html")) {
					String[] arr = full_path.split("\\/");				
					if(html_class.equals(arr[arr.length-1])) {
						return mActivities.get(count-1);
					}
				} else {
					String[] arr = full_path.split("\\.");
					if(html_class.equals(arr[arr.length-1])) {
						return mActivities.get(count-1);
					}
				}
			}
		}
		return null;
	}

	public boolean contains(String screenName) {
		return mScreenName.contains(screenName);
	}

	/**
	 * Uses the same lookup as getCurrentActivity(String) and only returns the activity, without
	 * moving or finishing anything.
	 */
	public Activity gotoTopActivity(String html_class) {	
		int count = 0;
		
		for (Integer id : mActivityId) { 
			if(mActivityId.size() > count) {
				String full_path = mScreenName.get(count);
				count++;
				if(full_path.contains(".html")) {
					String[] arr = full_path.split("\\/");				
					if(html_class.equals(arr[arr.length-1])) {
						return mActivities.get(count-1);
					}
				} else {
					String[] arr = full_path.split("\\.");
					if(html_class.equals(arr[arr.length-1])) {
						return mActivities.get(count-1);
					}
				}
			}
		}
		return null;
	}
	
	public Activity getCurrentActivityByIndex(Integer idx) {
		// An index past the top or an empty stack gives null, while a negative index is clamped to
		// 0 and returns the bottom entry.
		if((mActivities.size() > 0) && (idx <= mActivities.size()-1)){
			if(idx <= 0) idx = 0;
			return mActivities.get(idx);
		}		
		return null;
	}
	
	//액티비티로 index값 얻음
	public int getCurrentAcitvityIndex (Activity activity) {
		return mActivities.indexOf(activity);
	}
	
	//액티비티로 화면(js)이름 얻음
	public String getCurrentAcitvityName (Activity activity) {
		// Returns an empty string, not null, for a null or unknown activity.
		String activityName = "";
		if(activity != null){
			int selectedIndex = mActivities.indexOf(activity);
			
			if(selectedIndex>-1){
				activityName = mScreenName.get(selectedIndex);				
			}
		}		
		return activityName;
	}
	
	//액티비티인덱스로 화면(js)이름 얻음
	public String getCurrentAcitvityName (int selectedIndex) {
		String activityName = "";
		
		// Indices outside 0 to size-1 give an empty string.
		if(selectedIndex<mActivities.size() && selectedIndex>-1){
			activityName = mScreenName.get(selectedIndex);				
		}		
		return activityName;
	}
	
	
	
	public Activity getPageInfo(int index) {
		// An index at or past the size gives null; a negative index reaches get and throws.
		if(index<mActivities.size()) return mActivities.get(index);	
		else return null;
	}
	
	/**
	 * Examines indices from maxIndex-1 down to 0 and returns the highest match. Full URLs must
	 * equal htmlClassName once one leading "/" is stripped, ".html" names only need to contain it,
	 * and other names must end with it as their last "." segment.
	 */
	public Activity getPageInfo(String htmlClassName, String fullUrl, int maxIndex) {
		int count = maxIndex;
		synchronized(mActivityId) {
			// the iterator is never advanced; the loop is bounded by count
			Iterator<Integer> it = ((LinkedList<Integer>)mActivityId.clone()).iterator();
			while (it.hasNext()) {
				Logger.i(String.valueOf(it.hasNext()));
				if(count <= 0) break;
				String compare="";
				String full_path = mScreenName.get(--count);
				if(full_path.contains("http://")||full_path.contains("https://")) {
					if(htmlClassName.startsWith("/")) {
						compare = htmlClassName.replaceFirst("/", "");
					}else{
						compare = htmlClassName;
					}
					if(compare.equals(full_path)) {
						return mActivities.get(count);
					}
					continue;
				}
				if(full_path.contains(".html")) {
					compare = htmlClassName;
					if(full_path.contains(compare)) {
						return mActivities.get(count);
					} 
				} else {
					String[] arr = full_path.split("\\.");
					if(arr[arr.length-1].equals(htmlClassName)) {
						return mActivities.get(count);
					}
				}		 
			}
			
			return null;
		}
	}
	
	/**
	 * Passes size-1 as maxIndex, so the top entry is never examined; with four entries only
	 * indices 2, 1 and 0 are checked.
	 */
	public Activity getPageInfo(String htmlClassName, String fullUrl) {	
		return getPageInfo(htmlClassName,fullUrl,mActivityId.size()-1);
	}
	
	/**
	 * Every entry is cast to AbstractActivity, so any other activity type makes this throw before
	 * the lists are cleared.
	 */
	public void removeAllActivities() {	
		if(mActivities.size() > 0) {
			for (int i = mActivities.size() - 1; i >= 0; i--) {
				AbstractActivity activity = (AbstractActivity)mActivities.get(i);
				
				PLog.i("Remmove All Activities", "remove activity id["+activity.getClassId()+"]");
				// Each activity is finished from the top down with its transition animation turned
				// off, so the whole stack closes without visible animation.
				activity.finish();
				CommonLibUtil.activityAnimation("NONE", activity);
				activity.overridePendingTransition(0, 0);
			}
		}
		
		// The lists are cleared right away, while the finish calls above take effect later.
		mActivityId.clear();
		mScreenName.clear();
		mActivities.clear();
	}

	
	/**
	 * Logs only when PLog.setLevel is below PLog.NONE; for a MainActivity whose sub view flipper
	 * holds more than two children, each child from index 1 up is listed as a tab by the last "/"
	 * segment of its name.
	 */
	public void printStack() {
		if(PLog.setLevel < PLog.NONE) {
			int count = 0;
			String info = "============================ Navigation Stack Info =============================\n";
			PLog.i("NaviStack Info", info);
			PLog.i("NaviStack Info", "total count : " + mActivityId.size());
			if(mActivityId.size() > 0) {
				Activity act = getCurrentActivityByIndex(mActivityId.size() - 1);
				if(act != null && !(act instanceof MainActivity)) {
					PLog.i("NaviStack Info", "current : " + mScreenName.get(mActivityId.size()-1));
				} else {
					MainActivity mainAct = (MainActivity)act;
					mainAct.displayStackInfo();
					String actionType = CommonLibUtil.getActionTypeString(Integer.parseInt(mainAct.actionType));
					ViewFlipper viewStack = mainAct.getSubViewFlipper();
					if(viewStack != null) {
						int tabCount = viewStack.getChildCount()-1;
						if(tabCount > 1) {
							PLog.i("NaviStack Info", "current : " + mScreenName.get(mActivityId.size()-1) + " / TAB" + " | " + actionType);
							for(int tab_i=1; tab_i<viewStack.getChildCount(); tab_i++) {
								MPWebView tabWebView = (MPWebView)viewStack.getChildAt(tab_i);
				            	String tabScreenName = tabWebView.getName();
				            	String[] tabArr = tabScreenName.split("\\/");
								PLog.i("NaviStack Info", "       -> ( " + tab_i + ") " + tabArr[tabArr.length-1] + "\n");
							}
						} else {
							PLog.i("NaviStack Info", "current : " + mScreenName.get(mActivityId.size()-1) + "  " + actionType);
						}
					}
				}
							
			} else {
				PLog.i("NaviStack Info", "current : ");
			}
	
			synchronized(mActivityId) {
				// Iterates a copy from the top down while count tracks the matching index; any
				// error on one entry is swallowed so the rest still print.
				LinkedList<Integer> idList = (LinkedList<Integer>)mActivityId.clone();
				count = idList.size() - 1;
				for (Iterator<Integer> idIter = idList.descendingIterator(); idIter.hasNext();) {
					try {
						Integer activityId = idIter.next();
						if(mActivityId.size() > count) {
							Activity act = getCurrentActivityByIndex(count);
							if(act != null && !(act instanceof MainActivity)) {
								PLog.i("NaviStack Info", "[ " + activityId + "]" +"->"+ mScreenName.get(count));					
							} else {
								MainActivity mainAct = (MainActivity)act;
								String actionType = CommonLibUtil.getActionTypeString(Integer.parseInt(mainAct.actionType));
								ViewFlipper viewStack = mainAct.getSubViewFlipper();
								if(viewStack != null) {
									int tabCount = viewStack.getChildCount()-1;
									if(tabCount > 1) {
										PLog.i("NaviStack Info", "[ "+activityId+"] " + mScreenName.get(count) + " / TAB" + " | " + actionType);
										for(int tab_i=1; tab_i<viewStack.getChildCount(); tab_i++) {
											MPWebView tabWebView = (MPWebView)viewStack.getChildAt(tab_i);
							            	String tabScreenName = tabWebView.getName();
							            	String[] tabArr = tabScreenName.split("\\/");
											PLog.i("NaviStack Info", "       -> ( " + tab_i + ") " + tabArr[tabArr.length-1] + "\n");
										}
										} else {
										PLog.i("NaviStack Info", "[ "+activityId+"]" +"->"+ mScreenName.get(count) + "  " + actionType);
									}
								}
							}
							
							count--;
						}
					} catch(Exception e) {}
				}
				
			}
			info = "================================================================================\n";
			PLog.i("NaviStack Info", info);
		}
		
		if(PLog.setLevel < PLog.NONE) {
			// Memory Information
			try {
				// Memory figures come from Utils.MemoryInfo and are logged only when the top entry
				// is a MainActivity or null, one line per JSON key in Kbyte.
				if(mActivityId.size() > 0) {
					Activity act = getCurrentActivityByIndex(mActivityId.size() - 1);
					if(act == null || act instanceof MainActivity) {
						PLog.i("Memory Info", "================================= Memory Info ==================================");
						JSONObject data = new JSONObject(Utils.MemoryInfo(act));								
						Iterator<?> keys = data.keys();
						while( keys.hasNext() ){
						    String key = (String)keys.next();																							
						    PLog.i("Memory Info", key + "\t: " + data.getString(key) +" Kbyte");
						}
						PLog.i("Memory Info", "================================================================================");
					}
				}
			} catch (JSONException e) {
				PLog.printTrace(e);
			}
		}
	}
	
	
	/**
	 * Collects getStack2JSON from each MainActivity in order from the bottom. Each lookup goes by
	 * id, so duplicate ids repeat the lowest entry's JSON. Failures are printed and skipped.
	 */
	public JSONArray getStack2JSONArray() {
		JSONArray _jsonArray = new JSONArray();
		
		for (int i = 0; i < mActivityId.size(); i++) {
			Activity _act = getCurrentActivity(mActivityId.get(i));
			if(_act instanceof MainActivity) {
				try {
					_jsonArray.put(((MainActivity)_act).getStack2JSON());
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
		
		return _jsonArray;
	}
	
	/**
	 * Uses the last index whose id equals id and returns the entry below it; e.g. ids [5, 7, 9]
	 * with id 9 return the activity with id 7, and the bottom entry or an unknown id gives null.
	 */
	public Activity getPrevActivity(int id) {
		int _index = -1;
		for (int i = 0; i < mActivityId.size(); i++) {
			if(mActivityId.get(i) == id){
				_index = i - 1;
			}
		}
		
		if(_index < 0) return null;
		else return mActivities.get(_index);
	}
	
	/**
	 * Scans children from the last one down and records the name of the first MPWebView found;
	 * with none, the stored page is left unchanged.
	 */
	public void setPrevPage(ViewFlipper vf) {
		for (int i = vf.getChildCount(); i > 0; i--) {
			View _view = vf.getChildAt(i-1);
			if(_view instanceof MPWebView) {
				setPrevPage(((MPWebView)_view).getName());
				break;
			}
		}		
	}
	
	public void setPrevPage(String prevPage) {
		m_strPrevPage = prevPage;
		Logger.print(m_strPrevPage);
	}
	
	public String getPrevPage() {
		return m_strPrevPage;
	}
	
	/**
	 * Dismisses and detaches the loading dialog of every MainActivity in the stack while holding
	 * the activity list's lock.
	 */
	public void removeLoadingDialog() {
		synchronized(mActivities) {
			for (Iterator<Activity> iterator = mActivities.iterator(); iterator.hasNext();) {
				Activity act = iterator.next();
				if(act instanceof MainActivity) {
					LoadingProgressDialog dialog = ((MainActivity)act).getLoadingProgressDialog();
					if(dialog != null) {
						dialog.dismiss();
						dialog = null;
						((MainActivity)act).setLoadingProgressDialog(null);
					}
				}
			}
		}
	}

}
