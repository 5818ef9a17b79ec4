/*
 * Checks the Home screen: the first start creates the app folder and loads the index, the camera
 * and gallery buttons start the capture and pick intents whose results open Trim, the rate button
 * opens the store page, and Back must be pressed twice within two seconds to exit.
 */
package com.dalnetra.reversevideoeffect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetra.reversevideoeffect.fragments.HomeFragment;
import com.dalnetra.reversevideoeffect.fragments.TrimFragment;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

import org.junit.Test;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void startShowsHomeMakesFolderAndLoadsIndex() throws Exception {
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_camera).getVisibility());
        assertEquals("My videos", ((TextView) ((ViewGroup) activity.findViewById(R.id.btn_list)).getChildAt(0)).getText());
        assertTrue(new File(HOME).isDirectory());
        assertEquals(0, VideoStorage.videoEntries.size());

        // One record followed by empty lines: only the record becomes a video entry after the
        // restart.
        Files.writeString(new File(HOME, "data.db").toPath(), "/a.mp4&01/02/2026 10:11:12&00:05&/a.jpg\n\n\n\n");
        restart();
        assertEquals(1, VideoStorage.videoEntries.size());
        assertEquals("/a.mp4", VideoStorage.videoEntries.get(0).videoPath);
        assertEquals("00:05", VideoStorage.videoEntries.get(0).duration);
        assertEquals("/a.jpg", VideoStorage.videoEntries.get(0).thumbPath);
    }

    @Test
    public void cameraRecordsUpToThirtySecondsAndOpensTrim() throws Exception {
        String video = makeVideo("camera.mp4", 1, 160, 120);
        click(R.id.btn_camera);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(30, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));

        // The returned Uri's DATA column gives the recorded file, which becomes outputPath before
        // Trim opens.
        giveResult(capture, Activity.RESULT_OK, video);
        assertTrue(screen() instanceof TrimFragment);
        assertEquals(video, VideoStorage.outputPath);
    }

    @Test
    public void galleryPickOpensTrimAndCancelOrNoPathChangesNothing() throws Exception {
        String video = makeVideo("picked.mp4", 1, 160, 120);
        click(R.id.btn_gallery);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("video/*", picker.getType());

        giveResult(chooser, Activity.RESULT_CANCELED, video);
        assertTrue(screen() instanceof HomeFragment);
        // A cancel changes nothing: outputPath stays as it started.
        assertEquals("", VideoStorage.outputPath);
        // An answer with no rows, or with rows lacking the DATA column, gives no path, so Home
        // stays.
        giveResult(chooser, Activity.RESULT_OK, List.of(MediaStore.Video.Media.DATA), new Object[0][]);
        giveResult(chooser, Activity.RESULT_OK, List.of(MediaStore.Video.Media._ID), new Object[][]{{7}});
        assertTrue(screen() instanceof HomeFragment);

        giveResult(chooser, Activity.RESULT_OK, video);
        assertTrue(screen() instanceof TrimFragment);
        assertEquals(video, VideoStorage.outputPath);
    }

    @Test
    public void rateOpensTheStoreForThisApp() {
        // The store Uri names this app's package id.
        click(R.id.btn_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.dalnetra.reversevideoeffect"), store.getData());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting 2001 ms lets the first press expire, so the second press only shows the toast
        // again and the activity keeps running.
        ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        SecurityManager previous = System.getSecurityManager();
        // System.exit is turned into a SecurityException carrying its status, so the test's JVM
        // survives the app's exit; checkPermission allows everything else, including restoring the
        // previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // This press comes within two seconds of the previous one, so the app finishes, calls
            // exit with 0 and clears MainActivity.instance.
            activity.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        assertNull(MainActivity.instance);
    }
}
