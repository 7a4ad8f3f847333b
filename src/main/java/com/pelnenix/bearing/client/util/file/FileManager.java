package com.pelnenix.bearing.client.util.file;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * A FileManager Singleton.
 * 
 *
 */
public class FileManager {
	// Fields -----------------------------------------------------------------------------------------
	private static FileManager instance;
	private static final String TAG = FileManager.class.getSimpleName();
	
	final int SIXTY_FOUR_K_BYTES = 65536;
	final long MIN_FILE_SIZE_FOR_UPDATES = (1024 * 1024);
	
	private boolean _externalStorageAvailable = false;
	private boolean _externalStorageWriteable = false;
	
	// Constructors  ----------------------------------------------------------------------------------
	/*
	 * Private constructor to prevent instantiation or the need for external calls to private 
	 * helper methods.
	 */
	private FileManager() {
		// The storage state is captured once when the singleton is built in the static
		// initializer. Call checkExternalStorage again to pick up a later mount or unmount.
		checkExternalStorage();
	}

	// Initialization  --------------------------------------------------------------------------------	
	
	private static void initializeClass() {
		// Setup the singleton instance for this class
		if(instance == null) {
			instance = new FileManager();
		}
	}
	
	static { initializeClass(); }

	// Singleton Methods ------------------------------------------------------------------------------
	
	public static FileManager getInstance() {
		return instance;
	}
	
	// Public Member Functions ------------------------------------------------------------------------
	
	public boolean getExternalStorageAvailable() {
		return _externalStorageAvailable;
	}

	public void checkExternalStorage() {
		String state = Environment.getExternalStorageState();

		// A read-only mount still counts as available, so storage paths may point at media that
		// cannot be written.
		switch (state) {
		case Environment.MEDIA_MOUNTED:
			// We can read and write the media
			_externalStorageWriteable = true;
			_externalStorageAvailable = true;
			break;
		case Environment.MEDIA_MOUNTED_READ_ONLY:
			// We can only read the media
			_externalStorageAvailable = true;
			_externalStorageWriteable = false;
			break;
		default:
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			_externalStorageWriteable = false;
			_externalStorageAvailable = false;
			break;
		}

	}

	public String unzipZipArchiveFromPathToPath(String   fromZipFilePath,
													String   toFolderPath,
													boolean  overwriteExisting) {	
		return unzipZipArchiveFromPathToPath(fromZipFilePath, toFolderPath, overwriteExisting, null);
	}
	
