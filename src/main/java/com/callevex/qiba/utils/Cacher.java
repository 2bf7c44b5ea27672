/*
 * Plain holder with no logic: the content is a public field, and the timeout and write time go
 * through getters and setters.
 */
package com.callevex.qiba.utils;

/**
 * CacheUtils 存入 Snappy 的一条缓存：内容、有效时长(ms)、写入时间
 */
public class Cacher {
	public String content;
	private long timeout;
	private long cacheTime;

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}
}
