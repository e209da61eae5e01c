/*
 * Downloads images by URL on background tasks, keeps them as files in the app cache directory
 * named by a hash of the URL, and holds decoded bitmaps in memory through weak references.
 * loadImage hashes the URL, gathers the callbacks of a URL already in flight under one task, and
 * starts a DownloadFilesTask. That task's worker thread runs load, and its completion on the UI
 * thread hands the bitmap to every waiting callback. mLock guards both maps, which callers and
 * worker threads share. Files expire by age when a timeout is set, and the directory is trimmed by
 * size before each download.
 */
package com.evsazo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ImageCache {
    private final static String TAG = "ImageCache";
    /**
     * A negative timeout turns age-based expiry off in load, so by default files on disk never
     * expire.
     */
    private final static long CACHE_TIME_OUT = -1;
    /**
     * 1000 * 1024 * 1000 is 1,024,000,000 bytes.
     */
    private final static long MAX_CACHE_SIZE = 1000 * 1024 * 1000; // 1 GB
    
    /**
     * Created lazily by getSingleton; the private constructor leaves that as the only way to get
     * an instance.
     */
    private static ImageCache mInstance = null;
    
    private final Object mLock = new Object();
    private long mCacheTimeOut = CACHE_TIME_OUT; // give them the option to set their own values
    private long mMaxCacheSize = MAX_CACHE_SIZE;
    
    /**
     * Keys are URL hashes; an entry whose bitmap was collected is removed the next time
     * getBitmapFromCache reads it.
     */
    private HashMap<String, WeakReference<Bitmap>> mCache = new HashMap<String, WeakReference<Bitmap>>();
    /**
     * Holds an entry only while a download for that hash is in flight; its presence is what makes
     * loadImage join an existing request instead of starting a task.
     */
    private HashMap<String, List<ImageCallback>> mCallBacks = new HashMap<String, List<ImageCallback>>();
    
    public static synchronized ImageCache getSingleton() {
        if (mInstance == null) {
            mInstance = new ImageCache();
        }
        
        return mInstance;
    }
    
    /**
     * A negative value disables expiry; the Long is unboxed, so passing null throws
     * NullPointerException.
     */
    public void setCacheTimeOut(Long milliseconds) {
        mCacheTimeOut = milliseconds;
    }
    
    public long getCacheTimeOut() {
        return mCacheTimeOut;
    }
    
    public void setMaxCacheSize(long bytes) {
        mMaxCacheSize = bytes;
    }
    
    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }
    
    /**
     * A simple callback interface for retrieval of the image in this class
     *
     */
    public interface ImageCallback {
        public void onImageLoaded(Bitmap loadedImage, String imageUrl);
    }

    /**
     * Returns at once; the bitmap, or null on failure, reaches the callback later on the UI
     * thread. A null callback registers no map entry, so a later request for the same URL starts
     * its own task instead of joining this one.
     */
    public void loadImage(String url, ImageCallback callback, Context context) {
        String hash = getHash(url);
        synchronized (mLock) {
            List<ImageCallback> callbacks = mCallBacks.get(hash);
            if (callbacks != null) {
                if (callback != null) {
                    callbacks.add(callback);
                }
                return;
            }

            callbacks = new ArrayList<ImageCache.ImageCallback>();
            if (callback != null) {
                callbacks.add(callback);                    
                mCallBacks.put(hash, callbacks);
            }
        }

        // The parameters travel as plain Objects and are read back by position in doInBackground:
        // url, hash, context.
        DownloadFilesTask downloader = new DownloadFilesTask();
        downloader.execute(url, hash, context);
    }
    
    private class DownloadFilesTask extends AsyncTask<Object, Void, ArrayList<Object>> {
        protected ArrayList<Object> doInBackground(Object... params) {
            String url = (String) params[0];
            String hash = (String) params[1];
            Context context = (Context) params[2];    
            // Runs on the worker thread, so the network and file work in load stay off the UI
            // thread.
            Bitmap image = load(url, hash, context);
            
            ArrayList<Object> returnValues = new ArrayList<Object>();
            returnValues.add(url);
            returnValues.add(hash);
            returnValues.add(image);
            
            return returnValues;
        }

        protected void onPostExecute(ArrayList<Object> result) {
            String url = (String) result.get(0);
            String hash = (String) result.get(1);
            Bitmap image = (Bitmap) result.get(2);
            List<ImageCallback> callbacks;
            synchronized (mLock) {
                // Removing the list under the lock ends the in-flight state, so a request arriving
                // after this point starts a new download.
                callbacks = mCallBacks.remove(hash);
            }

            // no callbacks are registered when the image was requested without one
            if (callbacks == null) {
                return;
            }

            for (ImageCallback callback : callbacks) {
                callback.onImageLoaded(image, url);
            }
        }
    }
    
    private String getHash(String url) {
        String hash = null;
        
        try {                
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(url.getBytes());                
            // The digest becomes a signed decimal string, so it may begin with '-'; it is used as
            // both the map key and the cache file name.
            hash = new BigInteger(md5.digest()).toString();
    
        } catch (NoSuchAlgorithmException e) {
            // The raw URL then serves as both the map key and the file name.
            hash = url;
            Log.e(TAG, "Unable to md5 hash url: " + url + " Error: " + e.getMessage());
        }
        
        return hash;
    }
    
    private Bitmap getBitmapFromCache(String url, String hash) {
        Bitmap image = null;
        synchronized (mLock) {
            if (mCache.containsKey(hash)) {
                WeakReference<Bitmap> imageRef = mCache.get(hash);
                if (imageRef != null) {
                    image = imageRef.get();
                    // A cleared reference means the bitmap was garbage collected; dropping the
                    // entry lets load fall back to disk or network.
                    if (image == null) {
                        mCache.remove(hash);
                    }
                }
            }
        }
        
        return image;
    }
    
    private ImageCache() {
        
    }

    private Bitmap load(String urlString, String hash, Context context) {
        Bitmap image = null;
        try {
            image = getBitmapFromCache(urlString, hash);
            boolean timeout = true;
            File cacheFile = new File(context.getCacheDir(), hash);
            // Example: with a timeout of 60000 ms, a file last modified at 1000 is expired at time
            // 70000, since 61000 < 70000. A missing file reports lastModified 0, so it counts as
            // expired whenever a timeout is set.
            if (mCacheTimeOut < 0) {
                timeout = false;
            } else {
                timeout = cacheFile.lastModified() + mCacheTimeOut < new Date().getTime();
            }
            
            // A bitmap still in memory and not expired is returned without touching disk;
            // otherwise the file is decoded if present, or downloaded first if not.
            if (image == null || timeout) {
                if (timeout) {
                    cacheFile.delete();
                }
                if (!cacheFile.exists()) {
                	// Trimming runs before the new file is written, so the new download is not
                	// counted against the limit.
                	removeFilesFromCacheIfNeeded(context.getCacheDir());
                	
                    InputStream is = new URL(urlString).openConnection().getInputStream();
                    
                    try {
                        // createNewFile returns false when the file already exists, for example
                        // after a concurrent task for the same hash wrote it; the stream is then
                        // closed unread and the existing file is decoded.
                        if (cacheFile.createNewFile()) {
                            FileOutputStream fo = new FileOutputStream(cacheFile);
                            try {
                                byte[] buffer = new byte[256];
                                int size;
                                while ((size = is.read(buffer)) > 0) {
                                    fo.write(buffer, 0, size);
                                }
                                fo.flush();
                            } catch (IOException e) {
                                // a partial file would be taken for the image by every later load
                                cacheFile.delete();
                                throw e;
                            } finally {
                                fo.close();
                            }
                        }
                    } finally {
                        is.close();
                    }
                    
                }

                // Also reached when the file was already on disk, so a disk hit costs a decode but
                // no download.
                image = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), null);

                synchronized (mLock) {
                    mCache.put(hash, new WeakReference<Bitmap>(image));
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the caller gets the image as it stood, either null or an
            // expired in-memory bitmap found before the failure.
            Log.e(TAG, "Error loading image: " + e.getMessage() + " : " + e);
        }
        
        return image;
    }
    
	/**
	 * Keeps the newest files up to mMaxCacheSize bytes in total and deletes the rest.
	 */
	private boolean removeFilesFromCacheIfNeeded(File cacheDir) {
		long cacheSize = 0;
		File[] files = cacheDir.listFiles();
		// Sorts by descending modification time, so the newest file comes first.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				return ((Long)object2.lastModified()).compareTo(object1.lastModified());
			}
		});
		
		for (File file : files) {
			cacheSize = cacheSize + file.length();
			// The running total keeps counting deleted files, so once it passes the limit every
			// older file is deleted. Example: with a limit of 100 and newest-first sizes 60, 30
			// and 20, the totals are 60, 90 and 110, and only the 20-byte file is removed.
			if (cacheSize > mMaxCacheSize) {
				file.delete();
			}
		}

		// True when the directory was at or over the limit before deletion; the only caller
		// ignores the result.
		return cacheSize >= mMaxCacheSize;
	}
}
