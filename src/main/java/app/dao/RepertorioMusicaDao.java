package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import database.Database;
import app.model.LightRepertorioItem;
import app.model.Repertoire;
import model.Song;

/**
 * Data access for "repertorio_musica". Each row links one song to one repertorio and stores its
 * position in remu_vl_ordem.
 */
public class RepertorioMusicaDao {

    protected final static Logger log = Logger.getLogger(RepertorioMusicaDao.class);

    protected Context context;

    protected Database database;

    public RepertorioMusicaDao(Context context) throws Exception {
        this.database = DatabaseHelper2.getInstance(context);
        this.context = context;
    }

    /**
     * Remove a música do repertório informado
     *
     * @param item
     * @throws Exception
     */
    public void delete(LightRepertorioItem item) throws Exception {
        try {
            // Only the link row is removed. The remaining songs keep the gap in their order until
            // resetOrder runs.
            String sql = "delete from repertorio_musica where remu_cd_codigo = " + item.getId();

            database.executeUpdate(sql);

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Remove a música de todos os repertorios
     *
     * @param pk
     * @throws Exception
     */
    public void deleteByMusica(Integer pk) throws Exception {
        try {
            // The repertorio ids are collected before the delete, because afterwards this query
            // would find none of them. They are needed to renumber each affected repertorio. If
            // the song is in no repertorio, nothing is deleted or reset.
            Cursor cursor = database.query("repertorio_musica", new String[]{"repe_cd_repertorio"},
                    "musi_cd_musica = ?", new String[]{pk.toString()}, null, null, null, null);

            List<Repertoire> repertorios = new ArrayList<Repertoire>();

            if (cursor != null && cursor.getCount() > 0) {
                RepertorioDao repertorioDao = new RepertorioDao(context);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Integer repertorioId = cursor.getInt(0);

                    Repertoire repertorio = repertorioDao.findById(repertorioId);

                    repertorios.add(repertorio);

                    cursor.moveToNext();
                }

                String sql = "delete from repertorio_musica where musi_cd_musica = " + pk;

                database.executeUpdate(sql);

                RepertorioDao dao = new RepertorioDao(context);

                // A song linked twice to the same repertorio adds that repertorio twice, so it is
                // renumbered twice. The result is the same.
                for (Repertoire repertorio : repertorios) {
                    dao.resetOrder(repertorio);
                }
            }

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Verifica se existe um objeto no repertorio musica com a musica informada (para algum repertorio)
     *
     * @param musica
     * @return true: Existe uma musica para algum repetorio cadastrado, false caso não exista.
     */
    public boolean existsByMusica(Song musica) throws Exception {
        Cursor cursor = null;

        try {
            // count(*) always yields exactly one row. The false branch is reached when that count
            // is 0.
            final String sql = "select count(*) from repertorio_musica where musi_cd_musica = " + musica.getId();

            cursor = database.executeQuery(sql);

            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    /**
     * Verifica se a musica está associada ao repertorio
     *
     * @param item
     * @return true: Existe uma associação para essa musica para o repertorio cadastrado. false caso não exista.
     */
    public boolean existsPair(LightRepertorioItem item) throws Exception {

        Cursor cursor = null;

        try {
            String sql;
            // The item must carry a repertoire and a song, both with ids. Both ids are
            // concatenated into the SQL.
            sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + item.getRepertoire().getId()
                    + " and musi_cd_musica = " + item.getSong().getId();

            cursor = database.executeQuery(sql);

            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    /**
     * Busca a quantidade de musicas em um repetorio
     *
     * @param repertorio
     * @return Numero de musicas no repetorio
     * @throws Exception
     */
    public Integer countSongs(Repertoire repertorio) throws Exception {

        Cursor cursor = null;

        try {
            // This runs the same query as songCount. insert uses the result as the next position.
            String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + repertorio.getId();

            cursor = database.executeQuery(sql);

            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }

            return 0;

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    /**
     * Encontra a primeira musica listada no repertorio.
     *
     * @param repertorio
     * @return Primeira musica listada no repertorio
     * @throws Exception
     */
    public LightRepertorioItem findFirstByRepertorio(Repertoire repertorio) throws Exception {
        Cursor cursor = null;

        try {
            // The lowest remu_vl_ordem comes first. Returns null when the repertorio has no songs.
            String sql = "select remu_cd_codigo from repertorio_musica where repe_cd_repertorio = " + repertorio.getId()
                    + " order by remu_vl_ordem limit 1";

            cursor = database.executeQuery(sql);

            if (cursor.moveToFirst()) {
                Integer pk = cursor.getInt(0);

                return findById(pk);
            }

            return null;
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    /**
     * @param repertorio
     * @return Quantidade de musicas no repertorio informado.
     */
    public int songCount(Repertoire repertorio) throws Exception {

        Cursor cursor = null;

        try {
            String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + repertorio.getId();

            cursor = database.executeQuery(sql);

            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);

                return count;
            } else {
                return 0;
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    /**
     * @param pk
     * @return Musica associada ao repertorio pelo identificador. Retorna null se não
     * encontrar.
     * @throws Exception
     */
    public LightRepertorioItem findById(Integer pk) throws Exception {

        LightRepertorioItem result;

        Cursor cursor = null;

        try {
            // Builds the full item. The repertorio and the song are each loaded through their own
            // DAO, so every item costs two extra lookups.
            cursor = database.query("repertorio_musica", new String[]{"remu_cd_codigo", "repe_cd_repertorio", "musi_cd_musica", "remu_vl_ordem"}, "remu_cd_codigo = ?", new String[]{pk.toString()}, null, null, null, null);

            SongDao musicaDao = new SongDao(context);

            if (cursor.moveToFirst()) {
                RepertorioDao repertorioDao = new RepertorioDao(context);

                pk = cursor.getInt(0);

                // Resgata o repertorio
                int repertorioId = cursor.getInt(1);
                Repertoire repertorio = repertorioDao.findById(repertorioId);

                // Resgata a musica
                int musicaId = cursor.getInt(2);

                Song musica = musicaDao.getSong(musicaId);

                // ordem
                int ordem = cursor.getInt(3);

                result = new LightRepertorioItem(pk, repertorio, musica, ordem);

            } else {
                return null;
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * @param musicaId
     * @return Lista das associações da musica informada com repertorios. Retorna null se
     * a musica não estiver em nenhum repertorio.
     * @throws Exception
     */
    public List<LightRepertorioItem> findByMusica(Integer musicaId) throws Exception {
        List<LightRepertorioItem> result = null;

        Cursor cursor = null;

        try {
            // Unlike findByRepertorio, this returns null rather than an empty list when the song
            // has no links.
            cursor = database.queryDistinct(true, "repertorio_musica", new String[]{"remu_cd_codigo"}, "musi_cd_musica = ?", new String[]{musicaId.toString()}, null, null, null, null);


            if (cursor != null && cursor.getCount() > 0) {
                result = new ArrayList<LightRepertorioItem>();

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Integer pk = cursor.getInt(0);

                    LightRepertorioItem pair = findById(pk);

                    result.add(pair);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * @param repertorio
     * @return Lista de musicas associadas ao repertorio informado, pela ordem.
     * Retorna uma lista vazia se não tiver nenhuma musica cadastrada.
     * @throws Exception
     */
    public List<LightRepertorioItem> findByRepertorio(Repertoire repertorio) throws Exception {
        Cursor cursor = null;
        List<LightRepertorioItem> result;

        try {
            result = new ArrayList<LightRepertorioItem>();

            // Only ids are read here, in remu_vl_ordem order. Each item is then loaded through
            // findById, which adds queries per row.
            cursor = database.query("repertorio_musica", new String[]{"remu_cd_codigo"},
                    "repe_cd_repertorio = ?", new String[]{repertorio.getId().toString()}, null,
                    null, "remu_vl_ordem", null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Integer pk = cursor.getInt(0);

                    LightRepertorioItem pair = this.findById(pk);

                    result.add(pair);

                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Lista musicas do repertorio por artistas e respectivas musicas
     *
     * @param repertorio
     * @return Lista com as musicas ordenadas pelo artista
     * @throws Exception
     */
    public List<LightRepertorioItem> listSortedByArtist(Repertoire repertorio) throws Exception {
        try {
            // An insertion sort over the stored order. The "before" tests upper-case both names,
            // but the artist equality test is case-sensitive. Artists that differ only in case
            // therefore never take the song-name branch against each other.
            List<LightRepertorioItem> repertorioMusicas = findByRepertorio(repertorio);

            List<LightRepertorioItem> list = new ArrayList<LightRepertorioItem>();

            if (repertorioMusicas.size() != 0) {
                for (LightRepertorioItem musica : repertorioMusicas) {

                    String musica_nome = musica.getSong().getName();
                    String artista_nome = musica.getSong().getArtist().getName();

                    boolean added = false;

                    for (int i = 0; !added && i < list.size(); i++) {

                        String anterior_musica_nome = list.get(i).getSong().getName();
                        String anterior_atista_nome = list.get(i).getSong().getArtist().getName();

                        // Se o nome atual ordena antes, inserir nesta posição
                        if (artista_nome.toUpperCase().compareTo(anterior_atista_nome.toUpperCase()) < 0) {
                            list.add(i, musica);
                            added = true;
                        }
                        // Se o nome é igual, comparar o nome da música
                        else if (artista_nome.equals(anterior_atista_nome)) {
                            // Se o nome atual da música vem antes, inserir nesta posição
                            if (musica_nome.toUpperCase().compareTo(anterior_musica_nome.toUpperCase()) < 0) {
                                list.add(i, musica);
                                added = true;
                            }
                        }
                    }

                    // Se não foi adicionado nenhuma vez na lista, então
                    // adiciona na ultima posição
                    if (!added) {
                        list.add(musica);
                    }

                }
            }

            return list;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * @param repertorio
     * @return Lista de musicas do repertorio ordenadas pelo nome
     * @throws Exception
     */
    public List<LightRepertorioItem> listSortedByName(Repertoire repertorio) throws Exception {
        try {
            List<LightRepertorioItem> repertorioMusicas = findByRepertorio(repertorio);

            List<LightRepertorioItem> list = new ArrayList<LightRepertorioItem>();

            if (repertorioMusicas.size() != 0) {
                for (LightRepertorioItem musica : repertorioMusicas) {

                    String musica_nome = musica.getSong().getName();
                    boolean added = false;

                    // An insertion sort on upper-cased song names. An item is inserted only before
                    // a strictly greater name, so equal names keep their remu_vl_ordem order. For
                    // example, "b", "A", "a" becomes "A", "a", "b".
                    for (int i = 0; !added && i < list.size(); i++) {
                        String anterior_musica_nome = list.get(i).getSong().getName();

                        if (musica_nome.toUpperCase().compareTo(anterior_musica_nome.toUpperCase()) < 0) {
                            list.add(i, musica);
                            added = true;
                        }
                    }

                    if (!added) {
                        list.add(musica);
                    }

                }
            }

            return list;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Insere a musica no repetorio informado
     *
     * @param item
     * @throws Exception
     */
    public void insert(LightRepertorioItem item) throws Exception {
        try {
            ContentValues cv = new ContentValues();
            cv.put("repe_cd_repertorio", item.getRepertoire().getId());
            cv.put("musi_cd_musica", item.getSong().getId());

            // With no order given, the song is appended using the current count. With orders 0, 1,
            // 2 it gets 3. This relies on positions being 0..n-1, as resetOrder leaves them; with
            // gaps it can repeat an existing position.
            if (item.getOrder() != null) {
                cv.put("remu_vl_ordem", item.getOrder());
            } else {
                cv.put("remu_vl_ordem", this.countSongs(item.getRepertoire()));
            }

            database.insert("repertorio_musica", cv);

            // The generated id is read back so the item can later be updated or deleted by
            // remu_cd_codigo.
            Integer remuCodigo = database.getLastId("repertorio_musica", "remu_cd_codigo");

            item.setId(remuCodigo);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Atualiza a ordem da musica do repertorio
     *
     * @param item
     * @throws Exception
     */
    public void updateOrder(LightRepertorioItem item) throws Exception {
        try {
            ContentValues cv = new ContentValues();
            cv.put("remu_vl_ordem", item.getOrder());
            // The song id is written along with the order, so the item's song must be set.
            cv.put("musi_cd_musica", item.getSong().getId());

            database.update("repertorio_musica", cv, "remu_cd_codigo = ?",
                    new String[]{item.getId().toString()});
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new Exception(e);
        }
    }
}
