/*
 * Previews the current output video, lets the user select a time range on the seek bar, and builds
 * a reversed copy of that range through two chained video tasks. The selection is kept as
 * leftPosition and rightPosition on a 0..maxValue scale, and is converted to milliseconds by
 * multiplying with duration. Saving runs extractFrames, whose result reaches onResult in stage 0.
 * The frames are then renamed into reverse order, and reverseFrames encodes them with sound.mp3.
 * The stage 1 result removes the frames and saves the output before GalleryFragment opens. While a
 * task runs, the processing flag blocks navigation, saving and range changes.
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

public class ReverseFragment extends BaseFragment implements com.rana.rangeseekbar.a, ResultCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_reverse, null);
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
        // stage is reset only here, so each visit to this screen starts at the extraction step.
        // The range starts as the whole video.
        stage = 0;
        processing = false;
        leftPosition = 0;
        rightPosition = maxValue;
        MainActivity.instance.setResultCallback(this);
        ImageView backBtn = (ImageView) view.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing videoReady makes the range-monitor thread started in setupPlayer exit
                // on its next pass.
                if (!processing) {
                    videoReady = false;
                    goBack();
                }
            }
        });
        FrameLayout saveBtn = (FrameLayout) view.findViewById(R.id.lay_bottom);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!processing) {
                    // Playback is paused and rewound, and the monitor thread is told to stop
                    // through videoReady, before the extraction task starts.
                    pausePlayback();
                    videoReady = false;
                    extractFrames();
                }
            }
        });
        startTimeText = (TextView) view.findViewById(R.id.txt_start);
        endTimeText = (TextView) view.findViewById(R.id.txt_end);
        rangeSeekBar = (RangeSeekbar) view.findViewById(R.id.rangeSeekBar);
        rangeSeekBar.setMaxValue(maxValue);
        rangeSeekBar.setOnRangeListener(this);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        // reverseFrames later names /sdcard/VideoReverse/sound.mp3 as its audio input.
        VideoStorage.copyAsset("sound.mp3", "sound.mp3");
        setupPlayer();
    }

    /**
     * Resolution of the range bar. Positions run from 0 to 10000, so each step is one
     * ten-thousandth of the duration.
     */
    int maxValue = 10000;
    boolean videoReady = false;
    VideoView videoView; RangeSeekbar rangeSeekBar;
    TextView startTimeText, endTimeText;
    /**
     * Length in milliseconds from MediaPlayer.getDuration, set in onPrepared. Until then it stays
     * 0, so every position converts to 0 ms.
     */
    long duration = 0;
    /**
     * Written by ResizeFragment.setDimensions and read by extractFrames for the scale filter.
     */
    public static int outputWidth = 0, outputHeight = 0;
    public long leftPosition = 0, rightPosition = 0;
    // 0 while extracting frames, 1 while encoding the reversed frames
    int stage = 0;
    boolean processing;
    /**
     * Example: with duration 20000 ms, leftPosition 2500 and rightPosition 7500, the start is
     * 20000 * 2500 / 10000 = 5000 ms and the length is 20000 * 5000 / 10000 = 10000 ms. A 640 by
     * 360 size becomes "scale=640:360". duration is a long, so the products are computed in long
     * arithmetic. Frames are named output001.jpg, output002.jpg and so on.
     */
    public void extractFrames() {
        final int width = ReverseFragment.outputWidth, height = ReverseFragment.outputHeight;
        processing = true;
        MainActivity.instance.showProgress();
        String[] cmd = {VideoStorage.outputPath, "/sdcard/VideoReverse/output%03d.jpg", VideoStorage.formatDuration((duration * leftPosition / maxValue)), VideoStorage.formatDuration((duration * (rightPosition - leftPosition) / maxValue)), String.format("scale=%d:%d", width, height)};
        MainActivity.instance.startVideoTask(Constants.VIDEO_REVERSE_OPEN, cmd);
    }
    /**
     * Any old temporary video is deleted first. The reverse001.jpg onward sequence is then encoded
     * into tempVideoPath, with sound.mp3 as the audio. renameOutputFrames gave the last extracted
     * frame the number 001, so encoding in ascending order plays the clip backwards. stage is not
     * changed here; onResult sets it to 1 right after this call.
     */
    public void reverseFrames() {
        processing = true;
        String path = VideoStorage.tempVideoPath();
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        String[] cmd = {"/sdcard/VideoReverse/reverse%03d.jpg", VideoStorage.tempVideoPath(), "/sdcard/VideoReverse/sound.mp3"};
        MainActivity.instance.startVideoTask(Constants.VIDEO_REVERSE_CLOSE, cmd);
    }
    @Override
    public void onResult(String path, String info) {
        // Stage 0 means the frames were extracted, so they are reversed and encoded next. Stage 1
        // means encoding finished, so the temporary frames are removed and the output is saved.
        // When either command failed, the frames are removed and the error is shown instead.
        if (stage == 0 && info.equals("OK")) {
            renameOutputFrames();
            reverseFrames();
            stage = 1;
        } else {
            // processing must be cleared before openNextScreen, which returns early while it is
            // set.
            processing = false;
            // Renaming first turns any extracted frames left by a failed stage 0 into reverse
            // files, so the delete loop below removes them as well.
            renameOutputFrames();
            deleteReversedFrames();
            MainActivity.instance.hideProgress();
            if (!info.equals("OK")) {
                MainActivity.instance.showSoundError();
            } else if (VideoStorage.saveOutput(true)) {
                openNextScreen();
            }
        }
    }

    // Renames output001..outputN to reverseN..reverse001 so the frames play backwards
    public void renameOutputFrames() {
        // Example: with output001 to output003 present, the counting loop stops at count 4, which
        // is decremented to 3. Then output001 becomes reverse003, output002 becomes reverse002 and
        // output003 becomes reverse001. Both loops stop at the first missing number. With no
        // frames present, count is 0 and nothing is renamed.
        File file = new File(String.format("%s/output%03d.jpg", "/sdcard/VideoReverse", 1));
        int count = 1;
        while (file.exists()) {
            count++;
            file = new File(String.format("%s/output%03d.jpg", "/sdcard/VideoReverse", count));
        }
        count--;
        File src = new File(String.format("%s/output%03d.jpg", "/sdcard/VideoReverse", 1));
        File dest = new File(String.format("%s/reverse%03d.jpg", "/sdcard/VideoReverse", count));
        int index = 1;
        int invIndex = count;
        while (src.exists()) {
            src.renameTo(dest);
            index++;
            invIndex--;
            src = new File(String.format("%s/output%03d.jpg", "/sdcard/VideoReverse", index));
            dest = new File(String.format("%s/reverse%03d.jpg", "/sdcard/VideoReverse", invIndex));
        }
    }
    /**
     * Deletes files from reverse001.jpg upward, stopping at the first number that does not exist.
     */
    void deleteReversedFrames() {
        File file = new File(String.format("%s/reverse%03d.jpg", "/sdcard/VideoReverse", 1));
        int count = 1;
        while (file.exists()) {
            file.delete();
            count++;
            file = new File(String.format("%s/reverse%03d.jpg", "/sdcard/VideoReverse", count));
        }
    }

    @Override
    public void a(View rangeSeekBar, double minValue, double maxValue) {
        if (!processing) {
            int leftPos = (int)minValue, rightPos = (int)maxValue;
            if (leftPosition != leftPos) {
                videoView.seekTo((int)(duration * leftPos / this.maxValue));
                startTimeText.setText(VideoStorage.formatDuration((long) (duration * minValue / this.maxValue)));
            } else if (rightPosition != rightPos) {
                videoView.seekTo((int) (duration * rightPos / this.maxValue));
                endTimeText.setText(VideoStorage.formatDuration((long) (duration * maxValue / this.maxValue)));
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

    void setupPlayer() {
        if (videoView.isPlaying()) videoView.seekTo(0);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoReady = true;
                // This local value from the VideoView feeds the end label and the loop exit. The
                // field, read from the MediaPlayer, drives all position conversions.
                final int duration = videoView.getDuration();
                ReverseFragment.this.duration = mp.getDuration();
                endTimeText.setText(VideoStorage.formatDuration(duration));
                // Stops playback once it passes the right end of the selected range
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            // The pause check is posted to the UI thread every 30 ms, because
                            // pausePlayback operates on the VideoView.
                            startTimeText.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (videoView.isPlaying() && videoView.getCurrentPosition() >= ReverseFragment.this.duration * rightPosition / maxValue) {
                                        pausePlayback();
                                    }
                                }
                            });
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The loop ends once videoReady is cleared (by back, save or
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
                // Every touch rewinds to the left edge of the selection. Returning false leaves
                // the touch event unconsumed.
                videoView.seekTo((int)(duration * leftPosition / maxValue));
                return false;
            }
        });
        videoView.setVideoPath(VideoStorage.outputPath);
        startTimeText.setText(VideoStorage.formatDuration(0));
        // onPrepared sets this label again once the real length is known.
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
    void pausePlayback() {
        videoView.pause();
        // Because of this rewind, the next start always plays from the beginning of the selection.
        videoView.seekTo((int)(duration * leftPosition / maxValue));
    }

    void openNextScreen() {
        // This guard is why onResult clears processing before calling this method.
        if (!processing) {
            MainActivity.instance.showFragment(new GalleryFragment(), 1, false);
            if (MainActivity.interstitialAd.isLoaded()) {
                MainActivity.interstitialAd.show();
            }
        }
    }
    void goBack() {
        if (!processing) {
            MainActivity.instance.showFragment(new ResizeFragment(), 2, false);
            // Besides switching back to ResizeFragment, this shows a StartApp ad on each back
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
