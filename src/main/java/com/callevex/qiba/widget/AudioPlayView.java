/*
 * Shows a play icon and a delete button for one audio clip and drives the shared AudioPlayRecoder.
 * A tap on the view asks the player to play this view or stop; the player answers through
 * AudioEvents on EventBus, which onEventMainThread turns into the mIsPlaying and mIsLoading flags
 * and the icon's animation. The view stays hidden until setAudioPath gets a non-empty path,
 * registers on the bus when built and again when reattached, and unregisters when detached.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.R;
import com.callevex.qiba.utils.AudioPlayRecoder;
import com.callevex.qiba.utils.UIUtils;

import de.greenrobot.event.EventBus;

public class AudioPlayView extends FrameLayout implements View.OnClickListener, AudioPlayRecoder.IAudioPlayerRecoder {

    private AudioPlayRecoder mAudioPlayRecoder;
    private playView mPlayView;
    private String mAudioPath;
    private TextView mDelBtn;
    /**
     * Both flags are set only from player events, never by onClick; onClick just reads them to
     * choose between stop and play.
     */
    private boolean mIsPlaying;
    private boolean mIsLoading;

    public AudioPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAudioPlayRecoder = AudioPlayRecoder.getInstance(context);
        setOnClickListener(this);
        // size is 30dp in pixels and the play icon is inset by a third of it; at density 3 that is
        // 90px, giving a 30px margin, while the delete button is 90 by 90 in the top-right corner.
        int size = UIUtils.dip2px(context, 30);
        int margin = (int) ((float) size / 3);

        mPlayView = new playView(getContext());
        FrameLayout.LayoutParams playViewDparams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        playViewDparams.setMargins(margin, margin, margin, margin);
        addView(mPlayView, playViewDparams);

        // del item
        mDelBtn = new TextView(context);
        mDelBtn.setBackgroundResource(R.drawable.delete_btn);
        FrameLayout.LayoutParams delBtnDaparems = new FrameLayout.LayoutParams(size, size);
        delBtnDaparems.gravity = Gravity.RIGHT | Gravity.TOP;
        addView(mDelBtn, delBtnDaparems);
        // Hidden until setAudioPath receives a non-empty path.
        setVisibility(View.GONE);
        mDelBtn.setOnClickListener(this);

        // 注册事件总线
        EventBus.getDefault().register(this);

    }

    /**
     * Runs on the main thread for every AudioEvent. BEFORE_PLAY and LOADING_AUDIO start the play or
     * loading animation on the target and reset every other view, so only one view animates at a
     * time; END_PLAY stops all; END_RECORD takes a new path, LOAD_AUDIO_FAILED and
     * LOAD_AUDIO_SUCCESS clear loading, on the target only.
     */
    public void onEventMainThread(AudioPlayRecoder.AudioEvent e) {
        switch (e.getAction()) {
            case AudioPlayRecoder.AudioEvent.BEFORE_PLAY:
                if (e.getTarget().equals(this)) {
                    mPlayView.startAnimate();
                    mIsPlaying = true;
                } else {
                    mIsPlaying = false;
                    mPlayView.stopAnimate();
                }
                break;
            case AudioPlayRecoder.AudioEvent.LOADING_AUDIO:
                if (e.getTarget().equals(this)) {
                    mPlayView.showLoading();
                    mIsLoading = true;
                } else {
                    mIsLoading = false;
                    mPlayView.stopAnimate();
                }
                break;
            case AudioPlayRecoder.AudioEvent.END_PLAY:
                mIsPlaying = false;
                mPlayView.stopAnimate();
                break;
            case AudioPlayRecoder.AudioEvent.END_RECORD:
                if (e.getTarget().equals(this)) {
                    setAudioPath(e.getAudioPath());
                }
                break;
            case AudioPlayRecoder.AudioEvent.LOAD_AUDIO_FAILED:
                if (e.getTarget().equals(this)) {
                    mPlayView.stopAnimate();
                    mIsLoading = false;
                }
                break;
            // There is no break here, so this case falls through to default, which only breaks.
            case AudioPlayRecoder.AudioEvent.LOAD_AUDIO_SUCCESS:
                if (e.getTarget().equals(this)) {
                    mIsLoading = false;
                }
            default:
                break;
        }
    }

    @Override
    public String getAudioPath() {
        return mAudioPath;
    }

    @Override
    public void setAudioPath(String mAudioPath) {
        LogUtils.d("[!] 设置音频路径：" + mAudioPath);
        // A null path becomes empty and so hides the view; this also keeps startsWith below from
        // seeing null.
        if (mAudioPath == null) mAudioPath = "";
        setVisibility(TextUtils.isEmpty(mAudioPath) ? View.GONE : View.VISIBLE);
        // Remote paths, those starting with http, get no delete button; this method never makes
        // the button visible again.
        if (mAudioPath.startsWith("http")) {
            mDelBtn.setVisibility(View.GONE);
        }
        this.mAudioPath = mAudioPath;
    }

    /**
     * Stops all playback through the player and empties the path, which hides the view.
     */
    public void clear() {
        mAudioPlayRecoder.stopAll();
        setAudioPath("");
    }

    public void stop() {
        mAudioPlayRecoder.stopPlay();
    }

    @Override
    public void onClick(View v) {
        // The delete button also has this as its listener, so both kinds of tap arrive here and v
        // tells them apart.
        if (v.equals(mDelBtn)) {
            clear();
            setVisibility(View.GONE);
        } else {
            if (mIsLoading) {
                LogUtils.d("[+] 正在缓冲，停止");
                stop();
            } else {
                LogUtils.d("[+] " + mIsPlaying);
                if (mIsPlaying) {
                    LogUtils.d("[+] 正在播放，停止");
                    stop();
                } else {
                    LogUtils.d("[+] " + "播放");
                    // A failing startPlay is printed and swallowed; the flags stay as they were
                    // and the icon keeps its idle image.
                    try {
                        mAudioPlayRecoder.startPlay(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor has already registered, so this only registers again after
        // onDetachedFromWindow has unregistered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the register calls in the constructor and onAttachedToWindow; without it
        // EventBus keeps a reference to the detached view.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Icon that swaps between the playing animation, the loading animation and the idle image;
     * animationDrawable holds the last started animation so stopAnimate can stop it.
     */
    public static class playView extends ImageView {

        private AnimationDrawable animationDrawable;


        public playView(Context context) {
            super(context);
            // animationDrawable is still null here, so this only sets the idle image.
            stopAnimate();
        }

        public void startAnimate() {
            setImageResource(R.drawable.playing_anim);
            // The cast needs the resource to be an animation drawable; getDrawable returns what
            // setImageResource has just loaded.
            animationDrawable = (AnimationDrawable) getDrawable();
            animationDrawable.start();
        }

        public void showLoading() {
            setImageResource(R.drawable.audio_loading_anim);
            animationDrawable = (AnimationDrawable) getDrawable();
            animationDrawable.start();
        }

        public void stopAnimate() {
            if (animationDrawable != null) animationDrawable.stop();
            setImageResource(R.drawable.look_for_player);
        }

    }
}
