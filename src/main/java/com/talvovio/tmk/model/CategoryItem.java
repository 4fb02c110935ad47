package com.talvovio.tmk.model;

/**
 * 商品分类（GetProductClass 的一项），也用作可选图片项；selected 为 1 表示选中。
 */
public class CategoryItem {
    public String id;
    public String name;
    public String code;
    public String forShort;
    public String forShortFirst;
    public String keywords;
    public String picUrl;
    public int selected;
}
