/*
 * Reads login state, the Wi-Fi-only flag and the stored user's fields from one preferences file,
 * builds an image loader with disk and memory caching, and dumps an object's declared fields by
 * reflection. Every preference read goes through getDefaultSharedPreferences, so all of them share
 * the package-named file built by getDefaultSharedPreferencesName.
 */
package com.callevex.qiba.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.info.UserInfo;

import java.lang.reflect.Field;

public class Utils {

    /**
     * A user counts as logged in only when the stored token is non-empty; a missing key falls back
     * to the empty string, so it also gives false.
     */
    public static boolean checkLogin(Context context) {
        SharedPreferences pf = getDefaultSharedPreferences(context);
        String token = pf.getString("token", "");

        if (TextUtils.isEmpty(token)) {
            return false;
        }

        return true;
    }

    public static boolean getIsOnlyWifi(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("onlywifishow",
                false);
    }

    public static BitmapUtils getBitmapUtils(Context context) {
        BitmapUtils bitmapUtils = new BitmapUtils(context, Settings.CachePath);

        bitmapUtils.configDiskCacheEnabled(true);
        bitmapUtils.configMemoryCacheEnabled(true);
        return bitmapUtils;
    }

    /**
     * MODE_MULTI_PROCESS makes getSharedPreferences recheck the file for changes made by other
     * processes, so values written elsewhere are seen on a later call.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(
                getDefaultSharedPreferencesName(context),
                Context.MODE_MULTI_PROCESS);

    }

    private static String getDefaultSharedPreferencesName(Context context) {
        // For package "com.callevex.qiba" this gives "com.callevex.qiba_preferences", the same name the
        // framework uses for default preferences.
        return context.getPackageName() + "_preferences";
    }

    /**
     * Builds a new UserInfo on each call from the stored keys; with nothing stored the user has
     * uid 0, an empty name and image URL, and the MALE gender.
     */
    public static UserInfo getLoginUser(Context context) {
        SharedPreferences pf = getDefaultSharedPreferences(context);
        UserInfo userInfo = new UserInfo();
        userInfo.setUid(pf.getInt("userid", 0));
        userInfo.setName(pf.getString("username", ""));
        userInfo.setThumbUrl(pf.getString("userimg", ""));
        userInfo.setGender(pf.getInt("sex", UserInfo.MALE));
        return userInfo;
    }

    /**
     * 使用反射打印调试信息
     *
     * @param obj
     * @return
     */
    public static String toString(Object obj) {
        // Stays null if obj.getClass() throws, as it does for a null obj, so the method then
        // returns null and logs nothing.
        StringBuilder stringBuilder = null;
        try {
            Class<?> clazz = obj.getClass();
            // 获取该类中的所有字段
            Field[] fields = clazz.getDeclaredFields();
            // i counts fields from 1 so no separator follows the last one; for fields a=1 and b=2
            // the text is "com.x.Foo {a:1, b:2}".
            int i = 1;
            stringBuilder = new StringBuilder();
            // 输出类名
            stringBuilder.append(obj.getClass().getName());
            stringBuilder.append(" {");

            // 输出每一个字段的值
            for (Field field : fields) {
                // 把操作设为ture，让系统忽略Java的访问控制检查。如果是私有的变量
                field.setAccessible(true);
                stringBuilder.append(field.getName());
                stringBuilder.append(":");
                stringBuilder.append(field.get(obj));
                if (i != fields.length) {
                    stringBuilder.append(", ");
                }
                i++;
            }
            stringBuilder.append("}");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failure after the builder exists, such as in field.get, still returns and logs the
        // partial text without the closing brace.
        if (stringBuilder == null) {
            return null;
        } else {
            LogUtils.d("\n" + "========================" + "\n" + stringBuilder.toString() + "\n" + "========================" + "\n");
            return stringBuilder.toString();
        }

    }

}
