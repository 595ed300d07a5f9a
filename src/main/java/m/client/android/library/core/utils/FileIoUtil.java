/*
 * Static file helpers: recursive directory copy built on single-file copy, whole-file read in a
 * chosen charset, append-write, recursive delete, hex string conversion and removal of MediaStore
 * entries by file path. copyFiles walks a tree, calling copyFile for each regular file and itself
 * for each subdirectory, and stops at the first copy that returns false. The methods share only
 * the chunk size used by copyFile.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import m.client.android.library.core.common.CommonLibHandler;

public class FileIoUtil {
	/**
	 * Number of bytes read per loop pass in copyFile.
	 */
	private static int BUFFER_SIZE = 4096;
        
	public static boolean copyFiles(String target_dir,String destination_dir, String overwrite) throws IOException {
		
		File target =  new File(target_dir);
		// A target that is not a directory, a plain file or a missing path, copies nothing and
		// still returns true.
		if(target.isDirectory()) {
	
			File destination = new File(destination_dir);
			// Creates the destination directory itself; copyFile also creates missing parents for
			// each file it writes.
			destination.mkdir();
			File[] target_list =  target.listFiles();
			
			for(int i=0; i<target_list.length; i++) {
				String fileName = target_list[i].getName();
                
				if(target_list[i].isFile()) {
                	boolean bSuccess = copyFile(target_dir+File.separator+fileName, destination_dir+File.separator+fileName, overwrite);
                	// An early false leaves the files copied so far in place; later entries are
                	// not attempted.
                	if(!bSuccess) return false; 
				} else {
					File directory = new File(destination_dir);
	                directory.mkdirs();
	                
	                // Recursion mirrors the subdirectory name under destination_dir, e.g. copying
	                // a to b turns a/x/f.txt into b/x/f.txt.
	                boolean bSuccess = copyFiles(target_dir+File.separator+fileName, destination_dir+File.separator+fileName, overwrite);
	                if(!bSuccess) return false; 
				}
			} 
		} else {
			return true;
		}
		
		return true;
	}

	public static boolean copyFile(String target_path, String destination_path, String overwrite) throws IOException {

    	File target_file =  new File(target_path);
        File destination_file = new File(destination_path);

        if(!destination_file.getParentFile().exists()) {  	        
            destination_file.getParentFile().mkdirs();
        }

        // 파일의 중복 생성을 허용하지 않는 경우
		if(!overwrite.equals("YES")) {
            if (destination_file.exists()) {
                return false;
            }
		}
		
		// A missing source returns false, after the destination's parent folders may already have
		// been created above.
		if(!target_file.exists()) {
		    return false;
		}
		// 파일이 존재할 경우 (READ ONLY MODE)
		FileInputStream fis = new FileInputStream(target_file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		// The directory part is everything before the last '/', so destination_path must use '/'
		// as separator.
		String dirPath = destination_path.substring(0, destination_path.lastIndexOf("/"));
		File file = new File(dirPath);

		//저장할 디렉토리 생성
		if(!file.exists()){
		    file.mkdirs();
		}

		// WRITE MODE에서 파일 생성
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destination_path));
		
        int read = -1;
        byte[] buffer = new byte[BUFFER_SIZE];
           
        // Copies in BUFFER_SIZE chunks and writes only the count read each pass, so the final
        // partial chunk is not padded.
        while((read = bis.read(buffer, 0 ,BUFFER_SIZE)) != -1) {
        	bos.write(buffer, 0, read); 
        }

        bos.flush();
        bos.close();
        bis.close();
       
        return true;
	}

	public static String readFile(String path, String encodetype) throws IOException {
    	
    	File sourceFile = new File(path);

    	String return_str = null;	
		
    	RandomAccessFile ras = null;

    	int resd_len = 0;	
    	byte[] fdata = null;
		
		// Opening happens outside the try, so a missing file reaches the caller as an IOException
		// rather than a null result.
		ras = new RandomAccessFile(sourceFile, "r");
		try {	
			// The whole file is read in one call into an array sized to its length cast to int; a
			// failed read leaves fdata null, so the method returns null instead of throwing.
			fdata= new byte[(int)ras.length()];
			resd_len = ras.read(fdata);
		} catch (Exception e) {
			PLog.printTrace(e);
			fdata = null;
		} finally {
			if (ras != null) {
				ras.close();
			}
		}
		
		if (fdata != null){
			// Only "EUC-KR" changes the charset; every other encodetype, including unknown names,
			// decodes as UTF-8.
			if (encodetype.equals("UTF-8")) {
				return_str = new String(fdata, "UTF-8");
			} else if (encodetype.equals("EUC-KR")) {
				return_str = new String(fdata, "EUC-KR");
			} else {
				return_str = new String(fdata, "UTF-8");
			}
		}
		
		return return_str;
	}

	/**
	 * 파일을 write하는 Function
	 * @param path
	 * @param content
	 * @return
	 */
	public static boolean writeFile(String path, String content) {
		boolean result = true;
		File writeFile = new File(path);
		RandomAccessFile ras = null;
		byte[] fdata = null;
		try {
			// Mode "rw" creates the file if absent, and seeking to its current length makes each
			// call append content instead of overwriting.
			ras = new RandomAccessFile(writeFile, "rw");
			try {	
				// getBytes uses the platform default charset.
				fdata= content.getBytes();
				ras.seek(ras.length());
				ras.write(fdata);
			} catch (Exception e) {
				PLog.printTrace(e);
				result = false;
			} finally {
				if (ras != null) {
					ras.close();
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
			result = false;
		}
		fdata = null;
		return result;
	}

	/**
	 * path에 해당하는 디렉토리를 삭제하는 utility함수
	 * 재귀호출 사용하여 하위 디렉토리 모두 삭제
	 * @param path
	 */
	public static void removeDir(String path) {
		File root = new File(path);
		if (root.exists()) {
			// Children are deleted before their parent because File.delete removes a directory
			// only when it is empty.
			for( File file : root.listFiles()){
				if(file.isDirectory()){
					removeDir(file.getAbsolutePath());
				}
				file.delete();
				Logger.i(file.getName()	+ "  deleted");
			}
			root.delete();
			Logger.i(root.getName() + "  deleted");
		}
	}

	/**
	 * 해당 파일을 삭제한다.
	 * @param path 삭제대상 파일의 경로
	 */
	public static void removeFile(String path) {
	     File file = new File(path);	 	  
	     // The boolean from delete is ignored, so a missing or undeletable file is still logged as
	     // deleted.
	     file.delete();
	     Logger.i(file.getName() + "  deleted");	     
	}

	/**
	 * 공통 디렉토리 절대경로 설정
	 * @param void 
	 * @return 절대 경로 값(String)
	 */
	public static String getRootPath() {
		return CommonLibHandler.getInstance().g_strRootDir;
	}
	
	 /**
	 * 바이트 배열을 16진 문자열로 변환한다. 
	 * @param bytes byte[]
	 * @param offset bytes 시작 인덱스
	 * @param length to byte Length
	 * @return the hex string
	 */
	public static String toHexString( byte[] bytes, int offset, int length ) {
		// Each byte gives two lowercase hex digits, high nibble then low, e.g. 0xAB gives "a" then
		// "b"; masking keeps negative bytes from sign extension. The range offset to offset+length
		// must lie inside bytes.
		if (bytes == null) return null;
		StringBuffer result = new StringBuffer();
		for (int i=offset;i<offset+length;i++) {
			result.append( Integer.toString( ( bytes[i] & 0xf0 ) >> 4, 16 ) );
			result.append( Integer.toString( bytes[i] & 0x0f, 16 ) );
		}
		return result.toString();
	}
	/**
	 * String 형태의 16진수를 byte[]로  바꾼다.
	 * @param digits 16진수 문자열
	 * @return
	 * @throws IllegalArgumentException
	 * @throws NumberFormatException
	 */
	public static byte[] toBytesFromHexString( String digits )
			throws IllegalArgumentException, NumberFormatException {
		if (digits == null) return null;
		int length = digits.length();
		// Odd-length input is rejected because every byte needs exactly two digits.
		if ( ( length % 2 ) == 1 ) {
			throw new IllegalArgumentException( "For input string: \"" + digits + "\"" );
		}
		length = length / 2;
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			int index = i * 2;
			// Parsing as short lets pairs above 7f parse before the cast wraps them, e.g. "ff"
			// gives 255 and then byte -1; a non-hex pair throws NumberFormatException.
			bytes[i] = (byte)Short.parseShort( digits.substring( index, index + 2 ), 16 );
		}
		return bytes;
	}

	/**
	 * Gallery or media provider에 의해 추가된 미디어(사진, 비디오)정보를 삭제한다.
	 * @param context
	 * @param filePath - 파일명
	 * @param contentType - 미디어 타입 구분값(없으면 default가 사진)
	 * @return
	 */
	public static boolean removeMedia(Context context, String filePath, String contentType) {
	    // Images are the default table; only contentType "MOVIE" switches to video.
	    Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		if (contentType != null && contentType.equals("MOVIE")) {
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}

		// Matches rows whose DATA column equals filePath exactly; the result is true when at least
		// one row was deleted.
		String selection = MediaStore.MediaColumns.DATA + " = ?";
	    String[] selectArgs = { filePath };
	    
	    int cnt = context.getContentResolver().delete(contentUri, selection, selectArgs);
   		if (cnt <= 0) {
   			return false;
   		}    
   	 return true;
	}
}
