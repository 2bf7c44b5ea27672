// Stand-in for the danmaku renderer's loaded comment data.
package master.flame.danmaku.danmaku.parser;

public interface IDataSource<T> {
}
