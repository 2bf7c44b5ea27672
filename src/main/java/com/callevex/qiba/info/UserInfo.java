/*
 * A user profile record holding name, gender, area, uid and a separate id, an avatar URL and a
 * local path, a date, and love and post counts. The @Table annotation gives xUtils' database layer
 * the table name "user" for this class. Every field has a plain getter and setter, so all state
 * lives in the fields themselves. The counts stay strings exactly as supplied. MALE and FEMALE are
 * the defined gender codes, but setGender accepts any int.
 */
package com.callevex.qiba.info;

import com.lidroid.xutils.db.annotation.Table;

import java.sql.Date;

@Table(name = "user")
public class UserInfo implements IgnoreProguard {
    public static final int MALE = 1;
    public static final int FEMALE = 2;
    public String name;
    public int gender;
    public String area;

    public int uid;
    public String thumbUrl;
    public String localSrc;
    /**
     * id is separate from uid: it is private and reached only through getId and setId, while uid
     * is also a public field.
     */
    private int id;
    public java.sql.Date date;
    public String num_love;
    public String num_post;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNum_post() {
        return num_post;
    }

    public void setNum_post(String num_post) {
        this.num_post = num_post;
    }

    public String getNum_love() {
        return num_love;
    }

    public void setNum_love(String num_love) {
        this.num_love = num_love;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        this.name = n;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String n) {
        this.thumbUrl = n;
    }

    public String getLocalSrc() {
        return localSrc;
    }

    public void setLocalSrc(String n) {
        this.localSrc = n;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public java.sql.Date getDate() {
        return date;
    }

    public void setDate(java.sql.Date n) {
        this.date = n;
    }

    /**
     * Prints only id, name, localSrc, thumbUrl and date. uid, gender, area and both counts are
     * left out.
     */
    @Override
    public String toString() {
        return "myuser：{" +
                "id=" + getId() +
                ", name='" + name + '\'' +
                ", localSrc=" + localSrc +
                "thumbUrl=" + thumbUrl +
                "date=" + date +
                '}';
    }
}
