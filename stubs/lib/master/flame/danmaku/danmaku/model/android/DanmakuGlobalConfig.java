// Stand-in for the danmaku renderer's global style settings (drawing is not rebuilt, so the style is unused).
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {
	public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

	public void setDanmakuStyle(int style, float size) {
	}
}
