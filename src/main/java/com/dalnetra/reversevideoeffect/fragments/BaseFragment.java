package com.dalnetra.reversevideoeffect.fragments;

import android.content.Intent;
import android.support.v4.a.a;
import android.support.v4.a.l;

import com.dalnetra.reversevideoeffect.MainActivity;

/**
 * Base fragment which can be extended to access common properties and methods
 */
public abstract class BaseFragment extends l
{
    /**
     * Drops the static activity reference, then ends the whole process. Subclasses override this
     * to navigate back instead.
     */
    public void exitApp() {
        MainActivity.instance = null;
        a.a(i());
        System.runFinalizersOnExit(true);
        System.exit(0);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data)
    {

    }
}
