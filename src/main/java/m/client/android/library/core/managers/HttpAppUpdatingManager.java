/*
 * Downloads resource packages one after another, fetching each package's zip files on parallel
 * threads and unpacking them beside the download. The constructor sums the expected sizes and
 * starts a DownloadResourcePackageThread for the first package. That thread deletes the package's
 * listed files and starts one DownloadResourcesThread per zip, unless a network manager's
 * extension method takes the download over. Each finished zip marks its JSON entry done and calls
 * checkingDownloadIsDone, which starts the next package or reports success once all are through.
 * Progress totals and the failure flag are static, so every thread shares them, and the first
 * error stops the rest.
 */
package m.client.android.library.core.managers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each constructor call resets the shared static counters and flags except lastPercentDigit, so
 * only one update should run at a time.
 */
public class HttpAppUpdatingManager {

	/**
	 * Package descriptors in processing order, each with "files" and "remove_files" arrays; verPos
	 * indexes the next one to start.
	 */
	private JSONObject[] totalUpdateItems;
	private String rootDir;
	private String targetServerName;
	private static HttpUpdateCallBack httpUpdateCallBack;

	private AbstractActivity callerObject;
	private static final int BUFFER_SIZE = 1024 * 10;
	private static final int BASE_VAR_NUM = 1024 * 10;
	/**
	 * Both timeouts are in milliseconds, 180000 being three minutes.
	 */
	private static final int CONNECTION_TIMEOUT = 180000;
	private static final int READ_TIMEOUT = 180000;
	/**
	 * Milliseconds to wait between starting the download threads of one package.
	 */
	private static final int DOWN_THREAD_STARTING_TIME = 1000;
    private static int totalFileSize = 0;
	private static int totZipFileSize = 0;
    private static int totPlainFileSize = 0;
    private static int totReceivedData = 0;
    private static int verPos = 0;
    /**
     * Set when the descriptors report a total size of 0; each download then takes totalFileSize
     * from its own Content-Length.
     */
    private static boolean m_bIsOldServer = false;
    
	/**
	 * Once true, running download loops and unzips stop, and processResUpdateError no longer calls
	 * onFail.
	 */
	private static boolean isFailAppUpdating = false;

	public HttpAppUpdatingManager(JSONObject[] _updateItems, String _rootDir,
								  String _targetServerName, HttpUpdateCallBack _httpUpdateCallBack, AbstractActivity _callerObject) {
		totalUpdateItems = _updateItems;
		rootDir = _rootDir;
		targetServerName = _targetServerName;
		httpUpdateCallBack = _httpUpdateCallBack;
		callerObject = _callerObject;
		verPos = 0;
		isFailAppUpdating = false;
		totZipFileSize = 0;
		totReceivedData = 0;
		m_bIsOldServer = false;

		// With no items nothing is started and no callback ever fires.
		if(totalUpdateItems.length > 0) {
			// A bad or non-numeric "total_file_size" is swallowed, leaving whatever sum was
			// reached before it.
			try
            {
                for(int i=0;i<totalUpdateItems.length;i++) {
                    if(!totalUpdateItems[i].isNull("total_file_size")) {
                        totZipFileSize += totalUpdateItems[i].getInt("total_file_size");
                    }
                }
                totalFileSize = totZipFileSize;
                if(totalFileSize == 0)
                {
                    m_bIsOldServer = true;
                }

			}
			catch(Exception e)
			{

			}
			// verPos becomes 1 here, so checkingDownloadIsDone reads the current package at verPos
			// - 1.
			new DownloadResourcePackageThread(totalUpdateItems[verPos++]).start();
		}
	}

	/**
	 * Deletes one package's obsolete files, then launches its zip downloads.
	 */
	private class DownloadResourcePackageThread extends Thread {
		private JSONArray resourceFilesByVersion;
        private JSONArray removeFilesByVersion;
		JSONObject item = null;

