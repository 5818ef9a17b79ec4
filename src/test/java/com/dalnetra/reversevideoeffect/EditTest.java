package com.dalnetra.reversevideoeffect;

import android.app.Dialog;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalnetra.reversevideoeffect.dialog.SpinnerDialog;
import com.dalnetra.reversevideoeffect.fragments.CropFragment;
import com.dalnetra.reversevideoeffect.fragments.HomeFragment;
import com.dalnetra.reversevideoeffect.fragments.TrimFragment;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;
import com.rana.rangeseekbar.RangeSeekbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

    @Test
    public void trimSavesTheRangeWithProgressShownAndOpensCrop() throws Exception {
        String video = openTrim(4, 160, 120);
        assertEquals("00:04", text(R.id.txt_end));
        RangeSeekbar range = activity.findViewById(R.id.rangeSeekBar);
        int w = range.getWidth();
        drag(range, 0, 10, w / 4f, 10);
        drag(range, w, 10, w * 3 / 4f, 10);
        assertEquals("00:01", text(R.id.txt_start));
        assertEquals("00:03", text(R.id.txt_end));

        click(R.id.lay_bottom);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof SpinnerDialog && progress.isShowing());
        waitFor(() -> screen() instanceof CropFragment);
        assertFalse(progress.isShowing());
        assertNotEquals(video, VideoStorage.outputPath);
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
    }
}
