// Stand-in for the danmaku renderer's comment-file parser: the file is not read, so it gives no comments.
package master.flame.danmaku.danmaku.parser.android;

import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class BiliDanmukuParser extends BaseDanmakuParser {

	@Override
	protected Danmakus parse() {
		return new Danmakus();
	}
}
