// Stand-in for zrc's list base class: a ListView with zrc's own scroll listener type.
package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public abstract class ZrcAbsListView extends ListView {

	public ZrcAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnScrollListener {
		void onScrollStateChanged(ZrcAbsListView view, int scrollState);

		void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}
}
