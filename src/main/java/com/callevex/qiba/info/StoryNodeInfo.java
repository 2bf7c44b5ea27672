/*
 * Wraps story details for caching and for moving around a branching story. Item pairs one
 * StoryDetail with the JSON it came from. Items holds an ordered list of Item plus the JSON for
 * the whole list. Both report that JSON as cache content with the AppEnv.CACHE_TIMEOUT timeout,
 * under their CACHE_KEY names. Node records where one story sits: its parent, its first child and
 * the ordered ids of its brothers. Its lookups answer -1 when there is no such node.
 */
package com.callevex.qiba.info;

import com.callevex.qiba.utils.AppEnv;
import com.callevex.qiba.utils.CacheUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class StoryNodeInfo implements IgnoreProguard {

    public static class Item implements CacheUtils.ICacheable, Serializable {
        public static final String CACHE_KEY = "STORY_ITEM";
        private static final long serialVersionUID = -19832323232L;
        public String Tag;//TAG标签
        public String json;
        public StoryInfo.StoryDetail detail;
        public Item current;
        public Item(StoryInfo.StoryDetail detail) {
            this.detail = detail;
        }
        public int getCurrentId() {
            return getCurrent().id;
        }

        /**
         * The new Item shares this same detail object. Tag and json are not carried over, so the
         * new Item's cache content is null.
         */
        public Item getNode() {
            return new Item(getCurrent());
        }

        public StoryInfo.StoryDetail getCurrent() {
            return this.detail;
        }

        @Override
        public String getCacheContent() {
            return json;
        }

        @Override
        public long getTimeout() {
            return AppEnv.CACHE_TIMEOUT;
        }

    }

    public static class Items implements CacheUtils.ICacheable {
        public static final String CACHE_KEY = "STORIES";

        private ArrayList<Item> mItems;
        private String mJson;
        private String mTag;

        public Items(ArrayList<Item> items, String json) {
            this.mItems = items;
            this.mJson = json;
        }

        /**
         * Adds to this object's own list in place, then returns a new Items wrapping that same
         * list and json. The tag is not carried over, and both objects see later changes to the
         * list.
         */
        public Items append(Items item) {
            this.mItems.addAll(item.getItems());
            return new Items(this.mItems, this.mJson);
        }

        /**
         * index must lie between 0 and getTotal(), or ArrayList throws. For example, index 0 puts
         * the new items in front.
         */
        public Items append(Items item, int index) {
            this.mItems.addAll(index, item.getItems());
            return new Items(this.mItems, this.mJson);
        }

        /**
         * Works on a copy, so this list is unchanged and the result holds everything after the
         * first item. An empty list gives null.
         */
        public Items removeFirst(Items item) {
            if (this.mItems.size() == 0) {
                return null;
            }
            ArrayList<Item> temp = new ArrayList<Item>();
            temp.addAll(this.mItems);
            temp.remove(0);
            return new Items(temp, this.mJson);
        }

        /**
         * Unlike removeFirst, this removes from this list in place. An empty list gives null, and
         * any other out-of-range index throws.
         */
        public Item removeByPostion(int index) {
            if (this.mItems.size() == 0) {
                return null;
            }
            return this.mItems.remove(index);
        }

        public ArrayList<Item> getItems() {
            return this.mItems;
        }

        public void setTag(String tag) {
            this.mTag = tag;
        }

        public String getTag() {
            return this.mTag;
        }

        public int getTotal() {
            return this.mItems.size();
        }

        /**
         * A bounds-checked get: with 3 items, indexes 0 to 2 return an item, while -1 or 3 return
         * null.
         */
        public Item getAtIndex(int index) {
            if (index <= getTotal() - 1 && index >= 0) {
                return this.mItems.get(index);
            }
            return null;
        }

        @Override
        public String getCacheContent() {
            return this.mJson;
        }

        @Override
        public long getTimeout() {
            return AppEnv.CACHE_TIMEOUT;
        }
    }

    public static class Node {
        public static final int ADD_NOTE_FLAG = -99;

        private int parentId;
        private ArrayList<Integer> nodeIds;
        public String json;
        private int currentId;
        private int firstChildId;

        /**
         * brotherNodes is kept by reference. Later changes to that list therefore change getTotal,
         * getIndex and the brother lookups.
         */
        public Node(ArrayList<Integer> brotherNodes, int parent, int child, int current, int type) {
            this.nodeIds = brotherNodes;
            this.parentId = parent;
            this.firstChildId = child;
            setCurrentId(current);
        }

        /**
         * 兄弟节点数量
         *
         * @return
         */
        public int getTotal() {
            return this.nodeIds.size();
        }

        /**
         * currentId is boxed for indexOf, so the match is by value. The result is -1 when the id
         * is not among the brothers.
         */
        public int getIndex() {
            return this.nodeIds.indexOf(this.currentId);
        }

        public ArrayList<Integer> getBrothers() {
            return this.nodeIds;
        }

        /**
         * 父节点
         *
         * @return
         */
        public int getParentId() {
            // An id of 0 counts as no parent and becomes -1, the same "none" value the brother
            // lookups return.
            return parentId == 0 ? -1 : parentId;
        }

        /**
         * 第一个子节点
         *
         * @return
         */
        public int getFirstChildId() {
            return firstChildId == 0 ? -1 : firstChildId;
        }

        /**
         * With brothers [5, 7, 9], current 7 gives prev 5 and next 9. Current 5 gives prev -1, and
         * current 9 gives next -1.
         */
        public int getPrevBrotherId() {
            int ret = getIndex();
            return ret > 0 ? nodeIds.get(ret - 1) : -1;
        }

        public int getNextBrotherId() {
            int ret = getIndex();
            return ret < (getTotal() - 1) ? nodeIds.get(ret + 1) : -1;
        }

        public int getCurrentId() {
            return this.currentId;
        }

        public void setCurrentId(int current) {
            this.currentId = current;
        }

    }

}
