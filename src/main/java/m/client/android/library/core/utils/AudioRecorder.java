package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * <pre>
 * AudioRecorder Class
 * 사운드를 녹음하는 Util 성격의 클래스
 * </pre>
 */
public class AudioRecorder {	
	private final int SET_TIME =0;
	private Handler mHandler=null;
	private boolean isRecording = false;
	// 녹음을 시작한 액티비티
	private Activity mCallerObject = null;
	
	private MediaRecorder mRecorder = null;	
	private TextView mTimeTextView =null;
	private TextView mFileNameTextView =null;
	private TextView mRecView= null;
	
	private String mFilePath=null;
	private String mOverwrite = "Y";
	private String mName = null;
	// 파일명
	private String mFileName = null;
	// 녹음 제한 시간(ms), 설정되어 있으면 남은 시간을 표시한다.
	private String mLimitTime =null;
	// 녹음 시작 시간
	private long mStartTime = 0;
	
	final String mDirPath = CommonLibHandler.getInstance().g_strRecForNative;
	
	private int ID_NAME = 0;
	private int ID_TIME = 0;
	private int ID_IMAGE = 0;

	/**
	 * 클래스 생성자
	 * @param activity 녹음을 시작한 Activity 객체
	 * @param Name 녹음의 분류 (폴더명)
	 * @param newName 녹음 파일명
	 * @param overWrite 중복파일생성 허용여부
	 */
	public AudioRecorder(Activity activity, String Name, String newName, String overWrite) {
		mCallerObject = activity;
		mName = Name;
		// An empty name, or one that starts with "/media/voice", becomes "". The recording then
		// goes straight under mDirPath, as mDirPath + "/" + file name.
		if (TextUtils.isEmpty(mName) || mName.startsWith("/media/voice")) {
			mName = "";
		}
		mFileName = newName;
		mOverwrite = overWrite;
		
		initID(mCallerObject);
		
		// The views are found by the resource names "time", "name" and "rec" in the caller's
		// layout. If one is absent, its id is 0 and findViewById returns null, so the setText
		// calls below throw.
		mTimeTextView = (TextView)mCallerObject.findViewById(ID_TIME);		
		mFileNameTextView = (TextView)mCallerObject.findViewById(ID_NAME);
		mRecView = (TextView)mCallerObject.findViewById(ID_IMAGE);
		// 시간, 파일명, 녹화시 표시되는 이미지를 전부 초기화
		mTimeTextView.setText("00:00:00");
		mRecView.setVisibility(View.INVISIBLE);
		// Only a file name, no directory. It is chosen here and chosen again after each stop, so
		// each recording gets its own name.
		mFilePath = getFilePath(mOverwrite);
		mFileNameTextView.setText(mFilePath);
		// A no-argument Handler binds to the looper of the constructing thread, so the constructor
		// must run on a looper thread such as the UI thread.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
				case SET_TIME:
					// 녹화중일 경우에만 시간 지남에 따라 UI 업데이트
					if ( isRecording ) {
						// This shows the text computed on the previous tick, then builds the text
						// for the next tick.
						mTimeTextView.setText((String)msg.obj);
						
						// 레코딩 경과시간 구하기
						Calendar cal = Calendar.getInstance();
						long time = cal.getTimeInMillis() - mStartTime;
						SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
						// The UTC zone makes a duration format as counted from zero, without the
						// local offset: 65000 ms shows as "00:01:05".
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
						// 남은시간 구하기
						if (TextUtils.isEmpty(mLimitTime)) {
							cal.setTimeInMillis(time);
						} 
						// time(mLimitTime) 단위를 ms로 변경
						else {
							// mLimitTime is read as milliseconds, and the countdown shown is the
							// limit minus the elapsed time.
							cal.setTimeInMillis(Integer.parseInt(mLimitTime)-time);
						}
						msg = obtainMessage(SET_TIME);
						msg.obj = formatter.format(cal.getTime());
						// The delay lines the next tick up with the next whole elapsed second. At
						// 2350 ms elapsed it waits 650 ms, so handler latency does not build up.
						sendMessageDelayed(msg,1000 - time%1000);
						// The indicator flips on each tick, so it blinks once per second while
						// recording.
						mRecView.setVisibility(mRecView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
					}
					break;
				}
			}
		};		
	}
	
	/**
	 * 녹음 시작 시, Resource 정보 초기화
	 * 
	 * 시간, 파일명, 녹화 시작시 표시되는 이미지
	 *  
	 * @param ctx Context 객체 
	 * @return void
	 */
	private void initID(Context ctx){
		Resources res = ctx.getResources();
		// getIdentifier returns 0 when the package has no id with that name.
		ID_NAME = res.getIdentifier("name","id", ctx.getPackageName()) ; 
		ID_TIME = res.getIdentifier("time","id", ctx.getPackageName()) ; 
		ID_IMAGE = res.getIdentifier("rec","id", ctx.getPackageName()) ; 
	} 	
	
	
	/**
	 * Audio Recording 시작
	 * Audio Recording 시작 후, 지정된 폴더에 저장
	 * @param void 
	 * @return String - 저장된 파일 전체 경로
	 */
	public String start() throws IOException {
		// The path is built and checked before the MediaRecorder exists. A storage or directory
		// failure therefore throws without leaving a recorder behind.
		String path = getPath();
		mRecorder = new MediaRecorder();
		// MediaRecorder needs this order: source, format, encoder, output file, prepare. Calls out
		// of order throw IllegalStateException.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(path);
		mRecorder.prepare();
		
		Message msg = mHandler.obtainMessage(SET_TIME);		
		msg.obj = "00:00:00";
		// Taken just before start(), so elapsed time counts from the real start of recording.
		mStartTime = Calendar.getInstance().getTimeInMillis();
		mRecorder.start();
		// Set before the first message is sent, because the handler drops ticks while this flag is
		// false.
		isRecording = true;
		mHandler.sendMessage(msg);
		
		return path;
	}
	
	/**
	 * <pre>
	 * Private 메소드
	 * 녹음 시작 버튼을 누른 뒤 Recording 저장 경로 구성 및 validation 수행
	 * </pre>
	 * @param void
	 */
	private String getPath() throws IOException {
		// REC_PATH 
		StringBuffer sbPath = new StringBuffer(mDirPath);
		// REC_PATH + 이름 
		sbPath.append(mName).append("/");
		//REC_PATH + 이름 + 파일명
		sbPath.append(mFilePath);
		String path = sbPath.toString();
		
		// 녹음시작시, SD Card가 mount 되어 있지 않으면  throw
		String state = Environment.getExternalStorageState();		
	    if (!state.equals(Environment.MEDIA_MOUNTED))  {
	        throw new IOException("SD Card is not mounted.  It is " + state + ".");
	    }
	    
	    // 파일이 저장될 경로에 디렉토리가 없을 경우 새롭게 디렉토리 생성
	    File directory = new File(path).getParentFile();
	    if (!directory.exists() && !directory.mkdirs()) {
	        throw new IOException("Path to file could not be created.");
	    }
	    return path;
	}
	
	
	/**
	 * Audio Recording 을 Stop 하고, Audio 를 저장 파일에 저장한다.
	 * Audio 저장 시 파일이 위치할 경로 정보를 구성한다.
	 * @param void
	 * @return void
	 */
	public void stop() throws IOException  {
		// Nothing happens when not recording, so a second stop or a stop before start is harmless.
		if ( isRecording ) {
			if (mRecorder != null) {
				mRecorder.stop();
			}
			// Cleared before release() so release() does not call stop() a second time.
			isRecording = false;
			// Removing the pending tick ends the timer loop.
			mHandler.removeMessages(SET_TIME);
			if (mRecorder !=null) {
				mRecorder.reset();
			}
	        release();
			mTimeTextView.setText("00:00:00");
			
			mFilePath = getFilePath(mOverwrite);
			mFileNameTextView.setText(mFilePath);
			mRecView.setVisibility(View.INVISIBLE);			
		}
	}
	
    /**
     * Release 객체
     */
    public void release() {
        if (mRecorder != null) {
        	// When release() is called directly during recording, the recorder is stopped before
        	// it is released.
        	if (isRecording) {
                mRecorder.stop();
        	}
            mRecorder.release();        
        }
        // Nulling the field makes later stop() and release() calls skip the recorder.
        mRecorder = null;
    }

	/**
	 * <pre>
	 * 파일명 지정 메소드
	 * 경로를 제외한 파일명만 리턴한다.
	 * </pre>
	 * @param overwrite - String 파일명 중복여부
	 */
	private String getFilePath(String overwrite)
	{
		String name= CommonLibUtil.getNameWithNumber(mName, "VOICE", mFileName, overwrite);		
		// Keeps the text after the last '/'. With no '/', lastIndexOf gives -1 and the whole
		// string is kept.
		name = name.substring(name.lastIndexOf("/")+1);
		return name;
	}
	
	/**
	 * 녹음 동작 중 여부를 리턴하는 메소드
	 * @param void
	 * @return boolean - isRecording 
	 */
	public boolean isRecording()
	{
		return isRecording;		
	}
}
