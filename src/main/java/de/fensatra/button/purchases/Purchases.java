package de.fensatra.button.purchases;

import java.util.Collections;
import java.util.List;

// Every purchase the app sells.
public class Purchases {

    private static final Purchases instance = new Purchases();

    private final List<Purchase> purchases = Collections.<Purchase>singletonList(new NoAdsPurchase());

    private Purchases() {}

    public static Purchases getInstance() {
        return instance;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    // Gives the purchase with the store id sku its price.
    public void feed(String sku, String price) {
        for (Purchase p : purchases) {
            if (p.getPlayStoreId().equals(sku)) {
                p.setPrice(price);
            }
        }
    }
}
