/*
 * Builds the paged request for the followed-topics list; the reply reaches onRequestFinished like
 * any other MyBaFragment page.
 */
package com.callevex.fragments;

import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.HttpStream;

/**
 * Lists the topics the user follows. Works like MyBaFragment (same rows, ctime paging, a row opens
 * the details) and only asks another URL; the reply carries the list as user node data.
 */
public class AttentionFragment extends MyBaFragment {

	@Override
	@HttpStream.GET("onRequestFinished")
	public HttpStream.Configer getUrl() {
		String url = WebApi.getPagedUrl(WebApi.urlAttention, this.mLastTimeStamp);
		// Cache time 0, so every page comes from the network and none from cache.
		return new HttpStream.Configer(url, 0, null);
	}
}
