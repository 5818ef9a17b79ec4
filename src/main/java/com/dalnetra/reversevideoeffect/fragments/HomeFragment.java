/*
 * Home screen from which the user records a video with the camera (30 seconds at most), picks one
 * from the device's video collection, or opens the saved list. The camera and the picker both
 * start through the host activity with the same requestCode, so onActivityResult handles their
 * results alike. It turns the returned Uri into a file path and, when one is found, resets
 * VideoStorage and opens the trim screen for that path. exitApp lets the back key leave the app
 * only when it is pressed twice within two seconds.
 */
package com.dalnetra.reversevideoeffect.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalnetra.reversevideoeffect.MainActivity;
import com.dalnetra.reversevideoeffect.R;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

/**
 * Home fragment screen
 */
public class HomeFragment extends BaseFragment {
    /**
     * Static, so the last chosen path outlives this fragment instance; onActivityResult writes it
     * through this.
     */
    public static String selectedVideoPath = "";
    /**
     * The camera and picker intents share this code, so their results are handled the same way.
     */
    public int requestCode = 100;
    boolean backPressed = false;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    void setupViews(View view) {
        GalleryFragment.visible = true;

        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //set up toolbar buttons
        ImageView button = (ImageView) view.findViewById(R.id.btn_rate);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.instance.openStore();
            }
        });

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.btn_camera);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // create new Intent
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // EXTRA_DURATION_LIMIT is in seconds, so recording stops at 30 seconds.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                // Started on the activity rather than on the fragment, so the result arrives at
                // the activity's onActivityResult with code 100.
                getActivity().startActivityForResult(intent, requestCode);
            }
        });

        layout = (LinearLayout) view.findViewById(R.id.btn_gallery);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.setType("video/*");
                getActivity().startActivityForResult(Intent.createChooser(intent, "Select Video"), requestCode);
            }
        });

        layout = (LinearLayout) view.findViewById(R.id.btn_list);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.instance.showFragment(new GalleryFragment(), 1, false);

                if (MainActivity.interstitialAd.isLoaded()) {
                    MainActivity.interstitialAd.show();
                }
            }
        });
    }

    /**
     * open the selected video
     */
    public void openVideo(final String selectedPath) {
        // The storage is reset at once. Setting outputPath and switching to the trim screen are
        // posted, so they run after the current message on this thread's looper.
        VideoStorage.reset();

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Must be set before the trim screen shows, since the editing screens read the
                // source video from it, as CropFragment does.
                VideoStorage.outputPath = selectedPath;
                MainActivity.instance.showFragment(new TrimFragment(), 0, false);
            }
        });
    }

    /**
     * handle the video recorded by the camera or picked from the gallery
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == this.requestCode) {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                String selectedPath = getPathFromUri(uri);
                // When the Uri gives no file path, no video opens, but the interstitial below is
                // still offered.
                if (selectedPath != null) {
                    this.selectedVideoPath = selectedPath;
                    openVideo(this.selectedVideoPath);
                }

                if (MainActivity.interstitialAd.isLoaded()) {
                    MainActivity.interstitialAd.show();
                }
            }
        }
    }

    /**
     * get original selected video path
     */
    public String getPathFromUri(Uri uri) {
        // Resolves the Uri through the DATA column and reads only the first row. Returns null when
        // the query gives no cursor, no row or no DATA column.
        String selectedPath = null;
        String[] projection = { MediaStore.Video.Media.DATA };

        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (column_index != -1) selectedPath = cursor.getString(column_index);
        }

        return selectedPath;
    }

    // --------------------------------------------------------- Exit form app ----------------------------------------------------------------------------
    @Override
    public void exitApp() {
        // Example: a first back press at 0 ms sets backPressed and shows the toast. A second press
        // before 2000 ms calls super.exitApp and closes the app. A press after the posted reset
        // just shows the toast again.
        if (backPressed) {
            super.exitApp();
        }
        else {
            backPressed = true;
            Toast.makeText(getActivity(), "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }
}
