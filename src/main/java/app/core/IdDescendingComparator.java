package app.core;

import java.util.Comparator;

public class IdDescendingComparator implements Comparator<ItemEntry> {
    /**
     * Larger getFirst() sorts first. For 7 and 3, 3 - 7 = -4, so 7 comes first.
     */
    public int compare(ItemEntry side1, ItemEntry side2) {
        return side2.getValue().getFirst() - side1.getValue().getFirst();
    }
}
