/*
 * Downloads a remote URL into a local file, resuming from the bytes already on disk with an HTTP
 * Range request. It streams the body in 16 KB chunks and reports progress, errors and completion
 * to an optional delegate. The delegate is held weakly. A kill flag, which callers may share
 * between downloaders, lets another thread stop the copy between chunks. The expected order is:
 * construct, optionally setDelegate, then call downloadFile. downloadFile returns the local path
 * on success and null otherwise.
 */
package com.pelnenix.net;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class LargeFileDownloader {
	
	private static final String TAG = LargeFileDownloader.class.getSimpleName();

	// Vars
	protected String _pathRemote = null;
	protected String _pathLocal = null;
	/**
	 * Held weakly so the downloader does not keep the delegate alive; every callback goes through
	 * getDelegate and is skipped once the referent is gone.
	 */
	protected WeakReference<ILongRunningProcessDelegate> _delegate = null;
	/**
	 * May be supplied by the caller, so setting it stops every downloader sharing the same flag;
	 * nothing here resets it.
	 */
	protected AtomicBoolean _stop;

	public void setDelegate(ILongRunningProcessDelegate delegate){
		_delegate = new WeakReference<ILongRunningProcessDelegate>(delegate);
	}
	
	public ILongRunningProcessDelegate getDelegate() {
		return _delegate == null ? null : _delegate.get();
	}

	// Properties
	public String getPathLocal() {
		return _pathLocal;
	}

	// Init
	public LargeFileDownloader(String pathRemote, String pathLocal){
		// A fresh flag starts false, so the download is not stopped.
		this(pathRemote, pathLocal, new AtomicBoolean());
	}
	public LargeFileDownloader(String pathRemote, String pathLocal, AtomicBoolean killFlag){
		initRemotePath(pathRemote);
		_pathLocal = pathLocal;
		_stop = killFlag;
	}

	private void initRemotePath(String pathRemote) {
		
		if( StringUtility.startsWithIgnoreCase(pathRemote, "www.") ){
			// Bare host paths get a scheme prepended
			_pathRemote = "http://" + pathRemote;
		}
		else {
			_pathRemote = pathRemote;
		}
	}

	/**
	 * Returns null when the file is null or its directory cannot be made. A missing file gets a
	 * fresh stream; an existing one is opened in append mode, so resumed bytes follow those
	 * already written.
	 */
	protected FileOutputStream getOutputStream(File localDownloadFile) throws IOException {
		FileOutputStream outStream = null;
		if (localDownloadFile != null) {

			// Ensure the proper download directory structure
			if (!FileManager.getInstance().ensureDirectoryExistsForFile(_pathLocal)) {
				// Without the directory no stream is opened
				CCLogger.warn(getClass(), "getOutputStream", "failed to generate directory for " + _pathLocal);
			}
			else if (!localDownloadFile.exists()) {
				// Create the file itself if it doesn't exist
				boolean createSuccess = localDownloadFile.createNewFile();

				// A failed create is only logged; the FileOutputStream constructor below still
				// throws FileNotFoundException if the file cannot be opened.
				if (!createSuccess)
					CCLogger.error("LargeFileDownloader: create file failed");
				
				outStream = new FileOutputStream(localDownloadFile);
			} 
			else {
				outStream = new FileOutputStream(localDownloadFile, true);
			}
		}
		return outStream;
	}

	// Operations
	public String downloadFile(){

		// A null local path returns null before any connection is opened.
		if (_pathLocal == null) {
			return null;
		}

		InputStream			 inputStream  = null;
		BufferedOutputStream outputStream = null;
		File localDownloadFile = new File(_pathLocal);

		// Download the file, resuming after any bytes already on disk
		long bytesDownloaded = localDownloadFile.length(); 
		// The same size is used for the BufferedOutputStream buffer below. A missing file has
		// length 0, so a fresh download sends no Range header.
		byte[] buf = new byte[16384];       // 16k buffer
		
		OutputStream fileOutput = null;
		boolean completed = false;
		URLConnection urlConn = null;
		try{
			// Comes from getContentLength, which is -1 when the server sends no length.
			int totalLength = 0;

			// Get connection
			urlConn = getConnection(_pathRemote, bytesDownloaded); 

				// A full response to a range request restarts the file from the beginning
				if (bytesDownloaded > 0 && urlConn instanceof HttpURLConnection
						&& ((HttpURLConnection) urlConn).getResponseCode() == HttpURLConnection.HTTP_OK) {
					// A 200 status means the server ignored the Range header and is sending the
					// whole body, so appending it would repeat the bytes already saved; deleting
					// the file makes getOutputStream start a new one.
					if (!localDownloadFile.delete()) {
						throw new IOException("could not restart partial file " + localDownloadFile);
					}
					// Resets the count so that progress and the return value reflect only the new
					// body.
					bytesDownloaded = 0;
				}

				// Handles content length and makes stream
				totalLength = urlConn.getContentLength();
				// For HttpURLConnection, an error status makes getInputStream throw an
				// IOException, which the outer catch reports.
				inputStream = new BufferedInputStream(urlConn.getInputStream());
				try {
					fileOutput = getOutputStream(localDownloadFile);
				}
				catch(IOException io){
					String errMsg = String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s", localDownloadFile, _pathRemote, io.getMessage());
					CCLogger.error(TAG, "downloadFile", errMsg, io);
					// fileOutput stays null after this, so the method returns null below, while
					// finally still closes the input and disconnects.
					updatedDelegateWithError(io);
				}
				
				if (fileOutput == null) {
					return null;
				}
				
				outputStream = new BufferedOutputStream(fileOutput,buf.length);
				
				// Read input stream and write it to file
				int length;
				// The flag is checked before each read, so a stop takes effect after the current
				// chunk; a stalled read can block up to the 15 second read timeout.
				while( !isStopped() && (length = inputStream.read(buf)) != -1 ){
					
					// Runs before the chunk is counted, so the first report reflects only the
					// bytes already on disk.
					updatedDelegateWithPercentComplete(bytesDownloaded, totalLength);
					
					// Write failures are reported and end the download
					try {
						outputStream.write(buf, 0, length);
					} catch(Exception ex){
						String errMsg = String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s", localDownloadFile, _pathRemote, ex.getMessage());
						CCLogger.error(TAG, "downloadFile", errMsg, ex);
						updatedDelegateWithError(ex);
						// Returning here still runs finally; completed is false, so a close
						// failure is not reported a second time.
						return null;
					}					
					
					// Counted once the chunk has been written.
					bytesDownloaded += length;
				}

				if(isStopped()){
					CCLogger.warn(TAG, "downloadFile", "stop was called on download");
					// The delegate gets a message with a null exception, and the partial file
					// stays on disk for a later resume.
					if(getDelegate() != null)getDelegate().processDidError("download stopped", null);
				}
				else {
					completed = true;
				}
			
		}
		catch(IOException e){
			String errMsg = String.format("encountered error downloading file = %s. remote url = %s, Error message = %s", localDownloadFile,  _pathRemote, e.getMessage());
			CCLogger.error(TAG, "downloadFile", errMsg, e);
			// The IOException is wrapped in a DownloadException before it reaches the delegate.
			updatedDelegateWithError(new DownloadException(e.getLocalizedMessage(), e));
		}
		finally{
			if(outputStream != null){
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					// The tail may be missing, so the download is not complete
					if (completed) {
						completed = false;
						CCLogger.error(TAG, "downloadFile", "failed to finish writing file " + localDownloadFile, e);
						updatedDelegateWithError(e);
					}
				}
			}
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					// nothing more to release
				}
			}
			// Runs on every path, including the early returns, so the connection is always
			// released.
			if(urlConn instanceof HttpURLConnection){
				((HttpURLConnection) urlConn).disconnect();
			}
		}

		if (completed) {
			// Report completion once the file has been flushed and closed
			updatedDelegateWithProcessComplete();
			// The count includes bytes from an earlier run; an empty body with nothing on disk
			// returns null even though completion was reported.
			return bytesDownloaded > 0 ? _pathLocal : null;
		}
		
		return null;
	}

	protected URLConnection getConnection(String path, long existingBytes) throws IOException {
		URL url = new URL(path);
		// Each connection uses 15 second connect and read timeouts and sends the User-Agent and
		// release headers.
		HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        
        // Identify the client release to the server
        conn.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        
		String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
		// The Udid header is sent only when the helper has a device id.
		if(udid != null) conn.setRequestProperty("Udid", udid);
		conn.setRequestMethod("GET");
		// For example, 1000 bytes on disk sends "bytes=1000-", asking for the body from byte 1000
		// onward.
		if(existingBytes > 0){
			// Resume from the bytes already downloaded
			String rangeProp = "bytes=" + existingBytes + "-";
			conn.setRequestProperty("Range", rangeProp);
		}
		// The connection is opened here; downloadFile reads the response code and the stream
		// afterwards.
		conn.connect();
		return conn;
	}
	
	/**
	 * Using this signature implies the underlying file size is being managed by content header
	 * Intended to be used once total fileSize is determined
	 */
	protected void updatedDelegateWithPercentComplete(long currentValue, int totalValue){
		// For example, 4096 of 16384 gives (4096 / 16384) * 100 = 25. This checks only the
		// reference; the inner overload checks the referent.
		if(_delegate != null) updatedDelegateWithPercentComplete((int)(((float)currentValue / (float)totalValue) * 100f));
	}

	protected void updatedDelegateWithPercentComplete(int percentComplete){
		if(getDelegate() != null) getDelegate().processDidUpdateToPercentComplete(percentComplete);
	}

	protected void updatedDelegateWithProcessComplete(){
		if(getDelegate() != null) getDelegate().processDidComplete(this);
	}

	protected void updatedDelegateWithError(Exception e){
		// A null exception is reported with a fixed fallback message.
		if(getDelegate() != null) getDelegate().processDidError(e != null ? e.getLocalizedMessage() : "Exception downloading file", e);
	}
	
	/**
	 * Once set, the flag makes any later downloadFile skip reading and report the download as
	 * stopped.
	 */
	public boolean isStopped(){
		return _stop.get();
	}
	
	public void stop(){
		_stop.set(true);
	}
	
}
