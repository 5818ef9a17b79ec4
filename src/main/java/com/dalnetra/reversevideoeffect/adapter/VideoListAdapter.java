/*
 * Feeds a ListView with one gallery cell per VideoRecord, showing the record's date, length and
 * thumbnail plus an action icon that follows the current mode. The adapter holds the list and the
 * mode. setItems and setMode replace them and call notifyDataSetChanged so the visible rows bind
 * again. getView inflates a cell only when no recycled view is offered, keeps its child views in a
 * ViewHolder stored as the view's tag, and lets the holder bind the record at that position.
 */
package com.dalnetra.reversevideoeffect.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dalnetra.reversevideoeffect.R;
import com.dalnetra.reversevideoeffect.storage.VideoRecord;

import java.io.File;
import java.util.List;

/**
 * Custom Adapter class to populate video list
 */
public class VideoListAdapter extends BaseAdapter {
    private Activity activity;
    List<VideoRecord> items;
    /**
     * Uses the same numbering as the gallery screen's mode and picks the icon drawn in bindItem.
     */
    int mode;//0 = view, 1 = share, 2 = delete

    public VideoListAdapter(Activity act, List<VideoRecord> recs) {
        items = recs;
        activity = act;
        mode = 0;
    }

    public void setItems(List<VideoRecord> recs)
    {
        items = recs;
        notifyDataSetChanged();
    }

    public void setMode(int newMode)
    {
        mode = newMode;
        notifyDataSetChanged();
    }

    public int getCount() {
        // The row count is read straight from the list, so the list must not be null by the time
        // the ListView asks for rows.
        return items.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View convertView, ViewGroup parent) {

        // A recycled cell already carries its ViewHolder as its tag, so inflation and the
        // findViewById lookups happen once per cell rather than once per bind.
        if (convertView == null) {
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                    .inflate(R.layout.cell_gallery, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.bindItem(activity, items.get(i), mode);

        return convertView;
    }

    public static class ViewHolder {
        TextView dateView, lengthView;
        ImageView iconView, thumbView;
                                               
        public ViewHolder(View v) {
            iconView = (ImageView) v.findViewById(R.id.img_icon);
            thumbView = (ImageView) v.findViewById(R.id.imgThumb);
            dateView = (TextView) v.findViewById(R.id.txtDate);
            lengthView = (TextView) v.findViewById(R.id.txtLength);
        }

        public void bindItem(Context ctx, VideoRecord item, int mode) {
            dateView.setText(item.createdAt);
            lengthView.setText(item.duration);
            // Chooses the thumbnail: the literal path "audio" gets the sound image. A non-empty
            // path that exists on disk is loaded by Picasso, scaled to fit. A missing file or an
            // empty path falls back to the default image.
            if (item.thumbPath.equals("audio")) {
                thumbView.setImageResource(R.drawable.thumb_sound);
            } else
            if (!item.thumbPath.equals("")) {
                File thumbImg = new File(item.thumbPath);
                if (thumbImg.exists()) {
                    Picasso.with(ctx).load(thumbImg).fit().into(thumbView);
                }
                else
                {
                    thumbView.setImageResource(R.drawable.thumb_default);
                }
            }
            else
            {
                thumbView.setImageResource(R.drawable.thumb_default);
            }

            // Modes other than 0, 1 and 2 leave the icon as the recycled cell last showed it.
            if (mode == 0) {
                iconView.setImageResource(R.drawable.btn_cell_next);
            }
            else if (mode == 1) {
                iconView.setImageResource(R.drawable.btn_gallery_share0);
            }
            else if (mode == 2) {
                iconView.setImageResource(R.drawable.btn_gallery_remove0);
            }
        }
    }
}
