/*
 * Writes the user's favorite artists, songs and repertoires to an XML file at a given path. The
 * constructor creates the file, opens a stream on it and starts a UTF-8 document, and one export
 * method then writes the content and closes the stream, so an exporter handles a single export.
 * Each export asks AppEdition for the access level and picks either the FULL writers, which read
 * the favorite and setlist DAOs, or the LIGHT writers, which read the local storage classes. Both
 * sets of writers emit the same element and attribute names, so the file layout is the same
 * whichever edition produced it.
 */
package app.core;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlSerializer;

import app.dao.LightCifraStorage;
import app.dao.NativaRegistro;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao2.FavoriteArtistDao;
import app.dao2.FavoriteMusicDao;
import app.dao2.SetlistReorderDao;
import app.dao2.SetlistDao;
import enums.AccessLevel;
import favorite.FavoriteArtist;
import favorite.FavoriteMusic;
import app.dto.FullRepertorioItem;
import app.model.ArtistaItem;
import app.model.LightRepertorioItem;
import app.model.MusicaItem;
import app.model.Repertoire;

public class FavoritesXmlExporter {

    private final Logger logger = Logger.getLogger(FavoritesXmlExporter.class);

    /**
     * The serializer and stream are shared by every writer, and each writer appends to the same
     * open document, so the order of calls inside an export decides the element order in the file.
     */
    private XmlSerializer serializer;
    private FileOutputStream output;
    private Context context;

