/*
 * Keeps the app's saved-video index and files under /sdcard/VideoReverse, using static state only.
 * initStorage() must run first: it creates the folder, and loadIndex() fills the four record
 * lists, which are null until then. A save calls saveVideoThumb() to grab frame.jpg, then
 * saveOutput() to move temp.mp4 to a time-stamped name, make a thumbnail and append a record. Each
 * list change is followed by saveIndex().
 */
package com.dalnetra.reversevideoeffect.storage;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dalnetra.reversevideoeffect.MainActivity;
import com.dalnetra.reversevideoeffect.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoStorage {

    public static String outputPath = "";
    public static String framePath = "";

    public static String galleryTag = "GalleryIndex";

    /**
     * Each list is one line of data.db, in declaration order.
     */
    public static List<VideoRecord> videoEntries;
    public static List<VideoRecord> frameEntries;
    public static List<VideoRecord> exportEntries;
    public static List<VideoRecord> thumbEntries;

    public static void initStorage() {
        final String folder = "/sdcard/VideoReverse";
        File home = new File(folder);
        if (!home.exists()) home.mkdirs();
        loadIndex();
    }

    /**
     * Forgets the current video and frame before another video is opened.
     */
    public static void reset() {
        outputPath = "";
        framePath = "";
    }

    public static String formatInt(int value) {
        return String.format("%d", value);
    }
    /**
     * Anything that isn't a plain int, null included, gives 0, and so does any negative value:
     * "-5" → 0, "abc" → 0.
     */
    public static int parseIntSafe(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {}
        if (result < 0) result = 0;
        return result;
    }
    /**
     * Hours are shown only when non-zero. For example, 3,725,000 ms → 3725 s → 1 h, 62 − 60 = 2
     * min, 3725 − 3600 − 120 = 5 s → "01:02:05", while 65,000 ms → "01:05". Fractions of a second
     * are dropped.
     */
    public static String formatDuration(long millis) {
        int times = (int)(millis/1000);
        int hours = times/3600;
        int minutes = times/60 - hours*60;
        int seconds = times - hours*3600 - minutes*60;
        String result = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        if (hours == 0) {
            result = String.format("%02d:%02d", minutes, seconds);
        }
        return result;
    }
    /**
     * saveOutput() renames this same file.
     */
    public static String tempVideoPath() {
        final String folder = "/sdcard/VideoReverse";
        return String.format("%s/temp.mp4", folder);
    }
    /**
     * Sets framePath, which saveOutput() later decodes, and deletes any old frame there. Returns
     * true only when MainActivity.VideoThumb returns 0 and nothing throws.
     */
    public static boolean saveVideoThumb(String path) {
        boolean state = true;
        try {
            final String folder = "/sdcard/VideoReverse";
            framePath = String.format("%s/frame.jpg", folder);
            File frame = new File(framePath);
            if (frame.exists()) frame.delete();
            state = MainActivity.VideoThumb(path, framePath) == 0;
        } catch (Exception e) {
            state = false;
        }
        return state;
    }
    public static boolean saveOutput(boolean withThumb) {
        boolean state = true;
        final String folder = "/sdcard/VideoReverse";

        outputPath = String.format("%s/%s.mp4", folder, fileStamp());
        File temp = new File(String.format("%s/temp.mp4", folder));
        File dest = new File(outputPath);
        if (dest.exists()) dest.delete();
        // A failed rename makes the call return false before any thumbnail or record is made.
        state = temp.renameTo(dest);
        if (withThumb && state) {
            String time = readDuration(outputPath);
            // framePath must hold the frame from saveVideoThumb(). If it can't be decoded, no
            // record is added, the call returns false and MainActivity.instance.showSoundError()
            // is called.
            Bitmap bmp = BitmapFactory.decodeFile(framePath);
            if (bmp != null) {
                String tpath = String.format("%s/thumb_%s.jpg", folder, fileStamp());
                saveThumb(bmp, tpath);
                bmp.recycle();
                addRecord(outputPath, tpath, time, videoEntries);
            } else {
                state = false;
                MainActivity.instance.showSoundError();
            }
        }

        return state;
    }

    /**
     * Stamps the record with dateNow() and persists the whole index at once.
     */
    static void addRecord(String vpath, String tpath, String duration, List<VideoRecord> list) {
        VideoRecord newItem = new VideoRecord();
        newItem.videoPath = vpath;
        newItem.createdAt = dateNow();
        newItem.duration = duration;
        newItem.thumbPath = tpath;
        list.add(newItem);
        saveIndex();
    }

    /**
     * Deletes the video and thumbnail files, then the entry, then rewrites the index. at must be a
     * valid index into list, or list.get throws.
     */
    public static void deleteRecord(int at, List<VideoRecord> list) {
        File vf = new File(list.get(at).videoPath);
        if (vf.exists()) vf.delete();
        File tf = new File(list.get(at).thumbPath);
        if (tf.exists()) tf.delete();
        list.remove(at);
        saveIndex();
    }

    // data.db holds one line per list, records separated by '#'
    static void loadIndex() {
        // The lists are replaced before reading, so a missing or unreadable data.db leaves all
        // four empty rather than null; the exception is swallowed.
        videoEntries = new ArrayList<>();
        frameEntries = new ArrayList<>();
        exportEntries = new ArrayList<>();
        thumbEntries = new ArrayList<>();
        try {
            int i = 0;
            String filePath = String.format("%s/data.db", "/sdcard/VideoReverse");
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = reader.readLine()) != null) {
                // The line number picks the list; lines past the fourth are ignored.
                if (i == 0)
                    parseRecords(line, videoEntries);
                else if (i == 1)
                    parseRecords(line, frameEntries);
                else if (i == 2)
                    parseRecords(line, exportEntries);
                else if (i == 3)
                    parseRecords(line, thumbEntries);
                i++;
            }

            reader.close();

        } catch (Exception e) {
        }
    }
    /**
     * Writes the four lists to data.db.new in the order loadIndex() reads them. An exception
     * before the rename leaves the old data.db as it was.
     */
    public static void saveIndex() {
        String filePath = String.format("%s/data.db", "/sdcard/VideoReverse");
        File f = new File(filePath);
        File written = new File(filePath + ".new");
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(written));
            writer.write(serializeRecords(videoEntries));
            writer.newLine();
            writer.write(serializeRecords(frameEntries));
            writer.newLine();
            writer.write(serializeRecords(exportEntries));
            writer.newLine();
            writer.write(serializeRecords(thumbEntries));
            writer.newLine();
            writer.flush();
            writer.close();
            // The rename replaces the old index at once, and only when the new one is written whole.
            written.renameTo(f);
        } catch (Exception e) {
        }
    }

    /**
     * An empty line gives no records. Each '#'-separated piece becomes a record, so
     * "a&b&c&d#e&f&g&h" gives two; a piece with fewer than four fields yields a record of empty
     * strings.
     */
    static void parseRecords(String values, List<VideoRecord> list) {
        if (!values.equals("")) {
            String[] parts = values.split("#");
            for (int i=0;i<parts.length;i++) {
                VideoRecord newItem = new VideoRecord();
                newItem.parse(parts[i]);
                list.add(newItem);
            }
        }
    }
    /**
     * The empty check matches only before the first record, since a serialized record always
     * contains "&&&". An empty list gives "".
     */
    static String serializeRecords(List<VideoRecord> list) {
        String result = "";
        for (int i=0;i<list.size();i++) {
            if (result.equals("")) result = list.get(i).serialize();
            else result = result + "#" + list.get(i).serialize();
        }
        return result;
    }

    /**
     * A 24-hour stamp used in video and thumbnail file names.
     */
    public static String fileStamp() {
        DateFormat df;
        df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        df.setLenient(false);
        return df.format(new Date());
    }

    /**
     * The creation time shown for a record, on a 12-hour clock (hh).
     */
    public static String dateNow() {
        DateFormat df;
        df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        df.setLenient(false);
        return df.format(new Date());
    }

    /**
     * Scales to 320×240 without filtering and writes PNG data to path. Returns the file size in
     * whole KB, e.g. 51,200 bytes → "50Kb", or "0Kb" when writing fails.
     */
    static String saveThumb(Bitmap bitmap, String path) {
        long size = 0;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 320, 240, false);
        File output = new File(path);
        try {
            FileOutputStream fOut = new FileOutputStream(output);
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            bitmap.recycle();
            scaledBitmap.recycle();
            size = output.length();
        }
        catch (Exception e) {}
        scaledBitmap.recycle();
        return String.format("%dKb", size/1024);
    }

    public static void shareVideo(int at) {
        String path = videoEntries.get(at).videoPath;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("video/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.instance.getResources().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TITLE, MainActivity.instance.getResources().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        MainActivity.instance.startActivity(Intent.createChooser(sendIntent, MainActivity.instance.getResources().getString(R.string.tool_share_video)));
    }

    /**
     * Prepares the player synchronously to read the length in ms. Any failure gives 0, shown as
     * "00:00", and the player is released in every case.
     */
    public static String readDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        int duration = 0;
        try {
            player.setDataSource(path);
            player.prepare();
            duration = player.getDuration();
        } catch (Exception e) {
            duration = 0;
        } finally {
            player.release();
        }
        return formatDuration(duration);
    }

    /**
     * Copies an app asset into the storage folder under path in 1 KB chunks, replacing any
     * existing file; any exception returns false.
     */
    public static boolean copyAsset(String name, String path) {
        try {
            AssetManager as = MainActivity.instance.getAssets();
            InputStream inputStream = as.open(name);

            String out = String.format("%s/%s", "/sdcard/VideoReverse", path);
            File f = new File(out);
            if (f.exists()) f.delete();
            OutputStream outputStream = new FileOutputStream(out);

            byte[] buf = new byte[1024];
            int len;
            while((len=inputStream.read(buf))>0){
                outputStream.write(buf,0,len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
