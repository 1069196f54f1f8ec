/*
 * Backs a list of days of cloud recordings, one row per CloudEventBean showing a date label, a
 * clip count and a preview image. getView reuses rows through a view holder kept in the row's tag,
 * turns the date tokens into localized day names, and decodes the preview from disk with
 * readBitMap on every bind. inflateItemView runs only for new rows; it waits for the first layout
 * of the inner content, then resizes the row to a 16:9 box and writes the shared size fields.
 * Callers fill the list through getCloudEventBeanList, which returns the adapter's own list.
 */
package com.peltanix.ui.adapter.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltanix.ui.bean.CloudEventBean;

import io.zendavel.joylite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 录像adapter
 *
 */

public class CloudEventAdapter extends BaseAdapter {
    /**
     * Written by the layout listener of each newly inflated row, so all rows share one value and
     * the most recent layout wins.
     */
    private int itemWidth ;
    private int itemHeight;
    /**
     * Captured when a row is inflated and read later by that row's layout listener; it is 0 if the
     * parent had not been measured yet.
     */
    private int parentWidth;
    /*** 监听器 */
    private View.OnClickListener onClickListener;
    /*** 上下文对象 */
    private Context context;
    /*** 录像天列表*/
    private List<CloudEventBean> cloudEventBeanList = new ArrayList<>();

    /**
     * The listener is attached to every row's inner content, which carries its position as a tag.
     */
    public CloudEventAdapter(Context context, View.OnClickListener onClickListener) {
        this.context = context;
        this.onClickListener=onClickListener;
    }

    /**
     * 获取CloudEventBeanList
     *
     * @return
     */
    public List<CloudEventBean> getCloudEventBeanList() {
        // Returns the live list rather than a copy, so anything added here is what getCount and
        // getView read.
        return cloudEventBeanList;
    }


    @Override
    public int getCount() {
        return cloudEventBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return cloudEventBeanList.get(position);
    }

    /**
     * 获得itemID
     * @param position
     * @return
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CloudEventViewHolder holder;
        View view;
        // A new row is inflated only when there is nothing to recycle; a recycled row brings its
        // holder back through getTag.
        if (convertView == null) {
            holder = new CloudEventViewHolder();
            view = inflateItemView(holder, parent);
            view.setTag(holder);
        } else {
            holder = (CloudEventViewHolder) convertView.getTag();
            view = convertView;
        }
        // The first row hides its head line with INVISIBLE rather than GONE, so it keeps its space
        // and rows stay aligned.
        if (position == 0) {
            holder.headLine.setVisibility(View.INVISIBLE);
        } else {
            holder.headLine.setVisibility(View.VISIBLE);
        }
        // The position tag lets the one shared click listener tell which row was tapped.
        holder.rlInnerContent.setTag(position);
        // The unit string is appended straight after the count, so a strCount of "3" becomes "3"
        // followed by the unit text.
        holder.tvCount.setText(cloudEventBeanList.get(position).strCount + context.getString(R.string.setting_cloud_cell));
        holder.rlInnerContent.setTag(position);
        String strDate = cloudEventBeanList.get(position).getStrDate();
        // Only the exact tokens "today", "yesterday" and "dayBeforeYesterday" are replaced; any
        // other date string is shown unchanged, and a null date throws here.
        if (strDate.equals("today")) {
            strDate=context.getString(R.string.list_today);
        } else if (strDate.equals("yesterday")) {
            strDate=context.getString(R.string.list_yesterday);
        } else if (strDate.equals("dayBeforeYesterday")) {
            strDate=context.getString(R.string.list_before_yesterday);
        }
        holder.tvDate.setText(strDate);
        // When the file is missing, the exception is logged and the row's background is cleared.
        try {
            // The image is decoded on the calling thread each time the row is bound, including for
            // recycled rows.
            Bitmap bitmap = readBitMap(cloudEventBeanList.get(position).getImagePath());
            BitmapDrawable bitmapDrawable = new BitmapDrawable(null, bitmap);
            holder.ivImage.setBackground(bitmapDrawable);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            holder.ivImage.setBackground(null);
        }
        return view;
    }

    /**
     * 读取图片文件并按比例缩小
     * @param pathName
     * @return
     * @throws FileNotFoundException
     */
    public Bitmap readBitMap(File pathName) throws FileNotFoundException {
        // RGB_565 stores 2 bytes per pixel, and a sample size of 4 divides each side by four, so a
        // 1920x1080 file decodes to 480x270, about 259 KB.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 4;

        // 解码图片
        FileInputStream in = new FileInputStream(pathName);
        // Opening the file may throw FileNotFoundException to the caller; once opened, the stream
        // is closed in finally whether decoding succeeds or not, and decodeStream returns null for
        // data it cannot decode.
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 初始化视图 */
    private View inflateItemView(final CloudEventViewHolder holder, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_cloud_event,
                parent, false);
        parentWidth=parent.getWidth();
        int parentHeight=parent.getHeight();
        holder.llItem=(LinearLayout)view.findViewById(R.id.ll_item);
        holder.llDate=(LinearLayout)view.findViewById(R.id.ll_date);
        holder.llLine=(LinearLayout)view.findViewById(R.id.ll_line);
        holder.rlInnerContent=(RelativeLayout)view.findViewById(R.id.rl_inner_content);
        holder.llTransparent=(LinearLayout)view.findViewById(R.id.ll_transparent);
        holder.headLine=view.findViewById(R.id.head_line);
        holder.tvDate=(TextView)view.findViewById(R.id.tv_date);
        holder.tvCount=(TextView)view.findViewById(R.id.tv_count);
        holder.ivImage=(ImageView)view.findViewById(R.id.iv_image);

        // Sizing is deferred to the first global layout, because getWidth returns 0 before the
        // view is measured.
        holder.rlInnerContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs once; the setLayoutParams calls
                // below trigger another layout pass, which would otherwise call it again.
                holder.rlInnerContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 根据宽高比   设置视图高度
                itemWidth=holder.rlInnerContent.getWidth();
                // Integer math truncates: a width of 1040 gives a height of 1040 * 9 / 16 = 585.
                itemHeight = itemWidth * 9 / 16;
                holder.llItem.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, itemHeight));
                holder.rlInnerContent.setLayoutParams(new LinearLayout.LayoutParams(
                        itemWidth, itemHeight));
                // The transparent strip covers a quarter of the inner width at full height, for
                // example 260 of 1040.
                holder.llTransparent.setLayoutParams(new RelativeLayout.LayoutParams(
                        itemWidth / 4,itemHeight));
                // Padding is given in raw pixels, not density-independent units.
                holder.rlInnerContent.setPadding(20, 0, 0, 20);
            }
        });
        holder.rlInnerContent.setOnClickListener(onClickListener);
        return view;
    }

    /** 封装 Item View */
    private final static class CloudEventViewHolder {
        LinearLayout llItem;
        LinearLayout  llDate;
        LinearLayout  llLine;
        LinearLayout  llTransparent;
        RelativeLayout rlInnerContent;
        View headLine;
        TextView tvDate;
        TextView tvCount;
        ImageView ivImage;
    }
}
