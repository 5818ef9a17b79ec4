/*
 * Lets the user choose the output width and height for the reversed video, starting from one frame
 * of the current output video. setupViews loads the ad, wires the buttons and fields, registers
 * this fragment as the activity's result callback, and calls loadBitmap once the thumbnail is
 * saved. loadBitmap sets width, height and aspectRatio, and the two edit handlers keep these in
 * step while the ratio lock is on. Both next controls pass the current width and height to
 * setDimensions. setDimensions stores them in ReverseFragment's static outputWidth and
 * outputHeight before switching screens.
 */
package com.dalnetra.reversevideoeffect.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalnetra.reversevideoeffect.MainActivity;
import com.dalnetra.reversevideoeffect.R;
import com.dalnetra.reversevideoeffect.storage.ResultCallback;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

public class ResizeFragment extends BaseFragment implements ResultCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_resize, null);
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
        ImageView backBtn = (ImageView) view.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        ImageView nextBtn = (ImageView) view.findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the fields as last set by loadBitmap or the edit handlers. Text that was
                // typed but not confirmed with the Done action is not included.
                setDimensions(width, height);
            }
        });
        FrameLayout bottomBtn = (FrameLayout) view.findViewById(R.id.lay_bottom);
        bottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDimensions(width, height);
            }
        });
        // From here on, results of video tasks reach this fragment's onResult. The ratio lock
        // starts on so that it matches the checkbox state set just below.
        MainActivity.instance.setResultCallback(this);
        ratioLocked = true;
        keepRatio = (CheckBox) view.findViewById(R.id.checkBox);
        widthEdit = (EditText) view.findViewById(R.id.txtWidth);
        heightEdit = (EditText) view.findViewById(R.id.txtHeight);
        keepRatio.setChecked(ratioLocked);
        keepRatio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ratioLocked = isChecked;
            }
        });
        widthEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action commits the typed value, and returning true consumes that
                // action. Any other action returns false and is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onWidthEdited();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        widthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        heightEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onHeightEdited();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        heightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        frameImage = (ImageView) view.findViewById(R.id.imgFrame);
        // loadBitmap decodes VideoStorage.framePath, so it runs only after saveVideoThumb has
        // reported success for the current output video.
        if (VideoStorage.saveVideoThumb(VideoStorage.outputPath)) {
            loadBitmap();
        } else {
            MainActivity.instance.showSoundError();
        }
    }

    void loadBitmap() {
        Bitmap bitmap = BitmapFactory.decodeFile(VideoStorage.framePath);
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            // A frame that cannot be decoded falls back to 640 by 320, which gives aspectRatio
            // 2.0. The null bitmap is still passed to setImageBitmap below.
            width = 640; height = 320;
        }
        // Scale so that the longer side is 640 while keeping the aspect ratio
        aspectRatio = width / (float)height;
        // Example: a 1920 by 1080 frame becomes width 640 and height (int)(640 / 1.7777778f) =
        // 360. A 1080 by 1920 frame takes the else branch and becomes height 640 and width 360. A
        // square frame also takes the else branch and stays 640 by 640.
        if (width > height) {
            width = 640; height = (int)(width / aspectRatio);
        } else {
            height = 640; width = (int)(height * aspectRatio);
        }
        frameImage.setImageBitmap(bitmap);
        refreshFields();
    }

    /**
     * The size is stored even when one side is zero, but the screen only moves on when both sides
     * are non-zero. A zero side therefore keeps the user on this screen.
     */
    public void setDimensions( int w,  int h) {
        ReverseFragment.outputWidth = w; ReverseFragment.outputHeight = h;
        if (w != 0 && h != 0) {
            openReverseScreen();
        }
    }

    @Override
    public void onResult(String path, String info) {
        if (VideoStorage.saveOutput(false)) {
            openReverseScreen();
        }
    }
    void openReverseScreen() {
        MainActivity.instance.showFragment(new ReverseFragment(), 1, false);
        // The interstitial is shown only if it has already loaded; this method does not request a
        // load.
        if (MainActivity.interstitialAd.isLoaded()) {
            MainActivity.interstitialAd.show();
        }
    }
    void goBack() {
        MainActivity.instance.showFragment(new CropFragment(), 2, false);
    }
    @Override
    public void exitApp() {
        goBack();
    }
    /**
     * While locked, the height follows the ratio of the decoded frame, not the current fields.
     * With aspectRatio 2.0, typing 1000 gives height 500. refreshFields then rewrites both fields
     * through VideoStorage.formatInt.
     */
    void onWidthEdited() {
        width = VideoStorage.parseIntSafe(widthEdit.getText().toString());
        if (ratioLocked) height = (int)(width / aspectRatio);
        refreshFields();
    }
    /**
     * This mirrors onWidthEdited: with aspectRatio 2.0, typing 300 gives width 600.
     */
    void onHeightEdited() {
        height = VideoStorage.parseIntSafe(heightEdit.getText().toString());
        if (ratioLocked) width = (int)(height * aspectRatio);
        refreshFields();
    }
    void refreshFields() {
        widthEdit.setText(VideoStorage.formatInt(width));
        heightEdit.setText(VideoStorage.formatInt(height));
    }
    /**
     * heightEdit's window token serves for both fields, because both fields sit in the same
     * window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(heightEdit.getWindowToken(), 0);
    }

    ImageView frameImage;

    boolean ratioLocked;
    CheckBox keepRatio;
    EditText widthEdit, heightEdit;
    /**
     * Width divided by height of the decoded frame, computed before scaling. It is set only in
     * loadBitmap and read by both edit handlers.
     */
    float aspectRatio;

    int width, height;
}
