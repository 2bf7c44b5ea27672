/*
 * A frame that holds an inflated image preview and a delete control for a picked image file.
 * setImage loads the file and reveals the delete control; tapping the control calls clear, which
 * hides both by alpha and empties the stored path.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.callevex.qiba.R;
import com.callevex.qiba.utils.BitmapUtil;

public class UploadImageView extends FrameLayout implements View.OnClickListener {

    private ImageView mImageView;
    private String mImagePath;
    private View mDeleteView;

    public UploadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UploadImageView(Context context) {
        super(context);
        init(context);
    }

    public UploadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.upload_image_view, null);
        mImageView = (ImageView) view.findViewById(R.id.img);
        mDeleteView = view.findViewById(R.id.delete);
        addView(view);

        // Alpha only hides the control; it still receives clicks, and those just repeat clear.
        ViewHelper.setAlpha(mDeleteView, 0);
        mDeleteView.setOnClickListener(this);
    }

    public String getImagePath() {
        return mImagePath == null ? "" : mImagePath;
    }

    public void setImage(String path) {

        // Null paths and paths shorter than three characters are ignored, and the current image
        // stays.
        if (path == null || path.length() < 3) {
            return;
        }

        // The path is kept even when decoding returns null, so getImagePath can report a file that
        // is not shown.
        mImagePath = path;
        Bitmap bm = BitmapUtil.loadFromFile(path, null);
        if (bm != null) {
            mImageView.setImageAlpha(255);
            mImageView.setImageBitmap(bm);
            ViewHelper.setAlpha(mDeleteView, 0.8f);
            setVisibility(View.VISIBLE);
        }
    }

    public void clear() {
        ViewHelper.setAlpha(mDeleteView, 0);
        // The bitmap stays set but transparent; setImage restores alpha 255 before it shows a new
        // one.
        mImageView.setImageAlpha(0);
        mImagePath = "";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete:
                clear();
                break;
        }
    }
}
