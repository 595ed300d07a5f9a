package m.client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.PLog;

/**
 * <pre>
 * 리소스를 저장하기 위해 시스템이 제공하는 메모리에 비동기로 리소스 복사를 수행하는 Manager class.
 * 
 * </pre>
 */
public class AsyncResourceCopyManager extends Thread {
	/* 외부 저장소 경로 */
	private String EXTERNAL_STORAGE_PATH = null;	

	private final String INTERNAL_STORAGE = "INT";
	private final String EXTERNAL_STORAGE = "EXT";

	private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
	private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";

	/* 리소스를 위한 Buffer크기 최대 10k로 지정 */
	private static final int BUFFER_SIZE = 10240;

	/* Library Context 정보 */
	private Context ctx = null;

	// ///////////////////////////////////////////////////////////////////////
	/* 콜백 핸들러/매니저들 */
	private ResourceCopyCallBack resCopyCallBackObj = null;

	/* abstract 콜백 함수 - 성공, 실패, 진행 */
	public static abstract class ResourceCopyCallBack {
		public abstract void onSuccess();

		public void onFail(String errType, Exception e) {
			PLog.printTrace(e);
		}

		/**
		 * for external call-back
		 * 
		 * @param fileName
		 *            where copying source file name
		 * @param nTotalFileSize
		 *            total file size
		 * @param nRecvSize
		 *            received file size
		 * @param nRemainingSize
		 *            remaining file size
		 * @param percent
		 *            received data / total data * 100
		 */
		public void onProgress(String fileName, int nTotalFileSize, int nRecvSize, int nRemainingSize, int percent) {
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	/* 전체 파일의 경로정보중 Root 경로 */
	private String stRootDir = null;
	/* 페키지내 저장되어있는 리소스 경로에서 최초에 읽혀지는 경로 */
	private String stSourcePath = "res";
	/* 복사하고 하는 타팃 디렉토리 경로 정보. '/' 로 시작하여야 한다. */
	private String stTargetPath = "";
	/* File Separator */
	private String stFS = File.separator;

	/* Counting Total file size */
	private int countTotalFileSize = 0;

	/* 전체 복사해야하는 리소스 크기 */
	private double nTotalFileSize = 0;
	/* 남은 파일크기 정보, nTotalFilSize - nReceived */
	private double numRemaining = 0;
	/* 현재까지 전송 받은 리소스 크기 */
	private double numReceived = 0;
	/* 진행률 0~100 */
	private double fnPercentage = 0;
	/* 생성 중 onFail 이 호출되었으면 run() 은 아무것도 하지 않는다 */
	private boolean isFailed = false;

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * Constructor
	 * 
	 * @param _ctx
	 *            The Application Context
	 */
	public AsyncResourceCopyManager(Context _ctx, String _source, String _target, int _totalFileSize,
			ResourceCopyCallBack _resCopyCallBack) {
		ctx = _ctx;

		// call-back 핸들러 생성
		resCopyCallBackObj = _resCopyCallBack;

		if (_source == null || _source.trim().equals("")) {
			PLog.e("", "Source path is empty!!");
			isFailed = true;
			resCopyCallBackObj.onFail("FAIL", null);
			return;
		}
		if (_target == null) {
			PLog.e("", "Target path is empty!!");
			isFailed = true;
			resCopyCallBackObj.onFail("FAIL", null);
			return;
		}

		EXTERNAL_STORAGE_PATH = CommonLibHandler.getInstance().getExternalFilesDir() + stFS;
		
		/* 끝의 구분자를 제거한 원본 경로 */
		stSourcePath = _source.substring(_source.length() - 1).equals(stFS) ? _source.substring(0,
				(_source.length() - 1)) : _source;
		stTargetPath = _target;
		try {
			/* 미리 설정된 file size가 있다면 그 값을 사용한다. */
			if (_totalFileSize > 0) {
				// A caller-supplied size skips the asset walk. A value of zero or less falls
				// through to measuring the assets.
				nTotalFileSize = _totalFileSize;
			}
			else {
				/* Asset에 저장된 모든 리소스의 파일 크기 정보를 계산한다. */
				nTotalFileSize = getTotalFileSize(stSourcePath);
			}

		} catch (Exception e) {
			isFailed = true;
			resCopyCallBackObj.onFail("FAIL", null);
		}
	}

	@Override
	public void run() {
		if (isFailed) return;
		// 파일이 저장될 위치정보를 담고있는 string
		String savingMemoryType = INTERNAL_STORAGE;
		// 에러 타입을 담고있는 string
		String errorType = "FAIL";
		Boolean isSuccess = true;
		Exception er = null;
		try {
			//  내부 system과 이외의 external memory에 대한 가용 공간 크기를 실제 기기로부터 받는다. 
			long availIntSize = DeviceMemoryStatusUtil.getAvailableInternalMemorySize();
			long availExtSize = DeviceMemoryStatusUtil.getAvailableExternalMemorySize();

			/* 각 가용영역 공간정보와 현재 copy 하고자하는 파일의 크기를 비교한다. */
			if (availIntSize > nTotalFileSize * 1.5) {
				savingMemoryType = INTERNAL_STORAGE;
				stRootDir = ctx.getFilesDir() + stFS;
				copyResource(stSourcePath, stTargetPath);
			} else if (availExtSize > nTotalFileSize * 1.5 && DeviceMemoryStatusUtil.externalMemoryAvailable()) {
				// 외부저장 공간을 이용한다.
				if(DeviceMemoryStatusUtil.externalMemoryAvailable()){
					savingMemoryType = EXTERNAL_STORAGE;
					stRootDir = EXTERNAL_STORAGE_PATH;
					copyResource(stSourcePath, stTargetPath);
				} 
				/* 외부 저장공간에 접근할 수 없는 경우 */
				else {
					isSuccess = false;
					errorType = EXTERNAL_STORAGE_NOT_AVAILABLE;
				}
			} else {
				isSuccess = false;
				errorType = INSUFFICIENT_MEMORY;
			}

		} catch (Exception e) {
			isSuccess = false;
			er = e;
		}
		if (resCopyCallBackObj != null) {
			if (isSuccess == true) {
				// The chosen storage type, "INT" or "EXT", is saved as the default document
				// location only after a successful copy.
				CommonLibUtil.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", savingMemoryType, ctx);
				resCopyCallBackObj.onSuccess();
			} else {
				try {
					// The short pause runs only on the failure path, before onFail is called.
					sleep(100);
				} catch (Exception e) {
				}
				resCopyCallBackObj.onFail(errorType, er);
			}
		}
	}

	/**
	 * 
	 * @param _source
	 *            리소스 원본이 존재하는 Root 경로명.
	 * @param _target
	 *            리소스가 복사될 타팃 경로명.
	 * @throws Exception
	 */
	private void copyResource(String _source, String _target) throws Exception {
		/* 경로에 "."이 존재한다면 파일이 지정된 것임 */
		if (_source.contains(".")) {
			AssetManager am = ctx.getAssets();

			InputStream in = null;

			String _fileName = _source.substring(_source.lastIndexOf(stFS) + 1);
			String targetPath = _target;

			// 입력된 Target이 포함하지 않는다면 즉, 경로가 지정이 되지 않은 경우
			if (_target.contains(".") == false) {

				// A target without "." is taken as a directory, so the copied file keeps its
				// source name inside it.
				File path = new File(stRootDir + targetPath);
				path.mkdirs();

				targetPath += (stFS + _fileName);
			} else {
				// The target has no separator if it names a file with "." but no directory.
				// lastIndexOf then returns -1 and substring throws, and run reports that through
				// onFail.
				String _dir = _target.substring(0, _target.lastIndexOf(stFS));
				File path = new File(stRootDir + _dir);
				path.mkdirs();
			}
			in = am.open(_source, AssetManager.ACCESS_BUFFER);
			copyFile(in, targetPath);
		} else {
			File path = new File(stRootDir + _target);
			path.mkdirs();
			copyFiles(_source, _target);
		}

		// 복사 완료 진행률을 전달
		if (resCopyCallBackObj != null) {
			// Once the whole copy returns, a final 100 percent is sent regardless of how many
			// bytes were counted.
			resCopyCallBackObj.onProgress("", (int) nTotalFileSize, 0, 0, 100);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * Copy files from source directory to target directory
	 * 
	 * @param _source
	 *            리소스 원본이 존재하는 Root 경로명.
	 * @param _target
	 *            리소스가 복사될 타팃 경로명.
	 * @throws IOException
	 */
	private void copyFiles(String _source, String _target) throws IOException {
		AssetManager am = ctx.getAssets();

		InputStream in = null;

		// List of files in a root directory
		String[] names = am.list(_source);

		// Names come only from the asset listing. Entries with "." in the name are copied as
		// files, and entries without one are treated as directories and walked recursively.
		for (String fileName : names) {
			String sourcePath = _source + stFS + fileName;
			String targetPath = _target;

			// Target Path가 지정되지 않은 경우
			if (_target.contains(".") == false) {
				targetPath = _target + stFS + fileName;
			}

			// "."이 포함되어 있지 않다면 "파일"이 아니라 디렉토리를 의미
			// 디렉토리이면 해당 패스를 얻어서 그 디렉토리에 대한 copyFiles 메소드 재귀호출
			if (fileName.contains(".")) {
				in = am.open(sourcePath, AssetManager.ACCESS_BUFFER);
				copyFile(in, targetPath);
			} else {
				// retrieve-deeply-nested-assets
				File directory = new File(stRootDir + targetPath);
				directory.mkdir();
				copyFiles(sourcePath, targetPath);
			}
		}

	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 전체 복사해야하는 리소스 크기를 알기위해 계산을 수행하는 함수.
	 * 
	 * @param _source
	 *            리소스 원본이 존재하는 Root 경로명.
	 * 
	 * @return total file size
	 * @throws IOException
	 */

	private int getTotalFileSize(String _source) throws IOException {
		AssetManager am = ctx.getAssets();

		InputStream in = null;

		if (_source.contains(".") == false) {

			// List of files in a root directory
			String[] names = am.list(_source);

			for (String fileName : names) {
				String filePath = _source + stFS + fileName;
				if (fileName.contains(".")) {
					in = am.open(filePath);
					// available() is used as the asset's size. countTotalFileSize is a field that
					// accumulates across calls, and each recursive call adds to it, so only the
					// outermost return value is the full total.
					countTotalFileSize += in.available();
					in.close();
				} else {
					getTotalFileSize(filePath);
				}
			}
		}
		// 최초 입력받은 String이 파일인 경우
		else {
			in = am.open(_source);
			countTotalFileSize += in.available();
			in.close();
		}

		return countTotalFileSize;
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * @param in
	 *            읽어들이는 파일 inputstream - assetManager에서 입력받은다.
	 * @param fileName
	 *            복사하는 파일경로 및 파일타입
	 * @throws IOException
	 */
	private void copyFile(InputStream in, String fileName) throws IOException {
		// is: asset을 read하는 inputstream
		BufferedInputStream bis = new BufferedInputStream(in);

		// fos: 생성되는 파일에 대한 outputstream
		FileOutputStream fos = new FileOutputStream(stRootDir + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		int read = -1;
		byte[] buffer = new byte[BUFFER_SIZE];

		// Reads are up to BUFFER_SIZE bytes, 10,240, per pass.
		while ((read = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
			bos.write(buffer, 0, read);

			// numReceived accumulates across all files, so the percentage tracks the whole copy,
			// not the current file.
			numReceived += read;

			// update percentage
			numRemaining = nTotalFileSize - numReceived;
			// If nTotalFileSize is 0, this double division gives NaN or Infinity. Infinity is
			// capped to 100 just below.
			fnPercentage = (numReceived / nTotalFileSize) * 100;

			// A preset total that is smaller than the real data would push the percentage past
			// 100, so it is clamped.
			if (fnPercentage > 100) {
				fnPercentage = 100;
			}

			if (resCopyCallBackObj != null) {
				// The third argument is the size of this one chunk, not a running total. For
				// example, with a 30,000 byte total, after a first chunk of 10,240 bytes the call
				// reports read=10240, remaining=19760 and percent=34.
				resCopyCallBackObj.onProgress(fileName, (int) nTotalFileSize, read, (int) numRemaining,
						(int) fnPercentage);
			}

		}

		// Flushing before close makes sure the last partial buffer reaches the file. The streams
		// are closed only on this normal path.
		bos.flush();
		bos.close();
		bis.close();
	}

}
