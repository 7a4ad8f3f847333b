package com.pelnenix.bearing.client.util.file;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Static utility class for all filesystem-related functions.
 * these dovetail the FileManager class.
 *
 *
 ***/
public abstract class FilesystemUtil {

    public static final String TAG = FilesystemUtil.class.getSimpleName();

    /**
     * Uses the bucket prefix by default, unlike fileExists(String), which passes false.
     */
    public static String getFullLocalPathFor(String partialOrFullUrl) {
        return getFullLocalPathFor(partialOrFullUrl, true);
    }

    /**
     * This method returns the full local path to a particular asset for a relative URL
     * <p/>
     * Example:
     * presentations/41_jpg
     * turns into
     * <assetAbsolutePath>/<bucketPrefix>presentations/41_jpg
     *
     * @return The full local path to the actual resource
     */
    public static String getFullLocalPathFor(String partialOrFullUrl, boolean shouldApplyStagingComponent) {
        String urlToReturn = partialOrFullUrl;
        if (urlToReturn != null) {
            // A path containing '://' is returned unchanged.
            if (!urlToReturn.contains("://")) {
                // A path that already contains the local asset path is returned unchanged,
                // anything else is treated as relative to the asset path.
                String assetAbsPath = FileManager.getAssetAbsolutePath();
                // A path that already contains the asset root is taken as local, so calling this
                // twice on its own result does not prefix the root again.
                if (!urlToReturn.contains(assetAbsPath)) {
                    // This branch only runs for strings without '://', so stripIllegalCharacters
                    // leaves them as they are here.
                    String s = stripIllegalCharacters(urlToReturn);
                    urlToReturn = stringByTruncatingQueryStringSuffix(s);
                    // remove everything after a question mark

                    // only add the bucket prefix when asked to
                    if (shouldApplyStagingComponent) {
                        urlToReturn = BucketUtil.addBucketPrefixIfNeeded(urlToReturn);
                    }

                    // Joins as root plus path, e.g. "presentations/41_jpg?v=2" becomes
                    // "<assetAbsolutePath>/<bucketPrefix>presentations/41_jpg", with the query
                    // dropped at the step above.
                    urlToReturn = StringUtility.stringByAddingPathComponent(FileManager.getAssetAbsolutePath(), urlToReturn);
                }
            }
        }
        // A null input comes back as null, and full URLs come back unchanged, not as local paths.
        return urlToReturn;
    }

    /**
     * Determines if the file represented by the key/filename exists.
     * NOTE -- the filesystem gets checked, so this is disk I/O.
     * NOTE -- no validation is attempted on the file, which will still exist even if it's empty.
     **/
    public static boolean fileExists(String fullOrRelativeFileName) {
        return fileExists(fullOrRelativeFileName, false);
    }

    /**
     * @param fullOrRelativeFileName
     * @param shouldApplyStagingComponent flag to identify if we should use the Bucket component (e.g. /asset_guid/0/) or not (e.g. /asset_guid/)
     * @return boolean indicating if fullOrRelativeFileName exists or not
     */
    public static boolean fileExists(String fullOrRelativeFileName, boolean shouldApplyStagingComponent) {
        // A null name yields a null path, so the check below makes null input report false.
        String pathToOpen = getFullLocalPathFor(fullOrRelativeFileName, shouldApplyStagingComponent);

        if (pathToOpen == null) {
            return false;
        }

        File file = new File(pathToOpen);
        return file.exists();
    }

    /**
     * Sanitize a web-based file path so that it does not contain any characters or sequences that are
     * deemed unsuitable for the local filesystem. Handles the following cases:
     * <ul>
     *     <li>-> http(s)://host/my_path -> host/my_path</li>
     *     <li>-> some key on the local filesystem -> some key on the local filesystem (whewww)</li>
     *     <li>-> x://y/z -> y/z</li>
     *     <li>some_path?blerg=3 -> some_path</li>
     * </ul>
     *
     * If you pass it garbage, it will return garbage
     *
     * @param urlPath is a full url path or a partial /some/internal/format
     * @return a non-garbage, non-illegal filesystem path
     */
    public static String sanitizeWebPath(final String urlPath) {
        if (urlPath == null) {
            return null;
        }

        // The order matters: the scheme is cut first, so stripIllegalCharacters only sees a second
        // '://' if one was nested in the rest of the URL.
        String stripped = FilesystemUtil.stripWebIdentifier(urlPath);
        stripped = FilesystemUtil.stripIllegalCharacters(stripped);
        stripped = FilesystemUtil.stringByTruncatingQueryStringSuffix(stripped);

        return stripped;
    }

    /**
     * Removes the beginning half of a web-based resource (e.g. http://)
     *
     * @param urlPath a partial or full url
     * @return the rest of the url
     */
    public static String stripWebIdentifier(String urlPath) {
        if (urlPath == null) {
            urlPath = null;
        }
        else if (urlPath.contains("://")) {
            // only touch it if it has a '://' in it. The '/' should remain
            urlPath = urlPath.substring(urlPath.indexOf("://") + "://".length());
        }
        return urlPath;
    }

