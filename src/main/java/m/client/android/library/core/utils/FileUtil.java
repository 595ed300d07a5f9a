/*
 * Static helpers for an Android app that copy bundled assets into a directory on the device, read
 * assets and files as bytes, text or key/value Parameters, append text to files, test whether
 * files exist, delete files, and build a shareable Uri. Init stores an AssetManager and a base
 * path in static fields that the asset-copy methods share, so it must run before them.
 * copyResource creates the top directory, then copyFiles walks the asset tree recursively and
 * passes each file stream to copyFile, which writes to the base path joined to the same relative
 * name. writeFile and removeFile resolve paths against the root directory held by CommonLibHandler
 * and are synchronized on the class.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.StringTokenizer;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;

public class FileUtil {

	private static AssetManager mAssetManager = null;
	/**
	 * Chunk size for the loops in copyFile and fileCopyMapped.
	 */
	private static int BUFFER_SIZE = 4096;
	private static String mPath = null;
	
	/**
	 * Each call replaces the previous values. Nothing is copied here.
	 */
	public static void Init(AssetManager am, String path) {
		mAssetManager = am;
		mPath = path;
	}
	
	/**
	 * Fails unless Init ran first, though only the AssetManager is checked.
	 */
	public static void copyResource(String dir) throws Exception{
		if (mAssetManager == null) {
			throw new Exception("Need Initialization");
		}
		File file = new File(mPath + dir);
		// mkdir makes only the last level, so the parent of mPath + dir must already exist.
		file.mkdir();
		copyFiles(dir);
	}
	
	private static void copyFiles(String dir) throws IOException {
		String[] fileNames = mAssetManager.list(dir);
		for (String fileName : fileNames) {
			String filePath = dir + File.separator + fileName;
			// Entries are sorted by name alone: a name containing a dot is copied as a file, and
			// any other name is made a directory and descended into. For example, "www/index.html"
			// is copied, while "www/js" recurses.
			if (fileName.contains(".")) {
				InputStream in = mAssetManager.open(filePath, AssetManager.ACCESS_BUFFER);
				copyFile(in, filePath);
				// copyFile leaves the source open, so it is closed here.
				in.close();
			} else {
				File directory = new File(mPath + filePath);
				directory.mkdir();
				copyFiles(filePath);
			}
		}
	}

    private static void copyResourceFile(String fileName) throws IOException{
        AssetFileDescriptor afd = mAssetManager.openFd(fileName);
        // The target is fileName exactly as given, not prefixed with mPath as in the other copy
        // methods.
        copyFileUsingChannel(new FileInputStream(afd.getFileDescriptor()), fileName);
        afd.close();
    }

	/**
	 * Overwrites mPath + fileName. The caller keeps ownership of in and must close it.
	 */
	public static void copyFile(InputStream in, String fileName) throws IOException{
		BufferedInputStream bis = new BufferedInputStream(in);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mPath + fileName));

		int read = -1;
		byte[] buffer = new byte[BUFFER_SIZE];
		while ((read = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
			bos.write(buffer, 0, read);
		}

		bos.flush();
		bos.close();
	}
	
	public static void updateFile(InputStream in, String fileName) throws IOException {
		copyFile(in, fileName);
	}

	/**
	 * Reads the asset through a channel in BUFFER_SIZE chunks and writes it to mPath + fileName.
	 */
	private static void fileCopyMapped(String fileName) throws IOException {
		FileOutputStream fos = null;
		ReadableByteChannel in = null;
		FileChannel out = null;

		fos = new FileOutputStream(mPath + fileName);
		in	= Channels.newChannel(mAssetManager.open(fileName));

		ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		out = fos.getChannel();

		while (in.read(buffer) != -1) {
			// Switches the buffer from filling to draining. The inner loop repeats because one
			// write may not drain the whole buffer. clear then readies it for the next read.
			buffer.flip();
			while(buffer.hasRemaining()){
				out.write(buffer);
			}
			buffer.clear();
		}

		if(out != null) out.close();
		if(in != null) in.close();
		if(fos != null) fos.close();
	}


    /**
     * Copies the whole input with one transferTo. Errors are logged, not thrown. The finally block
     * also closes finputStream, so the caller must not reuse it.
     */
    public static void copyFileUsingChannel(FileInputStream finputStream, String target){
        FileOutputStream foutputStream = null;
        FileChannel fcin =  null;
        FileChannel fcout = null;

        try{
            foutputStream = new FileOutputStream(target);
            fcin = finputStream.getChannel();
            fcout = foutputStream.getChannel();
            long size = fcin.size();
            fcin.transferTo(0, size, fcout);
        } catch (Exception e) {
            PLog.printTrace(e);
        } finally {
            try{ if(fcout != null) fcout.close();} catch(IOException ioe){}
            try{ if(fcin != null) fcin.close();} catch(IOException ioe){}
            try{ if(foutputStream != null) foutputStream.close();} catch(IOException ioe){}
            try{ finputStream.close();} catch(IOException ioe){}
        }
    }

	public static byte[] readFileFromAsset(Context ctx, String path) throws IOException 
	{
		AssetManager am = ctx.getAssets();		
		InputStream is = am.open(path, AssetManager.ACCESS_BUFFER);		
		// The array is sized from available() and filled by a single read.
		byte[] data = new byte[is.available()];
		is.read(data);	
		if(is != null) is.close();
		return data;
	}
	
	public static InputStream readFileFromAsset_InputStream(Context ctx, String path) throws IOException 
	{
		AssetManager am = ctx.getAssets();		
		// The caller must close the returned stream.
		return am.open(path, AssetManager.ACCESS_BUFFER);
	}	
	
	/**
	 * Parses lines split on "="; tokens are taken in pairs as key and value, with any unpaired
	 * last key given "". For example, "host = a=b" yields host→a and b→"". Empty lines add
	 * nothing.
	 */
	public static Parameters readFileByLineFromAsset(Context ctx, String path) throws IOException 
	{
		AssetManager am = ctx.getAssets();		
		InputStream is = am.open(path, AssetManager.ACCESS_BUFFER);		
		DataInputStream in = new DataInputStream(is);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String strLine;
		
		Parameters params = new Parameters();
		
		//Read File Line By Line
		while ((strLine = br.readLine()) != null)   {
			StringTokenizer st = new StringTokenizer(strLine, "=");
			while (st.hasMoreTokens()) {
				String key = st.nextToken().trim();
				// a line starting with '#' is a comment; skip the rest of it
				if(key.startsWith("#")) break;
				String value = st.hasMoreTokens() ? st.nextToken().trim() : "";
				params.putParam(key, value);
			}			  
		}
		//Close the input stream
		is.close();
		in.close();
		br.close();		
		
		return params;
	}
	
	/**
	 * Otherwise the file is sized by available() and read with one call.
	 */
	public static byte[] readFile(String path)
	{
		File sourceFile = new File(path);
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		byte[] fdata = null;

		// A missing file gives null, and a read failure also gives null.
		if(!sourceFile.exists())
			return null;
		
		try
		{
			fis = new FileInputStream(sourceFile);
			bis = new BufferedInputStream(fis);
			
			try
			{
				fdata = new byte[fis.available()];
				bis.read(fdata);
			} 
			catch (Exception e) 
			{				
				PLog.printTrace(e);
				fdata = null;
			}
			finally 
			{
				if ( fis != null )  fis.close();
				if ( bis != null )  bis.close();
			}
			return fdata;
		} 
		catch (Exception e) 
		{
			PLog.printTrace(e);
			e.printStackTrace();
			return fdata;
		}
	}
	
	/**
	 * Lines are joined with no separators between them. On any failure the text read so far is
	 * returned, which may be an empty string.
	 */
	public static String readFileFromAssets(String fileName, Context context)
	{
		StringBuilder ReturnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try
		{
			fIn = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_BUFFER);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null)
			   ReturnString.append(line);
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		finally
		{
			try
			{
				if ( isr != null )   isr.close(); 
				if ( fIn != null )   fIn.close(); 
				if ( input != null ) input.close();
			}
			catch (Exception e2)  
			{
				e2.getMessage();
			}
		}
		return ReturnString.toString();
	}
	
	/**
	 * Appends txt to rootDir + fpath + name, creating the directories first. The parts are joined
	 * as plain strings, so fpath "data/" and name "a.txt" give rootDir + "data/a.txt". Returns
	 * false when opening or writing fails.
	 */
	synchronized public static boolean writeFile(String fpath,String name,String txt)
	{
        boolean nRet = true;
        String path = CommonLibHandler.getInstance().g_strRootDir + fpath;
        PLog.i("FileUtil", "--> writeFile path["+path+"], name["+name+"]");

		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		path +=name;
		
		OutputStream myOutput;
		try {
			// The true flag opens in append mode, so repeated calls add to the file rather than
			// replace it.
			myOutput = new BufferedOutputStream(new FileOutputStream(path,true));
			myOutput.write(txt.getBytes());
			myOutput.flush(); 
			myOutput.close();
			
			PLog.i("",">>>> WNI 로드 성공!!");
            nRet = true;

		} catch (FileNotFoundException e) {
			PLog.printTrace(e);
            nRet =  false;
		} catch (IOException e) {
			PLog.printTrace(e);
            nRet =  false;
		}
        return nRet;
	}
	
	public static boolean isExistFile(String fpath)
	{	
		File file = new File(fpath);
		boolean bRet = false;
		if(file.exists()) bRet = true;
		return bRet;
	}
	
	/**
	 * Existence is tested by opening the asset, and any exception counts as absent.
	 */
	public static boolean isExistAssetsFile(Context ctx, String fpath) 
	{
		AssetManager am = ctx.getAssets();		
		boolean bRet = false;
		try 
		{
			InputStream mis = am.open(fpath, AssetManager.ACCESS_BUFFER);
			bRet = true;
		    mis.close();
		} 
		catch(Exception e) 
		{
			bRet = false;			
		}
		return bRet;
	}
	
	/**
	 * Looks in the app's assets, the same way as isExistAssetsFile.
	 */
	public static boolean isExistExtFile(Context ctx, String fpath) {
		AssetManager am = ctx.getAssets();		
		boolean bRet = false;
		try 
		{
			InputStream mis = am.open(fpath, AssetManager.ACCESS_BUFFER);
			bRet = true;
		    mis.close();
		} 
		catch(Exception e) 
		{
			bRet = false;			
		}
		return bRet;
	}
	
	/**
	 * Empties each subdirectory by recursion before deleting it. The root directory itself is left
	 * in place.
	 */
	public static void removeDir(String path) {
		File root = new File(path);
		if(root.exists()){
			for(File file : root.listFiles()){
				if(file.isDirectory()){
					removeDir(file.getAbsolutePath());
				}
				file.delete();
				Logger.i(file.getName() + "  deleted");
			}
		}
	}
	
	synchronized public static boolean removeFile(String path) {
        // The path is taken relative to the CommonLibHandler root directory.
        File file = new File(CommonLibHandler.getInstance().g_strRootDir + path);

		if(file.exists()){
			file.delete();
			Logger.i(file.getName() + "  deleted");
			// Returns true whenever the file existed, whatever delete returns.
			return true;		
		}
		return false;
	}

	/**
	 * Builds a FileProvider Uri for a file of the same name under filesDir/media/photo/media,
	 * using the authority package name + ".provider". Only the name is used; this method does not
	 * copy the file there.
	 */
	public static Uri getUri(Context context, String file) {
		Uri uri;
		try {

			File imagePath = new File(context.getFilesDir(), "media/photo/media");
			if (!imagePath.exists())
				imagePath.mkdirs();
			File newFile = new File(imagePath, new File(file).getName());
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", newFile);
		} catch(Exception e){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					Method disableMethod = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
					disableMethod.invoke(null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			uri = Uri.fromFile(new File(file));
		}
		return uri;
	}
}
