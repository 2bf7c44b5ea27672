/*
 * Data shapes for stories, filled by field name, which is why they implement IgnoreProguard. Story
 * holds the shared fields. New and Hot add document and num_user for the feeds WebApi parses, and
 * Hot also adds a hot time. MyStory adds tag, zid, pid and the bad flag, and the love, bookmark
 * and detail variants build on it. StoryDetail places a story among the branches of a story, and
 * HeadStoryDetail adds the root's brother count.
 */
package com.callevex.qiba.info;

import java.io.Serializable;

public class StoryInfo implements IgnoreProguard {

    /**
     * 代表一条八卦的基本结构
     */
    public static abstract class Story implements IgnoreProguard, Serializable {
        public String content;
        public String ctime;
        public int id;
        public int love;
        public String audio;

        public String title;
        public String user_name;
        public int uid;
        public int level;
        public String user_img;
    }

    /**
     * Images is an inner (non-static) class, unlike its neighbours. WebApi parses the banner list
     * into it.
     */
    public class Images implements IgnoreProguard {
        public int id;
        public int type;
        public String img;
        public int status;
    }

    public static class New extends Story implements IgnoreProguard {
        public String document;
        public int num_user;
    }

    public static class Hot extends Story implements IgnoreProguard {
        public String document;
        public String hot_time;// 热帖时间
        public int num_user;
    }

    public static class MyStory extends Story implements IgnoreProguard {
        public String tag;
        public int zid;
        public int pid;
        public int bad;// 标识有没有被用户踩过
    }

    public static class MyLoveSory extends MyStory implements IgnoreProguard {
        public String love_time;// 喜爱时间
    }

    public static class MyBook extends MyStory {
        public String collect_time;
    }

    /**
     * StoryDetail is Serializable through Story as well. StoryNodeInfo.Item holds one, so this
     * type has to stay serializable for Item to be serialized.
     */
    public static class StoryDetail extends MyStory implements IgnoreProguard, Serializable {
        private static final long serialVersionUID = 1L;
        public boolean is_parent;
        public int have_child;
        public int child_id;
        public int index;// 是一篇八挂的第几个分支
        public String index_message;// 是一篇八挂的第几个分支的名字
        public int total;//该文章一共有多少个分支
    }

    public static class HeadStoryDetail extends StoryDetail {
        private static final long serialVersionUID = 1L;

        public int num_brother;// 根节点兄弟数量
    }

}
