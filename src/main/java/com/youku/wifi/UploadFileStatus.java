/*
 * Mutable record that UHttpServer.getUploadFileStatus fills in on each query, describing the
 * upload in progress.
 */
package com.youku.wifi;

/*上传文件的状态信息,ok:1表示传输中,0表示传输失败,-1表示传输成功,完成.
 * 			index：目前,正在上传文件的索引号index,如果是多个文件,则随着多个文件的
 * 				传送完毕而加1.
 * 		 file_name:现在上传文件的名字
 * 		 percent:文件当前传送进度
 * */

public class UploadFileStatus {
	public String file_name;
	public int index;
	public int ok;
	public int percent;
}
