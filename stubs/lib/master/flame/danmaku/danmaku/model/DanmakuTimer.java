// Stand-in for the danmaku renderer's timer (only passed to DrawHandler.Callback.updateTimer).
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
}
