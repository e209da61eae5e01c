/*
 * Shows a tabbed list of playlist videos for the park id passed in the launching intent, loading
 * each list from the YouTube playlist feed on a background task. The Rides and Shows tabs pick a
 * playlist through getPlayListId and start a GetVideoListTask, which builds the request, parses
 * the response into the VideoFeed model classes and, on success, hands the feed to a
 * VideoListAdapter; on failure it waits and starts a fresh task with the same arguments.
 * mGetVideoListTask is reassigned to every new task, so a tab switch or onDestroy can cancel the
 * one in flight. The About Us tab and the logo button open AboutUsActivity, and tapping a row
 * opens the video's player URL.
 */
package com.evsazo.disney.videos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.json.JsonCParser;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.Key;
import com.evsazo.common.ImageCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListActivity extends Activity {

  /**
   * Tab tags; the listener compares mCurrentTab to these constants with != (by reference), so
   * mCurrentTab must only ever be assigned one of them.
   */
  private static final String RIDES_TAB = "Rides";
  private static final String SHOWS_TAB = "Shows";
  private static final String ABOUT_US_TAB = "AboutUs";
  /**
   * Milliseconds a failed load sleeps on the background thread before onPostExecute starts the
   * retry task.
   */
  private static final long RETRY_DELAY = 2000;

  private ProgressBar mProgressBar;
  private ListView mVideoListView;
  private TabHost mTabHost;
  /**
   * Tag of the tab whose list is loaded or loading; it is never set to ABOUT_US_TAB, so it can be
   * used to restore the selection after About Us is chosen.
   */
  private String mCurrentTab;

  private int mParkId;

  private VideoFeed mVideoFeed;

  /**
   * The most recent load task; replaced on each tab change and each retry, and cancelled in
   * onDestroy.
   */
  private GetVideoListTask mGetVideoListTask;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.video_list_screen);

    mTabHost = (TabHost) findViewById(android.R.id.tabhost);
    // setup() is needed before adding tabs when the TabHost comes from findViewById rather than a
    // TabActivity.
    mTabHost.setup();

    TabHost.TabSpec ridesTabSpec = mTabHost.newTabSpec(RIDES_TAB);
    // All three tabs share one content view; switching tabs only changes which adapter the task
    // sets on the list.
    ridesTabSpec.setContent(R.id.video_list_listview_layout);
    ridesTabSpec.setIndicator(RIDES_TAB,
        getResources().getDrawable(R.drawable.rides_tab_state_tab));

    TabHost.TabSpec showsTabSpec = mTabHost.newTabSpec(SHOWS_TAB);
    showsTabSpec.setContent(R.id.video_list_listview_layout);
    showsTabSpec.setIndicator("Shows +",
        getResources().getDrawable(R.drawable.shows_tab_state_tab));

    TabHost.TabSpec aboutUsTabSpec = mTabHost.newTabSpec(ABOUT_US_TAB);
    aboutUsTabSpec.setContent(R.id.video_list_listview_layout);
    aboutUsTabSpec.setIndicator("About Us",
        getResources().getDrawable(R.drawable.about_us_tab_state_tab));

    mTabHost.addTab(ridesTabSpec);
    mTabHost.addTab(showsTabSpec);
    mTabHost.addTab(aboutUsTabSpec);

    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        if (tabId.equalsIgnoreCase(RIDES_TAB)) {
          // Reselecting the tab already loaded does nothing, so no duplicate load starts.
          if (mCurrentTab != RIDES_TAB) {
            mCurrentTab = RIDES_TAB;
            // Cancel whatever task is currently running before we start
            // another
            mGetVideoListTask.cancel(true);
            // The bar stays visible until the new task's onPostExecute gets a feed.
            mProgressBar.setVisibility(View.VISIBLE);

            mGetVideoListTask = new GetVideoListTask();
            // Argument order is parkId then modeId, as doInBackground reads params[0] and
            // params[1].
            mGetVideoListTask.execute(
                mParkId,
                getResources().getInteger(R.integer.rides_id));
          }
        } else if (tabId.equalsIgnoreCase(SHOWS_TAB)) {
          if (mCurrentTab != SHOWS_TAB) {
            mCurrentTab = SHOWS_TAB;
            // Cancel whatever task is currently running before we start
            // another
            mGetVideoListTask.cancel(true);
            mProgressBar.setVisibility(View.VISIBLE);

            mGetVideoListTask = new GetVideoListTask();
            mGetVideoListTask.execute(
                mParkId,
                getResources().getInteger(R.integer.shows_id));
          }
        } else {
          // resetting the current tab, since we're just launching the about
          // us activity
          mTabHost.setCurrentTabByTag(mCurrentTab);
          // Restoring the previous tab re-enters this listener with mCurrentTab's own tag, so the
          // guard above starts no new load; AboutUsActivity then opens on top.
          Intent intent = new Intent(getApplicationContext(),
              AboutUsActivity.class);
          startActivity(intent);
        }
      }
    });

    // Falls back to 0 when the extra is missing; the value is the first argument of every task.
    mParkId = getIntent().getIntExtra(
        getResources().getString(R.string.intent_extra_park_id),
        0);
    mProgressBar = (ProgressBar) findViewById(R.id.video_list_progress_bar);
    // Visible from launch until the first feed arrives.
    mProgressBar.setVisibility(View.VISIBLE);

    ImageButton logoButton = (ImageButton) findViewById(R.id.video_list_logo_button);
    logoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getApplicationContext(),
            AboutUsActivity.class);
        startActivity(intent);
      }
    });

    mVideoListView = (ListView) findViewById(R.id.video_list_video_listview);
    mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent,
          View view,
          int position,
          long id) {
        // The cast holds because the adapter's getItem returns feed items for any in-range
        // position.
        Item item = (Item) parent.getAdapter().getItem(position);
        // ACTION_VIEW lets whichever installed app handles the player URL play the video.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
            .parse(item.video.player.defaultUrl));
        startActivity(intent);
      }
    });

    // Matches the Rides tab, which is shown first because it was added first.
    mCurrentTab = RIDES_TAB;
    mGetVideoListTask = new GetVideoListTask();
    mGetVideoListTask.execute(
        mParkId,
        getResources().getInteger(R.integer.rides_id));

  }

  @Override
  protected void onDestroy() {
    // A cancelled task spawns no retry, so no load outlives the screen
    mGetVideoListTask.cancel(true);
    super.onDestroy();
  }

  /**
   * Each call builds a fresh transport and factory; every request gets the JSON-C parser and GData
   * headers, for example playlist id "ABC" gives .../playlists/ABC plus the alt and max-results
   * query parameters from YouTubeUrl.
   */
  private HttpRequest getVideoListRequest(String playListId) throws IOException {
    HttpTransport transport = new NetHttpTransport();
    final JsonFactory jsonFactory = new JacksonFactory();
    final String appName = getResources().getString(R.string.app_name);
    HttpRequestFactory requestFactory =
        transport.createRequestFactory(new HttpRequestInitializer() {
          @Override
          public void initialize(HttpRequest request) {
            JsonCParser parser = new JsonCParser();
            parser.jsonFactory = jsonFactory;
            request.addParser(parser);

            GoogleHeaders headers = new GoogleHeaders();
            headers.setApplicationName(appName);
            // Asks the GData API for version 2 responses.
            headers.gdataVersion = "2";
            request.headers = headers;
          }
        });

    YouTubeUrl url = new YouTubeUrl("https://gdata.youtube.com/feeds/api/playlists/"
        + playListId);

    return requestFactory.buildGetRequest(url);
  }

  /**
   * Helper method that returns the play list corresponding to the
   * specified mode (i.e. rides vs. shows) and park
   */
  private String getPlayListId(int parkId, int modeId) {
    int mkId = getResources().getInteger(R.integer.magic_kingdom_id);
    int epId = getResources().getInteger(R.integer.epcot_id);
    int hsId = getResources().getInteger(R.integer.hollywood_studios_id);
    int akId = getResources().getInteger(R.integer.animal_kingdom_id);
    int ridesId = getResources().getInteger(R.integer.rides_id);
    int showsId = getResources().getInteger(R.integer.shows_id);

    // Stays null when parkId matches none of the four park ids or modeId is neither the rides id
    // nor the shows id.
    String playListId = null;

    if (parkId == mkId) {
      if (modeId == ridesId) {
        playListId = getResources().getString(R.string.mk_rides_playlist_id);
      } else if (modeId == showsId) {
        playListId = getResources().getString(R.string.mk_shows_playlist_id);
      }
    } else if (parkId == epId) {
      if (modeId == ridesId) {
        playListId = getResources().getString(R.string.ep_rides_playlist_id);
      } else if (modeId == showsId) {
        playListId = getResources().getString(R.string.ep_shows_playlist_id);
      }
    } else if (parkId == hsId) {
      if (modeId == ridesId) {
        playListId = getResources().getString(R.string.hs_rides_playlist_id);
      } else if (modeId == showsId) {
        playListId = getResources().getString(R.string.hs_shows_playlist_id);
      }
    } else if (parkId == akId) {
      if (modeId == ridesId) {
        playListId = getResources().getString(R.string.ak_rides_playlist_id);
      } else if (modeId == showsId) {
        playListId = getResources().getString(R.string.ak_shows_playlist_id);
      }
    }

    return playListId;
  }

  /**
   * Takes {parkId, modeId} and yields the parsed feed, or null when the request fails.
   */
  private class GetVideoListTask extends AsyncTask<Integer, Void, VideoFeed> {

    private HttpRequest mHttpRequest = null;
    private Integer[] mParams;

    @Override
    protected VideoFeed doInBackground(Integer... params) {
      // Kept so onPostExecute can rerun the load with the same park and mode.
      mParams = params;

      int parkId = params[0];
      int modeId = params[1];

      String playListId = getPlayListId(parkId, modeId);

      VideoFeed result = null;
      try {
        // The request is kept on the task; onPostExecute retries after a null result, so the
        // progress bar stays visible after a failure.
        mHttpRequest = getVideoListRequest(playListId);
        // parseAs fills VideoFeed and its nested classes by their @Key field names.
        result = mHttpRequest.execute().parseAs(VideoFeed.class);
      } catch (IOException e) {
        // catch the exception and wait before onPostExecute spawns off a new task to try again;
        // cancelling the task ends the wait
        try {
          Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException cancelled) {
        }
      }

      // Null tells onPostExecute to retry; an interrupted sleep also ends here with null.
      return result;
    }

    @Override
    protected void onPostExecute(VideoFeed result) {
      // Only a task that was not cancelled gets here, so a retry is for the tab still shown.
      if (result != null) {
        mVideoFeed = result;

        VideoListAdapter videoListAdapter = new VideoListAdapter(
            VideoListActivity.this,
            mVideoFeed);
        mVideoListView.setAdapter(videoListAdapter);
        // INVISIBLE rather than GONE keeps the bar's layout space reserved.
        mProgressBar.setVisibility(View.INVISIBLE);
      } else {
        // the request failed: spawn off a new task to try again
        mGetVideoListTask = new GetVideoListTask();
        // Reusing this run's {parkId, modeId} reloads the same playlist; tries repeat, each
        // failure pausing RETRY_DELAY, until one succeeds or the task is cancelled.
        mGetVideoListTask.execute(mParams);
      }
    }

  }

  /**
   * Keeps thumbnails by URL as ImageCache delivers them and redraws the list after each one.
   */
  private class VideoListAdapter extends BaseAdapter implements ImageCache.ImageCallback {

    private Context mContext;
    private VideoFeed mFeed;
    /**
     * Thumbnail URL to bitmap, null until its image arrives; items sharing a URL share one entry.
     */
    private Map<String, Bitmap> imageMap;

    public VideoListAdapter(Context context, VideoFeed feed) {
      mContext = context;
      mFeed = feed;
      imageMap = new HashMap<String, Bitmap>();
      for (Item item : mFeed.items) {
        String url = item.video.thumbnail.hqDefault;
        // The placeholder goes in before loadImage, so if the cache calls back during that call,
        // the delivered image is not overwritten by null.
        imageMap.put(url, null);
        ImageCache.getSingleton().loadImage(url, this, mContext);
      }
    }

    @Override
    public int getCount() {
      return mFeed.items.size();
    }

    @Override
    public Object getItem(int position) {
      // An out-of-range position yields null instead of throwing.
      return position < mFeed.items.size() ? mFeed.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      // we don't need to lookup ids in this case since we just need
      // position.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      // Inflates only when there is no recycled row to reuse.
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.video_list_item, null);
      }

      TextView videoTitleView = (TextView) v.findViewById(R.id.video_list_item_title_textview);
      ImageView thumbnailView = (ImageView) v.findViewById(R.id.video_list_item_thumbnail_imageView);
      ImageView playImage = (ImageView) v.findViewById(R.id.video_list_item_play_imageView);

      // Looked up on every draw, so a row shows any image delivered since the last
      // notifyDataSetChanged.
      Bitmap thumbnail = imageMap.get(mFeed.items.get(position).video.thumbnail.hqDefault);

      // Title and play icon are set only with the thumbnail; a recycled row without an image is
      // cleared until its own image loads.
      if (thumbnail != null) {
        String videoTitle = mFeed.items.get(position).video.title;
        // Cuts the title at its first comma, e.g. "Big Ride, Front Row" becomes "Big Ride"; a
        // title with no comma or starting with one (index 0) stays whole.
        if (videoTitle.indexOf(",") > 0) {
          videoTitle = videoTitle.substring(0, videoTitle.indexOf(","));
        }
        videoTitleView.setText(videoTitle);
        thumbnailView.setImageBitmap(thumbnail);
        playImage.setVisibility(View.VISIBLE);
      } else {
        // If we don't yet have a thumbnail, don't show the play image
        videoTitleView.setText("");
        thumbnailView.setImageDrawable(null);
        playImage.setVisibility(View.INVISIBLE);
      }

      return v;
    }

    @Override
    public void onImageLoaded(Bitmap image, String url) {
      // Each delivered thumbnail triggers one redraw of the visible rows.
      imageMap.put(url, image);
      this.notifyDataSetChanged();
    }
  }

  public static class YouTubeUrl extends GenericUrl {

    @Key
    final String alt;
    @Key("max-results")
    final String max;

    YouTubeUrl(String url) {
      super(url);
      this.alt = "jsonc";
      this.max = "50";
    }
  }

  /**
   * Top of the parsed playlist feed; only items is read by the adapter.
   */
  public static class VideoFeed {
    @Key
    String id;
    @Key
    String title;
    @Key
    String description;
    @Key
    List<Item> items;
  }

  public static class Item {
    @Key
    String id;
    @Key
    Video video;
  }

  public static class Video {
    @Key
    String title;
    @Key
    String description;
    @Key
    Content content;
    @Key
    Player player;
    @Key
    Thumbnail thumbnail;
  }

  public static class Content {
    /**
     * Binds the JSON key "1", which cannot be a Java field name.
     */
    @Key("1")
    String videoURL;
  }

  public static class Player {
    @Key("default")
    String defaultUrl;
    @Key("mobile")
    String mobileUrl;
  }

  public static class Thumbnail {
    /**
     * Only hqDefault is read here, as the row thumbnail URL.
     */
    @Key
    String sqDefault;
    @Key
    String hqDefault;
  }

}
