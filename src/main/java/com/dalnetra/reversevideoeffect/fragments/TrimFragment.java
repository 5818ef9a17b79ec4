/*
 * Previews the current output video and lets the user cut it to a selected time range before
 * cropping. The player logic matches ReverseFragment: positions sit on a 0..maxValue scale, are
 * converted to milliseconds through duration, and a background loop stops playback at the right
 * edge. The bottom button runs exportTrim, a single VIDEO_TRIM task into the temporary video. Its
 * result arrives in onResult, which saves the output and opens CropFragment. The next button skips
 * trimming and goes straight to CropFragment. While the task runs, processing blocks navigation
 * and range changes.
 */
package com.dalnetra.reversevideoeffect.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rana.rangeseekbar.RangeSeekbar;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.dalnetra.reversevideoeffect.MainActivity;
import com.dalnetra.reversevideoeffect.R;
import com.dalnetra.reversevideoeffect.storage.Constants;
import com.dalnetra.reversevideoeffect.storage.ResultCallback;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

import java.io.File;

public class TrimFragment extends BaseFragment implements com.rana.rangeseekbar.a, ResultCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_trim, null);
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
        // Clears GalleryFragment's static visible flag each time this screen is set up.
        if (GalleryFragment.visible) {
            GalleryFragment.visible = false;
        }
        // The range starts as the whole video, and processing starts cleared.
        processing = false;
        leftPosition = 0;
        rightPosition = maxValue;
        MainActivity.instance.setResultCallback(this);
        ImageView backBtn = (ImageView) view.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!processing) {
                    videoReady = false;
                    goBack();
                }
            }
        });
        ImageView nextBtn = (ImageView) view.findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!processing) {
                    // Moving on without trimming leaves VideoStorage.outputPath unchanged for
                    // CropFragment.
                    videoReady = false;
                    openNextScreen();
                }
            }
        });
        FrameLayout bottomBtn = (FrameLayout) view.findViewById(R.id.lay_bottom);
        bottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!processing) {
                    videoReady = false;
                    pausePlayback();
                    exportTrim();
                }
            }
        });
        startTimeText = (TextView) view.findViewById(R.id.txt_start);
        endTimeText = (TextView) view.findViewById(R.id.txt_end);
        rangeSeekBar = (RangeSeekbar) view.findViewById(R.id.rangeSeekBar);
        rangeSeekBar.setMaxValue(maxValue);
        rangeSeekBar.setOnRangeListener(this);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        // The player is set up only when saveVideoThumb succeeds. Otherwise the error is shown and
        // the VideoView gets no path or listeners.
        if (VideoStorage.saveVideoThumb(VideoStorage.outputPath)) {
            setupPlayer();
        } else {
            MainActivity.instance.showSoundError();
        }
    }
    void setupPlayer() {
        if (videoView.isPlaying()) videoView.seekTo(0);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoReady = true;
                // This local value from the VideoView feeds the end label and the loop exit. The
                // field, read from the MediaPlayer, drives all position conversions.
                final int duration = videoView.getDuration();
                TrimFragment.this.duration = mp.getDuration();
                endTimeText.setText(VideoStorage.formatDuration(duration));
                // Stops playback once it passes the right end of the selected range
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            // The check runs on the UI thread every 30 ms, because pausePlayback
                            // operates on the VideoView.
                            startTimeText.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (videoView.isPlaying() && videoView.getCurrentPosition() >= TrimFragment.this.duration * rightPosition / maxValue) {
                                        pausePlayback();
                                    }
                                }
                            });
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The loop ends once videoReady is cleared (by back, next, export or
                            // onDestroyView) or the position reaches the prepared duration.
                            if (!videoReady || videoView.getCurrentPosition() >= duration) {
                                break;
                            }
                        }
                    }
                }).start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                pausePlayback();
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                togglePlayback();
                // Every touch rewinds to the left edge; returning false leaves the event
                // unconsumed.
                videoView.seekTo((int)(duration * leftPosition / maxValue));
                return false;
            }
        });
        videoView.setVideoPath(VideoStorage.outputPath);
        startTimeText.setText(VideoStorage.formatDuration(0));
        endTimeText.setText(VideoStorage.formatDuration(videoView.getDuration()));
        // Starts playback and toggles it again 500 ms later, which pauses it if it is still
        // playing.
        togglePlayback();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                togglePlayback();
            }
        }, 500);
    }

    /**
     * Any old temporary video is deleted before the task writes to it. Example: with duration
     * 20000 ms, leftPosition 1000 and rightPosition 6000, the start is 2000 ms and the length is
     * 20000 * 5000 / 10000 = 10000 ms. Both values are cast to int before formatting.
     */
    void exportTrim() {
        processing = true;
        MainActivity.instance.showProgress();
        String path = VideoStorage.tempVideoPath();
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        String[] cmd = {VideoStorage.outputPath, VideoStorage.tempVideoPath(), VideoStorage.formatDuration((int)(duration * leftPosition / maxValue)), VideoStorage.formatDuration((int)(duration * (rightPosition - leftPosition) / maxValue))};
        MainActivity.instance.startVideoTask(Constants.VIDEO_TRIM, cmd);
    }
    @Override
    public void onResult(String path, String info) {
        // processing is cleared first because openNextScreen returns early while it is set.
        processing = false;
        MainActivity.instance.hideProgress();
        if (!info.equals("OK")) {
            MainActivity.instance.showSoundError();
        } else if (VideoStorage.saveOutput(false)) {
            openNextScreen();
        }
    }

    int maxValue = 10000;
    boolean videoReady = false;
    VideoView videoView; RangeSeekbar rangeSeekBar;
    TextView startTimeText, endTimeText;
    long duration = 0;
    public long leftPosition = 0, rightPosition = 0;
    boolean processing;

    @Override
    public void a(View rangeSeekBar, double minValue, double maxValue) {
        if (!processing) {
            // Example: with duration 20000 ms and a new right value 8000, the video seeks to 16000
            // ms and the end label shows that time. Only one end is handled per call, and the left
            // end wins when both changed. Calls are ignored while processing.
            long leftPos = (long)minValue, rightPos = (long)maxValue;
            if (leftPosition != leftPos) {
                videoView.seekTo((int)(duration * leftPos / this.maxValue));
                startTimeText.setText(VideoStorage.formatDuration((long)(duration * minValue / this.maxValue)));
            } else if (rightPosition != rightPos) {
                videoView.seekTo((int)(duration * rightPos / this.maxValue));
                endTimeText.setText(VideoStorage.formatDuration((long)(duration * maxValue / this.maxValue)));
            }
            leftPosition = leftPos; rightPosition = rightPos;
        }
    }

    void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
    }
    /**
     * Because of the rewind, the next start always plays from the beginning of the selection.
     */
    void pausePlayback() {
        videoView.pause();
        videoView.seekTo((int)(duration * leftPosition / maxValue));
    }

    void openNextScreen() {
        if (!processing) {
            MainActivity.instance.showFragment(new CropFragment(), 1, false);
            if (MainActivity.interstitialAd.isLoaded()) {
                MainActivity.interstitialAd.show();
            }
        }
    }
    void goBack() {
        if (!processing) {
            MainActivity.instance.showFragment(new HomeFragment(), 2, false);
            // Besides switching back to HomeFragment, this shows a StartApp ad on each back
            // navigation.
            StartAppAd.showAd(getActivity());
        }
    }
    @Override
    public void exitApp() {
        goBack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing videoReady stops the monitor thread once the view is gone.
        videoReady = false;
    }
}
