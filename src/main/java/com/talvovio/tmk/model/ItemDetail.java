/*
 * Plain holder for one label, value and remark triple, all public text.
 */
package com.talvovio.tmk.model;

public class ItemDetail {
    public String label;
    public String value;
    public String remark;
}
