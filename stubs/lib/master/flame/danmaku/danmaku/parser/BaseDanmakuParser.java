// Stand-in for the danmaku renderer's parser base: holds the displayer the view gives it.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.Danmakus;

public abstract class BaseDanmakuParser {
	private IDisplayer mDisplayer;

	/**
	 * The source is dropped here; the library keeps it, and returns the parser, so parse() can
	 * read it.
	 */
	public void load(IDataSource<?> source) {
	}

	public void setDisplayer(IDisplayer displayer) {
		mDisplayer = displayer;
	}

	public IDisplayer getDisplayer() {
		return mDisplayer;
	}

	protected abstract Danmakus parse();
}
