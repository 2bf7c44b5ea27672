// Stand-in for the danmaku renderer's view: keeps the comments added to it and a running clock; nothing is drawn.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuSurfaceView extends SurfaceView {
	public final Danmakus danmakus = new Danmakus();
	private DrawHandler.Callback mCallback;
	private long mStartTime;
	private long mPausedAt;

	public DanmakuSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(DrawHandler.Callback callback) {
		mCallback = callback;
	}

	public void prepare(BaseDanmakuParser parser) {
		final float density = getResources().getDisplayMetrics().density;
		parser.setDisplayer(new IDisplayer() {

			@Override
			public float getDensity() {
				return density;
			}
		});
		// prepared() runs before prepare returns, on the calling thread; the library calls it
		// later, once its drawing thread has parsed the data.
		mCallback.prepared();
	}

	public void showFPS(boolean show) {
	}

	public void enableDanmakuDrawingCache(boolean enable) {
	}

	public void addDanmaku(BaseDanmaku danmaku) {
		danmakus.add(danmaku);
	}

	/** Milliseconds since start(), not counting pauses; 0 before start. */
	public long getCurrentTime() {
		if (mStartTime == 0) return 0;
		return (mPausedAt != 0 ? mPausedAt : SystemClock.uptimeMillis()) - mStartTime;
	}

	public void start() {
		mStartTime = SystemClock.uptimeMillis();
		mPausedAt = 0;
	}

	public void pause() {
		if (mPausedAt == 0) mPausedAt = SystemClock.uptimeMillis();
	}

	public void resume() {
		if (mPausedAt != 0) mStartTime += SystemClock.uptimeMillis() - mPausedAt;
		mPausedAt = 0;
	}

	public void release() {
		danmakus.clear();
		mStartTime = 0;
		mPausedAt = 0;
	}
}
