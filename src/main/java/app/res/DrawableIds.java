/*
 * Maps the names used across the code to drawable resources, and many names are aliases of one
 * drawable. The fields are public and not final, so any code can reassign one, and changing one
 * alias leaves the others on the old id.
 */
package app.res;

/**
 * Drawable resource ids.
 */
public abstract class DrawableIds {
    /**
     * alertIcon and drawable_iconealerta point to the same drawable.
     */
    public static int alertIcon = R.drawable.alerta;
    public static int app_icon = R.drawable.app_icon;
    public static int dialog_icon = R.drawable.app_icon;
    public static int dialogIcon = R.drawable.app_icon;
    /**
     * divider, list_divider and listDivider all use the same divider drawable.
     */
    public static int divider = R.drawable.divider;
    public static int drawable_iconealerta = R.drawable.alerta;
    public static int homeAsUpIcon = R.drawable.seta_voltar_barra;
    public static int ic_dialog_result = R.drawable.icone_resultado;
    public static int ic_item_first = R.drawable.ic_item_first;
    public static int ic_item_fourth = R.drawable.ic_item_fourth;
    public static int ic_item_second = R.drawable.ic_item_second;
    public static int ic_item_third = R.drawable.ic_item_third;
    public static int ic_notification = R.drawable.ic_notification;
    /**
     * icon, app_icon, dialog_icon, dialogIcon and icone_dialogo all point to app_icon.
     */
    public static int icon = R.drawable.app_icon;
    public static int iconArtista = R.drawable.icon_artista;
    public static int iconArtistaExtra = R.drawable.icon_artista_extra;
    public static int icone_dialogo = R.drawable.app_icon;
    public static int iconExtra = R.drawable.icon_artista_extra;
    public static int iconFavoritos = R.drawable.icon_favoritos;
    public static int iconLight = R.drawable.icon_light;
    public static int iconMusica = R.drawable.icon_musica;
    public static int iconMusicaDownload = R.drawable.icon_musica_download;
    public static int iconMusicaExtra = R.drawable.icon_musica_extra;
    public static int iconMusicaLight = R.drawable.icon_musica_light;
    public static int iconNativa = R.drawable.icon_artista;
    public static int iconNovo = R.drawable.icon_novo;
    public static int iconNovoExtra = R.drawable.icon_novo_extra;
    public static int iconPasta = R.drawable.icon_pasta;
    public static int iconRecente = R.drawable.icon_recente;
    /**
     * Each iconType field gives the same drawable as the itemIcon field with the same number;
     * there is no iconType7 or iconType8.
     */
    public static int iconType0 = R.drawable.icon_novo;
    public static int iconType1 = R.drawable.icon_novo_extra;
    public static int iconType10 = R.drawable.icon_musica_download;
    public static int iconType11 = R.drawable.icon_musica_light;
    public static int iconType2 = R.drawable.icon_light;
    public static int iconType3 = R.drawable.icon_pasta;
    public static int iconType4 = R.drawable.icon_musica;
    public static int iconType5 = R.drawable.icon_musica_extra;
    public static int iconType6 = R.drawable.icon_favoritos;
    public static int iconType9 = R.drawable.icon_recente;
    /**
     * instrumentDialogIcon and instrumentIcon share one drawable.
     */
    public static int instrumentDialogIcon = R.drawable.icone_instrumento;
    public static int instrumentIcon = R.drawable.icone_instrumento;
    public static int itemIcon0 = R.drawable.icon_novo;
    public static int itemIcon1 = R.drawable.icon_novo_extra;
    public static int itemIcon10 = R.drawable.icon_musica_download;
    public static int itemIcon11 = R.drawable.icon_musica_light;
    public static int itemIcon2 = R.drawable.icon_light;
    public static int itemIcon3 = R.drawable.icon_pasta;
    public static int itemIcon4 = R.drawable.icon_musica;
    public static int itemIcon5 = R.drawable.icon_musica_extra;
    public static int itemIcon6 = R.drawable.icon_favoritos;
    /**
     * itemIcon7 uses the same drawable as iconArtista and iconNativa, and itemIcon8 the same as
     * iconArtistaExtra and iconExtra.
     */
    public static int itemIcon7 = R.drawable.icon_artista;
    public static int itemIcon8 = R.drawable.icon_artista_extra;
    public static int itemIcon9 = R.drawable.icon_recente;
    public static int list_divider = R.drawable.divider;
    public static int listDivider = R.drawable.divider;
    public static int messageDialogIcon = R.drawable.icone_mensagem;
}
