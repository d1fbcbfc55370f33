/*
 * Builds an equalizer screen over the global audio output. An Equalizer effect on session 0 is
 * created and enabled first. Its band count, band-level range and centre frequencies then set up
 * five fixed vertical seek bars and their labels. Each bar's progress is turned into a band level
 * by adding the lowest level, so progress 0 is the device minimum. A spinner lists the effect's
 * own presets, and choosing one applies it and moves the bars to the new levels. The effect must
 * exist before the views are set up because they read from it, and onDestroy releases it.
 */
package com.obvilio.radioparsifal.Activities;

import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvilio.radioparsifal.R;
import com.obvilio.radioparsifal.Utility.VerticalSeekBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends AppCompatActivity {
    /**
     * The one effect shared by the bars, their listeners and the spinner; created in
     * SetUpEqualizer and released in onDestroy.
     */
    Equalizer mEqualizer;
    /**
     * Container that SetSeekBars adds its generated header and seek bar rows to.
     */
    RelativeLayout mLinearLayout;

    /**
     * Band level bounds in millibels as reported by getBandLevelRange, e.g. -1500 and 1500 for
     * plus or minus 15 dB; both stay 0 until SetUpEqualizerandUI reads them.
     */
    short lower_frequency_band_level = 0;
    short higher_frequency_band_level = 0;
    /**
     * Number of bands the effect reports; bars 4 and 5 are only filled when this exceeds 3 and 4
     * respectively.
     */
    short number_frequency_bands = 0;

    String[] preset_array = {"Normal", "Classical", "Dance", "Flat",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop"};

    TextView tv_1, tv_3, tv_2, tv_4, tv_5;
    VerticalSeekBar bar_1, bar_2, bar_3, bar_4, bar_5;
    Toolbar toolbar;
    Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);
        SetUpEqualizer();
        LoadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the effect's native resources once the screen is gone.
        mEqualizer.release();
    }

    public void SetUpEqualizer() {
        // Priority 0 on audio session 0 attaches the effect to the global output mix rather than
        // to one player's session, so it shapes whatever audio the device plays.
        mEqualizer = new Equalizer(0, 0);
        // An audio effect starts disabled, so it is switched on before any band level is read or
        // set.
        mEqualizer.setEnabled(true);
        SetUpEqualizerandUI();
    }

    public void SetUpEqualizerandUI() {
        mLinearLayout = (RelativeLayout) findViewById(R.id.LinearLayoutEqual);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Equalizer");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        spinner = (Spinner) findViewById(R.id.spinner);
        // Band count and level range must be read before SetLayoutSeekBars, which uses them for
        // bar maximums and for hiding bars 4 and 5.
        number_frequency_bands = mEqualizer.getNumberOfBands();
        // getBandLevelRange returns a two-element {min, max} array in millibels; it is queried
        // once per end.
        lower_frequency_band_level = mEqualizer.getBandLevelRange()[0];
        higher_frequency_band_level = mEqualizer.getBandLevelRange()[1];
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        bar_1 = (VerticalSeekBar) findViewById(R.id.bar_1);
        bar_2 = (VerticalSeekBar) findViewById(R.id.bar_2);
        bar_3 = (VerticalSeekBar) findViewById(R.id.bar_3);
        bar_4 = (VerticalSeekBar) findViewById(R.id.bar_4);
        bar_5 = (VerticalSeekBar) findViewById(R.id.bar_5);
        // Bars get their maximums and listeners before the spinner is wired, so they are ready
        // when the spinner reports a selection.
        SetLayoutSeekBars();
        SetSpinner();
    }

    public void LoadAd() {
        // The ads SDK is initialized with the resource string before a banner request is sent to
        // the layout's AdView.
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    public void SetSpinner() {
        List<String> list = new ArrayList<String>();
        // Preset names are added in index order, so a spinner position equals the preset index
        // later passed to usePreset.
        for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
            list.add(mEqualizer.getPresetName(i));
        }
        ArrayAdapter adapter = new ArrayAdapter
                (this, R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Applying the preset changes the effect's band levels; the bars below are then
                // read back from the effect, not from the preset.
                mEqualizer.usePreset((short) position);

                // Seek bars start at zero, so band levels are shifted by the lowest level
                // The maximum is the width of the device's band range, so its top can be reached.
                bar_1.setMax(higher_frequency_band_level - lower_frequency_band_level);
                // Progress is the band level minus the lowest level: with a range of -1500 to 1500
                // mB, a preset level of 300 gives progress 1800 out of 3000.
                bar_1.setProgress(mEqualizer.getBandLevel((short) 0) - lower_frequency_band_level);
                bar_1.updateThumb();
                bar_2.setMax(higher_frequency_band_level - lower_frequency_band_level);
                bar_2.setProgress(mEqualizer.getBandLevel((short) 1) - lower_frequency_band_level);
                bar_2.updateThumb();
                bar_3.setMax(higher_frequency_band_level - lower_frequency_band_level);
                bar_3.setProgress(mEqualizer.getBandLevel((short) 2) - lower_frequency_band_level);
                bar_3.updateThumb();
                // Bands 4 and 5 are read only when the device has them; the same checks hid those
                // bars during layout.
                if (number_frequency_bands > 3) {
                    bar_4.setMax(higher_frequency_band_level - lower_frequency_band_level);
                    bar_4.setProgress(mEqualizer.getBandLevel((short) 3) - lower_frequency_band_level);
                    bar_4.updateThumb();
                }
                if (number_frequency_bands > 4) {
                    bar_5.setMax(higher_frequency_band_level - lower_frequency_band_level);
                    bar_5.setProgress(mEqualizer.getBandLevel((short) 4) - lower_frequency_band_level);
                    bar_5.updateThumb();
                }

                // Bars 4 and 5 are logged even when hidden; their progress then stays whatever it
                // was before.
                Log.d("bar_progress_1", bar_1.getProgress() + "");
                Log.d("bar_progress_2", bar_2.getProgress() + "");
                Log.d("bar_progress_3", bar_3.getProgress() + "");
                Log.d("bar_progress_4", bar_4.getProgress() + "");
                Log.d("bar_progress_5", bar_5.getProgress() + "");

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The fourth and fifth bars are hidden on a device that reports fewer bands, since the effect
     * rejects their band indices.
     */
    public void SetLayoutSeekBars() {
        // getCenterFreq returns milliHertz, so integer division by 1000 labels the bar in whole
        // Hertz; 60000 mHz shows as 60.
        tv_1.setText((mEqualizer.getCenterFreq((short) 0)/1000)+"");
        // Each bar gets its maximum before its listener is set: a later setMax that changes it
        // would report the old progress to the listener, which writes it to the band.
        bar_1.setMax(higher_frequency_band_level - lower_frequency_band_level);
        bar_1.setProgress(mEqualizer.getBandLevel((short) 0));
        tv_2.setText((mEqualizer.getCenterFreq((short) 1)/1000)+"");
        bar_2.setMax(higher_frequency_band_level - lower_frequency_band_level);
        bar_2.setProgress(mEqualizer.getBandLevel((short) 1));
        tv_3.setText((mEqualizer.getCenterFreq((short) 2)/1000)+"");
        bar_3.setMax(higher_frequency_band_level - lower_frequency_band_level);
        bar_3.setProgress(mEqualizer.getBandLevel((short) 2));
        if (number_frequency_bands > 3) {
            tv_4.setText((mEqualizer.getCenterFreq((short) 3)/1000)+"");
            bar_4.setMax(higher_frequency_band_level - lower_frequency_band_level);
            bar_4.setProgress(mEqualizer.getBandLevel((short) 3));
        } else {
            // GONE hides the label and bar and also frees their layout space.
            tv_4.setVisibility(View.GONE);
            bar_4.setVisibility(View.GONE);
        }
        if (number_frequency_bands > 4) {
            tv_5.setText((mEqualizer.getCenterFreq((short) 4)/1000)+"");
            bar_5.setMax(higher_frequency_band_level - lower_frequency_band_level);
            bar_5.setProgress(mEqualizer.getBandLevel((short) 4));
        } else {
            tv_5.setVisibility(View.GONE);
            bar_5.setVisibility(View.GONE);
        }
        // Each listener adds the lowest level back to turn progress into a band level, so progress
        // 0 is the minimum and the maximum progress is the highest level. fromUser is ignored, so
        // any progress change the bar reports is written to the effect.
        bar_1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: with a range of -1500 to 1500, progress 1500 gives band level 0, a flat
                // band.
                mEqualizer.setBandLevel((short) 0, (short) (progress + lower_frequency_band_level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bar_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mEqualizer.setBandLevel((short) 1, (short) (progress + lower_frequency_band_level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        bar_3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mEqualizer.setBandLevel((short) 2, (short) (progress + lower_frequency_band_level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Bars 4 and 5 get listeners regardless of band count; when their band is absent the bar
        // is hidden.
        bar_4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mEqualizer.setBandLevel((short) 3, (short) (progress + lower_frequency_band_level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        bar_5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mEqualizer.setBandLevel((short) 4, (short) (progress + lower_frequency_band_level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Builds one row per reported band in code: a centred frequency header, then a horizontal row
     * holding the minimum dB label, a stretching seek bar and the maximum dB label. Its bars use
     * the same progress-to-level mapping as the fixed bars.
     */
    public void SetSeekBars() {
        for (short i = 0; i < number_frequency_bands; i++) {
            // A final copy of the loop index, since the anonymous listener must capture a variable
            // that does not change.
            final short equalizerBandIndex = i;
            TextView frequencyHeaderTextView = new TextView(this);
            frequencyHeaderTextView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            frequencyHeaderTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Centre frequency in milliHertz divided by 1000 gives the Hertz value in the header.
            frequencyHeaderTextView.setText(mEqualizer.getCenterFreq(i) / 1000 + " Hz");
            mLinearLayout.addView(frequencyHeaderTextView);
            LinearLayout seekBarRowLayout = new LinearLayout(this);
            seekBarRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView lowerEqualizerBandLevelTextView = new TextView(this);
            lowerEqualizerBandLevelTextView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            // Levels are in millibels, so dividing by 100 gives decibels; -1500 shows as -15dB.
            lowerEqualizerBandLevelTextView.setText(lower_frequency_band_level / 100 + "dB");
            TextView upperEqualizerBandLevelTextView = new TextView(this);
            upperEqualizerBandLevelTextView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            upperEqualizerBandLevelTextView.setText(higher_frequency_band_level / 100 + "dB");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT

            );
            // Weight 1 lets the seek bar fill the width left between the two dB labels.
            layoutParams.weight = 1;
            SeekBar seekBar = new SeekBar(this);
            // The band index doubles as the view id.
            seekBar.setId(i);
            seekBar.setBackgroundColor(getResources().getColor(R.color.md_orange_A400));
            seekBar.setLayoutParams(layoutParams);
            // Same span as the fixed bars: the width of the band range, so progress 0 to max
            // covers every level.
            seekBar.setMax(higher_frequency_band_level - lower_frequency_band_level);
            seekBar.setProgress(mEqualizer.getBandLevel(i));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress plus the lowest level is the band level for the captured band.
                    mEqualizer.setBandLevel(equalizerBandIndex, (short) (progress + lower_frequency_band_level));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            seekBarRowLayout.addView(lowerEqualizerBandLevelTextView);
            seekBarRowLayout.addView(seekBar);
            seekBarRowLayout.addView(upperEqualizerBandLevelTextView);
            // Headers and rows are appended in band order, header first.
            mLinearLayout.addView(seekBarRowLayout);
        }
    }
}
