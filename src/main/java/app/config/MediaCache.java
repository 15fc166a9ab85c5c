/*
 * Stores bitmaps and raw bytes as files in one subdirectory of the app cache directory per group,
 * with one shared instance per group name. Reads through getFile and repeat saves touch a file's
 * modification time, and each save of a new file runs trimCache, which deletes the files with the
 * oldest times until the group fits its limit. The WithKey variants build the file name through
 * makeKey, then delegate to the plain-key methods.
 */
package app.config;

import app.util.AppLog;
import app.util.FileUtils;
import app.util.SaveUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

/**
 * 画像キャッシュマネージャ.
 */
public class MediaCache {
	
	/**
	 * Maps each group name to its instance; only read and written inside the synchronized
	 * getInstance.
	 */
	private static final HashMap instances = new HashMap();
	
	private Context context;
	private String group;
	
	private MediaCache(final Context context, final String group) {
		this.context = context.getApplicationContext();
		this.group = group;
	}
	
	/**
	 * 画像サイズが制限を越えないようトリミングする.
	 */
	public void trimCache() {
		File imageDir = this.getGroupDirectory();
		long total = FileUtils.getSize(imageDir);
		long cacheTotal = this.getMaxSize();
		// Re-measures the folder after each delete and stops when no file is left to remove;
		// because the newest file goes last, a total still over the limit can empty the whole
		// group.
		while (cacheTotal < total) {
			File oldest = this.findOldestFile();
			if (oldest == null) {
				break;
			}
			oldest.delete();
			total = FileUtils.getSize(imageDir);
			AppLog.log("ImageCacheManager", "file:" + oldest + " total:" + total);
		}
	}
	
	private File getGroupDirectory() {
		File baseDir = this.context.getCacheDir();
		String dir;
		// Any group other than movie or thumb shares the image directory.
		switch (group) {
		case "movie":
			dir = "movie";
			break;
		case "thumb":
			dir = "thumb";
			break;
		default:
			dir = "image";
			break;
		}
		File groupDir = new File(baseDir, dir);
		if (!(groupDir.exists())) {
			groupDir.mkdirs();
		}
		return groupDir;
	}
	
	private long getMaxSize() {
		switch (this.group) {
		case "movie":
			// Movie and the default image group share one limit; thumb gets exactly half of it.
			return 10485760;
		case "thumb":
			return 5242880;
		default:
			return 10485760;
		}
	}
	
	private String makeKey(String _groupid, String _itemid) {
		// For example, groupid "news" and itemid "12" give the file name "news_12".
		return _groupid + "_" + _itemid;
	}
	
	public static synchronized MediaCache getInstance(Context context, String group) {
		if (group == null) {
			throw new IllegalArgumentException("Null is not allowed for group name.");
		}
		// The context is used only when a group's instance is first created; later calls return
		// that instance whatever context is passed.
		MediaCache imanager = (MediaCache) MediaCache.instances.get(group);
		if (imanager == null) {
			imanager = new MediaCache(context, group);
			MediaCache.instances.put(group, imanager);
		}
		return imanager;
	}

	private File findOldestFile() {
		File gDir = this.getGroupDirectory();
		File oldest = null;
		File[] fileList = gDir.listFiles();
		if (fileList != null) {
			long olds = Long.MAX_VALUE;
			for (File file : fileList) {
				// Strict less-than keeps the first of equally old files in listFiles order; a null
				// listing yields null, which ends the trim loop.
				if (file.lastModified() < olds) {
					olds = file.lastModified();
					oldest = file;
				}
			}
		}
		return oldest;
	}
	
	public synchronized boolean saveBitmap(Bitmap bitmap, String key) {
		File file = new File(this.getGroupDirectory(), key);
		boolean saveOk = false;
		// An existing file is not overwritten: the new data is dropped, the old file's time is
		// refreshed and true is returned.
		if (!file.exists()) {
			// Success means SaveUtils returned non-null; trimming runs even when the save failed.
			saveOk = SaveUtils.saveBitmap(file, bitmap) != null;
			this.trimCache();
		} else {
			saveOk = true;
			file.setLastModified(System.currentTimeMillis());
		}
		return saveOk;
	}
	
	public synchronized boolean saveBitmapWithKey(Bitmap bitmap, String groupid, String itemid) {
		return this.saveBitmap(bitmap, this.makeKey(groupid, itemid));
	}
	
	public synchronized boolean saveBytes(byte[] bytes, String groupid, String itemid) {
		String key = this.makeKey(groupid, itemid);
		File file = new File(this.getGroupDirectory(), key);
		boolean saveOk = false;
		if (!file.exists()) {
			saveOk = SaveUtils.saveBytesToFile(file, bytes) != null;
			this.trimCache();
		} else {
			saveOk = true;
			file.setLastModified(System.currentTimeMillis());
		}
		return saveOk;
	}
	
	public synchronized void clear() {
		FileUtils.deleteFiles(this.getGroupDirectory(), null);
	}
	
	public synchronized Bitmap getBitmap(String key) {
		File file = this.getFile(key);
		return file != null ? BitmapFactory.decodeFile(file.getPath()) : null;
	}
	
	public synchronized Bitmap getBitmapWithKey(String groupid, String itemid) {
		return this.getBitmap(this.makeKey(groupid, itemid));
	}
	
	public synchronized File getFile(String key) {
		File file = new File(this.getGroupDirectory(), key);
		if (file.exists()) {
			file.setLastModified(System.currentTimeMillis());
		} else {
			file = null;
		}
		return file;
	}
	
	public synchronized File getFileWithKey(String groupid, String itemid) {
		return this.getFile(this.makeKey(groupid, itemid));
	}
	
	public synchronized boolean exists(String key) {
		File file = new File(this.getGroupDirectory(), key);
		// Unlike getFile, this check does not refresh the modification time, so it does not affect
		// eviction order.
		return file.exists();
	}
	
	public synchronized boolean existsWithKey(String groupid, String itemid) {
		return this.exists(this.makeKey(groupid, itemid));
	}
}
