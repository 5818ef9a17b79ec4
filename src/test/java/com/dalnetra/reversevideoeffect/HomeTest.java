package com.dalnetra.reversevideoeffect;

import android.view.View;
import android.widget.TextView;

import com.dalnetra.reversevideoeffect.fragments.HomeFragment;
import com.dalnetra.reversevideoeffect.storage.VideoStorage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTest {

    @Test
    public void startShowsHomeMakesFolderAndLoadsIndex() throws Exception {
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_camera).getVisibility());
        assertEquals("My videos", ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.btn_list)).getChildAt(0)).getText());
        assertTrue(new File(HOME).isDirectory());
        assertEquals(0, VideoStorage.videoEntries.size());

        Files.writeString(new File(HOME, "data.db").toPath(), "/a.mp4&01/02/2026 10:11:12&00:05&/a.jpg\n\n\n\n");
        restart();
        assertEquals(1, VideoStorage.videoEntries.size());
        assertEquals("/a.mp4", VideoStorage.videoEntries.get(0).videoPath);
        assertEquals("00:05", VideoStorage.videoEntries.get(0).duration);
        assertEquals("/a.jpg", VideoStorage.videoEntries.get(0).thumbPath);
    }
}
