/*
 * Static front end to S3Uploader: each upload method derives an object key from a folder prefix, a
 * user, record or room id and the time, then hands the local file to uploadFile and returns its
 * transfer id. parseS3Url splits a stored object URL back into bucket and key for deletion.
 */
package app.net;

import app.model2.Record;
import app.model2.SessionManager;
import app.util2.AppHelper;

public class UploadHelper {

	public static void cancelUploadById(int id) {
		S3Uploader.getInstance().cancelUpload(id);
	}

	/**
	 * Returns without calling the callback when the URL yields no bucket or key.
	 */
	public static void deleteByUrl(String url, DeleteCallback callback) {
		String[] s3Url = parseS3Url(url);
		if(s3Url == null || s3Url[0] == null || s3Url[1] == null || s3Url[0].length() <= 0 || s3Url[1].length() <= 0) return;

		S3Uploader.getInstance().deleteObjectAsync(s3Url[0], s3Url[1], callback);
	}

	/**
	 * Gives the URL of the key that uploadLiveRoomImage writes for the same room, computed by the
	 * default client's getUrl.
	 */
	public static String getLiveRoomUrl(long roomId) {
		S3Uploader uploader = S3Uploader.getInstance();
		return uploader.getS3Client(uploader.getDefaultServiceInfo()).getUrl(S3Uploader.bucketName, String.format("%s/liveroom_%d.jpg", uploader.backgroundFolder, (int)roomId)).toString();
	}

	/**
	 * Never returns null: index 0 holds the bucket and index 1 the key, and both stay null if
	 * parsing throws, for example on a null url.
	 */
	public static String[] parseS3Url(String url) {
		String[] result = new String[] {null, null};
		String bucket = "";
		String path = "";

		try {
			String[] parts = null;
            parts = url.split("//");
			if(parts.length > 1) url = parts[1];

			if(url.indexOf("s3") == 0) {
				// s3.amazonaws.com/<bucket>/<resource path>
				parts = url.split("/");
				// Path style: s3.amazonaws.com/b/dir/x.jpg gives bucket b and key dir/x.jpg.
				bucket = parts[1];

				for(int i = 2; i < parts.length; i++) {
					path += parts[i];
					if(i < (parts.length - 1)) path += "/";
				}
			} else {
				// <bucket>.s3.amazonaws.com/<resource path>
                parts = url.split("/");
                // Virtual-hosted style: b.s3.amazonaws.com/dir/x.jpg gives bucket b, the first
                // dot-separated label, and key dir/x.jpg.
                String[] bits = parts[0].split("[.]");
                bucket = bits[0];

				for(int i = 1; i < parts.length; i++) {
					path += parts[i];
					if(i < (parts.length - 1)) path += "/";
				}
			}

			if(bucket != null && path != null) {
				result[0] = bucket;
				result[1] = path;
			}
		} catch(Throwable e) {

		}
		return result;
	}
	
	public static int uploadAvatar(SessionManager sm, String value, UploadListener listener) throws Throwable {
		String ext = "";
		String[] parts = value.split("[.]");
		if(parts.length > 1) ext = parts[parts.length - 1];
		
		// Construct destination path
        long now = System.currentTimeMillis();
        // Milliseconds are not zero-padded, so a time ending in 042 adds _42; dashes, colons and
        // spaces then become underscores.
        String time = AppHelper.formatDateGmt(now) + "_" + now % 1000;
        time = time.replace('-', '_');
		time = time.replace(':', '_');
		time = time.replace(' ', '_');

        // Key shape: avatar/<userId><time>a.jpg, always .jpg whatever the source extension; the a
        // before .jpg is what uploadAvatarThumb rewrites.
        String path = String.format("%s/%d%sa%s", S3Uploader.getInstance().avatarFolder, (int)sm.user.getId(), time, ".jpg");
		
		S3Uploader uploader = S3Uploader.getInstance();
		return uploader.uploadFile(S3Uploader.getInstance().bucketName, path, value,  listener);
	}
	
