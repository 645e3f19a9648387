/*
 * Uploads local files to Amazon S3 through the AWS TransferUtility and reports progress, a public
 * URL or an error to a per-upload listener. Clients are built once per region by createService and
 * cached in configs; getDefaultServiceInfo resolves the us-east-1 entry. uploadFile and
 * uploadToBucket register an UploadTask in the shared pending vector under its transfer id, and
 * the transfer callbacks look the task up there. On completion the object's ACL is set to public
 * read on a separate thread before success is reported.
 */
package app.net;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util.CountingThread;
import app.util2.AppHelper;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class S3Uploader {

	/**
	 * Bucket and key prefixes that UploadHelper combines into object keys; they are public and
	 * mutable, so a change applies to every key built from them afterwards.
	 */
	public static String bucketName = "example-bucket";
	public static String avatarFolder = "avatar";
    public static String backgroundFolder = "background";
    public static String postcardFolder = "postcard";
	public static String recordFolder = "record";
    public static String recordThumbFolder = "recordthumbnail";
	
	static S3Uploader instance;	
	
	/**
	 * Maps a region name to a service entry holding the AmazonS3 client, its TransferUtility and
	 * the serviceInfo it was built from; putSafe takes the value first and the key second.
	 */
	SafeJsonObject configs;
	Context context;
	
	public S3Uploader(Context context) {
		configs = new SafeJsonObject();
				
		this.context = context;
		
		pending = new Vector<UploadTask>(10);
		
		// Creates the SDK's network-loss handler for this context ahead of the first transfer.
		TransferNetworkLossHandler.getInstance(context);
		
		// Builds and caches the us-east-1 client up front, so the first upload finds it ready.
		getDefaultServiceInfo();
	}
	
	public static S3Uploader getInstance() {
		if(instance == null) {
			instance = new S3Uploader(BaseApplication.getInstance());
		}
		
		return instance;
	}

	/**
	 * Uploads still awaiting a terminal state; every read and write synchronizes on the vector
	 * itself, so callers and transfer callbacks see one consistent list.
	 */
	Vector<UploadTask> pending;

	/**
	 * Cancels the transfer when the id is still pending, then drops it; an unknown id or any
	 * exception is silently ignored.
	 */
	public void cancelUpload(int uploadId) {
        try {
            UploadTask task = findUpload(uploadId);
            if(task != null) {
                TransferUtility transferUtility = getTransferUtility(task.service);
                transferUtility.cancel(uploadId);
            }

            removeUpload(uploadId);
        } catch(Throwable e) {

        }
	}

	/**
	 * Runs on a new thread, picks the client whose serviceInfo bucket matches case-insensitively
	 * and deletes the key. The callback gets null on success and the exception message on failure;
	 * when no cached service uses that bucket, nothing is deleted and the callback still receives
	 * null.
	 */
	void deleteObjectAsync(final String bucket, final String path, final DeleteCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
                try {
                    AmazonS3 s3 = null;

                    for (Iterator<String> iter = configs.keys(); iter.hasNext();) {
                        String serviceName = (String) iter.next();
                        SafeJsonObject service = configs.readObject(serviceName);
                        if (!service.hasValue("serviceInfo")) continue;

                        SafeJsonObject serviceInfo = service.readObject("serviceInfo");

                        String currentBucket = serviceInfo.readString("bucket");
                        if(currentBucket.equalsIgnoreCase(bucket)) {
                            s3 = getS3Client(service);
                            break;
                        }
                    }

                    if(s3 != null) {
                        s3.deleteObject(bucket, path);
                    }

                    callback.onDeleted(null);
                } catch (Throwable e) {
                    callback.onDeleted(e.getMessage());
                }
			}
		}).start();
	}

	/**
	 * Takes a service entry from createService, not the inner serviceInfo, and returns its cached
	 * client.
	 */
	AmazonS3 getS3Client(SafeJsonObject serviceInfo) {
		return (AmazonS3)serviceInfo.readRaw("AmazonS3");
	}
	
	/**
	 * Returns the cached us-east-1 service entry, building it from fixed defaults on first use;
	 * the mykara.s3 system property overrides the endpoint, which otherwise is s3.amazonaws.com.
	 */
	SafeJsonObject getDefaultServiceInfo() {
		SafeJsonObject serviceInfo = null;
		
		if(configs.hasValue("us-east-1")) {
			serviceInfo = configs.readObject("us-east-1");
		} else {
			serviceInfo = new SafeJsonObject();
			serviceInfo.putSafe("us-east-1", "region");
			serviceInfo.putSafe("example-bucket", "bucket");
			serviceInfo.putSafe("record", "path");
			serviceInfo.putSafe(System.getProperty("mykara.s3", "s3.amazonaws.com"), "endpoint");
			
			serviceInfo = createService(serviceInfo);			
		}
		
		return serviceInfo;
	}
	
	TransferUtility getTransferUtility(SafeJsonObject serviceInfo) {
		return (TransferUtility)serviceInfo.readRaw("TransferUtility");
	}
	
	/**
	 * Linear scan of pending; returns null once the task has been removed or was never added.
	 */
	UploadTask findUpload(int uploadId) {
		synchronized(this.pending) {
			for(UploadTask task : pending) {
				if(task.uploadId == uploadId) {
					return task;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Entries are cached by region alone, so a later serviceInfo with the same region but another
	 * bucket or endpoint reuses the first client and keeps the first serviceInfo. A new client
	 * takes its credentials from the AAK and ASK config entries, decrypted with
	 * AppHelper.decryptAes.
	 */
	SafeJsonObject createService(SafeJsonObject serviceInfo) {
		String region = serviceInfo.readString("region");
				
		SafeJsonObject service = null;
		if(configs.hasValue(region)) {
			service = configs.readObject(region);
		} else {
			
            String access = AppConfig.getConfigString("AAK", null);
            access = AppHelper.decryptAes(access, AppConfig.keyAlphabet);
            String secret = AppConfig.getConfigString("ASK", null);
            secret = AppHelper.decryptAes(secret, AppConfig.keyAlphabet);

            BasicAWSCredentials credentials = new BasicAWSCredentials(access, secret);
			AmazonS3 s3 = new AmazonS3Client(credentials, Region.getRegion(region));
			s3.setEndpoint(serviceInfo.readString("endpoint"));
            TransferUtility transferUtility = TransferUtility.builder().s3Client(s3).context(context).build();
			
			service = new SafeJsonObject();
			
			service.putSafe(s3, "AmazonS3");
			service.putSafe(transferUtility, "TransferUtility");
			service.putSafe(serviceInfo, "serviceInfo");
			
			configs.putSafe(service, region);
		}
		
		return service;
	}

	/**
	 * Sets the canned PublicRead ACL on the task's bucket and key; a null task throws, and callers
	 * turn that into an error report.
	 */
	void makePublic(UploadTask task) throws Throwable {
		AmazonS3 s3 = getS3Client(task.service);
		s3.setObjectAcl(task.bucket, task.key, CannedAccessControlList.PublicRead);
	}
	
	/**
	 * Removes the first matching task and cancels its transfer while holding the lock; an unknown
	 * id does nothing.
	 */
	void removeUpload(int uploadId) {
		synchronized(this.pending) {
			UploadTask oldTask;
			
			for(int i = 0; i < pending.size(); i++) {
				oldTask = pending.elementAt(i);
				if(oldTask.uploadId == uploadId) {
					pending.removeElementAt(i);
					
					TransferUtility transferUtility = getTransferUtility(oldTask.service);
					transferUtility.cancel(oldTask.uploadId);
					
					break;
				}
			}
		}
	}

	/**
	 * Uploads with the default us-east-1 client whatever bucket is given, and returns the SDK
	 * transfer id that callers pass to cancelUpload. The URL reported on success comes from the
	 * client's getUrl after the object has been made public.
	 */
	public int uploadFile(String bucket, String key, String filePath, final UploadListener listener) throws Throwable {
		SafeJsonObject service = getDefaultServiceInfo();
		
		final UploadTask task = new UploadTask(bucket, key, filePath, filePath, null, listener);
		task.service = service;
		
		// Upload the file to the selected bucket
		try {			
			File file = new File(task.filePath);
			
			final TransferUtility transferUtility = getTransferUtility(service);
			
			final TransferListener transferListener = new TransferListener() {
				@Override
				public void onError(int id, final Exception e) {
					AppHelper.logError("s3 uploader onError: " + e.getMessage());
					
					if(findUpload(id) != null) {
						findUpload(id).listener.onError(id, e.getMessage());
						removeUpload(id);
					}
				}
				
				@Override
				public void onProgressChanged(int id, long current, long max) {
					UploadTask progressTask = findUpload(id);
					if(progressTask != null) {
						progressTask.listener.onProgress(id, current, max);
					}
				}
				
				@Override
				public void onStateChanged(final int id, TransferState state) {
					try {
						AppHelper.logError("s3 uploader state: " + state);
						
						if(state == TransferState.CANCELED) {
							if(findUpload(id) != null) {
								findUpload(id).listener.onError(id, "Upload Cancelled");
								removeUpload(id);
							}
						} else if (state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {
							if(findUpload(id) != null) {
								findUpload(id).listener.onError(id, context.getString(R.string.internet_offline));
								removeUpload(id);
							}
						} else if (state == TransferState.COMPLETED) {
							// setObjectAcl is a blocking network request, so it runs on its own
							// thread; success is sent only after the ACL is set.
							new CountingThread(new Runnable() {
								@Override
								public void run() {
									try {
										UploadTask petTask = findUpload(id);
										makePublic(petTask);
										removeUpload(id);										
										
										String url = getS3Client(petTask.service).getUrl(petTask.bucket, petTask.key).toString();
										listener.onSuccess(id, url);
									} catch(Throwable e) {
										e.printStackTrace();
										removeUpload(id);
										listener.onError(id, "Making public failed!");										
									}
								}
							}).start();
						}
					} catch(Throwable e) {
						AppHelper.logError("s3 uploader remove upload item because of exception");
						e.printStackTrace();
						removeUpload(id);
					}
				}
			};
			
			final TransferObserver observer;
			// Holding the pending lock across upload() and addElement means a callback on another
			// thread waits in findUpload until the task is registered.
			synchronized(this.pending) {
				observer = transferUtility.upload(task.bucket, task.key, file, new ObjectMetadata(), null, transferListener);
				task.uploadId = observer.getId();
				task.observer = observer;
				this.pending.addElement(task);
			}
		} catch (final Throwable e) {
			AppHelper.logError("s3 uploader Exception: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}		 			
		
		return task.uploadId;
	}
	
	/**
	 * Uploads under serviceInfo's path in its bucket, using the region client from createService,
	 * and reports the URL precomputed by buildUrl instead of asking the client.
	 */
	public int uploadToBucket(SafeJsonObject serviceInfo, String file, String fileName, final UploadListener listener) throws Throwable {
		String bucket = serviceInfo.readString("bucket");
		String path = serviceInfo.readString("path");
		
		SafeJsonObject service = createService(serviceInfo);
		// Example: path record and fileName song.m4a give the key record/song.m4a.
		String key = path + "/" + fileName;
		String url = buildUrl(serviceInfo, fileName);
		
		AppHelper.logError(String.format("s3: BUCKET: %s PATH: %s URL: %s", bucket, path, url));
		
		final UploadTask task = new UploadTask(bucket, key, file, fileName, null, listener);
		task.service = service;
		
		// Upload the file to the selected bucket
		try {			
			File targetFile = new File(task.filePath);
			
			final TransferUtility transferUtility = getTransferUtility(service);
			
			// the listener goes in with the upload: one added after it misses a transfer that has already ended
			final TransferObserver observer = transferUtility.upload(task.bucket, task.key, targetFile, new ObjectMetadata(), null, new UploadTransferListener(this, listener, url));
			task.uploadId = observer.getId();
			task.observer = observer;
			
			synchronized(this.pending) {
				this.pending.addElement(task);
			}
			
			return task.uploadId;
		} catch (final Throwable e) {
			AppHelper.logError("s3 uploader Exception: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}		 
	}

	String buildUrl(SafeJsonObject serviceInfo, String fileName) {		
		String endpoint = null;
		if(serviceInfo.hasValue("endpoint")) {
			endpoint = serviceInfo.readString("endpoint");
		} else {
			endpoint = "s3.amazonaws.com";
		}
		
		return String.format("https://%s.%s/%s/%s", serviceInfo.readString("bucket"), endpoint, serviceInfo.readString("path"), fileName);
	}
}
