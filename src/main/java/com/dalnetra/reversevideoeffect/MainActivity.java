/*
 * The app's activity loads the native codec libraries, requests storage and camera permissions,
 * initialises two ad SDKs and an interstitial, and shows the home fragment. startVideoTask runs
 * one JNI video call on an AsyncTask and reports the outcome through resultCallback. showProgress
 * and hideProgress drive a modal spinner whose value climbs on a timer, independent of the native
 * work. The static instance is what the task and the progress thread use to reach the activity.
 */
package com.dalnetra.reversevideoeffect;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.dalnetra.reversevideoeffect.dialog.SpinnerDialog;
import com.dalnetra.reversevideoeffect.fragments.HomeFragment;
import com.dalnetra.reversevideoeffect.storage.Constants;
import com.dalnetra.reversevideoeffect.storage.ResultCallback;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

public class MainActivity extends FragmentSwitchActivity {

    /**
     * Assigned in onCreate after checkPermissions; startVideoTask hands this static, not this, to
     * each task.
     */
    public static MainActivity instance;
    public ResultCallback resultCallback;
    public static InterstitialAd interstitialAd;
    /**
     * Each checkPermissions call resets this to false. It becomes true when write-storage
     * permission is already held, or when the first permission of request 100 is granted.
     */
    static boolean permissionGranted;

    static {
        // Runs once when the class initialises, before any native method below can be called; if a
        // library is absent, loadLibrary throws UnsatisfiedLinkError here.
        System.loadLibrary("mp3lame");
        System.loadLibrary("x264_148");
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("postproc-53");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("avdevice-56");
        System.loadLibrary("sfftranscoder");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this,"YOUR_STARTAPP_APP_ID",true);
        getActionBar().hide();
        setContentView(R.layout.activity_main);
        checkPermissions(this);
        instance = this;
        // The permission prompt is asynchronous, so storage is initialised here regardless and
        // again in onRequestPermissionsResult once access is granted.
        VideoStorage.initStorage();
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(MainActivity.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // The listener requests a fresh interstitial from onAdClosed(), so a new ad is loading after each
        // one.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // 0 shows the home fragment without animation, and false keeps it off the back stack.
        showFragment(HomeFragment.newInstance(), 0, false);
    }

    public void openStore() {
        try {
            startActivity(buildStoreIntent("market://details"));
        } catch (ActivityNotFoundException ignored) {
            startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
        }
    }

    private Intent buildStoreIntent(String baseUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", baseUrl, getPackageName())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    public void showSoundError() {
        Toast.makeText(this, "There is problem in sound's codec.", Toast.LENGTH_SHORT).show();
        showFragment(HomeFragment.newInstance(), 0, false);
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the fragment last passed to showFragment, which
        // interprets the request codes.
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public boolean startVideoTask(int taskCode, String[] command) {
        // An empty command starts nothing and returns false. Otherwise the arguments are
        // positional per taskCode, e.g. VIDEO_CROP reads six: input, output, width, height, left
        // and top.
        if (command.length != 0) {
            new VideoTask(instance, taskCode, command).execute();
            return true;
        } else {
            return false;
        }
    }

    public native static int VideoTrim(String inputFilePath, String outputFilePath, String startTime, String length);

    public native static int VideoResize(String inputFilePath, String outputFilePath, String scaleW, String scaleH);

    public native static int VideoThumb(String inputFilePath, String outputFilePath);

    public native static int VideoCrop(String inputFilePath, String outputFilePath, String width, String height, String left, String top);

    /**
     * The reverse functions share a frame-pattern argument. The open call takes the input file,
     * and the close call takes the output and sound files.
     */
    public native static int VideoReverseOpen(String inputFilePath, String framePattern, String startTime, String length, String filter);

    public native static int VideoReverseClose(String framePattern, String outputFilePath, String soundFilePath);

    /**
     * Runs one native call off the UI thread. onPostExecute reports "OK" through
     * activity.resultCallback when the native call returned 0, and "Error" otherwise, so that
     * callback must be set before execute.
     */
    private static class VideoTask extends AsyncTask<Void, Void, Void> {
        MainActivity activity;
        int taskType;
        String[] args;

        VideoTask(MainActivity activity, int taskType, String[] args) {
            this.activity = activity;
            this.taskType = taskType;
            this.args = args;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An unmatched taskType leaves resultCode at its default 0, which onPostExecute
            // reports as "OK".
            if (taskType == Constants.VIDEO_CROP) {
                resultCode = VideoCrop(args[0], args[1], args[2], args[3], args[4], args[5]);
            } else if (taskType == Constants.VIDEO_RESIZE) {
                resultCode = VideoResize(args[0], args[1], args[2], args[3]);
            } else if (taskType == Constants.VIDEO_TRIM) {
                resultCode = VideoTrim(args[0], args[1], args[2], args[3]);
            } else if (taskType == Constants.VIDEO_THUMB) {
                resultCode = VideoThumb(args[0], args[1]);
            } else if (taskType == Constants.VIDEO_REVERSE_OPEN) {
                resultCode = VideoReverseOpen(args[0], args[1], args[2], args[3], args[4]);
            } else if (taskType == Constants.VIDEO_REVERSE_CLOSE) {
                resultCode = VideoReverseClose(args[0], args[1], args[2]);
            }
            return null;
        }

        String resultPath;
        int resultCode;

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.resultCallback.onResult(resultPath, resultCode == 0 ? "OK" : "Error");
        }
    }

    //Progress Dialog
    SpinnerDialog spinnerDialog;

    int progressValue;
    boolean progressRunning;
    Thread progressTicker;

    public void showProgress() {
        // The dialog is built once and reused. Each call resets progress to 0 and starts a new
        // ticker thread.
        if (spinnerDialog == null) {
            spinnerDialog = new SpinnerDialog.SpinnerDialogBuilder(MainActivity.this).setStrokeColor(Color.WHITE).setArcColor(Color.WHITE).setAnimationMode(201).build();
            spinnerDialog.setCancelable(false);
        }

        progressRunning = true;
        spinnerDialog.show();
        progressValue = 0;

        progressTicker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every 200 ms a step is posted to the UI thread, raising progressValue by one
                // until it stops at 97. The spinner therefore reaches 0.97 after about 19.4 s and
                // holds there until hideProgress.
                do {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinnerDialog.setProgress(progressValue / 100F);
                            if (progressValue < 97) {
                                progressValue++;
                            }
                        }
                    });
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (progressRunning && progressTicker == Thread.currentThread());
            }
        });
        progressTicker.start();
    }

    public void hideProgress() {
        if (spinnerDialog != null && spinnerDialog.isShowing()) {
            spinnerDialog.dismiss();
        }
        // Clearing the flag stops the ticker within one 200 ms sleep.
        progressRunning = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 100 matches the request code used in checkPermissions. Only the first result, write
        // storage, is checked.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                VideoStorage.initStorage();
            }
        }
    }

    public static void checkPermissions(Activity activity) {
        permissionGranted = false;
        // Only write-storage permission is tested; when it is already held, camera and read access
        // are not requested.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 100);
        } else {
            permissionGranted = true;
        }
    }
}
