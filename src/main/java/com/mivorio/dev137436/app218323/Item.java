package com.mivorio.dev137436.app218323;

/**
 * An entry of an ItemList, which only prints and compares its entries.
 */
public class Item {
}
