// Stand-in for zrc's load-more footer: takes its style, draws nothing; its presence enables load-more.
package zrc.widget;

import android.content.Context;

public class SimpleFooter {

	public SimpleFooter(Context context) {
	}

	public void setCircleColor(int color) {
	}
}
