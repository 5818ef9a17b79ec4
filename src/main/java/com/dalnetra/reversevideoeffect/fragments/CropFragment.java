/*
 * Crop screen: shows a frame of the current video in a CropImageView, lets the user mark a
 * rectangle, and hands that rectangle to MainActivity as a crop task. setupViews registers this
 * fragment as the activity's result callback, writes a frame from VideoStorage.outputPath and
 * loads it from VideoStorage.framePath. cropAndSave sets processing and starts the task, and
 * onResult clears it, so every button is ignored while a crop runs. Back leads to the trim screen
 * and next leads to the resize screen; the back key does the same as back.
 */
package com.dalnetra.reversevideoeffect.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.dalnetra.reversevideoeffect.Crop.CropImageView;
import com.dalnetra.reversevideoeffect.MainActivity;
import com.dalnetra.reversevideoeffect.R;
import com.dalnetra.reversevideoeffect.storage.Constants;
import com.dalnetra.reversevideoeffect.storage.ResultCallback;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

import java.io.File;

/**
 * Fragment to crop video
 */
public class CropFragment extends BaseFragment implements ResultCallback
{
    boolean processing;
    CropImageView cropView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_crop, null);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    void setupViews(View view) {
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        processing = false;
        // Must be registered before any crop starts, since onResult is how the task reports back
        // and clears processing.
        MainActivity.instance.setResultCallback(this);

        ImageView button = (ImageView) view.findViewById(R.id.btn_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(!processing)
                    goToPreviousScreen();
            }
        });

        button = (ImageView) view.findViewById(R.id.btn_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(!processing)
                    goToNextScreen();
            }
        });

        FrameLayout layout = (FrameLayout) view.findViewById(R.id.lay_bottom);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(!processing)
                    cropAndSave();
            }
        });

        cropView = (CropImageView)view.findViewById(R.id.CropWindow);

        // The crop view needs the extracted frame. If the frame cannot be written, showSoundError
        // is called and the view gets no bitmap.
        if(VideoStorage.saveVideoThumb(VideoStorage.outputPath)) {
            loadCropBitmap();
        }
        else {
            MainActivity.instance.showSoundError();
        }
    }

    void loadCropBitmap() {
        CropImageView.CropOptions co = new CropImageView.CropOptions();
        Bitmap bitmap = BitmapFactory.decodeFile(VideoStorage.framePath);
        cropView.setBitmap(bitmap, co);
    }

    public void cropAndSave() {
        MainActivity.instance.showProgress();
        // The rectangle is in the crop view's own coordinates, exactly as getCropRect returns it.
        Rect rc = cropView.getCropRect();
        processing = true;
        MainActivity.instance.showProgress();
        String outPath = VideoStorage.tempVideoPath();
        File outfile = new File(outPath);
            // Any file left at the temporary path is removed first, so the task writes a new file
            // there.
            if (outfile.exists()) {
                outfile.delete();
            }

            // input path, output path, crop width, height, left and top
            String[] cmd = {VideoStorage.outputPath, VideoStorage.tempVideoPath(),
                    String.format("%d", rc.width()), String.format("%d", rc.height()),
                    String.format("%d", rc.left), String.format("%d", rc.top)};
            // Example: a rect with left 10, top 20, right 330 and bottom 260 gives the arguments
            // "320", "240", "10", "20" after the two paths.
            MainActivity.instance.startVideoTask(Constants.VIDEO_CROP, cmd);
    }

    /**
     * The result path is not inspected. A failed crop shows the error; only a successful
     * saveOutput moves on to the resize screen; otherwise the user stays here with the buttons
     * enabled again.
     */
    @Override
    public void onResult(String path, String info) {
        processing = false;
        MainActivity.instance.hideProgress();
        if (!info.equals("OK")) {
            MainActivity.instance.showSoundError();
        } else if (VideoStorage.saveOutput(false)) {
            goToNextScreen();
        }
    }

    void goToNextScreen() {
        // Checked again here because onResult calls this directly as well as the click handler
        // does; onResult has already cleared processing at that point.
        if (!processing) {
            // Across these screens, moving forward passes 1 to showFragment and going back passes
            // 2.
            MainActivity.instance.showFragment(new ResizeFragment(), 1, false);
            StartAppAd.showAd(getActivity());
        }
    }

    void goToPreviousScreen() {
        if (!processing) {
            MainActivity.instance.showFragment(new TrimFragment(), 2, false);
            if (MainActivity.interstitialAd.isLoaded()) {
                MainActivity.interstitialAd.show();
            }
        }
    }

    /**
     * The back key leads to the trim screen instead of leaving the app, and it is ignored while a
     * crop runs.
     */
    @Override
    public void exitApp() {
        goToPreviousScreen();
    }
}
