/*
 * Orders ItemPair entries alphabetically by their first element's full name, ignoring case by
 * upper-casing both names.
 */
package app.core;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class TitleComparator implements Comparator<ItemPair> {

    protected final Logger logger = Logger.getLogger(TitleComparator.class);

    public int compare(ItemPair side1, ItemPair side2) {

        try {
            String title1 = side1.getFirst().getName();
            String title2 = side2.getFirst().getName();
            // Holds the whole upper-cased name, not only its first character.
            String firstChar1 = title1.toUpperCase();
            String firstChar2 = title2.toUpperCase();
            return firstChar1.compareTo(firstChar2);
        } catch (Exception ex) {
            // A null pair or name lands here, and -1 sorts side1 first.
            logger.error(ex.getMessage(), ex);
            return -1;
        }
    }
}
