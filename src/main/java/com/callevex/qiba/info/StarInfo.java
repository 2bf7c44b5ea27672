/*
 * Public fields for a starred user: avatar, name, label, message and ranking.
 */
package com.callevex.qiba.info;

/**
 *<p>星标用户信息</p>
 */
public class StarInfo implements IgnoreProguard {
	public int uid;
	public String user_img;
	public String user_name;
	public String lable;
	public String message;
	public int ranking;
}
