/*
 * Event classes: PublishEvent keeps the int action it is built with, either ACTION_CREATE (0) or
 * ACTION_FOLLOW (1), and it never changes afterwards.
 */
package com.callevex.qiba.info;

/**
 * 所有的事件实体
 */
public class Events {
    public static class PublishEvent extends BaseEvent {
        public static final int ACTION_CREATE = 0;
        public static final int ACTION_FOLLOW = 1;
        private int mAction;

        public PublishEvent(int action) {
            mAction = action;
        }

        public int getAction() {
            return mAction;
        }
    }
}
