/*
 * Copies the asset tree under "res" into the app's folder on external storage, after checking that
 * free internal memory exceeds 1.5 times the caller's declared resource size.
 * startCopyResourceFile is the only public entry point. It sets stRootDir, then copyResource
 * creates the root folder, and copyFiles walks the assets recursively, handing each file to
 * copyFile. copyFile streams bytes and updates the running counters shared as fields, measured
 * against nSrcFileSize. The result reaches a ResourceCopyCallBack as onProgress, onSuccess or
 * onFail, and a success also stores the storage type as the CF_DEFAULT_DOCUMENT_LOCATION setting.
 */
package m.client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.PLog;

public class SyncResourceCopyManager {
	
	/**
	 * Path suffix appended to the external storage root; the constructor builds it as
	 * "/Android/data/<package>/files/", ending in a slash so directory names can be appended
	 * directly.
	 */
	private String EXTERNAL_STORAGE_PATH = null;

	/**
	 * INT and EXT are the values saved as the document location setting, while the two constants
	 * below are passed to onFail as the error type.
	 */
	private final String	INTERNAL_STORAGE		= "INT";
	private final String	EXTERNAL_STORAGE		= "EXT";
	private final String	EXTERNAL_STORAGE_NOT_AVAILABLE		= "EXT_MEM_NOT_AVAIL";
	private final String	INSUFFICIENT_MEMORY		= "INSUFFICIENT_MEMORY";
	
	/**
	 * 10240 bytes per read in copyFile.
	 */
	private static final int BUFFER_SIZE = 10 * 1024;
	private ResourceCopyCallBack ResCopyCallBackObj = null;
	private Context ctx = null;
	private String stRootDir = null;

	private final String ORG_RES_FILE_NAME = "OrgResFile.ogg";
	/**
	 * Caller-declared total size, used as the denominator of every percentage; with zero, any
	 * bytes read give an infinite percentage, which copyFile caps at 100.
	 */
	private float nSrcFileSize = (float) 0;
	/**
	 * Running totals shared by every copyFile call, so they accumulate across all files instead of
	 * restarting per file.
	 */
	private float numRemaining = (float) 0.0;
	private float numReceived = (float) 0.0;
	private float fnPercentage = (float) 0.0;
	
	
	
	public SyncResourceCopyManager(Context ctx, long resourceSize, ResourceCopyCallBack ResCopyCallBack){
		EXTERNAL_STORAGE_PATH = "/Android/data/" + ctx.getPackageName() + "/files/";
		ResCopyCallBackObj = ResCopyCallBack;
		nSrcFileSize = (float)resourceSize; 
		this.ctx = ctx;
	}
	
	public void startCopyResourceFile() {
	
		// The success path is only reached through the external-storage branch, so a successful
		// run always records EXT.
		String savingMemoryType = INTERNAL_STORAGE;
		String errorType = "FAIL";
		Boolean bOk = true;
		Exception er = null;
		
		try {
			
			long availIntSize = DeviceMemoryStatusUtil.getAvailableInternalMemorySize();
			@SuppressWarnings("unused")
			long availExtSize = DeviceMemoryStatusUtil.getAvailableExternalMemorySize();

			// 사용 가능한 내장 메모리가 리소스 크기의 1.5배가 되지 않으면 복사 중단
			if (availIntSize > (nSrcFileSize*1.5)){
				
				// 외장 메모리 사용가능하지 체크
				if (!DeviceMemoryStatusUtil.externalMemoryAvailable()) {
					bOk = false;
					errorType = EXTERNAL_STORAGE_NOT_AVAILABLE;
				} else {
					savingMemoryType = EXTERNAL_STORAGE;
					// 외장 메모리의 앱 전용 폴더를 복사 위치로 지정
					String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					// Example: "/storage/emulated/0" plus the suffix gives
					// "/storage/emulated/0/Android/data/<package>/files/", to which copyResource
					// appends "res".
					stRootDir = sdCardPath + EXTERNAL_STORAGE_PATH;

					// assets 폴더 하위의 파일 Copy
					copyResource("res");
				}
			}
			else{
				bOk = false;
				errorType = INSUFFICIENT_MEMORY;
			}
		} catch (Exception e) {
			bOk = false;
			errorType = "FAIL";
			er = e;
		}
		
		// Without a callback the outcome is not reported and the storage setting is not written.
		if (ResCopyCallBackObj != null)
		{
			if (bOk)
			{
				CommonLibUtil.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", savingMemoryType, ctx);
				ResCopyCallBackObj.onSuccess();
			}
			else
			{
				try
				{
					// Waits 100 ms before reporting the failure and ignores an interruption of
					// that wait.
					Thread.sleep(100);
				}catch(Exception e)
				{
					
				}
				
				ResCopyCallBackObj.onFail(errorType, er);
			}
		}
	}

	
	/**
	 * Creates the root folder and any missing parents first, so the single-level mkdir calls in
	 * copyFiles have an existing parent, then sends a final 100 percent progress event once every
	 * file is written.
	 */
	private void copyResource(String targetDir) throws Exception {
		File path = new File(stRootDir + targetDir);
		path.mkdirs();
		copyFiles(targetDir);
		if (ResCopyCallBackObj != null){
			ResCopyCallBackObj.onProgress(CommonLibUtil.getResourceString(ctx, "mp_resource_copy_is_completed"), (int)nSrcFileSize, 0, 0, 100);
		}
	}

