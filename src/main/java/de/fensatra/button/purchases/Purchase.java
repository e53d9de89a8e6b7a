package de.fensatra.button.purchases;

// An in-app purchase: its store id and its price.
public class Purchase {

    private final String playStoreId;
    private String price;

    public Purchase(String playStoreId) {
        this.playStoreId = playStoreId;
    }

    public String getPlayStoreId() {
        return playStoreId;
    }

    public String getPrice() {
        return price;
    }

    void setPrice(String price) {
        this.price = price;
    }
}