    public FavoritesXmlExporter(Context context, String filePath){

        this.context = context;

        // The path is trimmed so that leading or trailing spaces do not become part of the file
        // name.
        File file = new File(filePath.trim());

        // createNewFile leaves an existing file alone, but the FileOutputStream opened next
        // truncates it, so an old export at the same path is overwritten; failures here are only
        // logged.
        try {
            file.createNewFile();
        } catch (IOException e) {
            logger.error(e.getMessage(),e);
        }


        output = null;
        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(),e);
        }

        serializer = Xml.newSerializer();


        try {
            serializer.setOutput(output, "UTF-8");
            // The XML declaration is written with standalone set to true.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
    }
    /**
     * Emits one artistas element with an artista child per favorite artist, carrying only the
     * artist name in nomeArtista; with no favorites the artistas element is written empty.
     */
    private void writeArtists() throws Exception{
        serializer.startTag(null, "artistas");

        List<FavoriteArtist> favoritos = (new FavoriteArtistDao(this.context)).findAll();
        for(FavoriteArtist fa : favoritos){

            serializer.startTag(null, "artista");
            serializer.attribute(null, "nomeArtista", fa.getArtist().getName());
            serializer.endTag(null, "artista");

        }
        serializer.endTag(null, "artistas");
    }

    /**
     * Produces the same artistas layout as writeArtists, but the artists come from NativaRegistro.
     */
    private void writeArtistsLight() throws Exception{
        serializer.startTag(null, "artistas");

        List<ArtistaItem> favoritos = (new NativaRegistro(this.context)).findAll();
        for(ArtistaItem fa : favoritos){
            serializer.startTag(null, "artista");
            serializer.attribute(null, "nomeArtista", fa.getArtist().getName());
            serializer.endTag(null, "artista");
        }
        serializer.endTag(null, "artistas");
    }

    /**
     * Emits musicas with one musica child per favorite song, holding the song name and that
     * favorite's artist name as attributes.
     */
    private void writeSongs() throws Exception{
        serializer.startTag(null, "musicas");

        List<FavoriteMusic> favoritos = (new FavoriteMusicDao(this.context)).findAll();
        for(FavoriteMusic fm : favoritos){
            serializer.startTag(null, "musica");
            serializer.attribute(null, "nomeMusica", fm.getSong().getName());
            serializer.attribute(null, "nomeArtista", fm.getArtist().getName());
            serializer.endTag(null, "musica");
        }
        serializer.endTag(null, "musicas");
    }

    /**
     * Produces the same musicas layout as writeSongs, with the songs read from LightCifraStorage.
     */
    private void writeSongsLight() throws Exception{
        serializer.startTag(null, "musicas");

        List<MusicaItem> favoritos = (new LightCifraStorage(this.context)).findAll();
        for(MusicaItem fm : favoritos){
            serializer.startTag(null, "musica");
            serializer.attribute(null, "nomeMusica", fm.getSong().getName());
            serializer.attribute(null, "nomeArtista", fm.getArtist().getName());
            serializer.endTag(null, "musica");
        }
        serializer.endTag(null, "musicas");
    }


    /**
     * For each repertoire, writes a repertorio element named by nomeRepertorio and nests a
     * musicaRepertorio for every song SetlistDao lists for it, so a repertoire with two songs
     * yields one repertorio with two children.
     */
    private void writeRepertoires() throws Exception{

        serializer.startTag(null, "repertorios");

        // A SetlistReorderDao is held through the RepertorioDao type, so the findAll below runs
        // that subtype's implementation.
        RepertorioDao dao = new SetlistReorderDao(this.context);
        SetlistDao setlistDao = new SetlistDao(this.context);

        List<Repertoire> repertoires = dao.findAll();
        for(Repertoire r :repertoires){
            serializer.startTag(null, "repertorio");
            serializer.attribute(null, "nomeRepertorio", r.getName());

            List<FullRepertorioItem> musicas = setlistDao.listByRepertoire(r);
            for(FullRepertorioItem frm : musicas){
                serializer.startTag(null, "musicaRepertorio");
                serializer.attribute(null, "nomeMusica", frm.getSong().getName());
                // Here the artist name is read from the song itself rather than from the list
                // item.
                serializer.attribute(null, "nomeArtista", frm.getSong().getArtist().getName());
                serializer.endTag(null, "musicaRepertorio");
            }

            serializer.endTag(null, "repertorio");
        }
        serializer.endTag(null, "repertorios");
    }

    /**
     * Builds the same repertorios layout as writeRepertoires, reading repertoires from
     * RepertorioDao and their songs from RepertorioMusicaDao.
     */
    private void writeRepertoiresLight() throws Exception{

        serializer.startTag(null, "repertorios");

        RepertorioDao dao = new RepertorioDao(this.context);
        RepertorioMusicaDao setlistDao = new RepertorioMusicaDao(this.context);

        List<Repertoire> repertoires = dao.findAll();
        for(Repertoire r :repertoires){
            serializer.startTag(null, "repertorio");
            serializer.attribute(null, "nomeRepertorio", r.getName());

            List<LightRepertorioItem> musicas = setlistDao.findByRepertorio(r);
            for(LightRepertorioItem frm : musicas){
                serializer.startTag(null, "musicaRepertorio");
                serializer.attribute(null, "nomeMusica", frm.getSong().getName());
                serializer.attribute(null, "nomeArtista", frm.getSong().getArtist().getName());
                serializer.endTag(null, "musicaRepertorio");
            }

            serializer.endTag(null, "repertorio");
        }

        serializer.endTag(null, "repertorios");
    }

    /**
     * Wraps the artists in a favoritos root; when the level is neither FULL nor LIGHT, the file
     * ends up holding an empty favoritos element.
     */
    public void exportArtists(){
        try{
            serializer.startTag(null, "favoritos");
            if(com.gardetix.modelo.AppEdition.getInstance2().getLevel()== AccessLevel.FULL){
                writeArtists();
            }else
            if(com.gardetix.modelo.AppEdition.getInstance2().getLevel()==AccessLevel.LIGHT){
                writeArtistsLight();
            }
            serializer.endTag(null, "favoritos");
            // endDocument closes any tags still open, and flush pushes buffered output into the
            // stream before it is closed, so that the file is complete on disk.
            serializer.endDocument();
            serializer.flush();
            output.close();
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes artists, songs and repertoires under one favoritos root, in that order, each from the
     * writers that match the edition.
     */
    public void exportAll(){
        try{
            serializer.startTag(null, "favoritos");
            if(com.gardetix.modelo.AppEdition.getInstance2().getLevel()== AccessLevel.FULL){
                writeArtists();
                writeSongs();
                writeRepertoires();
            }else
            if(com.gardetix.modelo.AppEdition.getInstance2().getLevel()==AccessLevel.LIGHT){
                writeArtistsLight();
                writeSongsLight();
                writeRepertoiresLight();
            }
            serializer.endTag(null, "favoritos");
            serializer.endDocument();
            serializer.flush();
            output.close();
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    public void exportSongs(){
        try{
            serializer.startTag(null, "favoritos");
            if(com.gardetix.modelo.AppEdition.getInstance2().getLevel()== AccessLevel.FULL){
                writeSongs();
            }else
            if(com.gardetix.modelo.AppEdition.getInstance2().getLevel()==AccessLevel.LIGHT){
                writeSongsLight();
            }
            serializer.endTag(null, "favoritos");
            serializer.endDocument();
            serializer.flush();
            output.close();
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike the other exports, this one has no favoritos wrapper: repertorios is the document's
     * root element.
     */
    public void exportRepertoires(){
        try{
            if(com.gardetix.modelo.AppEdition.getInstance2().getLevel()== AccessLevel.FULL){
                writeRepertoires();
            }else
            if(com.gardetix.modelo.AppEdition.getInstance2().getLevel()==AccessLevel.LIGHT){
                writeRepertoiresLight();
            }
            serializer.endDocument();
            serializer.flush();
            output.close();
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
