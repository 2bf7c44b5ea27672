/*
 * Parses the server's JSON replies into story data. Each parser first passes the reply through
 * checkAndGetData, which checks the envelope's status and returns its data field as a string, and
 * then maps that string with Gson. An envelope error makes a parser return null. A not-logged-in
 * status also clears the saved token.
 */
package com.callevex.qiba.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.info.StoryInfo;
import com.callevex.qiba.info.StoryNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DuoDuoJsonUtils {

    /**
     * A reply with no status field counts as success. Example: {"status":-99} clears the token and
     * throws NotLoginException; {"status":0} throws JsonNotstatusException; {"status":1} with no
     * data field returns "".
     */
    public static  String checkAndGetData(String jsonMsg,Context context) throws JSONException,NotLoginException,JsonNotstatusException{
        String res = "";
        JSONObject obj = new JSONObject(jsonMsg);
        if(obj.has("status") && obj.getInt("status")!= 1){
            String msg = "";
            if(obj.has("msg")) msg = obj.getString("msg");
            if (obj.getInt("status") == -99) {// -99: 未登录，清除 token
                Utils.getDefaultSharedPreferences(context).edit().putString("token", "").commit();
                throw new NotLoginException("json status has err:"+msg);
            }else {
                throw new JsonNotstatusException("json status has err:"+msg);
            }
        }
        if (obj.has("data")) res = obj.getString("data");
        return res;
    }


    /**
     * data must be an object whose values are integer arrays. pid and child_id default to -1 when
     * they are missing or empty. key and current_id must hold at least one element, since their
     * first element is read without a check and only the envelope step is caught. node.json keeps
     * the data string, not the whole reply.
     */
    public static StoryNodeInfo.Node parseStoryNode(String json,Context context)  {
        Gson gson = new Gson();
        HashMap<String, ArrayList<Integer>> mids = null;
        try {
            json = checkAndGetData(json,context);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        mids = gson.fromJson(json, new TypeToken<HashMap<String, ArrayList<Integer>>>(){}.getType());
        ArrayList<Integer> currentIds = mids.get("brother_list");
        ArrayList<Integer> parentIds = mids.get("pid");
        ArrayList<Integer> childIds = mids.get("child_id");
        int pid = -1;
        int cid = -1;
        if(parentIds!=null && parentIds.size()!=0) pid = parentIds.get(0);
        if(childIds!=null && childIds.size()!=0) cid = childIds.get(0);
        int key = mids.get("key").get(0);
        int currentId = mids.get("current_id").get(0);
        StoryNodeInfo.Node node = new StoryNodeInfo.Node(currentIds,pid,cid,currentId,key);
        node.json = json;
        return node;
    }

    public static StoryNodeInfo.Item parseStoryItem(String json,Context context) throws Exception {
        Gson gson = new Gson();
        String data;
        try {
            data = checkAndGetData(json,context);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        StoryInfo.StoryDetail story = gson.fromJson(data, StoryInfo.StoryDetail.class);
        StoryNodeInfo.Item item =  new StoryNodeInfo.Item(story);
        // Unlike parseStoryNode, this keeps the whole reply, not only its data part.
        item.json = json;
        return item;
    }

    public static StoryNodeInfo.Items parseStoryItems(String json,Context context) throws Exception {
        Gson gson = new Gson();
        String data;
        try {
            data = checkAndGetData(json,context);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        HashMap<String, ArrayList<StoryInfo.StoryDetail>> rsp = null;
        try {
            rsp = gson.fromJson(data, new TypeToken<HashMap<String, ArrayList<StoryInfo.StoryDetail>>>(){}.getType());
        } catch (Exception e) {
            LogUtils.d("[-] parse error! "+e);
            return null;
        }
        // An empty or missing list also gives null, the same result as an envelope or parse error.
        if(rsp == null || rsp.get("list")==null || rsp.get("list").size()<1){
            return null;
        }
        ArrayList<StoryNodeInfo.Item> arr = new ArrayList<StoryNodeInfo.Item>();
        for (StoryInfo.StoryDetail story : rsp.get("list")) {
            StoryNodeInfo.Item item =  new StoryNodeInfo.Item(story);
            arr.add(item);
        }
        return new StoryNodeInfo.Items(arr,json);
    }

    public static ArrayList<StoryInfo.HeadStoryDetail> parseStoryHeadItems(String json,Context context) throws Exception {
        Gson gson = new Gson();
        try{
            json = checkAndGetData(json,context);
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        HashMap<String, ArrayList<StoryInfo.HeadStoryDetail>> rsp = null;
        try {
            rsp = gson.fromJson(json, new TypeToken<HashMap<String, ArrayList<StoryInfo.HeadStoryDetail>>>(){}.getType());
        } catch (Exception e) {
            LogUtils.d("[-] parse error! "+e);
            return null;
        }
        if(rsp == null || rsp.get("list")==null || rsp.get("list").size()<1){
            return null;
        }
        return rsp.get("list");
    }

}
