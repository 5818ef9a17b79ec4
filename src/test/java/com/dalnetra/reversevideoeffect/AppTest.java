package com.dalnetra.reversevideoeffect;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.VideoView;

import com.dalnetra.reversevideoeffect.storage.VideoStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's tests: a clean /sdcard/VideoReverse, storage granted, media
 * durations read with ffprobe, MainActivity started, and the pickers', players' and looper's parts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a missing frame gives no bitmap
public abstract class AppTest {
    static final String HOME = "/sdcard/VideoReverse";
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        run("rm", "-rf", HOME);
        VideoStorage.reset(); // as in a new process
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                durationMs(ReflectionHelpers.getField(source, "dataSource")), 0));
        restart();
    }

    void restart() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    Fragment screen() {
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void click(int id) {
        tap(activity.findViewById(id));
    }

    /** A finger's tap at the centre of view on screen, handed to its window as a touch. */
    static void tap(View view) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // a frame lays it out
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        drag(view.getRootView(), x, y, x, y); // a finger that does not move
        // a list's row clicks when its press ends
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until done holds, while video tasks work in the background. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** A video whose brightness grows with time, so the order of its frames can be read back. */
    static String makeVideo(String name, int seconds, int width, int height) throws Exception {
        String path = new File("target/" + name).getAbsolutePath();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                "-vf", "geq=lum='20+T*40':cb=128:cr=128", "-pix_fmt", "yuv420p", path);
        return path;
    }

    /** The picker's part: hands back a content Uri whose DATA column names path. */
    void pick(String path) {
        click(R.id.btn_gallery);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        giveResult(chooser, Activity.RESULT_OK, path);
    }

    void giveResult(Intent request, int resultCode, String path) {
        giveResult(request, resultCode, List.of(MediaStore.Video.Media.DATA), new Object[][]{{path}});
    }

    /** The picker's answer: a content Uri whose query gives these columns and rows. */
    void giveResult(Intent request, int resultCode, List<String> columns, Object[][] rows) {
        Uri uri = Uri.parse("content://picker/video");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(columns);
        row.setResults(rows);
        shadowOf(activity.getContentResolver()).setCursor(uri, row);
        shadowOf(activity).receiveResult(request, resultCode, new Intent().setData(uri));
        idle();
    }

    /** The player's part: the video view is prepared with a player that knows the duration. */
    void prepare(VideoView videoView, String path) throws IOException {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowOf(videoView).setDuration(player.getDuration());
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        idle();
    }

    /** The threads now running code of the screen's class, such as its player watchers. */
    static Set<Thread> threadsOf(Class<?> screen) {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, frames) -> {
            for (StackTraceElement frame : frames)
                if (frame.getClassName().startsWith(screen.getName() + "$")) found.add(thread);
        });
        return found;
    }

    static void assertEnd(Set<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            thread.join(1000);
            assertFalse(thread.getName() + " still runs", thread.isAlive());
        }
    }

    /** A finger on the view at x, y, moved to toX, toY, and lifted. */
    static void drag(View view, float x, float y, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    static int durationMs(String path) {
        try {
            return (int) (Double.parseDouble(probe(path, "format=duration")) * 1000);
        } catch (Exception | AssertionError e) {
            return 0; // unreadable media
        }
    }

    static String probe(String path, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).trim();
    }

    /** The mean luma (Y, 16 to 235) of the video's first frame. */
    static int firstFrameLuma(String path) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1",
                "-vf", "scale=1:1", "-f", "rawvideo", "-pix_fmt", "yuv420p", "-").start();
        int luma = p.getInputStream().read();
        p.waitFor();
        return luma;
    }

    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(String.join(" ", command) + ": " + out, p.waitFor() == 0);
        return out;
    }
}
