/*
 * Loads the native uhttpserver library once, when the class is first used, and exposes the
 * server's controls as static native methods: start, stop, file path, upload switch and status
 * query.
 */
package com.youku.wifi;

public class UHttpServer {

	static {
		System.loadLibrary("uhttpserver");
	}

	public native static void startHttpServer() throws IllegalStateException;
	public native static void stopHttpServer() throws IllegalStateException;
	public native static void setDlnaFilePath(String file_path) throws IllegalStateException; 
	public native static void setEnableUpload(int enable) throws IllegalStateException;
	public native static void getUploadFileStatus(UploadFileStatus u) throws IllegalStateException;
}
