/*
 * Starts the app once under Robolectric with storage granted, then prints the view tree under the
 * fragment container, one view per line with its class, resource name and text, indented by depth.
 */
package com.dalnetra.reversevideoeffect;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (grants storage, creates MainActivity) and prints the screen it
 * shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup runs the activity through create, start and resume, so its first screen is in
        // place before printing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen of " + activity.getString(R.string.app_name) + ":");
        print(activity.findViewById(R.id.fragment_container), "");
    }

    static void print(View view, String indent) {
        String name = view.getClass().getSimpleName();
        // Views without an id are printed by class only, since NO_ID has no resource name.
        if (view.getId() != View.NO_ID) name += " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) name += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(indent + name);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces, so children print beneath their parent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
