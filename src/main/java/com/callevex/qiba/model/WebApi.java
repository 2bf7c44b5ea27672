/*
 * Builds request URLs for the story service and runs list requests off the UI thread. Static
 * fields and helpers build paged, tagged, per-node and thumbnail addresses. getGlobalCookieStr
 * caches a token cookie read from shared preferences. WebApiLoadTask works for an Owner that
 * supplies the URL and receives the result. doInBackground fetches the body, unwraps it through
 * DuoDuoJsonUtils, and picks a Gson target type by matching the URL against the hot, new and
 * banner endpoints. onPostExecute then hands the list back on the UI thread.
 */
package com.callevex.qiba.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.callevex.qiba.info.StoryInfo;
import com.callevex.qiba.utils.DuoDuoJsonUtils;
import com.callevex.qiba.utils.NotLoginException;
import com.callevex.qiba.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class WebApi {

    public static String urlHotImages = "http://api.storyhub.example/home/index";
    public static String urlHot = "http://api.storyhub.example/home/hot";
    public static String urlHotHistory = "http://api.storyhub.example/home/history";
    public static String urlVote = "http://api.storyhub.example/home/vote";
    public static String urlDetail = "http://api.storyhub.example/node/one";
    public static String urlDetailGossip = "http://api.storyhub.example/node/gossip";
    public static String urlNew = "http://api.storyhub.example/home/new";
    public static String urlDanmu = "http://api.storyhub.example/home/danmu";
    public static String urlLabel = "http://api.storyhub.example/home/tag";
    public static String urlAdd = "http://api.storyhub.example/node/add";
    public static String urlPublish = "http://api.storyhub.example/home/add_gossip";
    public static String urlAttention = "http://api.storyhub.example/user/collection";// 我的关注
    public static String urlMyBa = "http://api.storyhub.example/user/node";// 我的数据
    public static String urlMyMessage = "http://api.storyhub.example/user/message";// 消息

    /**
     * getGlobalCookieStr fills this field. Being public and static, it is shared by every caller
     * in the process.
     */
    public static String globalCookieStr;

    /**
     * With a null context, a non-empty cached value is returned as is. Any non-null context
     * rebuilds the value from the "token" preference, so a missing token yields "token=" with
     * nothing after it. With a null context and an empty cache, the current field value is
     * returned, which is null at first.
     */
    public static String getGlobalCookieStr(Context context) {
        if (context == null && !TextUtils.isEmpty(globalCookieStr)) {
            return globalCookieStr;
        }
        if (context != null) {
            SharedPreferences preferences = Utils.getDefaultSharedPreferences(context);
            globalCookieStr = "token=" + preferences.getString("token", "");
        }
        return globalCookieStr;
    }

    /**
     * This and the next two builders put the node id in the query: node_id 42 ends the URL with
     * ?node_id=42.
     */
    public static String getUrlIsMark(int node_id) {
        return "http://api.storyhub.example/node/is_collection?node_id=" + node_id;
    }

    public static String getUrlMark(int node_id) {
        return "http://api.storyhub.example/node/collection?node_id=" + node_id;
    }

    public static String getUrlUnmark(int node_id) {
        return "http://api.storyhub.example/node/uncollection?node_id=" + node_id;
    }

    /**
     * page_type is always etime, and time goes into page_value. The tag parameter is added only
     * for a non-empty tag: time 100 with tag "a" ends ?page_type=etime&page_value=100&tag=a, while
     * a null tag stops after 100. The tag is appended as given, without encoding.
     */
    public static String getNewsWithTagUrl(int time, String tag) {
        return urlNew + "?page_type=etime&page_value=" + time
                + (TextUtils.isEmpty(tag) ? "" : "&tag=" + tag);
    }

    /**
     * Starts the query with '?', so it expects a base URL that has no query yet, such as urlHot.
     */
    public static String getPagedUrl(String url, int pagenum) {
        return url + "?page_value=" + pagenum;
    }

    public static String getDanmuUrl(int time, int id) {
        return urlDanmu + "?page_value=" + time + "&node_id=" + id;
    }

    public static String getSummaryUrl(int id) {
        return urlDetail + "?id=" + id;
    }

    public static String getDetailListUrl(int id, int gid) {
        return urlDetailGossip + "?node_id=" + id + "&page_value=" + gid;
    }

    public static String getHotImagesUrl() {
        return urlHotImages;
    }

    public static String getVoteUrl() {
        return urlVote;
    }

    public static String getPublishUrl() {
        return urlPublish;
    }

    /**
     * The widths are fixed: 600 for the normal thumbnail and 300 for the small one.
     */
    public static String getThumb(String imageUrl) {
        return getThumb(imageUrl, 600);
    }

    public static String getSmallThumb(String imageUrl) {
        return getThumb(imageUrl, 300);
    }

    /**
     * Only URLs ending exactly in .png or .jpg get the resize query; the check is case-sensitive,
     * and other URLs come back unchanged. With w 600 the suffix is ?imageView2/2/w/600/h/3000.
     * imageUrl must be non-null.
     */
    public static String getThumb(String imageUrl, int w) {
        if (imageUrl.endsWith(".png") || imageUrl.endsWith(".jpg")) {
            String shuff = String.format("?imageView2/2/w/%d/h/%d", w, 3000);
            imageUrl += shuff;
        }
        return imageUrl;
    }

    /**
     * Undoes getThumb: when the resize query is present, everything from the first '?' onward is
     * dropped, so a.jpg?imageView2/2/w/600/h/3000 gives a.jpg.
     */
    public static String getOrigImage(String url) {
        if (url.contains("?imageView")) {
            return url.split("\\?")[0];
        }
        return url;
    }

    /**
     * getUrl is called on the background thread, several times per task, so it should return the
     * same URL throughout a run. onGetResult receives the list from doInBackground, which may be
     * null or empty.
     */
    public static interface Owner {
        void onGetResult(Object obj);

        String getUrl();
    }

    /**
     * An inner (non-static) class, so it is created through a WebApi instance. setOwner must be
     * called before execute, because doInBackground uses both the owner and the context.
     */
    public class WebApiLoadTask extends AsyncTask<Object, Object, Object> {
        private Owner mOwner;
        private Context mContext;

        public void setOwner(Owner owner, Context context) {
            this.mOwner = owner;
            this.mContext = context;
        }

        /**
         * Sends a blocking GET through xUtils sendSync to the owner's URL. It returns the body
         * text, or null after an HttpException or IOException, which are only printed.
         */
        public String getResult() {
            HttpUtils http = new HttpUtils();
            try {
                ResponseStream resp = http.sendSync(HttpRequest.HttpMethod.GET, mOwner.getUrl());
                return resp.readString();
            } catch (HttpException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String ret = getResult();

            String returnData = null;
            // If checkAndGetData throws, returnData stays null and parsing still goes ahead with
            // that null.
            try {
                returnData = DuoDuoJsonUtils.checkAndGetData(ret, mContext.getApplicationContext());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NotLoginException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A raw list whose element type depends on which endpoint the URL matches. A URL
            // matching none of them leaves it null.
            ArrayList data = null;
            // The checks use contains, so paged or query-carrying URLs such as getPagedUrl(urlHot,
            // 2) still match their endpoint.
            if (mOwner.getUrl().contains(urlHot)) {
                data = new ArrayList<StoryInfo.Hot>();
                // Gson returns null for null input, so a failed fetch leaves the empty list. A
                // parsed map without a "list" key makes data null.
                HashMap<String, ArrayList<StoryInfo.Hot>> hash = (new Gson()).fromJson(
                        returnData,
                        new TypeToken<HashMap<String, ArrayList<StoryInfo.Hot>>>() {
                        }.getType());
                if (hash != null && hash.size() > 0) {
                    data = hash.get("list");
                }
            } else if (mOwner.getUrl().contains(urlNew)) {
                data = new ArrayList<StoryInfo.New>();
                HashMap<String, ArrayList<StoryInfo.New>> hash = (new Gson()).fromJson(
                        returnData,
                        new TypeToken<HashMap<String, ArrayList<StoryInfo.New>>>() {
                        }.getType());
                if (hash != null && hash.size() > 0) {
                    data = hash.get("list");
                }
            } else if (mOwner.getUrl().contains(urlHotImages)) {
                data = new ArrayList<StoryInfo.Images>();
                // The banner branch checks for null input itself. data then becomes whatever the
                // map holds under "banner", which is null if that key is absent.
                if (returnData != null) {
                    HashMap<String, ArrayList<StoryInfo.Images>> hash = (new Gson())
                            .fromJson(
                                    returnData,
                                    new TypeToken<HashMap<String, ArrayList<StoryInfo.Images>>>() {
                                    }.getType());
                    data = hash.get("banner");
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            mOwner.onGetResult(result);
        }

    }

}
