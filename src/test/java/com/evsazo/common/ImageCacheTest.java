/*
 * Tests the shared ImageCache against the local feed server. Each load goes through loadImage,
 * whose callback arrives on the main looper that MainLooper.idleUntil runs, and the test compares
 * the cache directory's files before and after the load. The cache's timeout and size limit are
 * saved before each test and written back after it, because the singleton keeps its settings
 * between tests. forgetLastImage must follow a load so that the next load of the same URL misses
 * memory, and stopping the feed then shows whether the disk alone can answer.
 */
package com.evsazo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evsazo.disney.videos.MainLooper;

import feed.PlaylistFeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/** Each test loads thumbnails that no other test loads, as the singleton keeps them in memory. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    private final ImageCache mCache = ImageCache.getSingleton();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private PlaylistFeedServer mFeed;
    /**
     * Read before each test and restored after it, because some tests shrink them to force expiry
     * or eviction.
     */
    private long mCacheTimeOut;
    private long mMaxCacheSize;
    /**
     * Set by load to its latest image, so forgetLastImage can tell when the collector has cleared
     * it. The reference is weak so that this field does not keep the image alive.
     */
    private WeakReference<Bitmap> mLastImage;

    @Before
    public void startFeed() throws Exception {
        mCacheTimeOut = mCache.getCacheTimeOut();
        mMaxCacheSize = mCache.getMaxCacheSize();
        // A new server for each test, so a test that stops it early leaves later tests unaffected.
        // stop in the After method then does nothing, since it checks mServer for null.
        mFeed = new PlaylistFeedServer();
        mFeed.start();
    }

    @After
    public void stopFeedAndRestoreSettings() {
        mFeed.stop();
        mCache.setCacheTimeOut(mCacheTimeOut);
        mCache.setMaxCacheSize(mMaxCacheSize);
    }

    private static String thumbnail(String videoId) {
        // The host name reaches the local server, which answers with a PNG only for the video ids
        // listed in its data file and with 404 for any other id.
        return "https://i.ytimg.com/vi/" + videoId + "/hqdefault.png";
    }

    /** Loads the image and waits for the callback's image, or null. */
    private Bitmap load(String imageUrl) throws InterruptedException {
        List<Bitmap> images = new ArrayList<>();
        // The callback adds whatever it gets, null included, so the list also fills when a load
        // fails and the wait below ends either way.
        mCache.loadImage(imageUrl, (image, url) -> images.add(image), mContext);
        // Callbacks are posted to the paused main looper, so the looper must run before the list
        // can fill. The wait fails with an AssertionError after 20 seconds.
        MainLooper.idleUntil("the callback for " + imageUrl, () -> !images.isEmpty());
        mLastImage = new WeakReference<>(images.get(0));
        return images.get(0);
    }

    private Set<File> cachedFiles() {
        return new HashSet<>(Arrays.asList(mContext.getCacheDir().listFiles()));
    }

    /** Loads the video's thumbnail, which must arrive and add one file to the cache dir. */
    private File loadIntoCacheDir(String videoId) throws InterruptedException {
        Set<File> files = cachedFiles();
        assertNotNull(load(thumbnail(videoId)));
        Set<File> added = cachedFiles();
        // Leaves only the files the load created. Exactly one must be new, so a load that writes
        // nothing, or writes two files, fails here.
        added.removeAll(files);
        assertEquals(1, added.size());
        return added.iterator().next();
    }

    /** Lets the memory cache lose the last image (it holds it weakly), so the disk answers next. */
    private void forgetLastImage() throws InterruptedException {
        // System.gc is only a request, so this repeats it up to 100 times with 10 ms sleeps, about
        // a second at most, and stops as soon as the reference is cleared.
        for (int i = 0; i < 100 && mLastImage.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        // If something still holds the image, the next load would be served from memory and the
        // disk path would go untested.
        assertNull(mLastImage.get());
    }

    @Test
    public void requestsForOneUrlBeforeItsImageArrivesShareOneLoad() throws Exception {
        // The pool's cumulative task count shows how many loads were submitted. The cast relies on
        // THREAD_POOL_EXECUTOR being a ThreadPoolExecutor.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long tasksBefore = tasks.getTaskCount();
        List<Bitmap> images = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Both requests are made before the looper runs, so the first image cannot have
            // arrived when the second request is made.
            mCache.loadImage(thumbnail("akEverest01"), (image, url) -> images.add(image), mContext);
        }
        MainLooper.idleUntil("both callbacks", () -> images.size() == 2);
        // The difference must be one: a count going from 5 to 6 passes, and from 5 to 7 fails.
        assertEquals(1, tasks.getTaskCount() - tasksBefore);
        assertNotNull(images.get(0));
        // Both callbacks must get the very same Bitmap object.
        assertSame(images.get(0), images.get(1));
    }

    @Test
    public void theFileIsKeptInTheCacheDirAndServedFromThere() throws Exception {
        File file = loadIntoCacheDir("akSafari001");
        assertTrue(file.length() > 0);
        forgetLastImage();
        // With the memory copy gone and the feed down, a non-null result can only come from the
        // file on disk.
        mFeed.stop();
        assertNotNull(load(thumbnail("akSafari001")));
    }

    @Test
    public void anExpiredFileIsDroppedAndFetchedAgain() throws Exception {
        File file = loadIntoCacheDir("hsTower0001");
        // A 1 ms timeout followed by a 20 ms sleep makes the file stale before the next load.
        mCache.setCacheTimeOut(1L);
        Thread.sleep(20);
        forgetLastImage();
        mFeed.stop();
        // Null because the stale file is not used and the stopped feed cannot send a new copy. The
        // stale file must also have been deleted.
        assertNull(load(thumbnail("hsTower0001")));
        assertFalse(file.exists());
    }

    @Test
    public void pastTheMaxCacheSizeTheOldestFilesAreDeleted() throws Exception {
        File oldest = loadIntoCacheDir("hsRocknRol1");
        File newer = loadIntoCacheDir("hsFantasmic");
        // Moves the first file's timestamp one minute (60000 ms) back, so that it is strictly the
        // oldest even though both loads happen milliseconds apart.
        assertTrue(oldest.setLastModified(newer.lastModified() - 60000));
        // One byte below the two files together, so the third file pushes the total past the
        // limit. The test expects only the backdated file to be deleted.
        mCache.setMaxCacheSize(oldest.length() + newer.length() - 1);
        File newest = loadIntoCacheDir("hsIndyStnt1");
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
        assertTrue(newest.exists());
    }

    @Test
    public void aDownloadCutOffMidwayLeavesNoFileBehind() throws Exception {
        // Port 0 picks a free port, with a backlog of 1 and loopback only. try-with-resources
        // closes the socket after the assertions.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    // a chunk of 256 bytes that ends after 4
                    socket.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\nPNG!".getBytes());
                } catch (IOException e) {
                }
            }).start();
            Set<File> files = cachedFiles();
            // Plain HTTP to this one-shot server, which cuts the body short and then closes the
            // connection, so the callback must get null.
            assertNull(load("http://127.0.0.1:" + server.getLocalPort() + "/cut.png"));
            // The set of files must be exactly the same as before the load: the partial download
            // may neither leave a file behind nor replace one.
            assertEquals(files, cachedFiles());
        }
    }
}
