/*
 * Gallery screen that lists the stored videos from VideoStorage.videoEntries through a
 * VideoListAdapter. A mode value decides what a tap on a row does: 0 opens the video in
 * PlayerFragment, 1 shares it, and 2 asks whether to delete it. setMode keeps the title, the
 * share, remove and cancel buttons and the adapter's row icons in step with that mode. It must
 * therefore run only after setupViews has found those views and built the adapter.
 */
package com.dalnetra.reversevideoeffect.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.dalnetra.reversevideoeffect.MainActivity;
import com.dalnetra.reversevideoeffect.R;
import com.dalnetra.reversevideoeffect.adapter.VideoListAdapter;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

/**
 * Fragment to show gallery
 */
public class GalleryFragment extends BaseFragment {
    /**
     * Static and shared: this screen and HomeFragment both set it to true when their views are
     * built.
     */
    public static boolean visible = false;

    TextView titleView;
    ImageView shareButton, removeButton;
    TextView cancelButton;
    ListView listView;
    VideoListAdapter adapter;
    /**
     * setMode copies this into the adapter; the row click listener reads this copy.
     */
    int mode;//0 = view, 1 = share, 2 = delete

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_gallery, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    void setupViews(View view) {
        mode = 0;
        visible = true;

        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ImageView button = (ImageView) view.findViewById(R.id.btn_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });

        titleView = (TextView) view.findViewById(R.id.txt_title);

        shareButton = (ImageView) view.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(1);
            }
        });

        removeButton = (ImageView) view.findViewById(R.id.btn_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(2);
            }
        });

        cancelButton = (TextView) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(0);
            }
        });

        //populate list view
        adapter = new VideoListAdapter(getActivity(), VideoStorage.videoEntries);
        // The adapter holds the same list object as VideoStorage.videoEntries. That is why
        // confirmRemove needs just notifyDataSetChanged after a deletion.
        listView = (ListView) view.findViewById(R.id.listVieo);
        // itemClickListener is a field set when the fragment is constructed, so it already exists
        // when setupViews runs.
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        titleView.setText(getActivity().getResources().getString
                (R.string.title_video_list, getActivity().getResources().getString(R.string.gallery_list)));

        //load gallery list
        adapter.setItems(VideoStorage.videoEntries);

        // Applies mode 0 to the buttons and the adapter icons. It also sets again the title text
        // written just above.
        setMode(0);
    }

    /**
     *  click listener to get the position of selected item
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position matches the index in videoEntries, because the adapter shows that
            // list in order.
            if (mode == 0) {
                //play video in player screen
                Bundle arg = new Bundle();
                // PlayerFragment reads this index back in onCreate and loads that entry's video.
                arg.putInt(VideoStorage.galleryTag, position);
                PlayerFragment f = new PlayerFragment();
                f.setArguments(arg);
                MainActivity.instance.showFragment(f, 1, false);
            }
            else if (mode == 1) {
                //share video
                VideoStorage.shareVideo(position);
            }
            else if (mode == 2) {
                confirmRemove(position);
            }
        }
    };

    void setMode(int newMode) {
        mode = newMode;

        if (mode == 0) {
            titleView.setText(getActivity().getResources().getString(R.string.title_video_list,
                    getActivity().getResources().getString(R.string.gallery_list)));

            shareButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        else if (mode == 1) {
            titleView.setText(getActivity().getResources().getString(R.string.title_video_list
                    , getActivity().getResources().getString(R.string.gallery_share)));

            shareButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            titleView.setText(getActivity().getResources().getString(R.string.title_video_list
                    , getActivity().getResources().getString(R.string.gallery_delete)));

            shareButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }
        // Runs for every value, so the adapter follows even a mode outside 0 to 2, which leaves
        // the title and buttons unchanged.
        adapter.setMode(mode);
    }

    public void confirmRemove(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);

        builder.setTitle(getActivity().getResources().getString(R.string.dialog_title));
        builder.setMessage(getActivity().getResources().getString(R.string.dialog_message));
        builder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the entry by index from the list the adapter also shows, then
                        // redraws the rows.
                        VideoStorage.deleteRecord(position, VideoStorage.videoEntries);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();

                        if (MainActivity.interstitialAd.isLoaded()) {
                            MainActivity.interstitialAd.show();
                        }
                    }
                });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Declining shows a StartApp ad; confirming shows the interstitial when
                        // one is loaded.
                        StartAppAd.showAd(getActivity());
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // ---------------------------------------------------- Go to Home screen -------------------------------------------------------------------------
    void goHome() {
        // Passes 2, as the other backward moves do.
        MainActivity.instance.showFragment(new HomeFragment(), 2, false);

        //show start app ad
        StartAppAd.showAd(getActivity());
    }
    /**
     * The back key returns to the home screen rather than leaving the app.
     */
    @Override
    public void exitApp() {
        goHome();
    }
}
