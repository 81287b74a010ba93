/*
 * Maps names to layout resources, with several names acting as aliases of one layout. Like the
 * other id holders, the fields are public and not final.
 */
package app.res;

/**
 * Layout resource ids.
 */
public abstract class LayoutIds {
    public static int activity_action_bar_write = R.layout.activity_action_bar_write;
    public static int activity_assinatura = R.layout.activity_assinatura;
    public static int activity_cupom_resgate = R.layout.activity_cupom_resgate;
    public static int activity_edit_chord = R.layout.activity_edit_chord;
    public static int activity_principal = R.layout.activity_principal;
    public static int activity_repertorio = R.layout.activity_repertorio;
    public static int activityArtista = R.layout.activity_artista;
    public static int activityDicionarioDinamico = R.layout.activity_dicionario_dinamico;
    /**
     * adItem, listItemAd, nativeAdItem and row_native_ad share the ad_item layout. adItemLarge,
     * listItemAdLarge, nativeAdLastItem and row_native_ad_large share ad_item_large.
     */
    public static int adItem = R.layout.ad_item;
    public static int adItemLarge = R.layout.ad_item_large;
    /**
     * checkBoxDialog and checkboxLayout are the same layout.
     */
    public static int checkBoxDialog = R.layout.check_box;
    public static int checkboxLayout = R.layout.check_box;
    public static int configuration = R.layout.configuration;
    /**
     * customDialog points to dialogo_aguarde, a layout whose name differs from the field's.
     */
    public static int customDialog = R.layout.dialogo_aguarde;
    public static int dictionaryScreen = R.layout.dictionary_screen;
    public static int download_db = R.layout.download_db;
    public static int download_db_light = R.layout.download_db_light;
    public static int fileSaveDialog = R.layout.file_save_dialog;
    public static int floating_youtube_view = R.layout.floating_youtube_view;
    public static int importSetlistLayout = R.layout.import_setlist;
    public static int item_plano = R.layout.item_plano;
    /**
     * listItem, listItemRow and row_list_entry all use item_row.
     */
    public static int listItem = R.layout.item_row;
    public static int listItemAd = R.layout.ad_item;
    public static int listItemAdLarge = R.layout.ad_item_large;
    public static int listItemRow = R.layout.item_row;
    public static int listSection = R.layout.list_section;
    public static int nativeAdItem = R.layout.ad_item;
    public static int nativeAdLastItem = R.layout.ad_item_large;
    public static int nova_cifra = R.layout.nova_cifra;
    public static int planItem = R.layout.plan_item;
    public static int profile = R.layout.profile;
    public static int row_image_entry = R.layout.row_image_entry;
    public static int row_list_entry = R.layout.item_row;
    public static int row_native_ad = R.layout.ad_item;
    public static int row_native_ad_large = R.layout.ad_item_large;
    public static int searchLayout = R.layout.search_layout;
    /**
     * select_dialog_item, selectDialogItem and singleChoiceItem all use
     * select_dialog_singlechoice.
     */
    public static int select_dialog_item = R.layout.select_dialog_singlechoice;
    public static int selectDialogItem = R.layout.select_dialog_singlechoice;
    public static int singleChoiceItem = R.layout.select_dialog_singlechoice;
    /**
     * spinner_item and spinnerItem are the same layout.
     */
    public static int spinner_item = R.layout.spinner_item;
    public static int spinnerItem = R.layout.spinner_item;
    public static int splashScreen = R.layout.splash_screen;
    public static int suggestion_item = R.layout.suggestion_item;
    /**
     * videoSearchItem reuses row_image_entry, the same id as the row_image_entry field.
     */
    public static int videoSearchItem = R.layout.row_image_entry;
    public static int videoSearchList = R.layout.video_search_list;
    public static int visualizador = R.layout.visualizador;
}
