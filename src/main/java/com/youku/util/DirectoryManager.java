/*
 * Returns the path up to its last slash, e.g. "/a/b.mp4" gives "/a".
 */
package com.youku.util;

public class DirectoryManager {
	public static String getLastdirectory(String mPath){
		int location = mPath.lastIndexOf('/');
		return mPath.substring(0,location);
	}
}
