/*
 * Drives the editing chain through the real activity: a picked video opens Trim, and Next or a
 * save leads on to Crop, Resize and Reverse, each save running a background video task whose
 * result the next screen reads from VideoStorage.outputPath. Results are checked with ffprobe and
 * with the first frame's luma, which grows by 40 per second in the generated clips, so a frame's
 * time can be read back. Back navigation and failing inputs are covered too, including that player
 * watcher threads end when a screen is left.
 */
package com.dalnetra.reversevideoeffect;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalnetra.reversevideoeffect.Crop.CropImageView;
import com.dalnetra.reversevideoeffect.dialog.SpinnerDialog;
import com.dalnetra.reversevideoeffect.fragments.CropFragment;
import com.dalnetra.reversevideoeffect.fragments.GalleryFragment;
import com.dalnetra.reversevideoeffect.fragments.HomeFragment;
import com.dalnetra.reversevideoeffect.fragments.ResizeFragment;
import com.dalnetra.reversevideoeffect.fragments.ReverseFragment;
import com.dalnetra.reversevideoeffect.fragments.TrimFragment;
import com.dalnetra.reversevideoeffect.storage.Constants;
import com.dalnetra.reversevideoeffect.storage.VideoRecord;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;
import com.rana.rangeseekbar.RangeSeekbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EditTest extends AppTest {

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Home, a picked video, then Trim with its player prepared. */
    String openTrim(int seconds, int width, int height) throws Exception {
        String video = makeVideo("input.mp4", seconds, width, height);
        pick(video);
        assertTrue(screen() instanceof TrimFragment);
        prepare((VideoView) activity.findViewById(R.id.videoView), video);
        return video;
    }

    /**
     * Sets the text, then sends the keyboard's Done action, as a user finishing the field would.
     */
    void type(int id, String value) {
        EditText field = activity.findViewById(id);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Both thumbs of the range slider dragged in by a quarter of its width. */
    void selectMiddleHalf() {
        // Both drags run along y 10, from the slider's ends a quarter of its width inward, so a 4
        // s clip is narrowed to 1 s..3 s, as the tests read back.
        RangeSeekbar range = activity.findViewById(R.id.rangeSeekBar);
        int w = range.getWidth();
        drag(range, 0, 10, w / 4f, 10);
        drag(range, w, 10, w * 3 / 4f, 10);
    }

    /** Trim and Crop skipped with Next: Resize on the picked video. */
    void openResize(int seconds) throws Exception {
        // The first Next leaves Trim, the second leaves Crop.
        openTrim(seconds, 320, 240);
        click(R.id.btn_next);
        click(R.id.btn_next);
        assertTrue(screen() instanceof ResizeFragment);
    }

    @Test
    public void trimSavesTheRangeWithProgressShownAndOpensCrop() throws Exception {
        String video = openTrim(4, 160, 120);
        assertEquals("00:04", text(R.id.txt_end));
        selectMiddleHalf();
        assertEquals("00:01", text(R.id.txt_start));
        assertEquals("00:03", text(R.id.txt_end));

        // Tapping the bottom bar saves: the spinner shows while the trim runs off the main thread,
        // and waitFor pumps the looper until Crop appears.
        click(R.id.lay_bottom);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof SpinnerDialog && progress.isShowing());
        waitFor(() -> screen() instanceof CropFragment);
        assertFalse(progress.isShowing());
        assertNotEquals(video, VideoStorage.outputPath);
        // 1 s to 3 s gives 2000 ms, and the first frame is from T = 1 s, so its luma is about 20 +
        // 40 × 1 = 60.
        assertEquals(2000, durationMs(VideoStorage.outputPath), 100);
        assertEquals(20 + 40, firstFrameLuma(VideoStorage.outputPath), 8);
    }

    @Test
    public void trimNextKeepsTheVideoAndBackGoesHome() throws Exception {
        String video = openTrim(1, 160, 120);
        click(R.id.btn_next);
        assertTrue(screen() instanceof CropFragment);
        assertEquals(video, VideoStorage.outputPath);
        click(R.id.btn_back);
        assertTrue(screen() instanceof TrimFragment);
        click(R.id.btn_back);
        assertTrue(screen() instanceof HomeFragment);

        pick(video);
        prepare((VideoView) activity.findViewById(R.id.videoView), video);
        // The watcher is found by its stack frames in TrimFragment's inner classes before Back, so
        // assertEnd can check that leaving stops it.
        Set<Thread> watcher = threadsOf(TrimFragment.class);
        activity.onBackPressed();
        assertTrue(screen() instanceof HomeFragment);
        assertEnd(watcher);
    }

    @Test
    public void cropDragsTheBoxAndSavesThatRectangleThenOpensResize() throws Exception {
        openTrim(1, 320, 240);
        click(R.id.btn_next);
        CropImageView crop = activity.findViewById(R.id.CropWindow);
        // The view is drawn once before getCropRect, so the box has been placed on the image.
        crop.draw(new Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888)));
        // 320x240 fills the view's width at scale 1: a centred 192 px square.
        Rect box = crop.getCropRect();
        assertEquals(new Rect(64, 24, 256, 216), box);
        float y = crop.getHeight() / 2f;
        // Pulling the right edge 40 px in gives 64..216, width 152; a grab at the centre then
        // moves the box 30 px left to 34..186, keeping its width and its 24..216 rows.
        drag(crop, box.right, y, box.right - 40, y);
        drag(crop, box.centerX(), y, box.centerX() - 30, y);
        assertEquals(new Rect(34, 24, 186, 216), crop.getCropRect());

        click(R.id.lay_bottom);
        waitFor(() -> screen() instanceof ResizeFragment);
        // The saved file has the box's size, 152 by 192.
        assertEquals("152,192", probe(VideoStorage.outputPath, "stream=width,height"));
    }

    @Test
    public void resizeKeepsTheRatioAndStoresTheSizeForReverse() throws Exception {
        openResize(1);
        assertEquals("640", text(R.id.txtWidth));
        assertEquals("480", text(R.id.txtHeight));
        // With the ratio lock on, halving the width from 640 to 320 halves the height from 480 to
        // 240.
        type(R.id.txtWidth, "320");
        assertEquals("240", text(R.id.txtHeight));
        click(R.id.lay_bottom);
        assertTrue(screen() instanceof ReverseFragment);
        // The chosen size reaches Reverse through static fields on ReverseFragment.
        assertEquals(320, ReverseFragment.outputWidth);
        assertEquals(240, ReverseFragment.outputHeight);

        prepare((VideoView) activity.findViewById(R.id.videoView), VideoStorage.outputPath);
        Set<Thread> watcher = threadsOf(ReverseFragment.class);
        activity.onBackPressed();
        assertTrue(screen() instanceof ResizeFragment);
        assertEnd(watcher);
    }

    @Test
    public void resizeUnlockedOrWithLettersKeepsTheScreen() throws Exception {
        openResize(1);
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(false);
        // With the lock cleared, a new width leaves the height at 480; letters in the height read
        // as 0, and Next then stays on Resize with no size stored.
        type(R.id.txtWidth, "100");
        assertEquals("480", text(R.id.txtHeight));
        type(R.id.txtHeight, "abc");
        assertEquals("0", text(R.id.txtHeight));
        click(R.id.btn_next);
        assertTrue(screen() instanceof ResizeFragment);
        assertEquals(0, ReverseFragment.outputHeight);
    }

    @Test
    public void reverseEncodesTheRangeBackwardsWithSoundAndSavesItInTheGallery() throws Exception {
        openResize(4);
        // With the ratio kept, width 160 gives height 120, as the probe below expects.
        type(R.id.txtWidth, "160");
        click(R.id.btn_next);
        prepare((VideoView) activity.findViewById(R.id.videoView), VideoStorage.outputPath);
        selectMiddleHalf();

        click(R.id.lay_bottom);
        waitFor(() -> screen() instanceof GalleryFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, VideoStorage.videoEntries.size());
        VideoRecord saved = VideoStorage.videoEntries.get(0);
        assertEquals(VideoStorage.outputPath, saved.videoPath);
        assertEquals("00:02", saved.duration);
        assertTrue(new File(saved.thumbPath).length() > 0);
        // One video and one audio stream, the video at the chosen 160 by 120.
        assertEquals("video,160,120\naudio", probe(saved.videoPath, "stream=codec_type,width,height"));
        // The range ran from 1 s to 3 s, so the result starts on its last frame.
        assertEquals(20 + 40 * 3, firstFrameLuma(saved.videoPath), 10);
        // No numbered output or reverse frame images stay in the folder after the save.
        assertArrayEquals(new String[0], new File(HOME).list((dir, name) -> name.matches("(output|reverse)\\d+\\.jpg")));
        assertEquals(1, ((ListView) activity.findViewById(R.id.listVieo)).getCount());
    }

    @Test
    public void missingFrameAtSaveShowsTheErrorAndGoesHome() throws Exception {
        String video = openTrim(1, 160, 120);
        // With a video at the temp path and the frame image deleted, saveOutput fails, shows the
        // error toast and returns to Home.
        Files.copy(new File(video).toPath(), new File(VideoStorage.tempVideoPath()).toPath()); // a command's output
        new File(VideoStorage.framePath).delete();
        assertFalse(VideoStorage.saveOutput(true));
        assertEquals("There is problem in sound's codec.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void failedVideoCallsShowTheErrorAndGoHome() throws Exception {
        File notVideo = new File("target/notvideo.mp4");
        // A text file under a video name makes the video call fail at pick time, so the app stays
        // on Home with the error toast.
        Files.writeString(notVideo.toPath(), "not a video");
        pick(notVideo.getAbsolutePath());
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("There is problem in sound's codec.", ShadowToast.getTextOfLatestToast());

        openResize(1);
        click(R.id.btn_next);
        // Deleting the resized file before the save makes the reverse task fail; the two failures
        // account for the two toasts, and no gallery entry is added.
        new File(VideoStorage.outputPath).delete(); // gone before the reverse reads it
        click(R.id.lay_bottom);
        waitFor(() -> screen() instanceof HomeFragment);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, VideoStorage.videoEntries.size());
    }

    @Test
    public void emptyCommandStartsNoTask() throws Exception {
        // An empty command is refused at once with false, and no result reaches the callback even
        // after 200 ms and a looper run.
        String[] result = {null};
        activity.setResultCallback((path, info) -> result[0] = info);
        assertFalse(activity.startVideoTask(Constants.VIDEO_TRIM, new String[0]));
        Thread.sleep(200);
        idle();
        assertNull(result[0]);
    }
}
