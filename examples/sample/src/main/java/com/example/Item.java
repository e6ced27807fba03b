/*
 * Exposes an item's name and integer price through getters.
 */
package com.example;

public class Item {
    private String name;
    private int price;

    public String getName() { return name; }

    public int getPrice() { return price; }
}
