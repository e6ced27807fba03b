/*
 * Keeps a mutable item list and totals a caller's sum, tax and shipping.
 */
package com.example;

import java.util.ArrayList;
import java.util.List;
import javax.inject.Named;

@Named
public class Cart {
    private final List<Item> items = new ArrayList<>();
    private int shipping;

    /**
     * Returns the live list, so callers' changes alter the cart.
     */
    public List<Item> getItems() { return items; }

    public int total(int sum, int tax) {
        return sum + tax + shipping;
    }
}
