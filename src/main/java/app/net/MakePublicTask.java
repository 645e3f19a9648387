/*
 * After an upload finishes, grants public read on the stored object, drops it from the uploader's
 * pending list and reports the parent's precomputed URL; any failure, including an id no longer
 * pending, removes it and reports an error.
 */
package app.net;

class MakePublicTask implements Runnable {

	final UploadTransferListener parent;
	final int id;

	MakePublicTask(UploadTransferListener parent, int id) {
		this.parent = parent;
		this.id = id;
	}

	@Override
	public void run() {
		try {
			UploadTask petTask = parent.uploader.findUpload(id);
			parent.uploader.makePublic(petTask);
			parent.uploader.removeUpload(id);

			parent.listener.onSuccess(id, parent.url);
		} catch(Throwable e) {
			e.printStackTrace();
			parent.uploader.removeUpload(id);
			parent.listener.onError(id, "Making public failed!");
		}
	}
}
