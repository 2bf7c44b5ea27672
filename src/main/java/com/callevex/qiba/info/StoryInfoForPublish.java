/*
 * Holds the id, title and content of a topic to share; ShareUtils.setPublishInfo accepts it only
 * with a non-zero id and a non-empty title.
 */
package com.callevex.qiba.info;

import java.io.Serializable;

/**
 * 分享用的话题信息，经 Intent 传给 ShareActivity
 */
public class StoryInfoForPublish implements Serializable {
	public static final String KEY = "StoryInfoForPublish";
	private int id;
	private String title;
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
