/*
 * Wraps a server reply as a status code, an error message and a payload of type T, with Gson
 * reading the code, error and data keys into the fields.
 */
package com.tendcloud.wd.adpld.bean;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResultBean<T> implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized forms readable across builds of this class;
     * serializing an instance also needs the object held in mData to be serializable.
     */
    private static final long serialVersionUID = -5922274404418700856L;
    @SerializedName("code")
    private int mCode;
    @SerializedName("error")
    private String mError;
    @SerializedName("data")
    private T mData;

    public int getCode() {
        return mCode;
    }

    public T getData() {
        return mData;
    }

    public String getError() {
        return mError;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public void setData(T data) {
        mData = data;
    }

    public void setError(String error) {
        mError = error;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "mCode= " + mCode +
                ", mError= '" + mError + '\'' +
                ", mData= " + mData +
                '}';
    }
}
