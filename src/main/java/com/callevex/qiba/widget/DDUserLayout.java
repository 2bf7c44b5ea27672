/*
 * A flow layout that adds one UserIconLayout for each user map, reading its userName, userId and
 * userHeadUrl keys. showUsers adds at most eight and makes each one clickable through this class,
 * which opens that user's page and records an analytics event. The single-user showUser methods
 * add no click listener and turn a textSize of 0 into 12. No method removes earlier children, so
 * repeated calls append.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class DDUserLayout extends FlowLayout implements View.OnClickListener {

    private static int mDefaultSize = 12;

    public DDUserLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DDUserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DDUserLayout(Context context) {
        super(context);
        init(context);
    }


    private void init(Context context) {
        setClickable(true);
    }

    public void showUsers(Context context, ArrayList<HashMap<String, String>> mUsers, float textSize) {
        // 最多显示8个
        for (int i = 0; i < mUsers.size() && i != 8; i++) {
            HashMap<String, String> msters = mUsers.get(i);

            UserIconLayout userInfo = new UserIconLayout(context);
            userInfo.setUserName(msters.get("userName"));
            // parseInt throws NumberFormatException for a missing or non-numeric userId, which
            // ends the loop with the earlier users already added.
            userInfo.setUserId(Integer.parseInt(msters.get("userId")));
            userInfo.setUserHeadUrl(msters.get("userHeadUrl"));
            userInfo.setTextSize(textSize);
            userInfo.setOnClickListener(this);
            addView(userInfo);
        }
    }

    public void showUser(Context context, HashMap<String, String> msters, float textSize) {

        // showUsers passes its textSize through unchanged, so only the two showUser methods fall
        // back to 12 for 0.
        if (textSize == 0) {
            textSize = mDefaultSize;
        }
        UserIconLayout userInfo = new UserIconLayout(context);
        userInfo.setUserName(msters.get("userName"));
        userInfo.setUserId(Integer.parseInt(msters.get("userId")));
        userInfo.setUserHeadUrl(msters.get("userHeadUrl"));
        userInfo.setTextSize(textSize);
        addView(userInfo);
    }

    public void showUser(Context context, HashMap<String, String> msters, float textSize, int color) {
        if (textSize == 0) {
            textSize = mDefaultSize;
        }
        UserIconLayout userInfo = new UserIconLayout(context);
        userInfo.setUserName(msters.get("userName"));
        userInfo.setUserId(Integer.parseInt(msters.get("userId")));
        userInfo.setUserHeadUrl(msters.get("userHeadUrl"));
        userInfo.setTextSize(textSize);
        userInfo.setTextColor(color);
        addView(userInfo);
    }

    @Override
    public void onClick(View v) {
        ((UserIconLayout) v).showMyCenter();
        MobclickAgent.onEvent(getContext().getApplicationContext(), "detail_participate");
    }
}
