// Stand-in for zrc's refresh header: takes its style, draws nothing; its presence enables pull-down refresh.
package zrc.widget;

import android.content.Context;

public class SimpleHeader {

	public SimpleHeader(Context context) {
	}

	public void setTextColor(int color) {
	}

	public void setCircleColor(int color) {
	}

	public void setTextSize(int size) {
	}
}
