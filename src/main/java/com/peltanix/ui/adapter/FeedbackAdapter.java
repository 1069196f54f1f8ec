/*
 * Shows a grid of media attachments that always ends in an "add" cell. The list starts with one
 * empty MediaFileInfo that stays last, and setMediaUri inserts each picked item just before it.
 * Every earlier cell shows a thumbnail with a delete button that removes that item. Tapping the
 * last cell opens a chooser for picking images or videos, through startActivityForResult with
 * request code 2, at most once per second.
 */
package com.peltanix.ui.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.nordavik.Library.model.MediaFileInfo;
import com.nordavik.Library.util.ScreenUtils;

import io.zendavel.joylite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FeedbackAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Context context;
    private List<MediaFileInfo> mediaFiles;
    /**
     * Time in milliseconds of the last item click that was acted on; used to drop rapid repeats.
     */
    private long lastClickTime = 0;

    private static final class FeedbackViewHolder {
        ImageView locationView;
        ImageView deleteButton;
    }

    public FeedbackAdapter(Context context) {
        this.context = context;
        // This empty entry is the add cell. getView and onItemClick both treat the last index as
        // it, so it must stay last.
        mediaFiles = new ArrayList<MediaFileInfo>();
        mediaFiles.add(new MediaFileInfo());
    }

    /**
     * Resolves a picked URI to a file through the media DATA column. When the resolver returns no
     * cursor or no path, the URI path itself is used.
     */
    private File uriToFile(Uri uri) {
        String filePath = null;
        String[] filePathColumn = {MediaStore.Video.Media.DATA};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, filePathColumn,null,null,null);

        if (cursor == null) {
            filePath = uri.getPath();
        } else {
            try {
                int index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                if (index >= 0 && cursor.moveToFirst()) {
                    filePath = cursor.getString(index);
                }
            } finally {
                cursor.close();
            }
            if (filePath == null) {
                filePath = uri.getPath();
            }
        }
        return new File(filePath);
    }

    @Override
    public int getCount() {
        return mediaFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaFiles.get(position);
    }

    public List<MediaFileInfo> getMediaFileInfoList() {
        return mediaFiles;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedbackViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new FeedbackViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.adapter_feedback_grid, parent, false);
            viewHolder.locationView = (ImageView) convertView.findViewById(R.id.img_location);
            viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.img_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FeedbackViewHolder) convertView.getTag();
        }

        // Each cell is a quarter of the parent width less 5 density units, at 16:9, and the delete
        // icon is a square a third of that height at the top right. For example, 1080 px at
        // density 3 gives (1080 − 15) / 4 = 266 wide, 266 × 9 / 16 = 149 high, and a 49 px icon.
        // This is recomputed on every bind.
        int deviceWidth = (parent.getWidth() - 5 * ScreenUtils.getScreenDensity(context)) / 4;
        int deviceHeight = deviceWidth * 9 / 16;

        viewHolder.locationView.setLayoutParams(new RelativeLayout.LayoutParams(deviceWidth, deviceHeight));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(deviceHeight / 3, deviceHeight / 3);
        layoutParams.gravity = Gravity.RIGHT;
        viewHolder.deleteButton.setLayoutParams(layoutParams);
        layoutParams = new FrameLayout.LayoutParams(deviceWidth, deviceHeight / 3);
        layoutParams.gravity = Gravity.BOTTOM;

        // For a real item, a random UUID signature keeps Glide from reusing a cached result, so
        // the image reloads on each bind; a failed load shows img_location_default. The delete
        // button's tag is set to this position.
        if (position < mediaFiles.size() - 1) {
            Glide.with(context)
                    .load(mediaFiles.get(position).mediaUri)
                    .thumbnail(0.1F)
                    .signature(new StringSignature(UUID.randomUUID().toString()))
                    .error(R.drawable.img_location_default)
                    .into(viewHolder.locationView);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setTag(position);
            viewHolder.deleteButton.setOnClickListener(this);
        } else {
            // For the add cell, the entry's mediaUri is loaded, and the add icon appears when that
            // load fails. The delete button is hidden.
            Glide.with(context)
                    .load(mediaFiles.get(position).mediaUri)
                    .signature(new StringSignature(UUID.randomUUID().toString()))
                    .error(R.drawable.icon_add_location)
                    .into(viewHolder.locationView);
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_delete:
                // The tag holds the position from the last bind. Removing an item shifts later
                // items down, and the redraw rebinds the tags to match.
                int position = (Integer) v.getTag();
                mediaFiles.remove(position);
                notifyDataSetChanged();
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks within 1000 ms of the last accepted click are ignored, and only accepted clicks
        // move the timer.
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < 1000) {
            return;
        }
        lastClickTime = clickTime;

        // Only the trailing add cell opens the chooser. The context must be an Activity for this
        // cast.
        if (position == mediaFiles.size() - 1) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*;video/*");
            intent = Intent.createChooser(intent, context.getString(R.string.list_media_database));

            ((Activity)context).startActivityForResult(intent, 2);
        }
    }

    public void setMediaUri(Uri uri) {
        MediaFileInfo mediaFileInfo = new MediaFileInfo(uri, uriToFile(uri));
        // Inserts before the trailing add cell, so [A, add] becomes [A, B, add]. uriToFile runs
        // its resolver query on the calling thread.
        mediaFiles.add(mediaFiles.size() - 1, mediaFileInfo);
        notifyDataSetChanged();
    }
}
