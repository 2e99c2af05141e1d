package com.motorola.android.hostdeviceagent.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies a file to a new location
     * 
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        /* define if the copy successful */
        boolean rc = false;
        // Returns true only if the bytes transferred equal the source size. A missing source, an
        // uncreatable destination or an IOException gives false. An existing destination is
        // truncated and overwritten.
        if (!sourceFile.exists()) {
            Log.e(TAG, "Source file " + sourceFile.getName() + " doesn't exist");
            return rc;
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            // check if the dest file exist or not
            if (destFile.exists() || destFile.createNewFile()) {
                // Creating new file channels
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                // transferFrom may move fewer bytes than asked, which is why the count is compared
                // with the size.
                if (destination != null && source != null) {
                    // Copying file through file channels
                    long transfernum = destination.transferFrom(source, 0, source.size());
                    long filesize = source.size();
                    if (transfernum == filesize) {
                        rc = true;
                    }
                    source.close();
                    destination.close();
                } else {
                    Log.e(TAG, "Fail to get FileChannel");
                }
            } else {
                Log.e(TAG, "Failed to create dest file " + destFile.getPath());
            }
        } catch (IOException e) {
            Log.e(TAG, "Catch IOException: " + e);
        } finally {
            IOUtilities.closeStream(source);
            IOUtilities.closeStream(destination);
        }
        return rc;
    }

	/**
     * rename a file by adding a sequence number to the end of the file if the
     * file name exists
     * 
     * @param dir the directory where the file locates in
     * @param dstFileName the wanted name of the file
     * 
     * @return the new name of the file
	 */
	public static String getFileName(File dir, String dstFileName) {
		// If the name is taken, tries "a(1).txt", "a(2).txt" and so on for "a.txt" and returns the
		// first free one. The split is at the last dot, so "a.tar.gz" gives "a.tar(1).gz". A name
		// with no dot gives "log(1)".
		final int MAX_SIZE = 999;
		String fileName = dstFileName;
		File newFile = new File(dir, fileName);
		if (newFile.exists()) {
	        // get the file name (without extension)
	        int lastDotIndex = dstFileName.lastIndexOf(".");
	        String nameWithoutExt, extension;
	        if (lastDotIndex != -1) {
	        	nameWithoutExt = dstFileName.substring(0, lastDotIndex);
	        	extension = dstFileName.substring(lastDotIndex);
	        } else {
	        	nameWithoutExt = dstFileName;
	        	extension = "";
	        }
	        // At most 999 tries. If all are taken, the last candidate, "(999)", is returned as it
	        // stands.
	        int i = 0;
	        // add sequence number to the end of file until there is no
			// file with that name
			while (i < MAX_SIZE) {
				i++;
				fileName = nameWithoutExt + "(" + i + ")" + extension;
				newFile = new File(dir, fileName);
				if (!newFile.exists()) {
					break;
				}
			}
		}
		return fileName;
	}
}
