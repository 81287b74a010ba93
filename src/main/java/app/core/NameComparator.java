package app.core;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class NameComparator implements Comparator<ItemEntry> {

    protected final Logger logger = Logger.getLogger(NameComparator.class);

    /**
     * Compares the upper-cased names. An exception, such as one from a null name, is logged and
     * gives -1, meaning side1 first.
     */
    public int compare(ItemEntry side1, ItemEntry side2) {
        try {
            return CifraUtils.collateCompare(side1.getValue().getName().toUpperCase(), side2.getValue().getName().toUpperCase());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return -1;
        }
    }
}
