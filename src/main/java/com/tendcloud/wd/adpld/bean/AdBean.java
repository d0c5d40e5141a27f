/*
 * Holds one ad as read from JSON by Gson. The SerializedName annotations bind the keys id, title,
 * description, img_url, exec_type and exec_url to the fields, so renaming a field changes nothing,
 * but changing an annotation changes the JSON the class accepts. The getters and setters only read
 * and write the fields, and toString prints all six.
 */
package com.tendcloud.wd.adpld.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 广告Bean类
 */
public class AdBean {
    @SerializedName("id")
    private int mId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("description")
    private String mDesc;
    @SerializedName("img_url")
    private String mImgUrl;
    /**
     * Filled from the exec_type key; no code shown here interprets its values.
     */
    @SerializedName("exec_type")
    private int mLandingType;
    @SerializedName("exec_url")
    private String mLandingUrl;

    public String getDesc() {
        return mDesc;
    }

    public int getId() {
        return mId;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public int getLandingType() {
        return mLandingType;
    }

    public String getLandingUrl() {
        return mLandingUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public void setLandingType(int landingType) {
        mLandingType = landingType;
    }

    public void setLandingUrl(String landingUrl) {
        mLandingUrl = landingUrl;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String toString() {
        // Each string is wrapped in single quotes, so a null field prints as 'null'.
        return "AdBean{" + "mId=" + mId + ", mTitle='" + mTitle + '\''
                + ", mDesc='" + mDesc + '\'' + ", mImgUrl='" + mImgUrl + '\''
                + ", mLandingType=" + mLandingType + ", mLandingUrl='"
                + mLandingUrl + '\'' + '}';
    }
}
