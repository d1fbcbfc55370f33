// Stand-in for ExoPlayer 2 (not served here): the player, handing playback to the framework's MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public class SimpleExoPlayer {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private volatile boolean playWhenReady;
    private volatile boolean prepared;

    SimpleExoPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                prepared = true;
                if (playWhenReady) player.start();
            }
        });
    }

    /** Opens the source's Uri; playback starts once it is prepared and play-when-ready is set. */
    public void prepare(MediaSource source) {
        mediaPlayer.reset();
        prepared = false;
        try {
            mediaPlayer.setDataSource(context, source.getUri());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An unopenable Uri is only logged here; ExoPlayer reports source errors through its
            // listeners' onPlayerError.
            Log.e("SimpleExoPlayer", "cannot open " + source.getUri(), e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) return;
        if (playWhenReady) mediaPlayer.start();
        else mediaPlayer.pause();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Back to idle: the source has to be prepared again. */
    public void stop() {
        if (prepared) mediaPlayer.stop();
        prepared = false;
    }

    public void release() {
        mediaPlayer.release();
    }
}
