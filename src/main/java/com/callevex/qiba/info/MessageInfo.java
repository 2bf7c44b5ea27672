/*
 * Holds a message's type and text. UserMessage adds the sender's avatar and name, an event id, a
 * title, a pid and a message time.
 */
package com.callevex.qiba.info;

public class MessageInfo implements IgnoreProguard {
    public int type;
    public String message;// 消息内容

    public class UserMessage extends MessageInfo {
        public int id;
        public int userid;
        public String user_img;
        public String user_name;
        public int event_id;
        public String title;
        public int pid;
        public long message_time;
    }

}
