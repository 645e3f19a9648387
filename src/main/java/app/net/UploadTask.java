/*
 * One upload tracked in S3Uploader's pending list, with the service entry needed to cancel it or
 * make it public.
 */
package app.net;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;

import app.json.SafeJsonObject;

public class UploadTask {
	public String bucket;
	public String key;
	public String filePath;
	public String fileName;
	/**
	 * Transfer id from TransferObserver.getId(); findUpload and removeUpload match on it.
	 */
	public int uploadId;
	public TransferObserver observer;
	public UploadListener listener;
	public String extra;
	public SafeJsonObject service;
	
	public UploadTask(String bucket, String key, String filePath, String fileName, String extra, UploadListener listener) {
		this.bucket = bucket;
		this.key = key;
		this.filePath = filePath;
		this.fileName = fileName;
		this.listener = listener;
		this.extra = extra;
	} 
}