		public DownloadResourcePackageThread(JSONObject _updateFiles) {
			// Both arrays must be present; if either is missing the exception is swallowed and run
			// later fails on the null array and reports an error.
			try {
				item = _updateFiles;
				resourceFilesByVersion = _updateFiles.getJSONArray("files");
                removeFilesByVersion = _updateFiles.getJSONArray("remove_files");


			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			boolean isSuccess = true;

			Exception er = null;
			try {

                for(int j=0;j<removeFilesByVersion.length();j++)
                {
                    // Each removed path is deleted together with its ".enc" counterpart, because
                    // extracted files can exist in either form.
                    FileUtil.removeFile(removeFilesByVersion.getString(j).trim());
                    FileUtil.removeFile(new StringBuilder().append(removeFilesByVersion.getString(j).trim()).append(".enc").toString());
                }

				for (int j = 0; j < resourceFilesByVersion.length(); j++) {

					// The name is the current time in milliseconds followed by the index, so index
					// 2 gives the timestamp, then "2", then ".zip".
					String _fileName = new StringBuilder().append(Long.toString(Calendar.getInstance().getTimeInMillis())).append(j).append(".zip").toString();

					new DownloadResourcesThread(resourceFilesByVersion.getJSONObject(j), _fileName).start();
					Thread.sleep(DOWN_THREAD_STARTING_TIME);
				}

				// A package with no files never reaches a download thread's completion, so
				// completion is checked here directly; the empty loop in checkingDownloadIsDone
				// then passes.
				if(resourceFilesByVersion.length() <= 0){
					item.put("done",true);
					checkingDownloadIsDone(item);
				}

			} catch (Exception e) {
				e.printStackTrace();
				er = e;
				isSuccess = false;
			}

			if (httpUpdateCallBack != null) {
				if (!isSuccess) {
					processResUpdateError();

                    Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #1");
				}
			}
		}
	}

	/**
	 * Downloads one zip, checks its MD5, and unpacks it into the folder that holds the download.
	 */
	public class DownloadResourcesThread extends Thread {
		private String md5;
		private String downloadUrl;
		private JSONObject updateItem;
		private File downFile;
		boolean isSuccess = true;

		public DownloadResourcesThread(JSONObject _updateItem, String _downFileName) {

			try {
				this.md5 = _updateItem.getString("md5").trim();
				this.downloadUrl = _updateItem.getString("url").trim();
				this.updateItem = _updateItem;
				// Plain string concatenation, so rootDir must already end with a path separator.
				this.downFile = new File(new StringBuilder().append(rootDir).append(_downFileName).toString());

				PLog.i("DownloadResourcesThread" , downloadUrl);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Downloads
		 */
		@Override
		public void run() {


			// When the network manager's extension method runs, this thread does nothing more
			// itself; downloadFinish holds the same post-download steps for that path.
			if(!Check_extend_resourceUpdate(downloadUrl, downFile, this))
			{
				try {
					PLog.i("onProgress", "내부 모듈을 이용하여 다운로드 합니다.");
					PLog.i("onProgress", "Will download res file[" + downFile.getPath() + "]");

					HttpURLConnection con = null;
					URL url = new URL(downloadUrl);
					if (url.getProtocol().toLowerCase().equals("https")) {
						con = (HttpsURLConnection) url.openConnection();
					} else {
						con = (HttpURLConnection) url.openConnection();
					}
					con.setRequestMethod("GET");
					con.setConnectTimeout(CONNECTION_TIMEOUT);
					con.setReadTimeout(READ_TIMEOUT);
					con.setDoInput(true);
					con.setDoOutput(false);

					con.connect();

					byte[] buffer = new byte[BUFFER_SIZE];

					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(downFile));
					BufferedInputStream in = new BufferedInputStream(con.getInputStream());
					int defaultBufferSize = 1024 * 10;
                    int accRead = 0;
                    int read = 0;


                    // Concurrent files in this mode each overwrite the shared total and reset the
                    // received count, so progress is relative to the file that started last.
                    if(m_bIsOldServer)
                    {
                        totalFileSize = con.getContentLength();
                        totReceivedData = 0;
                    }



					while ((read = in.read(buffer)) != -1) {
                        // Checked on every chunk so that another thread's failure stops this
                        // download without a second onFail call.
                        if(isFailAppUpdating)
                        {
                            out.close();
                            in.close();
                            con.disconnect();
                            return;
                        }

						out.write(buffer, 0, read);

						deliveryProgressInfo(read);
					}

					out.flush();

					out.close();
					in.close();
					con.disconnect();
					con = null;

					// A mismatched digest counts as a failure only when MD5 validation is enabled;
					// otherwise the zip is unpacked anyway.
					if (!md5.equalsIgnoreCase(MD5Util.getDigest(downFile.getPath())) && CommonLibHandler.getInstance().getMd5Validation()) {
						isSuccess = false;
						Logger.e("MD5 CHECK ERROR");
					} else {
						String filepath = downFile.getPath();
						// Keeps everything up to and including the last '/', so "/data/res/x.zip"
						// unpacks into "/data/res/".
						String targetPath = filepath.substring(0, filepath.lastIndexOf('/') + 1);
						if (!unZip(new FileInputStream(downFile), new File(targetPath))) {
							isSuccess = false;
							Logger.e("UNZIP ERROR");
						}
					}

					FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));
					if (!isSuccess) {
						processResUpdateError();



                        Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
					} else {
						// Marks the entry inside the package's "files" array, which is exactly
						// what checkingDownloadIsDone inspects.
						updateItem.put("done", true);
						checkingDownloadIsDone(updateItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
					processResUpdateError();

                    Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3");
				}
			}
		}

		/**
		 * Occurs when file download completed
		 */
		public void downloadFinish() {
			try {
				PLog.i("DownloadResourcesThread", "downloadFinish()");

				PLog.i("DownloadResourcesThread", downFile.getPath());

				if (!md5.equalsIgnoreCase(MD5Util.getDigest(downFile.getPath())) && CommonLibHandler.getInstance().getMd5Validation()) {
					isSuccess = false;
				} else {
					String filepath = downFile.getPath();
					String targetPath = filepath.substring(0, filepath.lastIndexOf('/') + 1);
					if (!unZip(new FileInputStream(downFile), new File(targetPath))) {
						isSuccess = false;
					}
				}

				FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));
				if (!isSuccess) {
					processResUpdateError();


                    Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
				} else {
					updateItem.put("done", true);
					checkingDownloadIsDone(updateItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
				processResUpdateError();

                Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3-1");
			}
		}

		// 확장 resource 업데이트
		// 내부적으로 처리하지 않고 내부모듈을 지정하여 처리
		private boolean Check_extend_resourceUpdate(String _updateUrl, File _downFile, DownloadResourcesThread _downloadResourcesThread) {
			Class<?> dymClass = null;
			Object obj = null;
			Method dymMethod = null;
			boolean check = false;

			try {
				HashMap<String, Object> selectedNetInfo = CommonLibHandler.getInstance().netConnInfos.get(targetServerName);
				obj = CommonLibHandler.getInstance().getNetworkManager(selectedNetInfo);
				dymMethod = obj.getClass().getMethod("extendResourceFileDownload", new Class[] { String.class, File.class, DownloadResourcesThread.class });
				Object result = dymMethod.invoke(obj, new Object[] { _updateUrl, _downFile, _downloadResourcesThread });
				PLog.i("HttpAppUpdatingManager", "extendResourceFileDownload " + (result != null ? result.getClass().getName() : null) + " : " + result);
				check = true;
			} catch (IllegalAccessException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			}

			return check;
		}
	}

