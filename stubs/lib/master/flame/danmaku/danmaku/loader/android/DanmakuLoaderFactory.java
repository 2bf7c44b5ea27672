// Stand-in for the danmaku renderer's loader factory: the loader does not read the comment file (comments come
// from the server), so its data source is empty.
package master.flame.danmaku.danmaku.loader.android;

import java.io.InputStream;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.parser.IDataSource;

public class DanmakuLoaderFactory {
	public static final String TAG_BILI = "bili";

	/**
	 * Any tag gets a loader here; the library answers only its bili and acfun tags and returns
	 * null for others.
	 */
	public static ILoader create(String tag) {
		return new ILoader() {

			@Override
			public void load(InputStream stream) {
			}

			@Override
			public IDataSource<?> getDataSource() {
				return null;
			}
		};
	}
}
