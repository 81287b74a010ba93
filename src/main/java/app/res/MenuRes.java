/*
 * Maps names to menu resources, one field per menu with no aliases. itemOptions and
 * menu_item_options are separate menus despite their similar names. The fields are public and not
 * final.
 */
package app.res;

/**
 * Menu resource ids.
 */
public abstract class MenuRes {
    public static int itemOptions = R.menu.item_options;
    public static int itemPopup = R.menu.item_popup;
    public static int mainMenu = R.menu.main_menu;
    public static int menu_assinatura = R.menu.menu_assinatura;
    public static int menu_edit_chord = R.menu.menu_edit_chord;
    public static int menu_editar_cifra = R.menu.menu_editar_cifra;
    public static int menu_item_options = R.menu.menu_item_options;
    public static int menu_repertorio = R.menu.menu_repertorio;
    public static int menu_visualizador = R.menu.menu_visualizador;
    public static int menuDicionario = R.menu.menu_dicionario;
    public static int searchMenu = R.menu.search_menu;
}
