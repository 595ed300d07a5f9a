/*
 * Mirrors this process's logcat output into the file log: startFileLogging initializes PFileLog,
 * then starts one logcat process and one background thread that calls getAdbLogCat. The process,
 * reader and thread live in static fields, and null checks keep repeated start calls from creating
 * second copies.
 */
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileLogger {
	static Context mContext = null;
	static Thread runner = null;
	static Process proc = null;
	static BufferedReader reader = null;

	public static void startFileLogging(Context context){ 
		
	   	// fileIO log 기록 초기화 
		mContext = context;
		PFileLog.initialize(context);
		startThread(); 
	}
	
	public static synchronized void startThread() {
		try {
			if(proc == null) proc = Runtime.getRuntime().exec("logcat");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(runner==null){
			runner  = new Thread(null,backgrounSendData, "send_data");
			runner.start();
		}
	}
	
	private static Runnable backgrounSendData = new Runnable() {
		public void run() {
			while (true) {	
				try {
					// The two-second pause runs only between returns of getAdbLogCat; any
					// exception, including an interrupt, ends the loop for good.
					Thread.sleep(2000);
					getAdbLogCat();
					
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
	};
	
	public static void getAdbLogCat() {

		String line = "";
		int pid = android.os.Process.myPid();
		
		try{
			if(reader == null) {
				reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			}
			
			// readLine blocks until a line arrives, so this loop returns only when the stream ends
			// or fails.
			while ((line = reader.readLine()) != null) {	
				if(line.indexOf("GC_CONCURRENT")>-1){
					continue;
				}
								
				// After GC_CONCURRENT lines are dropped, any line containing the pid digits
				// anywhere is written.
				if(line.contains(String.valueOf(pid))) {
					PFileLog.write("%s \t %s", "Morpheus Log: ", line + System.getProperty("line.separator"));
				}
			}
		}catch(IOException e){
			e.printStackTrace();
			if(reader != null) {
				try {
					reader.close();
					// Nulling the reader lets the next call wrap the same process stream again.
					reader = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
