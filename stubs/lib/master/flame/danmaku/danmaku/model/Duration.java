// Stand-in for the danmaku renderer's comment duration.
package master.flame.danmaku.danmaku.model;

public class Duration {
	public long value;

	public Duration(long value) {
		this.value = value;
	}
}
