/*
 * Stores string responses in a SnappyDB store under a key, together with their save time and
 * timeout, and reads them back only while they are fresh. A read that finds an expired entry
 * deletes it and returns null, so callers see expiry and absence the same way. All public methods
 * lock on the class, so a write cannot interleave with a read and its expiry delete.
 */
package com.callevex.qiba.utils;

import android.content.Context;

import com.lidroid.xutils.util.LogUtils;
import com.snappydb.DB;
import com.snappydb.SnappydbException;

/**
 * 缓存工具类，用来请求网络的数据缓存
 */

public class CacheUtils {
    
    public static interface ICacheable{
    	public abstract long getTimeout();
    	public abstract String getCacheContent();  
    }

    /**
     * Errors are logged and swallowed, including a null database, which falls into the generic
     * catch. A failed write only shows up later as a cache miss.
     */
    synchronized public static void cache(String key, ICacheable cacheable,Context context){
    	LogUtils.d("[C] 开始缓存数据(" + key + ")");
        DB db = SnappyUtils.Get(context);
        try {
            Cacher cacher = new Cacher();
            cacher.setContent(cacheable.getCacheContent());
            cacher.setTimeout(cacheable.getTimeout());
            cacher.setCacheTime(System.currentTimeMillis());
            db.put(key, cacher);
        } catch (SnappydbException e) {
            e.printStackTrace();
            LogUtils.d("[C] error cause!");
        }catch (Exception e) {
			e.printStackTrace();
			LogUtils.d("[C] error cause!");
		}
    }

    /**
     * Returns null for a null key, a missing database, a missing or unreadable entry, or an
     * expired entry.
     */
    synchronized public static Cacher readCache(String key,Context context){  
        Cacher res = null;
        DB db = SnappyUtils.Get(context);
        if(key == null || db == null) return res;
        try {
			if(db != null && db.exists(key) == false) return res;
			res = db.getObject(key, Cacher.class);
		} catch (SnappydbException e) {
			e.printStackTrace();
			return res;
		}catch (Exception e) {
			e.printStackTrace();
			return res;
		}
        if(isValide(key, res,context) == false) res = null;
        return res;
    }

    synchronized public static String read(String key,Context context){
        Cacher cacher = CacheUtils.readCache(key,context);
        if(cacher == null) return null;
        else return cacher.content;
    }

    private static boolean isValide(String key, Cacher cache,Context context){
        long timeDiff = System.currentTimeMillis()- cache.getCacheTime();
        DB db = SnappyUtils.Get(context);
        LogUtils.d("[C] 缓存("+key+") 时间:("+(timeDiff/1000)+"s) 剩余("+((cache.getTimeout() - timeDiff)/1000)+"s)");
        // A timeout of -1 never expires. Example: with the 60000 ms timeout from AppEnv, an entry
        // saved 90 s ago gives timeDiff 90000 > 60000, so it is deleted and reported invalid.
        if(cache.getTimeout() != -1 && timeDiff > cache.getTimeout()) {
        	LogUtils.d("[C] 缓存超时，清理");
            try {
                db.del(key);
            } catch (SnappydbException e) {
                e.printStackTrace(); 
            }catch (Exception e) {
				e.printStackTrace();
			}
            return false;
        }

        LogUtils.d("[C] 缓存有效");
        return true;
    }
}
