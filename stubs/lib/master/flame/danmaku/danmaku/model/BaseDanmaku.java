// Stand-in for the danmaku renderer's comment: the fields the app sets.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
	public static final int TYPE_SCROLL_RL = 1;
	public String text;
	public int padding;
	public byte priority;
	public long time;
	public float textSize;
	public int textColor;
	public int textShadowColor;
	public int borderColor;
	public boolean isLive;
	public Duration duration;
}
