/*
 * Base activity that swaps full-screen fragments into a single container and remembers the last
 * one requested. showFragment replaces the container content, with optional slide animations and
 * an optional back-stack entry. Back presses go to that fragment's exitApp, and fall back to the
 * default only when no fragment has been shown.
 */
package com.dalnetra.reversevideoeffect;

import android.app.Activity;
import android.app.FragmentTransaction;

import com.dalnetra.reversevideoeffect.fragments.BaseFragment;

public abstract class FragmentSwitchActivity extends Activity {

    /**
     * Set before the transaction commits, so it names the requested fragment even while the
     * replacement is still pending.
     */
    BaseFragment currentFragment;

    public void showFragment(BaseFragment fragment, int slideEffectType, boolean addToBackStack) {
        currentFragment = fragment;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // 1 uses the fragment_left animations, 2 the fragment_right ones, and any other value
        // replaces the fragment without animation.
        if (slideEffectType == 1) {
            fragmentTransaction.setCustomAnimations(R.anim.fragment_left_in, R.anim.fragment_left_out);
        } else if (slideEffectType == 2) {
            fragmentTransaction.setCustomAnimations(R.anim.fragment_right_in, R.anim.fragment_right_out);
        }
        fragmentTransaction.replace(getContainerId(), fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    public abstract int getContainerId();

    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            currentFragment.exitApp();
        } else {
            super.onBackPressed();
        }
    }
}
