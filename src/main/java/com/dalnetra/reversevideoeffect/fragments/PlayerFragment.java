/*
 * Plays one saved video, chosen by the gallery index passed in the fragment arguments, in a
 * VideoView with a play/pause button, a seek bar and time labels. onCreate reads the index;
 * setupViews wires the controls, loads the video and starts playback. Once the player is prepared,
 * a background thread posts the current position to the time label and seek bar every 30 ms. It
 * stops when closePlayer or onDestroyView clears prepared. When playback ends, the video rewinds
 * and shows the play icon; back returns to the gallery.
 */
package com.dalnetra.reversevideoeffect.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.dalnetra.reversevideoeffect.MainActivity;
import com.dalnetra.reversevideoeffect.R;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

/**
 * Fragment to play selected gallery video
 */
public class PlayerFragment extends BaseFragment {
    VideoView videoView;
    Button playButton;
    TextView playTime, totalTime;
    SeekBar seekBar;
    /**
     * Set when the player is prepared. It also keeps the refresh thread looping, and closePlayer
     * or the view's destruction clears it to end that thread.
     */
    boolean prepared = false;

    /**
     * Index into VideoStorage.videoEntries. It stays 0 when no arguments were given.
     */
    int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = 0;
        if (getArguments() != null) {
            position = getArguments().getInt(VideoStorage.galleryTag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_player, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    void setupViews(View view) {
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ImageView button = (ImageView) view.findViewById(R.id.btn_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePlayer();
            }
        });

        videoView = (VideoView) view.findViewById(R.id.videoView);

        playButton = (Button) view.findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        playTime = (TextView) view.findViewById(R.id.txt_playtime);
        totalTime = (TextView) view.findViewById(R.id.txt_totaltime);
        seekBar = (SeekBar) view.findViewById(R.id.progress_play);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
            @Override
            public void onStartTrackingTouch(SeekBar bar) {}
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Seeks only on user drags. The refresh thread's setProgress also fires this
                    // listener, but with fromUser false, so it never seeks the video back onto
                    // itself.
                    videoView.seekTo(progress);
                }
            }
        });

        // The index must still be valid in videoEntries, otherwise get throws.
        loadVideo(VideoStorage.videoEntries.get(position).videoPath);
        // Right after loading, isPlaying is false, so this call starts playback and shows the
        // pause icon.
        togglePlayback();
    }

    /**
     * load the video into the player
     */
    void loadVideo(String filepath) {
        // A video that is already playing is rewound before the new path is set.
        if (videoView.isPlaying()) {
            videoView.seekTo(0);
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // A player prepared again, as after a return from the background, keeps the
                // refresh thread that already runs.
                boolean refreshing = prepared;
                prepared = true;
                // The seek bar's max and progress both use the player's milliseconds, so a
                // progress value can go straight to seekTo.
                seekBar.setMax(mp.getDuration());
                totalTime.setText(VideoStorage.formatDuration(videoView.getDuration()));
                if (refreshing) return;

                // refreshes the play time and seek bar until the player is closed
                Thread backgroundThread = new Thread(new Runnable() {
                    public void run() {
                        do {
                            playTime.post(new Runnable() {
                                public void run() {
                                    playTime.setText(VideoStorage.formatDuration
                                            (videoView.getCurrentPosition()));
                                    seekBar.setProgress(videoView.getCurrentPosition());
                                }
                            });
                            try {
                                // Gives about 33 updates a second. Each update is posted to the UI
                                // thread, because views may be touched only there.
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (prepared);
                    }
                });
                backgroundThread.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackComplete();
            }
        });
        videoView.setVideoPath(filepath);
        // Before preparation, VideoView reports a duration of -1, so onPrepared sets this label
        // again with the real length.
        totalTime.setText(VideoStorage.formatDuration(videoView.getDuration()));
    }

    /**
     * click listener for pause and play button
     */
    void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setBackgroundResource(R.drawable.btn_video_play);
        }
        else {
            videoView.start();
            playButton.setBackgroundResource(R.drawable.btn_video_pause);
        }
    }

    void onPlaybackComplete() {
        // Rewinds without starting, so the next toggle plays from the start.
        videoView.seekTo(0);
        playButton.setBackgroundResource(R.drawable.btn_video_play);
        if (MainActivity.interstitialAd.isLoaded()) {
            MainActivity.interstitialAd.show();
        }
    }

    /**
     * close video player
     */
    void closePlayer() {
        // Cleared first, so the refresh thread leaves its loop after its current sleep.
        prepared = false;

        if (videoView.isPlaying()) {
            videoView.pause();
        }
        MainActivity.instance.showFragment(new GalleryFragment(), 2, false);

        //show start app ad
        StartAppAd.showAd(getActivity());
    }
    @Override
    public void exitApp() {
        closePlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also cleared when the view goes away by any other route, so the refresh thread stops
        // posting to views that are gone.
        prepared = false;
    }

}
