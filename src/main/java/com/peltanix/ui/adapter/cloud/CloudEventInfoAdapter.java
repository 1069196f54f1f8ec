/*
 * Fills a grid with one day of cloud recordings, one cell per CloudEventDetailBean showing its
 * time and preview image. getView inflates a fresh cell on every call, sizes it to half the parent
 * width less a margin at a 16:9 image ratio, and decodes the preview with readBitMap only when the
 * bean has an image id and its file exists. The list is kept by reference as passed to the
 * constructor.
 */
package com.peltanix.ui.adapter.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavik.Library.util.ScreenUtils;
import com.peltanix.ui.bean.CloudEventDetailBean;

import io.zendavel.joylite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * 云录像一天的视频文件信息 adapter
 *
 */
public class CloudEventInfoAdapter extends BaseAdapter {
    /*** 上下文对象 */
    private Context context;

    /**
     * 录象信息列表
     */
    private List<CloudEventDetailBean> detailBeanList ;
    /** 监听器 */
    private View.OnClickListener onClickListener;

    /**
     * The raw list is stored as is; its elements must be CloudEventDetailBean, or getView fails
     * with a ClassCastException.
     */
    public CloudEventInfoAdapter(List eventInfoList, Context context, View.OnClickListener onClickListener) {
        this.context = context;
        detailBeanList=eventInfoList;
        this.onClickListener = onClickListener;
    }
    @Override
    public int getCount() {
        return detailBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return detailBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates and sizes a new cell.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_cloud_event_info,
                parent, false);
        ImageView imgaeEvent=(ImageView)view.findViewById(R.id.image_item);
        TextView tvEventTime=(TextView) view.findViewById(R.id.tv_time);
        TextView tvEventTimeLength=(TextView) view.findViewById(R.id.tv_time_length);
        final int parentWidth=parent.getWidth();
        tvEventTime.setText(detailBeanList.get(position).getStrTime());
        // 两列显示,减去边距后平分宽度
        int myWidth = (parentWidth - (ScreenUtils.getScreenDensity(context)*30)) / 2;
        int myHeight = myWidth * 9 / 16;
        imgaeEvent.setLayoutParams(new LinearLayout.LayoutParams(myWidth, myHeight));

        view.setLayoutParams(new AbsListView.LayoutParams(
                myWidth,AbsListView.LayoutParams.WRAP_CONTENT));
        imgaeEvent.setOnClickListener(onClickListener);
        // The position tag lets the shared click listener find the tapped recording.
        imgaeEvent.setTag(position);
        // Both the image id and the file must be present; otherwise the cell keeps whatever image
        // its layout defines.
        if (!TextUtils.isEmpty(detailBeanList.get(position).imageResourceID)) {
            if (detailBeanList.get(position).getImagePath().exists()) {
                try {
                    imgaeEvent.setImageBitmap(readBitMap(detailBeanList.get(position).getImagePath()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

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
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // A sample size of 8 divides each side by eight, so 1920x1080 decodes to 240x135 at 2
        // bytes per pixel.
        opts.inSampleSize = 8;

        // 解码图片
        FileInputStream in = new FileInputStream(pathName);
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
}
