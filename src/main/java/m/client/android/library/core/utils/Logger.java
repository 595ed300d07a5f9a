/*
 * Static logging helpers that wrap android.util.Log. The logging methods are gated by
 * PLog.setLevel, and most also need the app's BuildConfig DEBUG flag, read once through ISDEBUG.
 * When no tag is passed, the tag, method name and line number come from stack frame 3 of the
 * current thread, so they describe the real caller only when these methods are called directly
 * from the code being logged. The printHex family is gated further by HEX_LOG: it narrows a
 * ByteBuffer or byte array to a slice and dumps it as 16-byte rows of hex and printable text
 * through the four-argument print. Other helpers build comma-joined log strings and time a span
 * between setStartTime and setEndTime.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class Logger 
{ 
	/*******************************************************************
	  API 문서의 용도별 우선순위에 따라 로그 레벨을 구분함, int값은 Log 상수값
	  
	  Log.VERBOSE(2)
	  Log.DEBUG(3)   -> 개발자 로그
	  Log.INFO(4)	  -> 일반 정보성 로그
	  Log.WARN(5)	  -> Exception 발생했지만 App 동작 상관없음
	  Log.ERROR(6)    -> 실제 오류 값, 정상 동작 안됨.
	*******************************************************************/

	//---------------------------------------------------------------------------
	// LOG
	//---------------------------------------------------------------------------
	public static final int VERBOSE = Log.VERBOSE; 
	/**
	 * These mirror the android.util.Log priorities so the switch in the four-argument print can
	 * match them against the level a caller passes.
	 */
	public static final int DEBUG = Log.DEBUG; 
	public static final int INFO = Log.INFO; 
	public static final int WARN = Log.WARN; 
	public static final int ERROR = Log.ERROR; 
	public static final int ASSERT = Log.ASSERT;
	
	/**
	 * 로그 사용여부
	 */
	public static boolean USE_LOG = false;
	
	/**
	 * HEX TYPE 로그 출력여부
	 */
	public static boolean HEX_LOG = false;
	
	public static int setLevel = 999;
	
	/**
	 * Stays null until setContext is called; while it is null, ISDEBUG cannot read BuildConfig and
	 * keeps returning the cached _DEBUG value, which starts as false.
	 */
	public static Context mContext;
	
	//---------------------------------------------------------------------------
	// Context 설정 (BuildConfig 접근용)
	//---------------------------------------------------------------------------
	public static void setContext(Context context)
	{
        mContext = context;
	}

	/**
	 * debug check
	 */
	public static boolean _DEBUG = false;
	/**
	 * Set once the BuildConfig lookup has been tried, whether it worked or threw, so the lookup
	 * runs at most once unless this flag is reset.
	 */
	public static boolean isChecked = false;
    
	//---------------------------------------------------------------------------
	// 디버그모드 여부를 조사함.
	//---------------------------------------------------------------------------
	public static boolean ISDEBUG()
	{
	    // Without a context the check is not marked done, so a later call made after setContext
	    // still performs the lookup.
	    if(mContext != null) {
	        try {
	            if(isChecked == false) {
	                // If the lookup throws, for instance because the value is not a Boolean,
	                // _DEBUG keeps its previous value (false by default), which turns off most
	                // logging.
	                _DEBUG = (Boolean) Utils.getBuildConfigValue(mContext, "DEBUG") ;
	                isChecked = true;
	            }
	        }
	        catch (Exception e) {
	            isChecked = true;
	        }
	    }
	    
	    
	  	return _DEBUG;
	}
	
	/**
	 * Returns '\0' for a digit outside 0..radix-1 or an unsupported radix; digits from 10 up map
	 * from 'W' + digit, so 10 gives 'a' and 15 gives 'f', and the hex dump uppercases them.
	 */
	public static char forDigit(int digit, int radix)
    {
        if((digit >= radix) || (digit < 0)) {
            return '\0';
        }
        if((radix < Character.MIN_RADIX) || (radix > Character.MAX_RADIX)) {
            return '\0';
        }
        if(digit < 10) {
            return (char)('0' + digit);
        } else {
            return (char)('W' + digit);
        }
    }
	
	//---------------------------------------------------------------------------
	// 화면에 출력 불가능한 캐릭터인지 검사함. (UNICODE에서 다루는 영덥숫자와 특수문자만 )
	//---------------------------------------------------------------------------
    public static boolean isInvalidCharacter(char ch) {
		// Only codes 32 (space) through 125 count as printable; a byte such as 0x0A, or any
		// negative byte (which casts to a char at 0xFF80 or above), is reported invalid.
		if((ch >= (char)32)
				&& (ch <= (char)125)){
			return false;
		}
		
		return true;
    }
	//---------------------------------------------------------------------------
	// ByteBuffer를 HEX형태로 바꾸어 로그로 출력함. ClassName과 MethodName 이 자동으로 출력됨.
	//---------------------------------------------------------------------------
    public static void printHex(String title, ByteBuffer input, int inOff, int len){
    	if(HEX_LOG == false){
    		return;
    	}
    	try{
    		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
            String method = traces[3].getMethodName();
            String filename = traces[3].getFileName();
            filename = checkFileName(filename);
            // Logs at VERBOSE, so the dump still needs ISDEBUG to be true in the four-argument
            // print.
            printHex(Logger.VERBOSE, filename, method, title, input, inOff, len);
    	} catch (NullPointerException e) { 
    	}
    }
	
	/**
	 * ByteBuffer를 HEX형태로 바꾸어 로그로 출력함.
	 * @param level Logger Log Level 
	 * @param clsName	class name
	 * @param methodName method name
	 * @param title	title
	 * @param input	ByteBuffrer
	 * @param inOff	offset
	 * @param len	length
	 */
    public static void printHex(int level, String clsName, String methodName, String title, ByteBuffer input, int inOff, int len){
    	if(HEX_LOG == false){
    		return;
    	}
    	
    	// A hex dump needs both HEX_LOG and a PLog level other than NONE.
    	boolean isUse_log = PLog.setLevel != PLog.NONE;
    	if(isUse_log == false){
    		return;
    	}
    	
    	// Reads the first inOff + len bytes after rewind, so the len bytes from inOff are dumped.
    	// The buffer's position is restored afterwards, so the caller's read state is unchanged.
    	int _savedPos = input.position();
    	input.rewind();
    	byte[] _bytes = new byte[inOff + len];
    	// get fills the whole array, so at least inOff + len bytes must lie between index 0 and
    	// the limit, or a BufferUnderflowException is thrown.
    	input.get(_bytes);
    	input.position(_savedPos);
    	printHex(level,clsName, methodName, title,_bytes,inOff,len);
    	_bytes = null;
    }
	
	//---------------------------------------------------------------------------
	// byte[]를 HEX형태로 바꾸어 로그로 출력함. ClassName과 MethodName 이 자동으로 출력됨.
	//---------------------------------------------------------------------------
    public static void printHex(byte[] input){
    	if(HEX_LOG == false){
    		return;
    	}
    	
    	boolean isUse_log = PLog.setLevel != PLog.NONE;
    	if(isUse_log == false){
    		return;
    	}
    	
    	try{
    		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
            String method = traces[3].getMethodName();
            String filename = traces[3].getFileName();
            filename = checkFileName(filename);
            printHex(Logger.VERBOSE, filename, method, input);
    	} catch (NullPointerException e) { 
    	}
    }
	
	//---------------------------------------------------------------------------
	// byte[]를 HEX형태로 바꾸어 로그로 출력함. ClassName과 MethodName 이 자동으로 출력됨.
	//---------------------------------------------------------------------------
    public static void printHex(String title, byte[] input, int inOff, int len){
    	if(HEX_LOG == false){
    		return;
    	}
    	
    	boolean isUse_log = PLog.setLevel != PLog.NONE;
    	if(isUse_log == false){
    		return;
    	}
    	
    	try{
    		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
            String method = traces[3].getMethodName();
            String filename = traces[3].getFileName();
            filename = checkFileName(filename);
            printHex(Logger.VERBOSE, filename, method, title, input, inOff, len);
    	} catch (NullPointerException e) { 
    	}
    }
	
	/**
	 * byte[]를 HEX형태로 바꾸어 로그로 출력함.
	 * @param level Logger Log Level 
	 * @param clsName	class name
	 * @param methodName method name
	 * @param title	title
	 * @param input	byte[]
	 * @param inOff	offset
	 * @param len	length
	 */
    public static void printHex(int level, String clsName, String methodName, String title, byte[] input, int inOff, int len){
    	
    	if(HEX_LOG == false){
    		return;
    	}
    	
    	boolean isUse_log = PLog.setLevel != PLog.NONE;
    	if(isUse_log == false){
    		return;
    	}
    	
    	// A header line such as "[rx] 4bytes" comes before the rows; the slice is copied so the
    	// row offsets in the dump start at 0, not at inOff.
    	print(level, clsName, methodName, "[" + title + "] " + len + "bytes");
        byte[] tmp = new byte[len];
        
        // inOff + len must not exceed input.length, otherwise arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(input, inOff, tmp, 0, len);
        printHex(level,clsName, methodName, tmp);
    }

	/**
	 * byte[]를 HEX형태로 바꾸어 로그로 출력함.
	 * @param level Logger Log Level
	 * @param clsName	class name
	 * @param methodName method name
	 * @param input	byte[]
	 */
    public static void printHex(int level, String clsName, String methodName, byte[] input){
    	
    	if(HEX_LOG == false){
    		return;
    	}
    	
    	boolean isUse_log = PLog.setLevel != PLog.NONE;
    	if(isUse_log == false){
    		return;
    	}
    	
        int length = input.length;
        int line = length / 16;

        print(level,clsName, methodName, "     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef");
        print(level,clsName, methodName, "     ===============================================    ================");

        for(int i = 0; i <= line; i++)
        {
            StringBuffer d = new StringBuffer();
            // Offset column: row 1 gives "10 " (hex of 16 plus a space), which is padded to "0010
            // ".
            d.append(fillZerosAhead(Integer.toHexString(i*16) + " ", 5));
            // cnt is the number of bytes in this row: 16, except on the last row.
            int cnt = Math.min(16, length - i*16);

            for(int j = 0; j < cnt; j++){
                // Masking with 0xf after the shift handles negative bytes: -1 (0xFF) yields
                // nibbles 15 and 15, printed as "FF:".
                char ch0 = forDigit((input[i*16+j] >> 4) & 0xf, 16);
                char ch1 = forDigit(input[i*16+j] & 0xf, 16);
                d.append(Character.toUpperCase(ch0));
                d.append(Character.toUpperCase(ch1));
                d.append(':');
            }

            // Adds 17 - cnt blank groups of three spaces: one for a full row, as a gap before the
            // text column, and 13 for a 4-byte row, so the text column lines up across rows.
            for(int j = 16; j >= cnt; j--)
                d.append("   ");

            for(int j = 0; j < cnt; j++)
            {
                // Bytes outside 32..125 are shown as '.' so control and non-ASCII bytes do not
                // break the log line.
                char ch = (char)input[i*16+j];
                if(isInvalidCharacter(ch) == true)
                {
                    d.append('.');
                    continue;
                }
                d.append((char)input[i*16+j]);
            }
            d.append("\n");
            // Each row goes out as its own log call through the four-argument print, which also
            // requires ISDEBUG.
            print(level,clsName, methodName, d.toString());
        }
    }

	/**
	 * Verbose 로그 기본 출력형태
	 */
	public static void print(String logData)
	{
		boolean isUse_log = PLog.setLevel != PLog.NONE;
		if(isUse_log == false){
			return;
		}
		
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        String method = traces[3].getMethodName();
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
	        
	        // Unlike print(String, int) and print(String, String), this overload logs only when
	        // ISDEBUG is true, and it adds the caller's line number in parentheses.
	        if (ISDEBUG())
	        	Log.v(filename, "(" + traces[3].getLineNumber() + ") " + "[" + method + "] " + logData);
			
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) { 
		}
	}

	public static void print(String logData, int lineCnt)
	{
		boolean isUse_log = PLog.setLevel != PLog.NONE;
		if(isUse_log == false){
			return;
		}
		
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        String method = traces[3].getMethodName();
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
	        
	        // Writes the same line lineCnt times, so a zero or negative count writes nothing; no
	        // ISDEBUG check is made here.
	        for(int i=0; i<lineCnt; i++)
	        {
	        	Log.v(filename, "[" + method + "] " + logData);
	        }

		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Verbose 로그 기본 출력형태
	 */
	public static void print(String methodName, String logData)
	{
		boolean isUse_log = PLog.setLevel != PLog.NONE;
		if(isUse_log == false){
			return;
		}
		
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        // The tag still comes from the caller's frame, but the method name is whatever the
	        // caller passes; no ISDEBUG check is made.
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
			Log.v(filename, "[" + methodName + "] " + logData);
			
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) { 
		}
	}

	/**
	 * 인자로 넣어준 level 에 따라 로그레벨을 조정해서 로깅해줌
	 * @param level VERBOSE, DEBUG, INFO, WARN, ERROR
	 * @param className 클래스명
	 * @param logData 로그 데이타
	 */
    public static void print(int level, String className, String logData)
    {
    	boolean isUse_log = PLog.setLevel != PLog.NONE;
		if(isUse_log == false){
			return;
		}
		
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        // Frame 3 here is the caller of this overload, and its method name is forwarded to the
	        // four-argument print, which picks the Log call by level.
	        String method = traces[3].getMethodName();
	
	        print(level, className, method, logData);

		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) { 
		}
    }

	/**
	 * VERBOSE 레벨로 호출.
	 * @param clsName 클래스명
	 * @param methodName 메소드명
	 * @param logData 로그 데이타
	 */
    public static void print(String clsName, String methodName, String logData)
    {
    	boolean isUse_log = PLog.setLevel != PLog.NONE;
		if(isUse_log == false){
			return;
		}
		
		// The four-argument print repeats this ISDEBUG check, so the message needs a debug build
		// either way.
		if(ISDEBUG())
		{
			print(VERBOSE, clsName, methodName, logData);
		}
	}

	/**
	 * 인자로 넣어준 level 에 따라 로그레벨을 조정해서 로깅해줌
	 * @param level VERBOSE, DEBUG, INFO, WARN, ERROR
	 * @param clsName 클래스명
	 * @param methodName 메솓명
	 * @param logData 로그 데이타
	 */
    public static void print(int level, String clsName, String methodName, String logData)
    {
    	boolean isUse_log = PLog.setLevel != PLog.NONE;
		if(isUse_log == false){
			return;
		}
		
		// Messages never reach Log in a non-debug build, whatever the PLog level.
		if(ISDEBUG() == false){
			return;
		}
		
        // Levels other than the five listed, including ASSERT, match no case and log nothing.
        switch(level)
        {
        case Logger.VERBOSE:
            Log.v(clsName, "[" + methodName + "] " + logData);
            break;

        case Logger.DEBUG:
            Log.d(clsName, "[" + methodName + "] " + logData);
            break;

        case Logger.INFO:
            Log.i(clsName, "[" + methodName + "] " + logData);
            break;

        case Logger.WARN:
            Log.w(clsName, "[" + methodName + "] " + logData);
            break;

        case Logger.ERROR:
            Log.e(clsName, "[" + methodName + "] " + logData);
            break;
        }
    }

	/**
	 * 에러 로그로 로깅한다.
	 * @param logData 로그 데이타
	 */
	public static void e(String logData)
	{
		// e, w, i, d and v each log only when PLog.setLevel is at or below their own PLog level,
		// and then also require ISDEBUG; the message reads like "(42)[run] text", with no space
		// after the line number.
		if(PLog.setLevel > PLog.ERROR)
			return;
		
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        String method = traces[3].getMethodName();
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
	        if(ISDEBUG()) Log.e(filename, "(" + traces[3].getLineNumber() + ")" + "[" + method + "] " + logData);
			
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) { 
		}
	}

	/**
	 * 경고 로그로 로깅한다.
	 * @param logData 로그 데이타
	 */
	public static void w(String logData)
	{		
		if(PLog.setLevel > PLog.WARN)
			return;
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        String method = traces[3].getMethodName();
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
	        if(ISDEBUG()) Log.w(filename, "(" + traces[3].getLineNumber() + ")" + "[" + method + "] " + logData);
			
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) { 
		}
	}

	/**
	 * 정보 로그로 로깅한다.
	 * @param logData 로그 데이타
	 */
	public static void i(String logData)
	{
		if(PLog.setLevel > PLog.INFO)
			return;
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        String method = traces[3].getMethodName();
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
	        if(ISDEBUG()) Log.i(filename, "(" + traces[3].getLineNumber() + ")" + "[" + method + "] " + logData);
			
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) { 
		}
	}

	/**
	 * 디버그 로그로 로깅한다.
	 * @param logData 로그 데이타
	 */
	public static void d(String logData)
	{
		if(PLog.setLevel > PLog.DEBUG)
			return;

		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        String method = traces[3].getMethodName();
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
	        if(ISDEBUG()) Log.d(filename, "(" + traces[3].getLineNumber() + ")" + "[" + method + "] " + logData);
			
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) { 
		}
	}

	/**
	 * Verbose 로그로 로깅한다.
	 * @param logData 로그 데이타
	 */
	public static void v(String logData)
	{
		if(PLog.setLevel > PLog.VERBOSE)
			return;
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        String method = traces[3].getMethodName();
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
	        if(ISDEBUG()) Log.v(filename, "(" + traces[3].getLineNumber() + ")" + "[" + method + "] " + logData);
			
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) { 
		}
	}

	/**
	 * Left-pads s with '0' to exactly len characters and returns a longer s unchanged; for
	 * example, "a " with len 5 becomes "000a ".
	 */
	public static String fillZerosAhead(String s, int len)
    {
        if(s.length() > len) {
            return s;
        }
        char chars[] = s.toCharArray();
        char padded[] = new char[len];
        int count = 0;
        for(count = 0; count < len - s.length(); count++) {
            padded[count] = '0';
        }

        for(int i = 0; i < s.length(); i++) {
            padded[count++] = chars[i];
        }

        return new String(padded);
    }

	/**
	 * Drops the last five characters, the length of ".java", so "Main.java" becomes "Main"; null
	 * gives "", and names of five characters or fewer are kept whole.
	 */
	private static String checkFileName(String filename)
	{
		String result = "";
		if (filename == null)
		{
			result = "";
		}
		else if (filename.length() > 5)
		{
			result = filename.substring(0, filename.length()-5);
		}
		else
		{
			result = filename;
		}
		
		return result;
	}

	/**
	 * Shared by setStartTime and setEndTime across all threads, so overlapping timings overwrite
	 * each other.
	 */
	private static long start = 0;
	public static void setStartTime()
	{
		start = System.currentTimeMillis();
	}
	
	public static void setEndTime()
	{
		long end = System.currentTimeMillis();
		// Elapsed milliseconds divided by 1000.0 give seconds, so 2500 ms logs 2.5; if
		// setStartTime was never called, start is 0 and the value is the time since the epoch.
		Logger.v("reload end time ["+(end-start)/1000.0+"]");

	}
	
	public static String getLog(String logData)
	{
		// Builds the same caller fields as the log methods, joined with commas, as in
		// "Main,(42),[run] ,text", and returns them with no level or debug check; on a
		// NullPointerException the text built so far is returned.
		StringBuilder sb = new StringBuilder();		
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        String method = traces[3].getMethodName();
	        String filename = traces[3].getFileName();
	        filename = checkFileName(filename);
	
	        sb.append(filename).append(",");
	        sb.append("("+traces[3].getLineNumber()+")").append(",");
        	sb.append("["+method+"] ").append(",");
	        sb.append(logData);
	        
		} catch (NullPointerException e) { 
		}
		
		return sb.toString();
	}
	
	
	public static String getTraceLog(Exception ex)
	{
		StringBuilder sb = new StringBuilder();		
		try{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
			String method = traces[3].getMethodName();
			String filename = traces[3].getFileName();
			filename = checkFileName(filename);
			StringBuilder buff = new StringBuilder();
			
			if(ex != null)
			{
				// The frames of ex are appended back to back with no separator, and a null ex
				// leaves the last field empty.
				for(StackTraceElement log : ex.getStackTrace())
				{
					buff.append( log.toString() );
				}
			}
			
			sb.append(filename).append(",");
			sb.append("("+traces[3].getLineNumber()+")").append(",");
        	sb.append("["+method+"] ").append(",");
			sb.append(buff.toString());

			buff = null;
	        
		} catch (NullPointerException e) { 
		}
		return sb.toString();
	}



}//end of class
