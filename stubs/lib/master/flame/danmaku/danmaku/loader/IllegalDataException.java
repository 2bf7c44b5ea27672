// Stand-in for the danmaku renderer's bad comment-file error.
package master.flame.danmaku.danmaku.loader;

public class IllegalDataException extends Exception {
}
