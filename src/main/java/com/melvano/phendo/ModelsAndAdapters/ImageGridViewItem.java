/*
 * Holds one grid tile: a display label, the value stored when the tile is picked, an asset path
 * for its image and an integer id. The two-argument constructor leaves the value and the id null,
 * so tapping such a tile puts a null key into the adapter's selection map.
 */
package com.melvano.phendo.ModelsAndAdapters;

public class ImageGridViewItem {
    private String label;
    private String gridItemValue;

    private Integer gridItemId;
    private String imageResId;

    /**
     * The value argument is what selection records; the label is only displayed.
     */
    public ImageGridViewItem(String label, String value, String imageResId,Integer itemId) {
        this.label = label;
        this.gridItemValue  = value;
        this.gridItemId = itemId;
        this.imageResId = imageResId;
    }
    public ImageGridViewItem(String label, String imageResId) {
        this.label = label;
        this.imageResId = imageResId;
    }

    public String getGridItemValue() {
        return gridItemValue;
    }

    public void setGridItemValue(String gridItemValue) {
        this.gridItemValue = gridItemValue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getImageResId() {
        return imageResId;
    }

    public void setImageResId(String imageResId) {
        this.imageResId = imageResId;
    }

    public Integer getGridItemId() {
        return gridItemId;
    }

    public void setGridItemId(Integer gridItemId) {
        this.gridItemId = gridItemId;
    }
}