	public static int uploadAvatarThumb(SessionManager sm, String fileName, String value, UploadListener listener) throws Throwable {
		String ext = "";
		String[] parts = value.split("[.]");
		if(parts.length > 1) ext = parts[parts.length - 1];
		
		// With no name, the key is avatar/<millis>a_thumb.jpg; otherwise a.jpg in the name from
		// getBaseFileName becomes a_thumb.jpg, pairing the thumbnail with its avatar.
		if(AppHelper.isEmptyOrNull(fileName)) {
			long now = System.currentTimeMillis();
			fileName = "" + now + "a" + "_thumb" + ".jpg";
		} else {
			fileName = AppHelper.getBaseFileName(fileName, true);
			fileName = fileName.replace("a.jpg", "a_thumb.jpg");
		}
		
		// Construct destination path
		String path = String.format("%s/%s", S3Uploader.getInstance().avatarFolder, fileName);
		
		S3Uploader uploader = S3Uploader.getInstance();
		return uploader.uploadFile(S3Uploader.getInstance().bucketName, path, value, listener);
	}
	
	public static int uploadBackground(SessionManager sm, String value, UploadListener listener) throws Throwable {
		String ext = "";
		String[] parts = value.split("[.]");
		if(parts.length > 1) ext = "." + parts[parts.length - 1];
		
		// Construct destination path
		String path = String.format("%s/%d.jpg", S3Uploader.getInstance().backgroundFolder, (int)sm.user.getId(), ext);
		
		S3Uploader uploader = S3Uploader.getInstance();
		return uploader.uploadFile(S3Uploader.getInstance().bucketName, path, value, listener);
	}
	
	public static int uploadPostcard(SessionManager sm, String value, UploadListener listener) throws Throwable {
		String ext = "";
		String[] parts = value.split("[.]");
		if(parts.length > 1) ext = "." + parts[parts.length - 1];

        int timeSections = (int) (System.currentTimeMillis() / 1000);
        int minutes = timeSections / 60;
        // The low 12 bits of the minute count repeat every 4096 minutes; for example, minute
        // 28000005 gives 3845, and currentDateCode fills the bits above.
        int id = (minutes & 4095) | (AppHelper.currentDateCode() << 12);
        if (id < 0) id = -id;

		// The source extension is kept with its dot, or left off when the name has none.
		String path = S3Uploader.postcardFolder + "/" + sm.user.getId() + "_" + id + ext;
        S3Uploader uploader = S3Uploader.getInstance();
		return uploader.uploadFile(S3Uploader.getInstance().bucketName, path, value, listener);
	}

	public static int uploadRecordThumbnail(Record performance, String value, UploadListener listener) throws Throwable {
		// Construct destination path
        int random = (int)((System.currentTimeMillis() / 1000l) % 1000l);
		String path = "";

		// split returns at least one element unless value is only slashes, so this branch nearly
		// always runs; id 77, random 123 and thumb.jpg give recordthumbnail/77_123thumb.jpg.
		String[] parts = value.split("[/]");
		if(parts != null && parts.length > 0) {
			String fileName = parts[parts.length - 1];
			path = String.format("%s/%d_%d%s", S3Uploader.getInstance().recordThumbFolder, (int)performance.getId(), random, fileName);
		} else {
			String ext = "";
            int pos = value.lastIndexOf('.');
            if(pos > 0) ext = value.substring(pos + 1);

			path = String.format("%s/%d_%d.%s", S3Uploader.getInstance().recordThumbFolder, (int)performance.getId(), random, ext);
		}

		S3Uploader uploader = S3Uploader.getInstance();
		return uploader.uploadFile(S3Uploader.getInstance().bucketName, path, value, listener);
	}

	public static int uploadLiveRoomImage(SessionManager sm, long roomId, String value, UploadListener listener) throws Throwable {
		// Construct destination path
		String path = String.format("%s/liveroom_%d.jpg", S3Uploader.getInstance().backgroundFolder, (int)roomId);

		S3Uploader uploader = S3Uploader.getInstance();
		return uploader.uploadFile(S3Uploader.getInstance().bucketName, path, value, listener);
	}

	/**
	 * Uses a random news suffix and reports only whether the upload started, logging any exception
	 * instead of throwing it.
	 */
	public static boolean uploadLiveRoomNews(SessionManager sm, long roomId, String value, UploadListener listener) {
		// Construct destination path
		String path = String.format("%s/liveroom_%d_news%d.jpg", S3Uploader.getInstance().backgroundFolder, (int)roomId, (AppHelper.randomInt(100000) + AppHelper.randomInt(1000)));

		try {
            S3Uploader uploader = S3Uploader.getInstance();
            uploader.uploadFile(S3Uploader.getInstance().bucketName, path, value, listener);
            return true;
        } catch(Throwable e) {
		    e.printStackTrace();
            return false;
        }
	}
}
