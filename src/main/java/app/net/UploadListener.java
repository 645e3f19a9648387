/*
 * Receives an upload's progress, its public URL on success, or an error message.
 */
package app.net;

public interface UploadListener {
	void onError(int uploadId, String message);
	void onProgress(int uploadId, long cur, long max);
	void onSuccess(int uploadId, String url);
}
