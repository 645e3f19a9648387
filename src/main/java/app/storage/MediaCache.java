/*
 * Keeps a flat on-disk cache of media under cacheDir, with avatars in its avatars subfolder,
 * naming each file by toCacheName so that a URL or path maps to one stable file name. Lookups
 * compare file sizes against thresholds and treat small files as absent, and the trim methods
 * delete the oldest files by modification time. setCacheDir must run first, since every method
 * builds its paths from cacheDir or avatarDir.
 */
package app.storage;

import app.system.AppUtils;
import app.util2.AppHelper;
import app.util2.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class MediaCache {
	/**
	 * saveBytes writes only while more than this many megabytes of storage are free.
	 */
	public static int minVersion = 164;
	public static int maxBufferSize = 64 * 1024;

	/**
	 * Skips empty writes, and writes nothing when free storage is at or below minVersion
	 * megabytes; the file goes to cacheDir under toCacheName(path).
	 */
	public static void saveBytes(byte[] buf, int offset, int length, String path) {
		if(length == 0) return; 
		if(AppUtils.getAvailableStorageMb() > minVersion) {
			path = toCacheName(path);
			FileUtils.ensureDir(cacheDir);
			FileUtils.writeBytes(buf, offset, length, cacheDir, path);
		}
	}

	public static String cacheDir;
	public static String avatarDir;

	/**
	 * On a new thread, sorts avatars newest first and deletes everything past the 500 most
	 * recently modified.
	 */
	public static void trimAvatars() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File[] files = FileUtils.listFiles(MediaCache.avatarDir);
					ArrayList<File> list = new ArrayList<File>(files.length);
					for(File file : files) {
						list.add(file);
					}
					
					Collections.sort(list, new Comparator<File>() {
						@Override
						public int compare(File arg0, File arg1) {
							if(arg0.lastModified() < arg1.lastModified()) return 1;
							if(arg0.lastModified() > arg1.lastModified()) return -1;
							return 0;
						}						
					});
					
					for(int i = 500; i < list.size(); i++) {
						File file = list.get(i);
						file.delete();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}				
			}
		}).start();
	}

	public static void trimDirectory(String dir) {
		File[] files = FileUtils.listFiles(dir);
		// A null listing leaves nothing to trim.
		if (files == null) return;

		Vector<File> list = new Vector<File>();
		for (int i = 0; i < files.length; i++) {
			list.add(files[i]);
		}

		try {
			Collections.sort(list, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					long t1, t2;
					t1 = f1.lastModified();
					t2 = f2.lastModified();

					if (t1 < t2) return 1;

					if (t1 > t2) return -1;

					return 0;
				}
			});
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		// Limit file count
		int fileCount = 40;

		File file;
		// The list is sorted newest first, so removing from the end deletes the oldest files until
		// 40 remain; if sorting failed, the listing order decides.
		while (list.size() > fileCount) {
			file = list.lastElement();
			file.delete();
			list.remove(file);
		}

		// delete unnecessary files
		String path;
		boolean deleted = false;

		// .raw or .pcm anywhere in the path marks a file for deletion; the scan restarts after
		// each removal because the list has changed.
		while (true) {
			deleted = false;
			for (int i = 0; i < list.size(); i++) {
				file = list.get(i);
				path = file.getAbsolutePath();
				if (path.indexOf(".raw") > 0 || path.indexOf(".pcm") > 0) {
					file.delete();
					list.remove(file);
					deleted = true;
					break;
				}
			}

			if (deleted == false) {
				break;
			}
		}
	}

	/**
	 * Strips at most one leading audio, selfie or selfiethumb prefix, then accepts the name only
	 * if getBaseFileName's result parses to a positive int.
	 */
	static boolean isKnownMediaName(String input) {
		if (input == null) return false;

		String prefix;
		String[] prefixes = new String[] { "audio", "selfie", "selfiethumb" };
		for (int i = 0; i < prefixes.length; i++) {
			prefix = prefixes[i];
			if (input.indexOf(prefix) == 0) {
				input = input.substring(prefix.length());
				break;
			}
		}

		String base = AppHelper.getBaseFileName(input, false);
		int id = AppHelper.parseIntSafe(base);
		return id > 0;
	}
	
	public static String findCachedPath(String str) {
		return findCachedPathAbove(str, 64);
	}
	
	/**
	 * A local path, one without http, is returned as is when non-empty; otherwise the cached copy
	 * is returned only when it is larger than minSize bytes, 64 by default.
	 */
	public static String findCachedPathAbove(String str, int minSize) {
		if(str == null) return null;
		
		if(!str.contains("http") && FileUtils.fileSize(str) > 0) return str;
		
		String fileName = toCacheName(str);
		if(FileUtils.fileExists(cacheDir, fileName)) {
			String path = cacheDir + "/" + fileName;
			
			int length = FileUtils.fileSize(path);
			
			String ext = AppHelper.getFileExtension(str);
			if(ext != null) ext = ext.toLowerCase();
			
			if(length > minSize) {
				return path;
			}
		}
		
		return null;
	}
	
	/**
	 * Known media names reduce to getBaseFileName(str, true); any other string, such as a full
	 * URL, goes through sanitizeFileName.
	 */
	public static String toCacheName(String str) {
		String path = AppHelper.getLastPathSegment(str);
		if(isKnownMediaName(path)) {
			return AppHelper.getBaseFileName(str, true);
		}
		
		return AppHelper.sanitizeFileName(str);
	}
	
	public static String getCacheDir() {
		return cacheDir;
	}

	/**
	 * Renames src into avatarDir under its cache name; if src already equals that path, ignoring
	 * case, nothing is done.
	 */
	public static void moveToAvatars(String src, String dst) {
		dst = toCacheName(dst);
		dst = String.format("%s/%s", avatarDir, dst);
		
		if(src.equalsIgnoreCase(dst)) return;
		
		try {
			FileUtils.ensureParentDir(dst);			
			File file = new File(src);
			file.renameTo(new File(dst));
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static String getAvatarPath(String str) {
		str = toCacheName(str);
		str = String.format("%s/%s", avatarDir, str);
		
		// Files of 2048 bytes or less count as absent.
		if(FileUtils.fileSize(str) > 2048)
			return str;
		
		return null;
	}

	public static boolean hasCachedFile(String fileName) {
		if (fileName == null) return false;

		fileName = toCacheName(fileName);
		String path = cacheDir;

		try {
			File file = new File(path, fileName);
			if (file.exists() && file.length() > 0) {
				return true;
			}
		}
		catch (Throwable e) {

		}

		return false;
	}

	/**
	 * Like hasCachedFile, but requires at least fileSize bytes instead of any.
	 */
	public static boolean hasCachedFileOfSize(String fileName, int fileSize) {
		if (fileName == null) return false;

		fileName = toCacheName(fileName);
		String path = cacheDir;

		try {
			File file = new File(path, fileName);
			if (file.exists() && file.length() >= fileSize) {
				return true;
			}
		}
		catch (Throwable e) {

		}

		return false;
	}
	
	public static void moveToCache(String src, String dst) {
		dst = getCacheDir() + "/" + toCacheName(dst);
		if(src.equalsIgnoreCase(dst)) return;
		
		try {
			FileUtils.ensureParentDir(dst);			
			File file = new File(src);
			file.renameTo(new File(dst));
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also sets avatarDir to <path>/avatars and creates both directories.
	 */
	public static void setCacheDir(String path) {
		cacheDir = path;
		avatarDir = String.format("%s/avatars", path);
		
		FileUtils.createDir(cacheDir);
		FileUtils.createDir(avatarDir);
	}
}
