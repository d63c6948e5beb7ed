/*
 * Single-method callback that receives a boxed Integer count, which may be null.
 */
package com.melvano.phendo.Interfaces;

public interface CountableInterface {
    void getCountNumber(Integer selectedItemCount);
}
