package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Works on one of two stores: a cart's product list when built from a Cart, otherwise the
 * tracker's business-object map keyed by id.
 */
public class Products extends Helper {
    private final Cart cart;

    Products(Tracker tracker) {
        super(tracker);
        // A null cart selects tracker mode for every method below.
        cart = null;
    }

    Products(Cart cart) {
        // In cart mode the inherited tracker is the cart's.
        super(cart.getTracker());
        this.cart = cart;
    }

    /**
     * Add a pre-configured Product object to the Products collection as an item
     *
     * @param product the product to add
     * @return the product added to the collection
     */
    public Product add(Product product) {
        if (cart != null) {
            cart.getProductsList().add(product);
        } else {
            // Map mode replaces any object already stored under the same id, whereas the cart list
            // keeps duplicates.
            this.tracker.getBusinessObjects().put(product.getId(), product);
        }
        return product;
    }

    /**
     * Add a product to the Products collection
     *
     * @param productId the product ID to add
     * @return the product added to the collection
     */
    public Product add(String productId) {
        // Builds the product against whichever tracker backs this collection.
        Product product = new Product(cart != null ? cart.getTracker() : tracker).setProductId(productId);
        if (cart != null) {
            cart.getProductsList().add(product);
        } else {
            this.tracker.getBusinessObjects().put(product.getId(), product);
        }
        return product;
    }

    /**
     * Add a product to the Products collection
     *
     * @param productId the product ID to add
     * @param category1 first level of categories
     * @return the product added to the collection
     */
    public Product add(String productId, String category1) {
        // Each longer overload chains onto the shorter one, so a product is added once and then
        // given its categories in order.
        return this.add(productId).setCategory1(category1);
    }

    /**
     * Add a product to the Products collection
     *
     * @param productId the product ID to add
     * @param category1 first level of categories
     * @param category2 second level of categories
     * @return the product added to the collection
     */
    public Product add(String productId, String category1, String category2) {
        return this.add(productId, category1).setCategory2(category2);
    }

    /**
     * Add a product to the Products collection
     *
     * @param productId the product ID to add
     * @param category1 first level of categories
     * @param category2 second level of categories
     * @param category3 third level of categories
     * @return the product added to the collection
     */
    public Product add(String productId, String category1, String category2, String category3) {
        return this.add(productId, category1, category2).setCategory3(category3);
    }

    /**
     * Add a product to the Products collection
     *
     * @param productId the product ID to add
     * @param category1 first level of categories
     * @param category2 second level of categories
     * @param category3 third level of categories
     * @param category4 fourth level of categories
     * @return the product added to the collection
     */
    public Product add(String productId, String category1, String category2, String category3, String category4) {
        return this.add(productId, category1, category2, category3).setCategory4(category4);
    }

    /**
     * Add a product to the Products collection
     *
     * @param productId the product ID to add
     * @param category1 first level of categories
     * @param category2 second level of categories
     * @param category3 third level of categories
     * @param category4 fourth level of categories
     * @param category5 fifth level of categories
     * @return the product added to the collection
     */
    public Product add(String productId, String category1, String category2, String category3, String category4, String category5) {
        return this.add(productId, category1, category2, category3, category4).setCategory5(category5);
    }

    /**
     * Add a product to the Products collection
     *
     * @param productId the product ID to add
     * @param category1 first level of categories
     * @param category2 second level of categories
     * @param category3 third level of categories
     * @param category4 fourth level of categories
     * @param category5 fifth level of categories
     * @param category6 sixth level of categories
     * @return the product added to the collection
     */
    public Product add(String productId, String category1, String category2, String category3, String category4, String category5, String category6) {
        return this.add(productId, category1, category2, category3, category4, category5).setCategory6(category6);
    }

    /**
     * Remove a product from the Products collection
     *
     * @param productId the product ID to remove
     */
    public void remove(String productId) {
        // Only the first product matching the id is removed in either mode; a missing id does
        // nothing.
        int index = -1;
        if (cart != null) {
            ArrayList<Product> products = cart.getProductsList();
            for (int i = 0, j = products.size(); i < j; i++) {
                // A product whose id is null throws here, since equals is called on the stored id.
                if (products.get(i).getProductId().equals(productId)) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                cart.getProductsList().remove(index);
            }
        } else {
            // Matches are looked up on a copy of the values, and removal is by the object's own
            // key, not by product id.
            ArrayList<BusinessObject> businessObjects = new ArrayList<>();
            businessObjects.addAll(this.tracker.getBusinessObjects().values());
            for (int i = 0, j = businessObjects.size(); i < j; i++) {
                BusinessObject object = businessObjects.get(i);
                if (object instanceof Product && ((Product) object).getProductId().equals(productId)) {
                    this.tracker.getBusinessObjects().remove(businessObjects.get(i).getId());
                    break;
                }
            }
        }
    }

    /**
     * Remove all products from the Products collection
     */
    public void removeAll() {
        if (cart != null) {
            cart.getProductsList().clear();
        } else {
            // Removal iterates a copy so the live map is not modified while being iterated.
            ArrayList<BusinessObject> businessObjects = new ArrayList<>();
            businessObjects.addAll(this.tracker.getBusinessObjects().values());
            for (BusinessObject object : businessObjects) {
                if (object instanceof Product) {
                    this.tracker.getBusinessObjects().remove(object.getId());
                }
            }
        }
    }

    /**
     * Dispatch all products registered on the tracker
     */
    public void sendViews() {
        // Sends products from the tracker map in insertion order; cart-held products are not
        // included.
        ArrayList<BusinessObject> products = new ArrayList<>();
        LinkedHashMap<String, BusinessObject> businessObjects = this.tracker.getBusinessObjects();
        for (String key : businessObjects.keySet()) {
            BusinessObject object = businessObjects.get(key);
            if (object instanceof Product) products.add(object);
        }
        this.tracker.getDispatcher().dispatch(products.toArray(new BusinessObject[products.size()]));
    }
}