    /**
     * For paths containing '://', replaces it with '/', replaces %20 with '_' and removes %
     *
     * @return a web path
     */
    static String stripIllegalCharacters(String path) {
        if (path == null) {
            path = null;
        }
        else if (path.contains("://")) {
            // The %20 and % replacements only apply to paths that contained '://'; other paths
            // keep their '%' characters.
            path = path.replace("://", "/");
            path = path.replace("%20", "_");
            path = path.replace("%", "");
        }
        return path;
    }

    /**
     * internal helper, try to get a fname from a (possibly full) path
     * - gets rid of query string stuff. 'this.jpg?foo' -> 'this.jpg'
     *
     * @param fullOrRelativePath
     * @return given string minus anything after a '?'
     */
    public static String stringByTruncatingQueryStringSuffix(String fullOrRelativePath) {
        String result = fullOrRelativePath;
        if (fullOrRelativePath == null) {
            result = null;
        }
        else {
            // Split takes a regex, so '?' must be escaped. "a.jpg?x?y" gives "a.jpg". A string
            // that is only "?" splits to an empty array, and then the input is returned unchanged.
            String[] urlComponents = fullOrRelativePath.split("\\?");
            if (urlComponents != null && urlComponents.length > 0) {
                result = urlComponents[0];
            }
        }

        return result;
    }

    /**
     * saves the given bytestream to disk with the given key.  returns
     * the full file location back so you can work with it with other
     * filesystem utils.
     *
     * @param data     the bytestream to save
     * @param fullFileName a full path on the local filesystem
     * @return the key, or null if there was a problem
     */
    public static String saveDataToFile(byte[] data, String fullFileName) {
        if (fullFileName == null || data == null) {
            return null;
        }

        FileOutputStream ops = null;
        try {
            // Parent directories are created first so the stream below can open the file.
            FileManager.getInstance().ensureDirectoryExistsForFile(fullFileName);
            File theFile = new File(fullFileName);
            if (!theFile.exists()) {
                boolean success = theFile.createNewFile();
                // A failed create is only logged, and the write is still tried. A real failure
                // then surfaces as an IOException from the stream.
                if (!success) {
                    CCLogger.error("failed to create file " + theFile.toString());
                }
            }

            // The stream truncates any existing file, so the new data replaces the old content
            // fully.
            ops = new FileOutputStream(theFile);
            ops.write(data);
        }
        catch (final IOException | SecurityException e) {
            CCLogger.warn(FilesystemUtil.class, "saveDataToFile",
                    String.format("encountered %s for file %s: %s", e.getClass().getSimpleName(),
                            fullFileName, e.getMessage()));
            // Null return tells callers the write failed. A partly written file may remain on
            // disk.
            fullFileName = null;
        }
        finally {
            if (ops != null) {
                try {
                    // Close failures are ignored, so the returned path doesn't prove the data was
                    // flushed.
                    ops.close();
                }
                catch (final Throwable e) {

                }
            }
        }

        return fullFileName;
    }

    /**
     * Read the contents of a file and return them
     *
     * @param fullFileName the full path of a file
     * @return the file's bytes, or null if the file doesn't exist
     */
    public static byte[] readDataFromFile(String fullFileName) {
        if (fullFileName == null) {
            return null;
        }

        byte[] toReturn = null;

        FileInputStream fis = null;
        try {
            File fconn = new File(fullFileName);
            if (!fconn.exists()) {
                return null;
            }

            // The cast to int wraps for files of 2 GB or more. File.length returns 0 for missing
            // or unreadable files, never -1, so this check does not catch those cases.
            int fileSize = (int) fconn.length();
            if (fileSize == -1) {
                return null;
            }

            fis = new FileInputStream(fconn);
            toReturn = new byte[fileSize];
            // Reads until the array is full or the stream ends, and trims the array if the file
            // turned out shorter than its reported length.
            int offset = 0;
            int count;
            while (offset < fileSize && (count = fis.read(toReturn, offset, fileSize - offset)) != -1) {
                offset += count;
            }
            if (offset < fileSize) {
                toReturn = Arrays.copyOf(toReturn, offset);
            }
        }
        catch (final Throwable e) {
            // Any failure is logged and gives back null, or the array allocated so far if the
            // failure came after allocation.
            CCLogger.warn(FilesystemUtil.class, "readDataFromBundle",
                    "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (final Throwable e) {

                }
            }
        }

        return toReturn;
    }

    /**
     * Returns the size in bytes of a file, or of all files below a directory
     */
    public static long getFolderSize(File f) {
        long size = 0;
        if (f != null) {
            if (f.isDirectory()) {
                // listFiles returns null when the directory can't be read, and that directory then
                // adds 0.
                File[] listFiles = f.listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        size += getFolderSize(file);
                    }
                }
            }
            else {
                size = f.length();
            }
        }

        return size;
    }

    /**
     * Deletes the oldest file in a directory
     */
    public static boolean deleteOldest(File d) {
        boolean deleted = false;
        // A null argument throws, unlike getFolderSize. Subdirectories are candidates too, and
        // deleting a non-empty one fails.
        if (d.isDirectory()) {
            File oldest = null;
            File[] listFiles = d.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    // The strict '<' keeps the first file in listing order when times are equal.
                    if (oldest == null || file.lastModified() < oldest.lastModified()) {
                        oldest = file;
                    }
                }
            }
            if (oldest != null) {
                if (oldest.delete()) {
                    deleted = true;
                }
            }
        }

        return deleted;
    }
}
