/*
 * A text view with one compound icon, on the left or on top, taken from an icon-font string, a
 * URL, a Drawable or a resource id. Every source ends in setIcon(), which may round the drawable,
 * sizes it from the current view height and attaches it. onLayout calls setIcon() again when the
 * layout changes, so an icon set before the first layout still gets bounds from the real height. A
 * URL icon is downloaded to a temp file and replaces the icon in the download callback.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.R;
import com.callevex.qiba.utils.BitmapUtil;
import com.callevex.qiba.utils.UIUtils;

import java.io.File;
import java.io.IOException;

/**
 * 一个TextView 包含一个icon
 */
public class DDTextIconView extends DDTextView {

    protected Context mContext;
    protected Drawable iconDrawable;
    protected String iconStr;
    private int iconColor;
    private int orientation;
    private boolean round;

    public DDTextIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This constructor and the one-argument one run init with iconStr null and iconColor 0, so
        // no icon shows until a setIcon call.
        init(context);
    }

    public DDTextIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            // iconColor defaults to R.color.red, iconOrientation 0 means left and any other value
            // top, and iconRound defaults to false.
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.DDIconTextView);
            iconColor = typedArray.getColor(
                    R.styleable.DDIconTextView_iconColor,
                    context.getResources().getColor(R.color.red)
            );
            typedArray.getDimension(R.styleable.DDIconTextView_iconSize, 10);
            iconStr = typedArray.getString(R.styleable.DDIconTextView_icon);
            orientation = typedArray.getInt(R.styleable.DDIconTextView_iconOrientation, 0);
            round = typedArray.getBoolean(R.styleable.DDIconTextView_iconRound, false);
            // init runs while the attributes are read, so the XML icon and colour apply at
            // construction; an exception here is printed and leaves the view without them.
            init(context);
            typedArray.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DDTextIconView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {

        mContext = context;
        setIcon(iconStr);
        setIconColor(iconColor);
        setFocusable(false);
        setWillNotDraw(false);
    }

    /**
     * 设置icon颜色
     *
     * @param color
     */
    public void setIconColor(int color) {
        this.iconColor = color;
        // Only icon-font drawables take the colour; bitmaps from a URL or resource ignore it,
        // though the value is still stored.
        if (this.iconDrawable instanceof IconFontDrawable) {
            ((IconFontDrawable) iconDrawable).setIconColor(iconColor);
        }
    }


    /**
     * 设置icon
     *
     * @param icon
     */
    public void setIcon(String icon) {
        this.iconStr = icon;
        if (icon == null) {
            return;
        }
        // Any string containing http anywhere is treated as a URL; everything else goes to
        // IconFontDrawable.
        if (icon.contains("http")) { //网络
            HttpUtils h = new HttpUtils();
            final String filePath;
            try {
                // Each call creates a new temp file, deleted once the download ends; if that fails,
                // the current icon is kept.
                filePath = File.createTempFile("http", ".c").getPath();
            } catch (IOException e) {
                return;
            }
            LogUtils.d(filePath);
            h.download(icon, filePath, new RequestCallBack<File>() {

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    // Shown at once, as onLayout may not run again with changed set.
                    iconDrawable = new BitmapDrawable(BitmapFactory.decodeFile(responseInfo.result.getPath()));
                    LogUtils.d("下载成功：" + responseInfo.result.getPath());
                    // The temp file is deleted right after decoding, leaving the bitmap in memory
                    // as the only copy.
                    responseInfo.result.delete();
                    setIcon();
                    requestLayout();

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    new File(filePath).delete();
                }
            });
        } else { // 字库
            this.iconDrawable = new IconFontDrawable(mContext, icon);
            this.setIcon();
        }
    }

    /**
     * 设置icon
     *
     * @param icon
     */
    public void setIcon(Drawable icon) {
        this.iconDrawable = icon;
        this.setIcon();
    }

    /**
     * 设置icon
     *
     * @param id
     */
    public void setIcon(int id) {
        this.iconDrawable = mContext.getResources().getDrawable(id);
        this.setIcon();
    }

    public void setIcon() {

        if (iconDrawable == null) return;

        // The zero-size check skips rounding for drawables with no intrinsic size; the rounded
        // result replaces iconDrawable, so rounding runs again on each later call.
        if (this.round && iconDrawable.getIntrinsicWidth() != 0 && iconDrawable.getIntrinsicHeight() != 0) {
            Bitmap bitmap = BitmapUtil.GetRoundedCornerDrawable(iconDrawable);
            iconDrawable = new BitmapDrawable(bitmap);
        }


        // 尺寸根据TextView的高度计算
        int marginTop = UIUtils.dip2px(mContext, 2);
        int imgWidth = UIUtils.dip2px(mContext, 5);
        int imgHeight = this.getHeight();

        // With a height of 60px at density 3, marginTop is 6 and imgWidth 15, giving bounds
        // (0,6)-(75,54); before the first layout the height is 0 and the box has negative height
        // until onLayout calls again.
        iconDrawable.setBounds(0, marginTop, imgHeight + imgWidth, imgHeight - marginTop);


        if (this.orientation == 0) {
            this.setCompoundDrawables(iconDrawable, null, null, null);
        } else {
            this.setCompoundDrawables(null, iconDrawable, null, null);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // changed is true when size or position moved, which is when getHeight() may give a new
        // value.
        if (changed) {
            LogUtils.d(".");
            setIcon();

        }
        super.onLayout(changed, left, top, right, bottom);
    }

}
