/*
 * Stand-in for the ATInternet tracker SDK's Product: a product with an id and up to six category levels.
 */
package com.atinternet.tracker;

public class Product extends BusinessObject {

    private String productId;
    private final String[] categories = new String[6];

    Product(Tracker tracker) {
        super(tracker);
    }

    public String getProductId() {
        return productId;
    }

    public Product setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    private Product category(int level, String category) {
        categories[level - 1] = category;
        return this;
    }

    public Product setCategory1(String category) {
        return category(1, category);
    }

    public Product setCategory2(String category) {
        return category(2, category);
    }

    public Product setCategory3(String category) {
        return category(3, category);
    }

    public Product setCategory4(String category) {
        return category(4, category);
    }

    public Product setCategory5(String category) {
        return category(5, category);
    }

    public Product setCategory6(String category) {
        return category(6, category);
    }

    @Override
    public String toString() {
        String path = String.join("::", java.util.Arrays.stream(categories).filter(c -> c != null).toArray(String[]::new));
        return "Product " + productId + (path.isEmpty() ? "" : " " + path);
    }
}
