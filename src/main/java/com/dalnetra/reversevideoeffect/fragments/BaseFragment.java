package com.dalnetra.reversevideoeffect.fragments;

import android.content.Intent;
import android.app.Fragment;

import com.dalnetra.reversevideoeffect.MainActivity;

/**
 * Base fragment which can be extended to access common properties and methods
 */
public abstract class BaseFragment extends Fragment
{
    /**
     * Drops the static activity reference, then ends the whole process. Subclasses override this
     * to navigate back instead.
     */
    public void exitApp() {
        MainActivity.instance = null;
        getActivity().finishAffinity();
        System.exit(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }
}
