/*
 * Pairs a Song with an ItemKind; both are fixed in the constructor and can only be read
 * afterwards.
 */
package app.core;

import enums.ItemKind;
import model.Song;

public class ItemPair {

    private Song first;
    private ItemKind second;

    public ItemPair(Song music, ItemKind origin) {
        this.first = music;
        this.second = origin;
    }

    public Song getFirst(){
        return this.first;
    }

    public ItemKind getSecond(){
        return this.second;
    }


}
