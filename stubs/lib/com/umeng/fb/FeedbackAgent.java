// Stand-in for umeng's FeedbackAgent (feedback service): only logs, opens nothing.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
		Log.d("FeedbackAgent", "startFeedbackActivity skipped");
	}
}
