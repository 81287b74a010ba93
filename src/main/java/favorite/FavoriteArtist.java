/*
 * Favourite-artist record that holds either a loaded Artist or only its id, depending on the
 * constructor used, together with its source type. The id-only constructor leaves artist null
 * until setArtist fills it. The Artist constructor leaves artistId null, so code reading this
 * record must check which form it holds.
 */
package favorite;

import enums.SourceType;
import model.Artist;

public class FavoriteArtist {

	private Integer id;
	private Artist artist;
	private Integer artistId;
	private SourceType sourceType;

	public FavoriteArtist() {
	}

	public FavoriteArtist(Integer id, Artist artist, SourceType sourceType) {
		this.id = id;
		this.artist = artist;
		this.sourceType = sourceType;
	}

	public FavoriteArtist(Integer id, Integer artistId, SourceType sourceType) {
		this.id = id;
		this.artistId = artistId;
		this.sourceType = sourceType;
	}

	public Integer getId() {
		return id;
	}

	public Artist getArtist() {
		return artist;
	}

	public void setArtist(Artist artist) {
		this.artist = artist;
	}

	public Integer getArtistId() {
		return artistId;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}
}
