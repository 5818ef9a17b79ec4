/*
 * Checks the saved-videos gallery, loaded from an index file in the app folder: the View, Share
 * and Delete modes chosen by the header buttons, what a row shows and what tapping it does in each
 * mode, the player screen opened from a row, and that a deletion rewrites the index so a restart
 * reads the same entries.
 */
package com.dalnetra.reversevideoeffect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalnetra.reversevideoeffect.fragments.GalleryFragment;
import com.dalnetra.reversevideoeffect.fragments.HomeFragment;
import com.dalnetra.reversevideoeffect.fragments.PlayerFragment;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTest {
    String video, thumb;
    ListView list;

    /** A run before this one saved two videos, the second without its thumbnail, and one thumb entry. */
    @Before
    public void openGallery() throws Exception {
        // Writes a real 2 s clip and its thumbnail, then an index whose first line holds two
        // records split by '#', each with path, date, length and thumb split by '&'; the second
        // record's files do not exist.
        video = makeVideo("saved.mp4", 2, 160, 120);
        thumb = HOME + "/thumb_1.jpg";
        run("ffmpeg", "-v", "error", "-i", video, "-frames:v", "1", thumb);
        Files.writeString(new File(HOME, "data.db").toPath(), video + "&01/02/2026 10:11:12&00:02&" + thumb
                + "#/gone.mp4&02/03/2026 01:02:03&00:07&/gone.jpg\n\n\n/x.jpg&&&audio\n");
        // A restart makes the new activity load the index written above, then the gallery is
        // opened from Home.
        restart();
        click(R.id.btn_list);
        assertTrue(screen() instanceof GalleryFragment);
        list = activity.findViewById(R.id.listVieo);
    }

    /**
     * Builds a fresh row from the adapter, so a row is read the same whether or not it is on
     * screen.
     */
    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    void tapRow(int position) {
        // Adapter positions become child indexes by subtracting the first visible position, since
        // the list holds views only for visible rows.
        tap(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /**
     * The resource id a drawable was made from, which lets icons be compared by id.
     */
    static int resource(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void galleryListsTheSavedVideosInEachMode() throws Exception {
        assertEquals("My videos: View", title());
        assertEquals(2, list.getCount());
        ImageView shown = list.getChildAt(0).findViewById(R.id.imgThumb);
        // The thumbnail loads off the main thread, so the test waits for it, then checks it was
        // scaled to the view's width.
        waitFor(() -> shown.getDrawable() != null);
        assertEquals(shown.getWidth(), shown.getDrawable().getIntrinsicWidth()); // fitted by Picasso
        View second = row(1);
        assertEquals("02/03/2026 01:02:03", ((TextView) second.findViewById(R.id.txtDate)).getText());
        assertEquals("00:07", ((TextView) second.findViewById(R.id.txtLength)).getText());
        // The second record's thumbnail file is missing, so its row shows the default thumb.
        assertEquals(R.drawable.thumb_default, resource(((ImageView) second.findViewById(R.id.imgThumb)).getDrawable()));
        assertEquals(R.drawable.btn_cell_next, resource(((ImageView) second.findViewById(R.id.img_icon)).getDrawable()));

        click(R.id.btn_remove);
        assertEquals("My videos: Delete", title());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_share).getVisibility());
        // In Delete mode both header button groups collapse to zero width, leaving room for the
        // title on one line.
        for (int button : new int[] {R.id.btn_share, R.id.btn_remove}) // each word goes with its button
            assertEquals(0, ((View) activity.findViewById(button).getParent()).getWidth());
        assertEquals(1, ((TextView) activity.findViewById(R.id.txt_title)).getLineCount());
        assertEquals(R.drawable.btn_gallery_remove0, resource(((ImageView) row(0).findViewById(R.id.img_icon)).getDrawable()));
        click(R.id.btn_cancel);
        assertEquals("My videos: View", title());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_cancel).getVisibility());

        click(R.id.btn_back);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void aRowInViewModePlaysItsVideo() throws Exception {
        tapRow(0);
        assertTrue(screen() instanceof PlayerFragment);
        VideoView player = activity.findViewById(R.id.videoView);
        View playButton = activity.findViewById(R.id.btn_play);
        assertEquals(video, shadowOf(player).getVideoPath());
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.btn_video_pause, resource(playButton.getBackground()));
        prepare(player, video);
        // Preparing again must not start a second progress watcher: one thread still runs.
        prepare(player, video); // again, as on a return from the background
        assertEquals(1, threadsOf(PlayerFragment.class).size());
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.progress_play)).getMax(), 100);
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.txt_totaltime)).getText());

        click(R.id.btn_play);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_video_play, resource(playButton.getBackground()));
        click(R.id.btn_play);
        player.seekTo(1500);
        // Completion rewinds to 0 and turns the button back to play, even after a seek to 1.5 s.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(R.drawable.btn_video_play, resource(playButton.getBackground()));

        click(R.id.btn_back);
        assertTrue(screen() instanceof GalleryFragment);

        list = activity.findViewById(R.id.listVieo);
        tapRow(0);
        prepare(activity.findViewById(R.id.videoView), video);
        Set<Thread> refresh = threadsOf(PlayerFragment.class);
        // Recreating destroys the player screen without Back, and its refresh thread must end all
        // the same.
        activity.recreate(); // turned: the screen goes without its Back
        idle();
        assertEnd(refresh);
    }

    @Test
    public void aRowInShareModeSharesItsVideo() {
        click(R.id.btn_share);
        assertEquals("My videos: Share", title());
        tapRow(0);
        // Share mode sends a chooser wrapping an ACTION_SEND whose stream is the row's file Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(video)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aRowInDeleteModeAsksThenRemovesAndTheIndexSurvivesARestart() throws Exception {
        click(R.id.btn_remove);
        tapRow(0);
        // Cancel keeps both entries and the file; only the positive button deletes.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, VideoStorage.videoEntries.size());
        assertTrue(new File(video).exists());

        tapRow(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming deletes the video and its thumb and rewrites the index with that record gone,
        // the other lines kept as they were.
        assertFalse(new File(video).exists());
        assertFalse(new File(thumb).exists());
        assertEquals(1, list.getCount());
        assertEquals(List.of("/gone.mp4&02/03/2026 01:02:03&00:07&/gone.jpg", "", "", "/x.jpg&&&audio"),
                Files.readAllLines(new File(HOME, "data.db").toPath()));

        restart();
        // After a restart the rewritten index gives one video, no export entries from the empty
        // lines, and the last line's fourth field as the thumb entry's path.
        assertEquals(1, VideoStorage.videoEntries.size());
        assertEquals("/gone.mp4", VideoStorage.videoEntries.get(0).videoPath);
        assertEquals(0, VideoStorage.exportEntries.size());
        assertEquals("audio", VideoStorage.thumbEntries.get(0).thumbPath);
    }
}
