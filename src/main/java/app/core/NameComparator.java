/*
 * Orders ArtistPair entries by their first element's name, upper-cased and compared through
 * CifraUtils.compareIgnoreCase. Any exception, such as one from a null name, is logged and yields
 * -1.
 */
package app.core;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class NameComparator implements Comparator<ArtistPair> {

    protected final Logger logger = Logger.getLogger(NameComparator.class);

    public int compare(ArtistPair side1, ArtistPair side2) {
        try {
            return CifraUtils.compareIgnoreCase(side1.getFirst().getName().toUpperCase(), side2.getFirst().getName().toUpperCase());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return -1;
        }
    }
}
