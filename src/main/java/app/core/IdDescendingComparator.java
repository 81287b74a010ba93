package app.core;

import java.util.Comparator;

public class IdDescendingComparator implements Comparator<ArtistPair> {
    /**
     * Larger count sorts first. For 7 and 3, 3 - 7 = -4, so 7 comes first.
     */
    public int compare(ArtistPair side1, ArtistPair side2) {
        return side2.getFirst().getAccessCount() - side1.getFirst().getAccessCount();
    }
}
