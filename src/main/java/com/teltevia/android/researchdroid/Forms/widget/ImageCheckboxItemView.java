package com.teltevia.android.researchdroid.Forms.widget;

/**
 * One option of an image check box question: its value and the asset paths of its selected and
 * default images.
 */
public class ImageCheckboxItemView {
    private String label;
    private String selImgResId;
    private String defImgResId;
    private String value;
    private Integer id;

    public ImageCheckboxItemView(String label, String selImgResId, String defImgResId, String value, Integer id) {
        this.label = label;
        this.selImgResId = selImgResId;
        this.defImgResId = defImgResId;
        this.value = value;
        this.id = id;
    }

    public String getItemValue() {
        return value;
    }

    public String getSelImageId() {
        return selImgResId;
    }

    public String getDefaultImageId() {
        return defImgResId;
    }
}
