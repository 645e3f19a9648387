/*
 * Routes TransferUtility callbacks for an uploadToBucket transfer to the caller's listener,
 * looking each id up in the uploader's pending list so that callbacks for removed uploads are
 * dropped. Cancellation, failure and waiting for network all report an error and remove the task;
 * completion hands off to MakePublicTask, which reads this object's uploader, listener and url.
 */
package app.net;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.tortefen.mykara.R;

import app.util.CountingThread;
import app.util2.AppHelper;

class UploadTransferListener implements TransferListener {

	final S3Uploader uploader;
	final UploadListener listener;
	/**
	 * Public URL precomputed by buildUrl and reported unchanged on success.
	 */
	final String url;

	UploadTransferListener(S3Uploader uploader, UploadListener listener, String url) {
		this.uploader = uploader;
		this.listener = listener;
		this.url = url;
	}

	@Override
	public void onError(int id, final Exception e) {
		AppHelper.logError("s3 uploader onError: " + e.getMessage());

		if(uploader.findUpload(id) != null) {
			uploader.findUpload(id).listener.onError(id, e.getMessage());
			uploader.removeUpload(id);
		}
	}

	@Override
	public void onProgressChanged(int id, long current, long max) {
		try {
			// Also skips tasks created without a listener; exceptions from the caller's onProgress
			// are only logged.
			if (uploader.findUpload(id) != null && uploader.findUpload(id).listener != null) {
				uploader.findUpload(id).listener.onProgress(id, current, max);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStateChanged(final int id, TransferState state) {
		try {
			AppHelper.logError("s3 uploader state: " + state);

			if(state == TransferState.CANCELED) {
				if(uploader.findUpload(id) != null) {
					uploader.findUpload(id).listener.onError(id, "Upload Cancelled");
					uploader.removeUpload(id);
				}
			} else if (state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {
				if(uploader.findUpload(id) != null) {
					uploader.findUpload(id).listener.onError(id, uploader.context.getString(R.string.internet_offline));
					uploader.removeUpload(id);
				}
			} else if (state == TransferState.COMPLETED) {
                // setObjectAcl is a blocking network request, so it runs off the callback thread.
                new CountingThread(new MakePublicTask(this, id)).start();
			}
		} catch(Throwable e) {
			// Any exception still removes the task, so it cannot linger in pending.
			AppHelper.logError("s3 uploader remove upload item because of exception");
			e.printStackTrace();
			uploader.removeUpload(id);
		}
	}

}
