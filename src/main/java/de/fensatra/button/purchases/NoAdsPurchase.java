package de.fensatra.button.purchases;

// The purchase that removes the ads.
public class NoAdsPurchase extends Purchase {

    public static final String ID = "no_ads";

    public NoAdsPurchase() {
        super(ID);
    }
}