	/**
	 * Occurs internal server error
	 */
	public static void processResUpdateError() {

		if(!isFailAppUpdating)
        {
            isFailAppUpdating = true;
            httpUpdateCallBack.onFail("UPDATE_RESOURCE_ERROR", null);

        }
	}

	/**
	 * Checks resource download finished.
	 */
	private synchronized void checkingDownloadIsDone(JSONObject doneObject) {
		try {

			JSONArray selectedFiles = totalUpdateItems[verPos - 1].getJSONArray("files");
			for(int j = 0 ; j < selectedFiles.length() ; j++){

				// Returns early until every file entry of the current package carries done=true.
				if(selectedFiles.getJSONObject(j).isNull("done") || !selectedFiles.getJSONObject(j).getBoolean("done")) {
                    PLog.i("UpdateResource RES", "Resource download is not finished.");
					return;
				}
			}

			JSONObject updateObject = totalUpdateItems[verPos - 1];

            PLog.i("UpdateResource RES", "Resource download is successed!!");
			String resID = null;
			if (updateObject.has("role_id")) {
				resID = updateObject.getString("role_id");

			}

			// More packages remain, so the next one is started and success waits until the last
			// package finishes.
			if (verPos < totalUpdateItems.length) {
				new DownloadResourcePackageThread(totalUpdateItems[verPos++]).start();
				return;
			}

			// The final package's "version" and optional "role_id" (null if absent) go to
			// onSuccess, followed by a forced 100% progress report and the no-argument onSuccess.
			httpUpdateCallBack.onSuccess(updateObject.getString("version"), resID);

			if (httpUpdateCallBack != null) {

				httpUpdateCallBack.onProgress(100, 100, 0, 100);
				httpUpdateCallBack.onSuccess();

			}

		} catch (Exception e) {


			processResUpdateError();

            PLog.i("UpdateResource RES", "httpUpdateCallBack.onFail #4");
		}
	}

	/**
	 * onSuccess must be implemented; onFail and onProgress do nothing unless overridden.
	 */
	public static abstract class HttpUpdateCallBack {
		public abstract void onSuccess(String roleVersion, String roleID);
		public abstract void onSuccess();
		public void onFail(String errType, Exception e) {
		}
		public synchronized void onProgress(int totalSize, int receivedSize, int restSize, int percentage) {
		}
	}

