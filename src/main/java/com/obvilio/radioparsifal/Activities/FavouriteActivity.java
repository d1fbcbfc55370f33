/*
 * Shows the saved favourite stations in a two-column staggered grid and starts playback when one
 * is tapped. onCreate finds the views, loads a banner and takes the shared RadiophonyService
 * instance. It then sets up the toolbar and grid and fills the grid from favourites stored through
 * MyPreference. A tap copies the station into shared Constant fields, starts the notification and
 * radio services, initializes the radio service with the station and opens PlayerActivity. A
 * second path fetches a station XML list over HTTP, parses it into the same list, saves it through
 * ListPreference and rebuilds the adapter. When MyPreference's count is 1, a receiver registered
 * on resume ends the app once the sleep timer has finished.
 */
package com.obvilio.radioparsifal.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvilio.radioparsifal.Constants.Constant;
import com.obvilio.radioparsifal.Model.Model_Stations;
import com.obvilio.radioparsifal.R;
import com.obvilio.radioparsifal.Services.Notification_Service;
import com.obvilio.radioparsifal.Services.RadiophonyService;
import com.obvilio.radioparsifal.Utility.ListPreference;
import com.obvilio.radioparsifal.Utility.MyPreference;
import com.obvilio.radioparsifal.Utility.SleepCounter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FavouriteActivity extends AppCompatActivity {

    Toolbar toolbar;
    StationsListAdapter adapter;
    /**
     * Stations shown in the grid; it is the same list object handed to the adapter, so a tap's
     * adapter position indexes it directly.
     */
    List<Model_Stations> list_stations;
    TextView tv_nofav;
    RecyclerView recyclerView;

    /**
     * A new instance is made on each resume; onResume and onDestroy unregister whichever instance
     * is current.
     */
    SleeperTimeBroadcast mSTimeBroadcast;

    RadiophonyService service;

    // The "from" extra that a row tap hands to PlayerActivity; HomeActivity sets "home".
    String from = "fav";

    public static String POSITION = "position";

    public static String MESSAGE_TIMER = "home";
    public static String IMAGE_URL = "image_url";
    public static String STREAM_URL = "stream_url";

    public static String RECIEVER_NOTI_PLAYPAUSE = "com.sekhontech.noti.playpause";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite);
        init();
        LoadAd();
        SetService();
        RegisterReciever();
        SetupToolBar();
        SetupRecyclerView();
        SetAdapter();
    }

    public void RegisterReciever() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver of an earlier resume is unregistered first, so a screen has one at a time.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSTimeBroadcast);
        mSTimeBroadcast = new SleeperTimeBroadcast();
        // Registration happens only when the count is 1; otherwise the new instance is never
        // registered.
        if (MyPreference.getInstance(FavouriteActivity.this).getCount()==1)
            LocalBroadcastManager.getInstance(getApplicationContext()).
                    registerReceiver(mSTimeBroadcast, new IntentFilter(HomeActivity.MESSAGE_TIMER));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here rather than on pause keeps a screen in the background listening for
        // the timer broadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSTimeBroadcast);
    }

    public void LoadAd() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    public void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        tv_nofav = (TextView) findViewById(R.id.tv_nofav);
        list_stations = new ArrayList<>();
    }

    public void SetupRecyclerView() {
        // Two staggered columns that scroll vertically.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void SetService() {
        // Takes the shared service instance directly rather than binding to the service.
        service = RadiophonyService.getInstance();
    }

    public void SetupToolBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Favourites");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.back_nav);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void SetAdapter() {
        // A null list and an empty list both show the no-favourites text, and the grid then gets
        // no adapter.
        list_stations=MyPreference.getInstance(this).getFavorites(this);
        if (list_stations==null) {
            tv_nofav.setVisibility(View.VISIBLE);
        }else if (list_stations.isEmpty()) {
            tv_nofav.setVisibility(View.VISIBLE);
        } else {
            adapter = new StationsListAdapter(list_stations);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the station list asynchronously; on success the raw bytes are parsed from an
     * in-memory stream, and on failure only a log line is written, so the grid stays as it was.
     */
    public void CallApi() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(Constant.API_URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                Log.d("response", responseBody.toString());
                InputStream inputStream = new ByteArrayInputStream(responseBody);
                Parse(inputStream);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("response", "failure");
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }
        });
    }

    /**
     * Reads station elements from the XML stream: a start tag records its name, image and link
     * attributes, and the matching end tag turns them into a Model_Stations appended to
     * list_stations. The result is then saved, shown in the grid and the stream closed.
     */
    public void Parse(InputStream is) {
        String name = "";
        String image_url = "";
        String streaming_url = "";
        // Clearing also empties any current adapter's list, since the adapter holds this same
        // object.
        list_stations.clear();
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            // With namespaces on, getAttributeValue(null, ...) matches attributes that carry no
            // namespace prefix.
            xmlPullParserFactory.setNamespaceAware(true);
            XmlPullParser xpp = xmlPullParserFactory.newPullParser();
            xpp.setInput(is, null);
            int event_type = xpp.getEventType();
            while (event_type != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but it is only used in the two tag cases.
                String tag_name = xpp.getName();
                switch (event_type) {
                    case XmlPullParser.START_TAG:
                        if (tag_name.equalsIgnoreCase("station")) {
                            // A missing attribute yields null, which is stored as is.
                            name = xpp.getAttributeValue(null, "name");
                            image_url = xpp.getAttributeValue(null, "image");
                            streaming_url = xpp.getAttributeValue(null, "link");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Stations are built on the end tag: a self-closing <station name="A"
                        // image="i" link="l"/> produces both a start and an end event and adds one
                        // station.
                        if (tag_name.equalsIgnoreCase("station")) {
                            Model_Stations stations = new Model_Stations();
                            stations.setStation_name(name);
                            stations.setImage_url(image_url);
                            stations.setStreaming_url(streaming_url);
                            Log.d("url", "" + image_url);
                            list_stations.add(stations);
                        }
                        break;
                }
                event_type = xpp.next();
            }

        } catch (XmlPullParserException e) {
            // A parse or read error stops the loop; stations read before it stay in the list and
            // are still saved below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The list is saved even when empty, as after an error before the first station.
        ListPreference.getInstance(this).SaveList(this, list_stations);

        // The grid is only replaced when stations were read; an empty result leaves the current
        // adapter as it was.
        if (list_stations == null) {
        } else if (list_stations.isEmpty()) {
        } else {
            adapter = new StationsListAdapter(list_stations);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        try {
            // The stream is closed after parsing, whether or not parsing failed.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds each station's name and image into a row inflated from recycler_list_row; a tap on a
     * row starts playback for that station.
     */
    public class StationsListAdapter extends RecyclerView.Adapter<StationsListAdapter.StationViewHolder> {

        List<Model_Stations> list;

        StationsListAdapter(List<Model_Stations> list) {
            this.list = list;
        }

        String[] colors = {"#74AFAD", "#D9853B", "#ECECEA", "#000000", "#E9E581", "#A2AB58", "#404040", "#F2AE72", "#8C4646", "#D96459", "#BFAF80", "#59323C", "#EEAA7B", "#E7DFDD", "#6D7993"};

        @Override
        public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_row, parent, false);
            return new StationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(StationViewHolder holder, int position) {
            holder.tv_station_name.setText(list.get(position).getStation_name());
            // Picasso loads the station image from its URL into the row's image view
            // asynchronously.
            Picasso.with(FavouriteActivity.this).load(list.get(position).getImage_url()).into(holder.iv_station);

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public class StationViewHolder extends RecyclerView.ViewHolder {

            FrameLayout relative;
            ImageView iv_station;
            CardView cardView;
            TextView tv_station_name, tv_genre_name;
            ImageView iv_fav;
            ImageView iv_play;

            public StationViewHolder(View itemView) {
                super(itemView);
                tv_station_name = (TextView) itemView.findViewById(R.id.tv_station_name);
                iv_station = (ImageView) itemView.findViewById(R.id.iv_station);
                iv_play = (ImageView) itemView.findViewById(R.id.iv_play);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is read at tap time so it matches the row's current place in
                        // the adapter.
                        int position = getAdapterPosition();
                        // The chosen station is stored in static Constant fields before either
                        // service is started.
                        Constant.RADIO_STATION_NAME = list_stations.get(position).station_name;
                        Constant.STREAMING_URL = list_stations.get(position).getStreaming_url();
                        Constant.CURRENT_POSITION = position;
                        Constant.IMAGE_URL = list_stations.get(position).getImage_url();
                        Constant.IS_PLAYING = true;
                        startService(new Intent(FavouriteActivity.this, Notification_Service.class));
                        startService(new Intent(FavouriteActivity.this, RadiophonyService.class));
                        RadiophonyService.initialize(FavouriteActivity.this, list_stations.get(position), 1);
                        Intent intent = new Intent(FavouriteActivity.this, PlayerActivity.class);
                        intent.putExtra("from", from);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    // Ends the whole app once the sleep timer has run out
    private class SleeperTimeBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives before the timer has finished only logs.
            if (SleepCounter.timer_finished) {
                // Closes every activity in this task, then kills the process and exits the VM so
                // nothing keeps running.
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } else {
                Log.d("finish!", "finish!");
            }
        }
    }

}
