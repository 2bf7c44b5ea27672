/*
 * A TextView that paints a filled trapezoid behind its text in mColor, which is set from the
 * bgColor attribute or from setColor.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callevex.qiba.R;

public class TitleBackgroundView extends TextView {

    Context mContext;
    Paint mPaint;
    int mColor;

    public TitleBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TitleBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBackgroundView);
            // bgColor defaults to white. The other constructors leave mColor at 0 until setColor
            // is called.
            mColor = a.getColor(R.styleable.TitleBackgroundView_bgColor, Color.WHITE);
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        init(context);
    }

    public TitleBackgroundView(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        mContext = context;
        mPaint = new Paint();
    }

    public void setColor(int color) {
        mColor = color;
        // postInvalidate lets the color change be requested from a thread other than the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Paint settings are reapplied on each draw, so only mColor needs to change between
        // frames.
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);// 充满
        mPaint.setStrokeWidth(1);
        mPaint.setColor(mColor);

        // 斜边梯形背景
        Path path = new Path();
        // The bottom edge stops a quarter short of the right side. For 200 by 40 the corners are
        // (0,0), (200,0), (150,40) and (0,40), which gives a slanted right edge.
        path.moveTo(0, 0);// 此点为多边形的起点
        path.lineTo(getWidth(), 0);
        int offset = getWidth() / 4;
        path.lineTo(getWidth() - offset, getHeight());
        path.lineTo(0, getHeight());
        path.lineTo(0, 0);
        path.close();
        canvas.drawPath(path, mPaint);

        canvas.save();

        // Text is drawn last so that it sits on top of the shape.
        super.onDraw(canvas);
    }
}
