/*
 * Runs the player screen for the selected radio station. It loads the station list named by the
 * launching intent's "from" extra and shows the station image, both sharp and blurred, along with
 * the station name and the artist and song taken from the stream's titles. From here the user can
 * play or pause, step through stations, toggle a favourite, share the track or open the sleep
 * timer. Playback state lives in static fields of Constant, and after most changes this screen
 * starts Notification_Service again. onCreate has to bind views first and fill list_stations
 * before SetMusicData, because SetMusicData indexes that list with Constant.CURRENT_POSITION.
 */
package com.obvilio.radioparsifal.Activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvilio.radioparsifal.Constants.Constant;
import com.obvilio.radioparsifal.Model.Model_Stations;
import com.obvilio.radioparsifal.R;
import com.obvilio.radioparsifal.Services.Notification_Service;
import com.obvilio.radioparsifal.Services.RadiophonyService;
import com.obvilio.radioparsifal.Utility.Blur;
import com.obvilio.radioparsifal.Utility.ListPreference;
import com.obvilio.radioparsifal.Utility.MyPreference;
import com.obvilio.radioparsifal.Utility.SleepCounter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.vodyasov.amr.AudiostreamMetadataManager;
import com.vodyasov.amr.OnNewMetadataListener;
import com.vodyasov.amr.UserAgent;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    ImageView iv_station, iv_backward, iv_playpause, iv_forward, iv_fav;
    ImageView  iv_alarm, iv_background;
    Model_Stations station;
    List<Model_Stations> list_stations;
    TextView tv_station_name, tv_artist ,tv_album;

    SleeperTimeBroadcast mSTimeBroadcast;

    /**
     * Action string for the local sleep-timer broadcast. onResume registers SleeperTimeBroadcast
     * for it only when the stored count is 1.
     */
    public static String MESSAGE_TIMER = "player";

    PlayPause reciever_playpause;

    /**
     * Action for the app-wide play/pause broadcast. Any broadcast with this action is passed to
     * HandlePlayPause by the PlayPause receiver.
     */
    public static String RECIEVER_NOTI_PLAYPAUSE = "hello1";

    /**
     * Read once, when the activity is constructed. SetMetaData uses it to choose between live
     * stream metadata (above KitKat) and the plain station name.
     */
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Sets Constant.is_destroy, the same flag onDestroy sets, and then starts Notification_Service
     * after the activity has been popped.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Constant.is_destroy = true;
        startService(new Intent(PlayerActivity.this, Notification_Service.class));
    }

    /**
     * The order matters here: views are bound by init, the list is filled by GetStationList, then
     * SetMusicData reads both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);
        init();
        LoadAd();
        SetToolBar();
        RegisterReciever();
        GetStationList();
        SetListeners();
        SetMusicData();
    }

    /**
     * Unregisters the global receiver added in RegisterReciever and whichever local receiver the
     * last onResume created. LocalBroadcastManager ignores a receiver that was never registered,
     * so the case where the switch was off is handled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Constant.is_destroy = true;
        unregisterReceiver(reciever_playpause);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSTimeBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on each resume, in place of the earlier one. It is registered only
        // when the stored count is 1, the value the SettingsActivity switch writes when turned on.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSTimeBroadcast);
        mSTimeBroadcast = new SleeperTimeBroadcast();
        Constant.HOME_PRESSED = false;
        if (MyPreference.getInstance(this).getCount() == 1) {
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver((mSTimeBroadcast),
                    new IntentFilter(MESSAGE_TIMER)
            );
        }
    }

    /**
     * Binds every view field; each later setup step uses these references. It also clears
     * Constant.is_destroy, which marks the player as live again.
     */
    public void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        iv_station = (ImageView) findViewById(R.id.iv_station);
        iv_background = (ImageView) findViewById(R.id.iv_background);
        tv_station_name = (TextView) findViewById(R.id.tv_station_name);
        tv_artist = (TextView) findViewById(R.id.tv_artist);
        iv_playpause = (ImageView) findViewById(R.id.iv_playupause);
        iv_forward = (ImageView) findViewById(R.id.iv_forward);
        iv_backward = (ImageView) findViewById(R.id.iv_backward);
        iv_fav = (ImageView) findViewById(R.id.iv_fav);
        iv_alarm = (ImageView) findViewById(R.id.iv_alarm);
        tv_album = (TextView)findViewById(R.id.tv_album);
        Constant.is_destroy = false;
    }

    public void SetToolBar() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Called after setSupportActionBar, because getSupportActionBar has no bar to return
        // before that call.
        getSupportActionBar().setTitle("Music Player");
    }

    public void SetListeners() {
        iv_playpause.setOnClickListener(this);

        iv_alarm.setOnClickListener(this);
        iv_backward.setOnClickListener(this);
        iv_forward.setOnClickListener(this);
        iv_fav.setOnClickListener(this);
        Constant.is_destroy = false;
    }

    /**
     * Chooses which list CURRENT_POSITION indexes. "play" reopens the current session, so it
     * restores the three labels from the saved Constant values and sets Constant.STOP. "fav" uses
     * the favourites. Any other value falls back to the full station list.
     */
    public void GetStationList() {
        String from = getIntent().getStringExtra("from");
        if (from.equalsIgnoreCase("play")) {
            list_stations = ListPreference.getInstance(PlayerActivity.this).getList(this);
            tv_artist.setText(Constant.ARTIST_NAME);
            tv_album.setText(Constant.SONG_NAME);
            tv_station_name.setText(Constant.RADIO_STATION_NAME);
            Constant.STOP = true;
            Log.d("hello","null");
        } else if (from.equalsIgnoreCase("fav")) {
            list_stations = MyPreference.getInstance(this).getFavorites(this);
        } else {
            list_stations = ListPreference.getInstance(PlayerActivity.this).getList(this);
        }
    }

    /**
     * Does nothing unless RadiophonyService reports a playing station. The two branches differ
     * only in the button icon and in the paused branch's call to pause. Both reload the art from
     * IMAGE_URL, set the star by checking the station at CURRENT_POSITION, and restart metadata.
     */
    public void SetMusicData() {

        station = RadiophonyService.getInstance().getPlayingRadioStation();

        if (station != null) {
            if (Constant.IS_PLAYING) {
                iv_playpause.setImageResource(R.drawable.pause_btn);


                Picasso.with(this).load(Constant.IMAGE_URL).into(iv_station);
                Picasso.with(this).load(Constant.IMAGE_URL)
                        .transform(new Blur(this, 25)).into(iv_background);

                if (MyPreference.getInstance(this).isFavorite(list_stations.get(Constant.CURRENT_POSITION))) {
                    iv_fav.setImageResource(R.drawable.star_fill);
                } else {
                    iv_fav.setImageResource(R.drawable.star);
                }
                SetMetaData(Constant.STREAMING_URL);
            } else {

                iv_playpause.setImageResource(R.drawable.play_btn);
                // Keeps the service in step with the paused state when the screen is rebuilt while
                // IS_PLAYING is false.
                RadiophonyService.getInstance().pause();
                Picasso.with(this).load(Constant.IMAGE_URL).into(iv_station);
                Picasso.with(this).load(Constant.IMAGE_URL)
                        .transform(new Blur(this, 25)).into(iv_background);
                if (MyPreference.getInstance(this).isFavorite(list_stations.get(Constant.CURRENT_POSITION))) {
                    iv_fav.setImageResource(R.drawable.star_fill);
                } else {
                    iv_fav.setImageResource(R.drawable.star);
                }
                SetMetaData(Constant.STREAMING_URL);
            }
        }
    }

    /**
     * The click listener returns false, so normal menu dispatch still happens after Share runs.
     * Returning true from this method makes the menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sharemenu, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_share);

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_share) {
                    Share();
                }

                return false;
            }
        });
        return true;
    }

    public void Share() {

        String stationName = tv_station_name.getText().toString();
        String track = tv_artist.getText().toString() + " - "+ tv_album.getText().toString() ;

        String packageName = getPackageName();
        String appLink = "https://play.google.com/store/apps/details?id=" + packageName;

        String msg = " I am Listening to " + track + " on " + stationName;


        String msg1 = ".You too can listen by using this app: " + appLink;

        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg + msg1);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Registered with the context rather than LocalBroadcastManager, so a plain sendBroadcast from
     * elsewhere in the app reaches it. onDestroy removes it.
     */
    public void RegisterReciever() {

        reciever_playpause = new PlayPause();
        registerReceiver(this.reciever_playpause, new IntentFilter(
                RECIEVER_NOTI_PLAYPAUSE));
    }

    /**
     * On newer APIs this attaches a title listener to the stream at streamUrl. On KitKat and below
     * it only shows the list entry's name and blanks the artist and song labels.
     */
    public void SetMetaData(final String streamUrl) {

        if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {

            Uri uri =

                    Uri.parse(streamUrl);

            OnNewMetadataListener metadataListener = new OnNewMetadataListener() {
                public void onNewHeaders(String streamName, List<String> headersA,
                                         List<String> headersB, List<String> headersC,
                                         List<String> headersD, List<String> headersE) {
                    // don't care

                }

                // Title clean-up example: "StreamUrl=Foo - Bar" becomes "Foo - Bar". A link is
                // removed together with one following whitespace character before the "StreamUrl="
                // prefix is removed.
                public void onNewStreamTitle(String streamName, String streamTitle) {
                    Log.d("title2", streamTitle);
                    if (streamTitle.contains("http")) {
                        // strip embedded links from the stream title
                        String title1 = streamTitle.replaceAll("https?://\\S+\\s?", "");
                        Log.d("title", title1);
                        if (title1.contains("StreamUrl=")) {

                            title1 = title1.replace("StreamUrl=", "");
                            Log.d("title1", title1);
                        }

                        streamTitle = title1;

                    } else if (streamTitle.contains("StreamUrl=")) {
                        streamTitle = streamTitle.replace("StreamUrl=", "");
                    }
                    // Titles that arrive while paused are dropped, so the labels keep their last
                    // values.
                    if (Constant.IS_PLAYING) {

                        tv_station_name.setText(Constant.RADIO_STATION_NAME);
                        startService(new Intent(PlayerActivity.this, Notification_Service.class));
                        // Splits at the first '-'. "Foo - Bar" gives artist "Foo " and song "
                        // Bar". The spaces are kept for the labels and trimmed only in
                        // AlbumArtParsing. A title with no dash clears both labels.
                        if (streamTitle.contains("-")) {
                            String artistname = streamTitle.substring(0, streamTitle.indexOf('-'));
                            String songname = streamTitle.substring(streamTitle.indexOf('-') + 1, streamTitle.length());
                            Constant.ARTIST_NAME = artistname;
                            Constant.SONG_NAME = songname;

                            tv_artist.setText(artistname);
                            tv_album.setText(songname);
                            try {
                                AlbumArtParsing(artistname,songname);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            tv_artist.setText("");
                            tv_album.setText("");
                        }
                    }


                }
            };


            // Each call sets a new URI and listener on the instance returned by getInstance, then
            // starts it.
            AudiostreamMetadataManager manager = AudiostreamMetadataManager.getInstance();
            manager
                    .setUri(uri)
                    .setOnNewMetadataListener(metadataListener)
                    .setUserAgent(UserAgent.WINDOWS_MEDIA_PLAYER)
                    .start();
        } else {

            tv_station_name.setText(list_stations.get(Constant.CURRENT_POSITION).getStation_name());
            tv_artist.setText("");
            tv_album.setText("");
        }
    }

    /**
     * Trims both names and URL-encodes them as UTF-8, so "Foo Bar" becomes "Foo+Bar". It then
     * posts a track.getinfo query and swaps in the album image if one is found. The declared
     * exception cannot occur in practice, because every Java platform supports UTF-8.
     */
    private void AlbumArtParsing(String artist_name, String song_name) throws UnsupportedEncodingException {

        artist_name = artist_name.trim();
        song_name = song_name.trim();
        String artist_url = URLEncoder.encode(artist_name, "UTF-8");
        String song_url = URLEncoder.encode(song_name, "UTF-8");

        String apiUrl = Constant.LAST_FM_URL + "?method=track.getinfo&api_key=" + Constant.LAST_FM_KEY + "&artist=" + artist_url + "&track=" + song_url + "&format=json";

        // the API key is masked before the URL is logged
        String apiUrlForLog = apiUrl.replace("api_key=" + Constant.LAST_FM_KEY, "api_key=***");

        System.out.println("---apiUrl----" + apiUrlForLog);

        Log.d("apiUrl", apiUrlForLog);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(apiUrl, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                System.out.println("----response album art 111----" + responseString);

                try {
                    JSONObject jsonObject = new JSONObject(responseString);


                    String trackJson = jsonObject.getString("track");
                    JSONObject track = new JSONObject(trackJson);

                    // This is a text check on the raw track JSON. If "album" appears but there is
                    // no album key, getString throws and the catch branch runs.
                    if (trackJson.contains("album")) {

                        String albumJson = track.getString("album");

                        JSONObject album = new JSONObject(albumJson);
                        JSONArray images = album.getJSONArray("image");
                        // Takes the third entry of the image array. An array with fewer than three
                        // entries throws JSONException and goes to the catch branch.
                        String imageUrl = images.getJSONObject(2).getString("#text");



                        // The art is replaced only when a station is playing and the URL is
                        // non-empty. IMAGE_URL is updated first, so the images and the
                        // notification use the new art.
                        if (station != null) {
                            if (!imageUrl.isEmpty()) {

                                Constant.IMAGE_URL = imageUrl;
                                Picasso.with(PlayerActivity.this).load(Constant.IMAGE_URL).into(iv_station);
                                Picasso.with(PlayerActivity.this).load(Constant.IMAGE_URL)
                                        .transform(new Blur(PlayerActivity.this, 25)).into(iv_background);
                                startService(new Intent(PlayerActivity.this, Notification_Service.class));


                            }

                        }

                        System.out.println("----response album art----" + imageUrl);

                    }

                } catch (JSONException e) {

                    Picasso.with(PlayerActivity.this).load(Constant.IMAGE_URL).into(iv_station);
                    Picasso.with(PlayerActivity.this).load(Constant.IMAGE_URL)
                            .transform(new Blur(PlayerActivity.this, 25)).into(iv_background);
                    startService(new Intent(PlayerActivity.this, Notification_Service.class));
                    e.printStackTrace();
                }

            }

            // HTTP or network failures leave the current art and labels unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }


        });
    }

    /**
     * One listener serves all five buttons, and the view id selects the action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_playupause:
                HandlePlayPause();
                break;
            case R.id.iv_forward:
                SetNext();
                break;
            case R.id.iv_backward:
                SetPrevious();
                break;

            case R.id.iv_alarm:
                SetAlarm();
                break;

            case R.id.iv_fav:
                AddFavourite();
                break;


        }
    }

    /**
     * Initialises the ads SDK with the banner unit id from resources, then requests a banner for
     * the adView in this layout.
     */
    public void LoadAd() {
        MobileAds.initialize(getApplicationContext(),
                getResources().getString(R.string.banner_ad_unit_id));

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Toggles on Constant.IS_PLAYING. Pause stops the service and clears the flag. Play starts
     * RadiophonyService, restarts metadata for STREAMING_URL and sets the flag. Both paths then
     * start Notification_Service.
     */
    public void HandlePlayPause() {
        if (Constant.IS_PLAYING) {
            RadiophonyService.getInstance().pause();
            iv_playpause.setImageResource(R.drawable.play_btn);
            Constant.IS_PLAYING = false;
            startService(new Intent(this, Notification_Service.class));
        } else {
            startService(new Intent(this, RadiophonyService.class));

            iv_playpause.setImageResource(R.drawable.pause_btn);
            SetMetaData(Constant.STREAMING_URL);
            Constant.IS_PLAYING = true;
            startService(new Intent(this, Notification_Service.class));
        }
    }

    public void SetAlarm() {
        startActivity(new Intent(PlayerActivity.this,SleeperActivity.class));
    }

    /**
     * Wraps past the end: with 5 stations, position 4 gives 5 and then 0. STREAMING_URL is set
     * before the service starts. CURRENT_POSITION, IMAGE_URL and the name are set before
     * SetMusicData, which reads them.
     */
    public void SetNext() {
        int position = Constant.CURRENT_POSITION + 1;
        if (position >= list_stations.size()) {
            position = 0;
            Constant.CURRENT_POSITION = position;
        }
        Constant.STREAMING_URL=list_stations.get(position).getStreaming_url();
        // For streams ending in .m3u8 the artist and song labels are hidden. Otherwise they are
        // shown again.
        if(list_stations.get(position).getStreaming_url().endsWith(".m3u8")){

            tv_artist.setVisibility(View.GONE);
            tv_album.setVisibility(View.GONE);
        }else{
            tv_artist.setVisibility(View.VISIBLE);
            tv_album.setVisibility(View.VISIBLE);
        }

        startService(new Intent(this, RadiophonyService.class));
        RadiophonyService.initialize(this, list_stations.get(position), 1);
        Constant.CURRENT_POSITION = position;
        Constant.IMAGE_URL = list_stations.get(position).getImage_url();
        Constant.RADIO_STATION_NAME = list_stations.get(position).station_name;
        tv_station_name.setText(Constant.RADIO_STATION_NAME);
        SetMusicData();
        startService(new Intent(this, Notification_Service.class));

    }

    /**
     * Wraps before the start: from position 0 it goes to size - 1, so 4 with 5 stations. The rest
     * mirrors SetNext step for step.
     */
    public void SetPrevious() {
        int position = Constant.CURRENT_POSITION - 1;
        if (position < 0) {
            position = list_stations.size() - 1;
            Constant.CURRENT_POSITION = position;
        }

        Constant.STREAMING_URL=list_stations.get(position).getStreaming_url();
        if(list_stations.get(position).getStreaming_url().endsWith(".m3u8")){

            tv_artist.setVisibility(View.GONE);
            tv_album.setVisibility(View.GONE);
        }else{
            tv_artist.setVisibility(View.VISIBLE);
            tv_album.setVisibility(View.VISIBLE);
        }

        startService(new Intent(this, RadiophonyService.class));
        RadiophonyService.initialize(this, list_stations.get(position), 1);
        Constant.CURRENT_POSITION = position;
        Constant.IMAGE_URL = list_stations.get(position).getImage_url();
        Constant.RADIO_STATION_NAME = list_stations.get(position).station_name;
        tv_station_name.setText(Constant.RADIO_STATION_NAME);
        SetMusicData();
        startService(new Intent(this, Notification_Service.class));
    }

    /**
     * Builds a station from the current Constant values instead of taking it from the list. It
     * then toggles that station in the favourites, setting the star icon before the stored list
     * changes.
     */
    public void AddFavourite() {
        Model_Stations model_stations = new Model_Stations();
        model_stations.station_name = Constant.RADIO_STATION_NAME;
        model_stations.image_url = Constant.IMAGE_URL;
        model_stations.streaming_url = Constant.STREAMING_URL;

        if (MyPreference.getInstance(this).isFavorite(model_stations)) {
            iv_fav.setImageResource(R.drawable.star);
            MyPreference.getInstance(PlayerActivity.this).removeFavorite(this, model_stations);
        } else {
            iv_fav.setImageResource(R.drawable.star_fill);
            MyPreference.getInstance(PlayerActivity.this).addFavorite(this, model_stations);
        }

    }

    /**
     * Cancels notification id 2. SleeperTimeBroadcast calls it just before the process is ended.
     */
    public void clearNotification() {
        NotificationManager nManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE
        );
        nManager.cancel(2);
    }

    /**
     * Lets a broadcast do exactly what tapping the play/pause button does.
     */
    public class PlayPause extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("----playpause Event-----");
            System.out.println("----playpause value-----" + Constant.IS_PLAYING);

            HandlePlayPause();
        }
    }

    /**
     * Acts on every MESSAGE_TIMER broadcast but ends the app only once SleepCounter.timer_finished
     * is set. It then clears the notification, finishes every activity in this task's affinity and
     * kills the process. Otherwise it only logs.
     */
    private class SleeperTimeBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SleepCounter.timer_finished) {
                clearNotification();
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } else {
                Log.d("finish!", "finish!");
            }

        }
    }
}
