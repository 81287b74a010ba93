/*
 * Orders ItemPair entries by their first element's access count, highest first.
 */
package app.core;

import java.util.Comparator;

public class CountDescendingComparator implements Comparator<ItemPair> {
    public int compare(ItemPair tone1, ItemPair tone2) {
        return tone2.getFirst().getAccessCount() - tone1.getFirst().getAccessCount();
    }
}
