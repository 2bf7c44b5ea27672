// Stand-in for the danmaku renderer's displayer: the screen density the app sizes text with.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {
	int DANMAKU_STYLE_STROKEN = 2;

	float getDensity();
}