	/**
	 * Last digit of the most recently reported percentage; -1 ensures the first report goes out.
	 */
	static int lastPercentDigit = -1;
	/**
	 * Adds the chunk to the shared total and reports when the last digit of the percentage
	 * changes, or on every call at 100% or more. With a total of 2000 and 500 received, this gives
	 * 25%, digit 5; another chunk still at 25% is skipped, and 26% is reported.
	 */
	public static synchronized void deliveryProgressInfo(int _received) {

		int numRemaining = 0;
		int percentage = 0;
		totReceivedData += _received;
		numRemaining = totalFileSize - totReceivedData;
		percentage = (int) (((double) totReceivedData / (double) totalFileSize) * 100.0);
		int process_per = percentage%10;



			if (percentage >= 100)
			{
				httpUpdateCallBack.onProgress(totalFileSize, totReceivedData, numRemaining, percentage);
				PLog.i("UpdateResource RES", "deliveryProgressInfo total[" + totalFileSize + "], received[" + totReceivedData + "], remain[" + numRemaining + "], percentage[" + percentage + "]");
			}
			else
			{
				if (lastPercentDigit != process_per)
				{

					lastPercentDigit = process_per;
					httpUpdateCallBack.onProgress(totalFileSize, totReceivedData, numRemaining, percentage);
					PLog.i("UpdateResource RES", "deliveryProgressInfo total[" + totalFileSize + "], received[" + totReceivedData + "], remain[" + numRemaining + "], percentage[" + percentage + "]");
				}
			}

	}

	/**
	 * Adds to the received count without sending a progress report.
	 */
	public static synchronized void addReceivedDataSize(int _readSize) {
		totReceivedData += _readSize;
	}

	/**
	 * Unpacks every entry under targetDir and returns false on the failure flag, on an entry
	 * outside targetDir, or on a write error. Exceptions from reading the archive itself reach the
	 * caller.
	 */
	private boolean unZip(InputStream zipStream, File targetDir) throws IOException {
		boolean isSuccess = true;
		ZipInputStream zis = null;
		ZipEntry zentry = null;
		zis = new ZipInputStream(zipStream);
		while ((zentry = zis.getNextEntry()) != null) {
            if(isFailAppUpdating)
            {
                zis.close();
                return false;
            }
			String fileNameToUnzip = zentry.getName();
			PLog.i("UpdateResource RES", "fileNameToUnzip => [ " + fileNameToUnzip  + " ]");
			File targetFile = new File(targetDir, fileNameToUnzip);
			// An entry such as "../x" resolves outside targetDir and stops the whole extraction.
			if (!isInsideDir(targetDir, targetFile)) {
				Logger.e("INVALID ZIP ENTRY : " + fileNameToUnzip);
				isSuccess = false;
				break;
			}

			if (zentry.isDirectory()) {
				targetFile.mkdir();
			} else {
				File parent = new File(targetFile.getParent());
				if (!parent.exists()) {
					parent.mkdirs();
				}
				try {
					unzipEntry(zis, targetFile);
					// Keeps only one form of each file: extracting "a.js.enc" deletes "a.js", and
					// extracting "a.js" deletes "a.js.enc". replace removes every ".enc"
					// occurrence in the name.
					if(fileNameToUnzip.contains(".enc")){
						File remFile = new File(targetDir, fileNameToUnzip.replace(".enc", ""));
						if(remFile.exists() && isInsideDir(targetDir, remFile)){
							remFile.delete();
							Logger.i(remFile.getName()+"  deleted");
						}

					}else{
						File remFile = new File(targetDir, fileNameToUnzip+".enc");
						if(remFile.exists() && isInsideDir(targetDir, remFile)){
							remFile.delete();
							Logger.i(remFile.getName()+"  deleted");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					isSuccess = false;
					break;
				}
			}
		}
		if (zis != null) {
			zis.close();
		}
		return isSuccess;
	}

	/**
	 * Compares canonical paths, and the appended separator keeps "/data/res2" from counting as
	 * inside "/data/res".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Copies the stream's current entry until read returns -1 at the end of that entry, leaving
	 * the archive stream open for the next entry.
	 */
	private File unzipEntry(ZipInputStream zis, File targetFile) throws IOException {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(targetFile);
			bos = new BufferedOutputStream(fos);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			int totLen = 0;
			while ((len = zis.read(buffer)) != -1) {
				totLen += len;

				bos.write(buffer, 0, len);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bos != null) bos.flush();

			if (fos != null) fos.close();
			if (bos != null) bos.close();
		}
		return targetFile;
	}

	/**
	 * Static accessors let code outside this class, such as an extension downloader, read or set
	 * the shared failure flag and received count.
	 */
	public static void setIsFailAppUpdating(boolean value) {
		isFailAppUpdating = value;
	}

	public static boolean getIsFailAppUpdating() {
		return isFailAppUpdating;
	}

	public static void setTotReceivedData(int value) {
		totReceivedData = value;
	}

	public static int getTotReceivedData() {
		return totReceivedData;
	}

	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
}