	/**
	 * Generic unzip a zip file and return the filename for the last extracted file.
	 * 
	 * @param fromZipFilePath The full path to the zip file to unzip.
	 * @param toFolderPath    The full path to the folder where the unzipped contents should be placed.
	 *                        The zipped file folder structure will be maintained
	 * @param overwriteExisting Whether to overwrite anything that may already exist at the toFolderPath target.
	 * @param delegate 			Delegate to notify with events as extraction progresses; can be null
	 * 
	 * @return {@link String} Filename of the last file extracted from the zip archive
	 */
	public String unzipZipArchiveFromPathToPath(String   fromZipFilePath,
													String   toFolderPath,
													boolean  overwriteExisting,
													ILongRunningProcessDelegate delegate) {	
		return this.unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, 
																	toFolderPath, 
																	null, 
																	overwriteExisting, 
																	delegate);
	}

	public String unzipZipArchiveFromPathToPathWithTargetFilename(String fromZipFilePath, 
                                                                    String toFolderPath, 
                                                                    String targetFilename) {                                                   
        return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath, targetFilename, false);
    }
	
	public String unzipZipArchiveFromPathToPathWithTargetFilename(String   fromZipFilePath, 
			                                                        String   toFolderPath, 
			                                                        String   targetFilename,
			                                                        boolean  overwriteExisting) {		
		return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath, targetFilename, overwriteExisting, null);
	}

    /**
     * Generic unzip a zip file with a supplied file name to use when outputting the unzipped contents. Warning: If the
     * zip file has more than one file inside of it when unzipped the filename will only be applied to the first file.
     * 
     * @param fromZipFilePath The full path to the zip file to unzip.
     * @param toFolderPath    The full path to the folder where the unzipped contents should be placed.
     *                        The zipped file folder structure will be maintained
     * @param targetFilename  The filename to use when outputting the unzipped contents
     * @param overwriteExisting Whether to overwrite anything that may already exist at the toFolderPath target.
     * @param delegate 			Delegate to notify with events as extraction progresses
     * 
     * @return {@link String}  Filename of the last file extracted from the archive
     */
	public String unzipZipArchiveFromPathToPathWithTargetFilename(	String   	fromZipFilePath, 
			                                                        		String    	toFolderPath, 
			                                                        		String    	targetFilename,
			                                                        		boolean   	overwriteExisting,
			                                                        		ILongRunningProcessDelegate delegate) {
		
		// Chooses the reader by where the archive lives. Assets can only be streamed, while
		// filesystem archives are opened with ZipFile so the number of entries is known up front.
		return fileExistsAtBundlePath(fromZipFilePath) ?
			this.unzipBundledZipArchive(fromZipFilePath, toFolderPath, targetFilename, overwriteExisting, delegate) :
			this.unzipFilesystemZipArchive(fromZipFilePath, toFolderPath, targetFilename, overwriteExisting, delegate);
	}
	
	protected ZipInputStream getZipInputStream(String path) throws IOException {
		ZipInputStream zipStream;
		if (fileExistsAtBundlePath(path)) {
			Context ctx = ApplicationDelegate.getContext();
			zipStream = new ZipInputStream(new BufferedInputStream(ctx.getAssets().open(path)));
		} else {
			zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
		}
		return zipStream;
	}

	/**
	 * Unzip zip archive that exists on the filesystem
	 * @param fromZipFilePath
	 * @param toFolderPath
	 * @param targetFilename
	 * @param overWriteExisting
	 * @param delegate
	 * @return last file name found in archive
	 */
	private String unzipFilesystemZipArchive(String 		fromZipFilePath,
														String 		toFolderPath, 
														String 		targetFilename,
														boolean 	overWriteExisting,
														ILongRunningProcessDelegate delegate) {
		String outfileName = null;
		int   writeCount   = 0;
		
		if(fromZipFilePath == null || toFolderPath == null) {
			return outfileName;
		}
		
		// If the delegate is not null, notify it that we're starting...
		if (delegate != null) {
			delegate.processDidUpdateToPercentComplete(0);
		}
		
		InputStream is = null;
		OutputStream os = null;
		ZipFile zip = null;
		
		try {
		    zip = new ZipFile(fromZipFilePath); 
		    int numberOfEntries = zip.size();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			ZipEntry entry = null;			
		    
		    while(entries.hasMoreElements()) {
		        entry = ((ZipEntry)entries.nextElement());
		        long fileSize = entry.getSize();
		        
		        // The target name is used only when the archive holds exactly one entry. Otherwise
		        // the entry's own path is kept, so the folder structure is preserved.
		        if (numberOfEntries == 1 && targetFilename != null) {
		        	outfileName = targetFilename;
		        } else {
		        	outfileName = entry.getName();		        	
		        }

		        // Get a File representation of where we intend to output the unzipped file
		        File outFile = new File(toFolderPath, outfileName);
		        ensureInsideFolder(toFolderPath, outFile);
                
		        if(entry.isDirectory()) {
	                String outputPathToCreate = StringUtility.stringByAddingPathComponent(toFolderPath, outfileName);
	                
	                File outputPath = new File(outputPathToCreate);

	                if ((!outputPath.exists() || overWriteExisting) && !outputPath.isDirectory()) {
	                	outputPath.mkdirs();
	                }

	                continue;
	            }
		        
		        outFile.getParentFile().mkdirs();
		        
		        if (overWriteExisting) {
		        	outFile.delete();
		        }
		        
		        // A failed createNewFile is only logged. The FileOutputStream below still opens
		        // and truncates an existing file.
		        if (!outFile.createNewFile()) {
		        	CCLogger.error(getClass(), null, "failed to create output file.  Does it exist already?");
		        }
		        
		        is = zip.getInputStream(entry);					
				os = new FileOutputStream(outFile);	
				
				byte[] buf = new byte[4096];
				long fileBytesWritten = 0;
				int bufStatus = 0;
				while((bufStatus = is.read(buf)) != -1) {
					fileBytesWritten += bufStatus;
					os.write(buf, 0 , bufStatus);
					
					// If we are dealing with a lot of data, and there is a delegate assigned, update periodically
					if (numberOfEntries == 1 &&
					    fileSize > MIN_FILE_SIZE_FOR_UPDATES &&
					    delegate != null &&
					    fileBytesWritten % SIXTY_FOUR_K_BYTES == 0) {
						// Worked example for a 2097152-byte entry: after 65536 bytes, 100 * 65536
						// / 2097152 = 3.125, which rounds up to 4 percent.
						int percentComplete = (int)Math.ceil(100*((float)fileBytesWritten / fileSize));
								
						delegate.processDidUpdateToPercentComplete(percentComplete);
					}
				}
				
				is.close();
				os.close();
				
				// Update the delegate as we go along; this will ensure it is informed about files with multiple
				// entries and about files with only one entry that is smaller than 1MB in size.
				writeCount++;
				if (delegate != null) {
					updateDelegate(delegate, writeCount, numberOfEntries);
				}
		    }		    
		} 
		catch(Exception e) {
			CCLogger.error(TAG, "unzipFilesystemZipArchive", String.format("Error - failed to unpack file. fromZipFilePath = %s, toFolderPath = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s", fromZipFilePath, toFolderPath, targetFilename, overWriteExisting, delegate, e.getLocalizedMessage()), e);
			
			// Notify delegate of error...
			if (delegate != null) {
				delegate.processDidUpdateToPercentComplete(100);
				delegate.processDidError(String.format("Error unpacking file %s", fromZipFilePath), e);
			}
			
			// Null out the file name because of an error...
			outfileName = null;
			return outfileName;
		} 
		finally {
			// Close all the things!
			try{
				if(is != null) { is.close(); }
				if(os != null) { os.close(); }
				if(zip != null) { zip.close(); }
			} catch(IOException ioe) {
				CCLogger.error(TAG, "unzipFilesystemZipArchive", "failed to close InputStream, OutputStream, or ZipFile");
			}
		}
		
		// Notify delegate that we're done...
		if (delegate != null) {
			delegate.processDidUpdateToPercentComplete(100);
			delegate.processDidComplete(this);
		}
		
		return outfileName;
	}
	
	/**
	 * Unzip zip archive that exists in the APK
	 * @param fromZipFilePath
	 * @param toFolderPath
	 * @param targetFilename
	 * @param overwriteExisting
	 * @param delegate
	 * @return last file name found in archive
	 */
	private String unzipBundledZipArchive (String 	fromZipFilePath, 
														String 	toFolderPath, 
														String 	targetFilename,
														boolean overwriteExisting,
														ILongRunningProcessDelegate delegate) {
		String outfileName = null;
		if(fromZipFilePath == null || toFolderPath == null) {
			return outfileName;
		}
		
		// Notify delegate that we're starting
		if (delegate != null) {
			delegate.processDidUpdateToPercentComplete(0);
		}
		
		try {
			ZipInputStream zis;
			zis = getZipInputStream(fromZipFilePath);
			// zis is never null at this point because getZipInputStream either returns a stream or
			// throws. So this flag starts true and is cleared once a non-null targetFilename has
			// named the first file entry in the archive.
			boolean isSingleFile = zis!=null;
			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {

				long fileSize = ze.getSize();
				
				if (isSingleFile && targetFilename != null && !ze.isDirectory()) {
					outfileName = targetFilename;
					isSingleFile = false;
				} else {
					outfileName = ze.getName();
				}
				
				File outFile = new File(toFolderPath, outfileName);
				ensureInsideFolder(toFolderPath, outFile);

				if(ze.isDirectory()) {
					String outputPathToCreate = StringUtility.stringByAddingPathComponent(toFolderPath, outfileName);
					File outputPath = new File(outputPathToCreate);

					if ((!outputPath.exists() || overwriteExisting) && !outputPath.isDirectory()) {
						outputPath.mkdirs();
					}

					continue;
				}

				outFile.getParentFile().mkdirs();
				
				// If overwrite is true, and the file exists, delete it...
				if (overwriteExisting) {
					outFile.delete();
				}
				
				if(!outFile.createNewFile()) {
					CCLogger.error(TAG, "unzipBundledZipArchive", 
							String.format("Error - failed to create output file.  Does it exist already?. outFile = %s", outFile));
				}
				OutputStream fout = new FileOutputStream(outFile);    

				int bytesRead = 0;
				int streamedBytes;
				byte[] buffer = new byte[32*1024];         
				// A read of 0 also ends the loop, as well as -1.
				while ((streamedBytes = zis.read(buffer)) > 0) {
					fout.write(buffer, 0, streamedBytes);
					
					// If you have been passed an ILongRunningProcessDelegate to use to update status, and you think this is a file for a big event that you
					// would want to notify about status, then notify.
					if (delegate != null && fileSize > MIN_FILE_SIZE_FOR_UPDATES) {
						bytesRead += streamedBytes;
						
						// The same 64 KB-multiple test as in the filesystem path. With the 32 KB
						// buffer, the first report comes after two full reads.
						if (bytesRead % SIXTY_FOUR_K_BYTES == 0) {
							int percentComplete = (int)Math.ceil(100*((float)bytesRead / fileSize));
							
							delegate.processDidUpdateToPercentComplete(percentComplete);
						}
					}
				}    						
				fout.close();        
			}             
			zis.close();
		}
		catch(IOException ioe) {
			CCLogger.error(TAG, "unzipBundledZipArchive", 
								String.format("Error unzipping file. fromZipFilePath = %s, toFolderPath = %s, " +
											  "outFileName = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s", 
											  fromZipFilePath, toFolderPath, 
											  outfileName, targetFilename, overwriteExisting, delegate, ioe.getLocalizedMessage()), ioe);
			if (delegate != null) {
				delegate.processDidUpdateToPercentComplete(100);
				delegate.processDidError(String.format("Error unpacking file %s", fromZipFilePath), ioe);
			}
			return null;
		}
		catch(NullPointerException ne) {
			CCLogger.error(TAG, "unzipBundledZipArchive", 
								String.format("Error unzipping file. fromZipFilePath = %s, toFolderPath = %s, " +
									  		  "outFileName = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s",
									  		  fromZipFilePath, toFolderPath, 
									  		  outfileName, targetFilename, overwriteExisting, delegate, ne.getLocalizedMessage()), ne);
		}
		
		// Notify delegate that we are DONE!
		if (delegate != null) {
			delegate.processDidUpdateToPercentComplete(100);
			delegate.processDidComplete(this);
		}
		
		return outfileName;
	}
	
	/**
	 * Rejects any entry whose canonical path falls outside the target folder, such as a name like
	 * "../x" or an absolute path. Any IOException thrown here aborts the whole unzip through the
	 * caller's catch block.
	 */
	private static void ensureInsideFolder(String folderPath, File file) throws IOException {
		String base = new File(folderPath, "").getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator is appended so that a sibling folder with a shared prefix is not accepted.
		// With base "/data/a", the target "/data/ab/x" fails because the prefix checked is
		// "/data/a/".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// The base folder itself counts as inside, so a directory entry that resolves to the
		// target folder is allowed.
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target folder: " + file);
		}
	}

	/**
	 * Percentage of entries finished, rounded up. For example, 3 of 4 entries gives 75, and 1 of 3
	 * gives ceil(33.33) = 34.
	 */
	private void updateDelegate(ILongRunningProcessDelegate delegate, int writeCount, int numberOfEntries) {
		float fraction = (float)writeCount / (float)numberOfEntries;
		int percentComplete = (int)Math.ceil(100 * fraction);
		delegate.processDidUpdateToPercentComplete(percentComplete);	
	}
	
	public static boolean copy(String fromFile, String toFile) throws IOException
	{
		File from = new File(fromFile);
		File to = new File(toFile);


		// copy reports true only when at least one byte was copied. An empty source file, a
		// directory source, or a missing source all give false.
		int n = copy(from, to);

		if (n > 0)
		{
			return true;
		}

		return false;
	}

	@SuppressWarnings("resource")
	public static int copy(File fromFile, File toFile) throws IOException
	{

		int count = 0;
		FileInputStream fis = null;
		boolean fisOpened = false;
		FileOutputStream fos = null;
		boolean fosOpened = false;

		if (fromFile != null && toFile != null && fromFile.exists())
		{
			try
			{	
				String to = toFile.getPath();
				String outfileName = toFile.getName();
				// Creating toFile as a directory and then deleting it leaves its parent
				// directories in place, so the output stream can be opened.
				toFile.mkdirs();
				toFile.delete();

				// For a directory source, nothing is copied and 0 is returned, after trying to
				// create a folder named after toFile inside toFile's own path.
				if(fromFile.isDirectory()) {
					String outputPathToCreate = StringUtility.stringByAddingPathComponent(to, outfileName);
					File outputPath = new File(outputPathToCreate);

					if ((!outputPath.exists()) && !outputPath.mkdirs()) {
						CCLogger.error(TAG, "copy", "FileManager failed to make output path directory");
					} 

					return count;
				} 

				fos = new FileOutputStream(toFile);
				fosOpened = true;

				fis = new FileInputStream(fromFile);
				fisOpened = true;

				byte[] buff = new byte[(int) Math.ceil(16384)];
				int len = 0;

				while ((len = fis.read(buff, 0, buff.length)) > 0)
				{
					count += len;
					fos.write(buff, 0, len);
				}

				fos.flush();
			}
			catch (IOException e)
			{
				CCLogger.error(TAG, "copy", String.format("Error copying file. fromFile = %s, toFile = %s. Error message = %s", fromFile, toFile, e.getLocalizedMessage()), e);

				// A partial output file is removed before the exception is rethrown to the caller.
				if (toFile != null && toFile.exists())
				{
					toFile.delete();
				}

				throw e;
			}
			finally
			{
				try
				{
					if (fosOpened && fos != null)
					{
						fos.close();
					}

					if (fisOpened && fis != null)
					{
						fis.close();
					}
				}
				catch (IOException e) { }
			}
		}

		return count;
	}

	/**
	 * Recurses through the tree. mkdir creates only one level, so the target's parent must already
	 * exist.
	 */
	public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation) throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i=0; i<sourceLocation.listFiles().length; i++) {
				copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	/**
	 *
	 * @param fromFile
	 * @param toFile
	 * @throws IOException
	 *
	 * Copy a file from the application's bundle (assets) to the internal or external disk.
	 */
	public static void copyFromBundle(String fromFile, String toFile) throws IOException
	{
		Context ctx = ApplicationDelegate.getContext();
		// The streams are not closed if a read or write throws partway through.
		InputStream myInput = ctx.getAssets().open(fromFile);
		OutputStream myOutput = new FileOutputStream(toFile);

		byte[] buffer = new byte[16 * 1024];
		int length;
		while ((length = myInput.read(buffer)) > 0)
		{
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();                
	}

	public static String getAppInternalStorageRoot() {
		Context ctx = ApplicationDelegate.getContext();
		return ctx.getApplicationInfo().dataDir;
	}

	public static String getAppSDCardRoot() {
		return Environment.getExternalStorageDirectory().toString() + getAppDataLocalSubdir();		
	}

	public static String getAppDataLocalSubdir() {
		return "/Android/data/" + ApplicationDelegate.getContext().getPackageName();
	}

	/**
	 *
	 * @return the absolute path of the directory for an app's binary assets.
	 */
	public static String getAssetAbsolutePath()
	{
		String toReturn = getAppAbsoluteStoragePath();
		return toReturn + "/assets/";   
	}

    public static String getAppAbsoluteStoragePath()
    {
        String toReturn = null;
        // The root depends on the cached availability flag, so paths built before and after a
        // state change can differ.
        if (FileManager.getInstance().getExternalStorageAvailable())
        {
            toReturn = getAppSDCardRoot();

        }
        else
        {
            toReturn = getAppInternalStorageRoot();
        }

        return toReturn;
    }

	public static String getEventAssetAbsolutePath(String oid)
	{
		return StringUtility.stringByAddingPathComponent(getAssetAbsolutePath(), "events/" + oid + "/");
	}	

	public static String getEventAssetAbsolutePath()
	{
		// Uses whichever event is currently selected, so the result changes when the selection
		// changes.
		return StringUtility.stringByAddingPathComponent(getAssetAbsolutePath(), "events/" + Event.getSelectedEventOid() + "/");
	}

    static File getTempAbsoluteDir() {
        // Falls back to internal cache when external cache storage is not available.
        File dir = ApplicationDelegate.getContext().getExternalCacheDir();
        if ( dir == null ) {
            dir = ApplicationDelegate.getContext().getCacheDir();
        }
        return dir;
    }

    public static String getTempAbsolutePath() {
        File dir = getTempAbsoluteDir();
		// The "tmp" subfolder is not created here.
		return dir.getAbsoluteFile() + "/tmp/";
	}
	
	public static boolean isBundlePath(String pathToCheck)
	{
		// Any path outside the app's storage root is treated as a bundle (asset) path
		boolean toReturn = false;
		if (pathToCheck != null)
		{
			String internalDataPath = getAppAbsoluteStoragePath();
			// This is a plain string prefix test against the storage root chosen at this moment.
			// That root moves between external and internal storage when the availability flag
			// changes.
			if( !pathToCheck.startsWith(internalDataPath) ) {
				toReturn = true;
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Only paths outside the app storage root are looked up in the APK assets. A filesystem path
	 * under the root always returns false here without being opened.
	 */
	public static boolean fileExistsAtBundlePath(String bundlePath)
	{
		boolean toReturn = false;
		
		if (isBundlePath(bundlePath))
		{
			InputStream inStream = null;
			boolean inStreamOpened = false;
			
		    try
		    {
		    	inStream = ApplicationDelegate.getContext().getAssets().open(bundlePath);
		    	inStreamOpened = true;
		    	
		    	toReturn = (inStream != null);
		    }
		    catch (IOException e)
		    {
		    	CCLogger.warn("FileManager:fileExistsAtBundlePath failed to open " + bundlePath);
		    }
		    finally 
		    {
		    	if (inStreamOpened && inStream != null)
		    	{
		    		try
		    		{
		    			inStream.close();
		    		}
		    		catch (IOException e) 
		    		{
		    			CCLogger.error("FileManager:encountered exception while tyring to close input stream. " + e.getMessage());
		    		}
		    	}
		    }
		}
		
		return toReturn;
	}
	
	public static boolean deletePath(String path)
	{
		CCLogger.warn(TAG, "deletePath", "deleting " + path);
		return deletePath(new File(path));
	}
	
	public static boolean deletePath(File path)
	{
		boolean toReturn = false;
		
		if (path.isDirectory())
		{
			String[] children = path.list();
			// Deletion stops at the first child that cannot be deleted and returns false. Children
			// already removed stay removed.
			for (String child : children)
			{
				boolean success = deletePath(new File(path, child));
				if (!success)
				{
					return toReturn;
				}
			}
		}
		
		toReturn = path.delete();
		
		return toReturn;
	}
	
	public String directoryForFile(String fileNameFullPath)
	{
		String toReturn = null;
		
		if (fileNameFullPath != null)
		{
			// Only '/' counts as a separator. "/a/b.txt" gives "/a", "b.txt" gives null, and
			// "/b.txt" gives an empty string.
			int lastSlashIndex = fileNameFullPath.lastIndexOf('/');
			if (lastSlashIndex != -1)
			{
				toReturn = fileNameFullPath.substring(0, lastSlashIndex);
			}
		}
		
		return toReturn;
	}
	
	public boolean ensureDirectoryExistsForFile(String fileNameFullPath)
	{
		boolean toReturn = false;
		
		if (fileNameFullPath != null)
		{
			String directoryName = directoryForFile(fileNameFullPath);
			File directory = null;
			
			if (directoryName != null)
			{
				directory = new File(directoryName);
			}
			
			// Returns true if the folder already exists or was created. A bare file name with no
			// slash gives false.
			toReturn = (directory != null && directory.exists());
			
			if (!toReturn && directory != null)
			{
				toReturn = directory.mkdirs();
			}
		}
		
		return toReturn;
	}
	
	public boolean moveFileSafely(String fromFullPath, String toFullPath)
	{
		boolean toReturn = false;
		
		if (fromFullPath != null && toFullPath != null)
		{
			File fromFile = new File(fromFullPath);
			if (!fromFile.exists())
			{
				return toReturn;
			}
			
			File toFile = new File(toFullPath);
			// The existing destination is moved aside to a ".bak" file. It is deleted after a
			// successful move, or renamed back if the move fails.
			File toFileBak = new File(toFullPath + ".bak");
			
			boolean backupFileExists = false;
			
			if (toFile.exists())
			{
				backupFileExists = toFile.renameTo(toFileBak);
			}
			
			// mkdirs creates the destination and any missing parents as directories. The
			// destination directory itself is then removed so the rename can take its place. If
			// mkdirs reports false, no move is attempted and false is returned.
			toReturn = toFile.mkdirs();
			
			if (toReturn)
			{
				if (toFile.exists() && toFile.isDirectory())
				{
					boolean fileDeleted = toFile.delete();
					if (!fileDeleted)
					{
						CCLogger.error("FileManager:moveFileSafely failed to delete file that was found to be directory");
					}
				}
				
				if (toReturn)
				{
					toReturn = fromFile.renameTo(toFile);
					if (!toReturn)
					{
						CCLogger.error(TAG, "moveFileSafely: ", String.format("failed to move from %s to %s", fromFile, toFile));
					}
				}	
				
				if (toReturn)
				{
					if (toFileBak.isDirectory())
					{
						deleteDirectory(toFileBak);
					}
					else
					{
						if (backupFileExists)
						{
							boolean deleted = toFileBak.delete();
							if (!deleted)
							{
								CCLogger.error("FileManager failed to delete backup file");
							}
						}
					}
				}
				else
				{
					if (backupFileExists)
					{
						boolean toFileRenamed = toFileBak.renameTo(toFile);
						if (!toFileRenamed)
						{
							CCLogger.error("FileManager failed to rename backup file");
						}
					}
				}
			}
			
		}
		
		return toReturn;
	}	

	public boolean deleteDirectory(File path) {
		if (path == null) {
			return false;
		}

		if (path.exists()) {

			File[] files = path.listFiles();

			if(files == null) {
				// listFiles returns null when the path is not a listable directory. In that case
				// the path is renamed to a timestamped name and deleted directly.
				File to = new File(path.getAbsolutePath() + System.currentTimeMillis());
				path.renameTo(to);

				return to.delete();
			}

			for (File file: files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					boolean deleted = file.delete();
					if (!deleted)
					{
						CCLogger.error("FileManager failed to delete files in directory at path " + path.getAbsolutePath());
					}
				}
			}
		}

		// The path is renamed to a unique timestamped name before deletion. The return value
		// reflects deleting the renamed path, so a failed rename yields false.
		File to = new File(path.getAbsolutePath() + System.currentTimeMillis());
		path.renameTo(to);

		return to.delete();
	}

	public boolean pathHasFreeSpace(String path) {
		boolean hasSpace;

		File testPath = new File(path);
		if (testPath.exists()) {
			StatFs stats = new StatFs(path);

			long blockSize = stats.getBlockSize();
			long blocksAvailable = stats.getAvailableBlocks();

			// Integer division truncates to whole megabytes, so more than 1 MB really means at
			// least 2 MB free. For example, 1.9 MB truncates to 1 and gives false. A path that
			// does not exist is reported as having no space.
			long mbAvailable = (blockSize * blocksAvailable) / 1048576;
			hasSpace = (mbAvailable > 1);
		} else {
			hasSpace = false;
		}

		return (hasSpace);
	}

}
