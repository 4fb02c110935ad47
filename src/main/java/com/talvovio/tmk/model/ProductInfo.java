package com.talvovio.tmk.model;

/**
 * Product data holder. Some fields, such as rate, stock and weight, can be set but not read.
 */
public class ProductInfo {
    private String productName;
    private String productImage;
    private int score;
    private double rate;
    private double salePrice;
    private int stock;
    private int sales;
    /**
     * Starts at 0 until setQuantity is called.
     */
    private int quantity = 0;
    private String productDesc;
    private String productUrl;
    private double discount;
    private int reviewCount;
    private double weight;
    private int type;
    private int comments;
    private String remark;

    public String getProductName(){
        return productName;
    }

    public void setProductName(String productName){
        this.productName = productName;
    }

    public void setRate(double rate){
        this.rate = rate;
    }

    public void setStock(int stock){
        this.stock = stock;
    }

    public String getProductImage(){
        return productImage;
    }

    public void setSalePrice(double salePrice){
        this.salePrice = salePrice;
    }

    public void setSales(int sales){
        this.sales = sales;
    }

    public void setProductImage(String productImage){
        this.productImage = productImage;
    }

    public String getProductDesc(){
        return productDesc;
    }

    public void setWeight(double weight){
        this.weight = weight;
    }

    public void setScore(int score){
        this.score = score;
    }

    public void setProductDesc(String productDesc){
        this.productDesc = productDesc;
    }

    public String getProductUrl(){
        return productUrl;
    }

    public void setDiscount(double discount){
        this.discount = discount;
    }

    public void setReviewCount(int reviewCount){
        this.reviewCount = reviewCount;
    }

    public void setProductUrl(String productUrl){
        this.productUrl = productUrl;
    }

    public double getSalePrice(){
        return salePrice;
    }

    public void setComments(int comments){
        this.comments = comments;
    }

    public void setRemark(String remark){
        this.remark = remark;
    }

    public double getDiscount(){
        return discount;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getSales(){
        return sales;
    }

    /**
     * Any int is stored, including negative values, because no check is made.
     */
    public void setQuantity(int quantity){
        this.quantity = quantity;
    }

    public int getScore(){
        return score;
    }

    public int getReviewCount(){
        return reviewCount;
    }

    public int getComments() { return comments; }

    public int getQuantity() { return quantity; }
}
