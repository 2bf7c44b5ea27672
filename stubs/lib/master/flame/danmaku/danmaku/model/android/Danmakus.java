// Stand-in for the danmaku renderer's comment collection.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * Comments stay in insertion order in this list; the library's Danmakus holds them in a set sorted
 * by time.
 */
public class Danmakus extends ArrayList<BaseDanmaku> {
}
