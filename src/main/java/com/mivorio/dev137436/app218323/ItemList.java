/*
 * Holds a count and an Item array and defines equality, hashing and text over them. The stored
 * capacity plays no part in any of the three. equals and hashCode both read size and items, so
 * equal lists hash alike.
 */
package com.mivorio.dev137436.app218323;

import java.util.Arrays;

public final class ItemList implements Marker {

    private int capacity;

    private int size;

    private Item[] items;

    public ItemList() {
        this(10);
    }

    public ItemList(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public int hashCode() {
        int hashCode = 851;
        // The seed and size are added directly, and items is then folded in by HashCodes.combine.
        hashCode = hashCode + size;
        hashCode = HashCodes.combine(hashCode, items);
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            equal = false;
        }
        else if (!getClass().equals(obj.getClass())) {
            equal = false;
        } else {
            // Reached only for a non-null object of exactly this class, so the cast cannot fail.
            final ItemList other = (ItemList)obj;
            // Arrays.equals compares the whole arrays, slots past size included, and treats two
            // null arrays as equal.
            if (!Equality.equal(size, other.size) || !Arrays.equals(items, other.items)) {
                equal = false;
            }
        }
        return equal;
    }

    @Override
    public String toString() {
        String result = getClass().getName() + "{";
        // Only the first size slots are printed, each as index:value, giving for example Name{0:a,
        // 1:null}.
        for (int index = 0; index < size; index++) {
            if (index > 0) {
                result = result + ", ";
            }
            if (items[index] == null) {
                result = result + index + ":null";
            } else {
                result = result + index + ":" + items[index].toString();
            }
        }
        result = result + "}";
        return result;
    }

}
