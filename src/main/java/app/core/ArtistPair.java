/*
 * Holds an Artist together with the ItemKind it came from. Both fields are set only in the
 * constructor and are read back through the two getters.
 */
package app.core;

import enums.ItemKind;
import model.Artist;

public class ArtistPair {

    private Artist first;
    private ItemKind second;

    public ArtistPair(Artist artist, ItemKind origin) {
        this.first = artist;
        this.second = origin;
    }

    public Artist getFirst(){
        return this.first;
    }

    public ItemKind getSecond(){
        return this.second;
    }


}