	private void copyFiles(String targetDir) throws IOException {
		AssetManager am = ctx.getAssets();
		for (String fileName : am.list(targetDir)) {
			String filePath = targetDir + File.separator + fileName;
	
			// A name containing a dot is treated as a file and anything else as a folder, so a
			// dotless file becomes an empty folder and is recursed into.
			if (fileName.contains( "." )) {
				InputStream is = am.open(filePath, AssetManager.ACCESS_BUFFER);
				copyFile(is, filePath);	
			} 
			else {
				File directory = new File(stRootDir + filePath);
				// mkdir is enough here because the parent was created by copyResource or by the
				// enclosing recursion level.
				directory.mkdir();
				copyFiles(filePath);
			}
		}
	}
	
	private void copyFile(InputStream in, String fileName) throws IOException {	
		BufferedInputStream bis = new BufferedInputStream(in);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(stRootDir + fileName));
		int read = -1;
		byte[] buffer = new byte[BUFFER_SIZE];
		
		while (( read = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
			bos.write(buffer, 0, read);
			numReceived += read;
			numRemaining = nSrcFileSize - numReceived;
			// Example: with a declared size of 2,000,000 and 500,000 bytes copied so far, the
			// percentage is 25 and the remaining count is 1,500,000.
			fnPercentage = numReceived / nSrcFileSize * 100;
			// Caps the percentage when the real asset bytes exceed the declared size.
			if (fnPercentage > 100) fnPercentage = 100;
			if (ResCopyCallBackObj != null){
				ResCopyCallBackObj.onProgress(CommonLibUtil.getResourceString(ctx, "mp_resource_is_copying"),(int)nSrcFileSize, read, (int)numRemaining, (int)fnPercentage);
			}

		}
		bos.flush();
		bos.close();		
		bis.close();
	}


	
	/**
	 * 파일의 압축을 푼다.
	 * @param zipStream Zip Input Stream
	 * @param targetDir 압축을 풀 디렉토리
	 * @throws IOException
	 */
	private boolean unZip(InputStream zipStream, File targetDir) throws IOException {
		
		boolean bRetVal = true;
		
		// 압축 해제
		ZipInputStream zis = null;
		ZipEntry zentry = null;
		
		// 압축 해제 percentage 계산을 위함
		String fileName = null;
		float numRemaining = (float) 0.0;
		float numReceived = (float) 0.0;
		float fnPercentage = (float) 0.0;
		
		
		zis = new ZipInputStream(zipStream);	//Zip Input Stream 읽기 클래스 사용
		
		while ( (zentry = zis.getNextEntry()) != null ) {	// 압축 파일의 다음 항목을 읽는다.	
			String fileNameToUnzip = zentry.getName();

			File targetFile = new File(targetDir, fileNameToUnzip);
			// 디렉토리 여부
			if (zentry.isDirectory()) {
				targetFile.mkdir();
			} else {
				// file 여부
				File parent = new File(targetFile.getParent());
				if (!parent.exists()) {
					parent.mkdirs();
				}

				try {	
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(targetFile);
						fileName = targetFile.getName();
						
						byte[] buffer = new byte[BUFFER_SIZE];
						
						int len = 0;
						
						while ( (len = zis.read(buffer)) != -1 )
						{
							
							fos.write(buffer, 0, len);
							numReceived += len;
							numRemaining = nSrcFileSize - numReceived;
							fnPercentage = numReceived/nSrcFileSize * 100;
							if (ResCopyCallBackObj != null){
								ResCopyCallBackObj.onProgress(fileName, (int)nSrcFileSize, len, (int)numRemaining, (int)fnPercentage);
							}
						}
					} finally {
						if(fos != null) {
							fos.close();
						}
					}
				} catch (Exception e) {			
					PLog.printTrace(e);
					bRetVal = false;
					break;
				}
			}
		}
		
		if(zis != null) {
			zis.close();
		}
		
		return bRetVal;
	}
	
	/**
	 * Only onSuccess must be implemented; onProgress defaults to doing nothing, and onFail
	 * defaults to logging the exception trace.
	 */
	public static abstract class ResourceCopyCallBack
	{
		public abstract void onSuccess();
		
		public void onProgress(String fileName, int totalSize, int readSize, int remainingSize, int percentage){}
		
		public void onFail(String errType, Exception e)
		{
			PLog.printTrace(e);
		}		
	};


}
