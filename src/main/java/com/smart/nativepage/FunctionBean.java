/*
 * Holds one function entry that Gson deserializes from the JSON keys given in the SerializedName
 * annotations, with a plain getter and setter for each field. The only logic is getSizeType, which
 * derives a size class from the width part of sizeStr on first use and caches it in sizeType, so
 * sizeStr must be set before that call to have any effect.
 */
package com.smart.nativepage;

import com.google.gson.annotations.SerializedName;

public class FunctionBean {
    public int getSizeType() {
        // A sizeType of 0 means not yet derived. A width below 170 also leaves it at 0, so the
        // parse repeats on every call until a class is found. Once it is non-zero it is never
        // recomputed, even if setSizeStr later changes the string.
        if (sizeType == 0 && sizeStr != null && !sizeStr.isEmpty()) {
            // sizeStr is read as width*height, and only the text before the first '*' is used. For
            // example, "300*200" gives 300, which falls in 228..349 and yields SMALL. A
            // non-numeric width throws NumberFormatException.
            int width = Integer.parseInt(sizeStr.split("\\*")[0]);
            if (width >= 170 && width < 228) sizeType = TINY;
            else if (width >= 228 && width < 350) sizeType = SMALL;
            else if (width >= 350 && width < 467) sizeType = MEDIUM;
            else if (width >= 467) sizeType = BIG;
        }
        return sizeType;
    }

    /**
     * Size classes returned by getSizeType, ordered by width: TINY is 170..227, SMALL is 228..349,
     * MEDIUM is 350..466 and BIG is 467 and up.
     */
    public static final int TINY = 1;
    public static final int SMALL = 2;
    public static final int MEDIUM = 3;
    public static final int BIG = 4;


    /**
     * Cached result of getSizeType, where 0 means not yet derived.
     */
    int sizeType;

    public String getSizeStr() {
        return sizeStr;
    }

    public void setSizeStr(String sizeStr) {
        this.sizeStr = sizeStr;
    }

    @SerializedName("smt_zxt_mc")
    private String functionNameCN;

    @SerializedName("smt_zxt_ywmc")

    private String functionNameEN;

    @SerializedName("smt_zxt_tburl")
    private String thumbnailPicUrl; // 缩略图url

    @SerializedName("smt_zxt_dsz")
    private String backgroundColorInt; // 背景颜色整型值

    /**
     * 功能位置
     */
    @SerializedName("smt_zxt_cppx")
    private int position;


    public String getFunctionNameCN() {
        return functionNameCN;
    }

    public void setFunctionNameCN(String functionNameCN) {
        this.functionNameCN = functionNameCN;
    }

    public String getFunctionNameEN() {
        return functionNameEN;
    }

    public void setFunctionNameEN(String functionNameEN) {
        this.functionNameEN = functionNameEN;
    }

    public String getThumbnailPicUrl() {
        return thumbnailPicUrl;
    }

    public void setThumbnailPicUrl(String thumbnailPicUrl) {
        this.thumbnailPicUrl = thumbnailPicUrl;
    }

    public String getBackgroundColorInt() {
        return backgroundColorInt;
    }

    public void setBackgroundColorInt(String backgroundColorInt) {
        this.backgroundColorInt = backgroundColorInt;
    }

    public String getPosStr() {
        return posStr;
    }

    public void setPosStr(String posStr) {
        this.posStr = posStr;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @SerializedName("smt_zxt_cpurl")
    private String targetUrl; // 跳转URL

    @SerializedName("smt_zxt_qkid")
    private String posStr;

    /**
     * Raw size string whose leading width drives getSizeType.
     */
    @SerializedName("smt_zxt_ccz")
    private String sizeStr;

    @Override
    public String toString() {
        return "FunctionBean{" +
                "functionNameCN='" + functionNameCN + '\'' +
                ", functionNameEN='" + functionNameEN + '\'' +
                ", thumbnailPicUrl='" + thumbnailPicUrl + '\'' +
                ", backgroundColorInt='" + backgroundColorInt + '\'' +
                ", position=" + position +
                ", targetUrl='" + targetUrl + '\'' +
                ", posStr='" + posStr + '\'' +
                ", sizeStr='" + sizeStr + '\'' +
                '}';
    }
}
