/*
 * Holds one FTP connection in a field and wraps connecting, directory navigation, listing, file
 * management, download and upload as calls that log exceptions and mostly return false instead of
 * propagating them. ftpConnect must run first, because it creates the client that every other
 * method dereferences. Options passed to ftpConnect can attach a progress listener and keep-alive
 * timeouts before the connection opens. ftpUpload uses ftpGetCurrentWorkingDirectory and
 * ftpChangeDirectory to position the server before storing the file.
 */
package m.client.android.library.core.networks.commonnet;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import m.client.android.library.core.networks.commonnet.ftp.FTPClient;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FtpClient {
    private final String TAG = "FtpTransManager";

    /**
     * Stays null until ftpConnect runs; each ftpConnect call replaces it without disconnecting the
     * previous client.
     */
    private FTPClient mFTPClient = null;

    public boolean ftpConnect(String host, String username, String password, int port, FtpSetupOptions ftpSetupOptions) {
        boolean status = false;
        try {
            mFTPClient = new FTPClient();
            mFTPClient.setConnectTimeout(10000);

            if (ftpSetupOptions != null) {
                if (ftpSetupOptions.isUseTransInfo == true) {
                    // Set the listener
                    mFTPClient.setCopyStreamListener(createListener());
                }
                // Negative values skip the setter and leave the client's default, while zero is
                // passed through.
                if (ftpSetupOptions.keepAliveTimeout >= 0) {
                    mFTPClient.setControlKeepAliveTimeout(ftpSetupOptions.keepAliveTimeout);
                }
                if (ftpSetupOptions.controlKeepAliveReplyTimeout >= 0) {
                    mFTPClient.setControlKeepAliveReplyTimeout(ftpSetupOptions.controlKeepAliveReplyTimeout);
                }
            }
            // Passive mode is requested before connecting, so it is already set when later data
            // transfers open their connections.
            mFTPClient.enterLocalPassiveMode();
            mFTPClient.connect(host, port);
            // The socket read timeout is set only after connect, once the control socket exists.
            mFTPClient.setSoTimeout(20000);
            // Log in only if the server accepted the connection
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                // Binary file type is set only after a successful login, so downloads and uploads
                // copy bytes unchanged.
                status = mFTPClient.login(username, password);
                if (status) mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
            } else {
                // On a negative greeting reply the method returns without closing the socket; the
                // caller can still call ftpDisconnect.
                return false;
            }
        } catch (Exception e) {
            // Exceptions from connect or login are logged here and the method returns status,
            // which stays false unless login already succeeded.
            PLog.i(TAG, "Error: could not connect to host " + host);
        }
        return status;
    }

    public boolean ftpDisconnect() {
        boolean isLogout = false;
        try {
            // If ftpConnect was never called, the null field throws inside this try and the method
            // returns false; an existing client that is not connected still yields true.
            if (mFTPClient.isConnected()) {
                mFTPClient.disconnect();
                PLog.i(TAG, "Ftp is disconnected!!!! ");
            }
            return true;
        } catch (Exception e) {
            PLog.i(TAG, "Error occurred while disconnecting from ftp server. isLogout[" + isLogout + "]");
            return false;
        }
    }

    public boolean ftpIsAvailable() {
        return mFTPClient.isAvailable();
    }

    /**
     * Returns null when the server query fails; ftpUpload calls equals on this result, so a null
     * there throws and the upload returns false.
     */
    public String ftpGetCurrentWorkingDirectory() throws Exception {
        try {
            return mFTPClient.printWorkingDirectory();
        } catch (Exception e) {
            PLog.i(TAG, "Error: could not get current working directory.");
        }
        return null;
    }

    public boolean ftpChangeDirectory(String directory_path) {
        try {
            boolean status = mFTPClient.changeWorkingDirectory(directory_path);
            PLog.i(TAG, ">> ftpChangeDirectory[" + status + "]");
            return status;
        } catch (Exception e) {
            PLog.i(TAG, "Error: could not change directory to " + directory_path);
        }

        return false;
    }


    public void ftpPrintFilesList(String dir_path) throws Exception {
        try {
            FTPFile[] ftpFiles = mFTPClient.listFiles(dir_path);
            int length = ftpFiles.length;
            for (int i = 0; i < length; i++) {
                String name = ftpFiles[i].getName();
                boolean isFile = ftpFiles[i].isFile();
                if (isFile) {
                    PLog.i(TAG, "File : " + name);
                } else {
                    PLog.i(TAG, "Directory : " + name);
                }
            }
        } catch (Exception e) {
            PLog.printTrace(e);
        }
    }

    /**
     * Appends one object per entry to the caller's array, with keys name, size as a decimal
     * string, date and type; for example, a 1024-byte file gives "size":"1024" and "type":"FILE".
     * Any entry that is not a plain file, links included, is labelled DIR. If an exception occurs
     * partway, such as from a null timestamp, the entries already appended stay in the array and
     * the method returns false.
     */
    public boolean ftpPrintFilesList(String dir_path, JSONArray jsonArray) throws Exception {
        try {
            FTPFile[] ftpFiles = mFTPClient.listFiles(dir_path);
            int length = ftpFiles.length;
            for (int i = 0; i < length; i++) {
                JSONObject dirlist = new JSONObject();
                String name = ftpFiles[i].getName();
                dirlist.put("name", name);
                String size = Long.toString(ftpFiles[i].getSize());
                dirlist.put("size", size);
                Calendar cal = ftpFiles[i].getTimestamp();
                // A new formatter is built per entry and uses the device's default time zone, so
                // the same server time can format differently on different devices.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String date = formatter.format(cal.getTime());
                dirlist.put("date", date);
                boolean isFile = ftpFiles[i].isFile();

                if (isFile) {
                    PLog.i(TAG, "File : " + name);
                    dirlist.put("type", "FILE");
                } else {
                    PLog.i(TAG, "Directory : " + name);
                    dirlist.put("type", "DIR");
                }
                jsonArray.put(dirlist);

            }//end of for
            return true;
        } catch (Exception e) {
            PLog.printTrace(e);
        }
        return false;
    }

    public boolean ftpMakeDirectory(String new_dir_path) throws Exception {
        try {
            return mFTPClient.makeDirectory(new_dir_path);
        } catch (Exception e) {
            PLog.i(TAG, "Error: could not create new directory named " + new_dir_path);
        }

        return false;
    }

    public boolean ftpRemoveDirectory(String dir_path) throws Exception {
        try {
            return mFTPClient.removeDirectory(dir_path);
        } catch (Exception e) {
            PLog.i(TAG, "Error: could not remove directory named " + dir_path);
        }
        return false;
    }


    public boolean ftpRemoveFile(String filePath) throws Exception {
        try {
            return mFTPClient.deleteFile(filePath);
        } catch (Exception e) {
            PLog.printTrace(e);

        }
        return false;
    }

    public boolean ftpRenameFile(String from, String to) throws Exception {
        try {
            return mFTPClient.rename(from, to);
        } catch (Exception e) {
            PLog.i(TAG, "Could not rename file: " + from + " to: " + to);
        }
        return false;
    }

    /**
     * Opening the output stream creates or truncates the local file before retrieval starts, so a
     * failed download can leave an empty or partial file behind.
     */
    public boolean ftpDownload(String srcFilePath, String desFilePath) throws Exception {
        boolean status = false;
        try (FileOutputStream desFileStream = new FileOutputStream(desFilePath)) {
            status = mFTPClient.retrieveFile(srcFilePath, desFileStream);

            return status;
        } catch (Exception e) {
            PLog.i(TAG, "download failed");
        }

        return status;
    }

    public boolean ftpUpload(String srcFilePath, String desFileName, String desDirectory) throws Exception {
        boolean status = false;
        // A missing or unreadable local source throws here, which is caught below, so the method
        // returns false before any server call.
        try (FileInputStream srcFileStream = new FileInputStream(srcFilePath)) {

            // Changes directory only when the server's working directory is not already "/" +
            // desDirectory, so desDirectory is taken relative to the root without a leading slash.
            // If that directory cannot be entered, nothing is deleted or stored. A null working
            // directory throws here and the method returns false.
            if (ftpGetCurrentWorkingDirectory().equals("/" + desDirectory) == false) {

                if (!ftpChangeDirectory(desDirectory)) {
                    return false;
                }
            }

            // Any existing remote file is deleted first and the result is only logged, so a
            // missing file does not stop the store.
            PLog.i(TAG, ">> predelete [" + mFTPClient.deleteFile(desFileName) + "]");

            status = mFTPClient.storeFile(desFileName, srcFileStream);
            PLog.i(TAG, "ftpUpload status[" + status + "]");

            return status;
        } catch (Exception e) {
            PLog.i(TAG, "upload failed");
        }
        return status;
    }


    /**
     * The listener is created once per ftpConnect call and reused for every transfer on that
     * client.
     */
    private CopyStreamListener createListener() {
        return new CopyStreamListener() {
            private long megsTotal;

            @Override
            public void bytesTransferred(CopyStreamEvent event) {
                // Delegates to the overload that prints progress, then logs the raw counters for
                // every event.
                bytesTransferred(event.getTotalBytesTransferred(),
                        event.getBytesTransferred(), event.getStreamSize());
                PLog.i(TAG, "upload totalBytesTrasferred[" + event.getTotalBytesTransferred()
                        + "], bytesTransferred[" + event.getBytesTransferred()
                        + "], streamSize[" + event.getStreamSize() + "]");
            }

            @Override
            public void bytesTransferred(long totalBytesTransferred,
                                         int bytesTransferred, long streamSize) {
                // Whole megabytes are counted in units of 1,000,000 bytes, and one # is printed
                // for each newly passed unit. With megsTotal at 0 and 2,500,000 bytes transferred,
                // two marks print and megsTotal becomes 2.
                long megs = totalBytesTransferred / 1000000;
                for (long l = megsTotal; l < megs; l++) {
                    System.out.print("#");
                }
                // megsTotal is never reset between transfers, so a second transfer prints no marks
                // until it passes the previous transfer's megabyte count.
                megsTotal = megs;
            }
        };
    }

    /**
     * Delegates directly to the client, so calling this before ftpConnect throws because the field
     * is still null.
     */
    public void toggleControlEncodingType() throws IOException {
	  mFTPClient.toggleControlEncodingType();
    }
    
    
}
