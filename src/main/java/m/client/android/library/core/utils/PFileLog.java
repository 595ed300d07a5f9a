package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import m.client.android.library.core.managers.ActivityHistoryManager;

/**
 * Appends timestamped lines to two files that take turns, each allowed to grow past FILE_SIZE
 * before the other one is used.
 */
public class PFileLog
{

	private static String m_strLogFileFolderPath = "";
	private static String m_strLogFileName1 = "mcore_log1.txt";
	private static String m_strLogFileName2 = "mcore_log2.txt";
	
	private static int FILE_SIZE = (1024*1024*3); // 3MB default 

	private static boolean isInit = false;

	private static void initialize()
	{
		// Needs a top activity to exist. Without one, the call fails before isInit is used.
		initialize(ActivityHistoryManager.getInstance().getTopActivity().getApplicationContext());
	}

	/**
	 * 
	 * 로그 파일 초기화
	 * @param ctx	Context
	 */
	public static void initialize(Context ctx)
	{		
		isInit = true;
		
		// 1. external 
		try{
			// Falls back to internal storage, and then to the external storage root, when external
			// storage is unavailable (no folder) or the canonical path throws IOException.
			m_strLogFileFolderPath = ctx.getExternalFilesDir(null).getCanonicalPath() + "/" + "MCore_Log";
		}
		catch(IOException | NullPointerException e) {
			e.printStackTrace();
			
			//2. internal
			try{
				m_strLogFileFolderPath = ctx.getFilesDir().getCanonicalPath() + "/" + "MCore_Log";
			}
			catch(IOException ie) {
				ie.printStackTrace();

				//3. external storage root
				m_strLogFileFolderPath = Environment.getExternalStorageDirectory() + "/" + "MCore_Log";
			}
		}
		CommonLibUtil.createDir(m_strLogFileFolderPath);
	}

	public static void write(String strMessage, Object... args)
	{
		if(isInit == false){
			initialize();
		}

		try
		{
			String _strMessage = strMessage;

			// Returns here only after initialization has already run.
			if(strMessage == null || strMessage.length() == 0)
			{
				return;
			}

			// With no args the message is not formatted, so a '%' in it is written literally.
			if(args.length != 0)
			{
				_strMessage = String.format(strMessage, args);
			}

			_strMessage = getCurrentTime() + " " + _strMessage + "\r\n";

			File file = null;
			File file1 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName1);
			if(file1.length() > FILE_SIZE) {
				// 한개가 다 찬 경우에만 삭제 한다. ***두개다 찰때까진 그냥 쓰키에 쌓아둔다. **
				File file2 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName2);
				// A missing file2 reports lastModified 0, so the first rollover always lands here;
				// deleting a file that does not exist has no effect.
				if(file1.lastModified() > file2.lastModified()) {
					// file1 이 더욱 최근 업데이트 된 로그 파일임 file2 삭제해야함
					file2.delete();
					Logger.i(file2.getName() + "  deleted");
					file2 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName2);
				}
				// Once both files are full, file1 is recreated empty, and writing switches back to
				// it.
				if(file2.length() > FILE_SIZE) {
					// file2 뿐만아니라 file1 도 찰 경우 처음 생성한 file1 을 삭제함. 
					file1.delete();
					Logger.i(file1.getName() + "  deleted");
					file1 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName1);
					file = file1;
				}
				else {
					file = file2;
				}
			}
			else {
				file = file1;
			}
			
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(file, true);
				if(fos != null)
				{
					fos.write(_strMessage.getBytes());
				}
			}
			catch(Exception e)
			{
				PLog.printTrace(e);
			}
			finally
			{
				try
				{
					if(fos != null)
					{
						fos.close();
					}
				}
				catch(Exception e)
				{
					PLog.printTrace(e);
				}
			}
		}
		catch(Exception e)
		{
			PLog.printTrace(e);
		}
	}

	private static String getCurrentTime()
	{
		Date d = new Date();
		CharSequence s = DateFormat.format("yyyy-MM-dd HH:mm:ss", d.getTime());

		return s.toString();
	}

}
