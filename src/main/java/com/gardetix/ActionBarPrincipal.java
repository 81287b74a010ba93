/*
 * Hosts three fragments in a ViewPager2 tied to a TabLayout, and observes CifraEventBroadcaster to
 * react to events raised elsewhere: showing the loading panel, returning to the browser page, the
 * promotion, turning ads back on, and sign-out. Backup work starts in a chooser dialog that stores
 * the chosen FavoritesAction in fileAction, then a system document request whose result comes back
 * in onActivityResult. Exports run in ExportFileTask; imports are copied by ImportDatabaseTask,
 * whose broadcast starts the backup activity with fileAction's ordinal.
 */
package com.gardetix;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager2.widget.ViewPager2;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.DetailData;
import com.gardetix.modelo.ExportFileTask;
import com.gardetix.modelo.TabPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.LocationUpdater;
import app.core.LoginController;
import app.core.LogoutTask;
import app.core.NativeAdCache;
import app.core.NotificationPermissionHelper;
import app.core.RemoteConfigManager;
import app.core.SettingsHolder;
import app.core.UserSession;
import app.res.LayoutIds;
import app.res.MainMenuFragment;
import app.res.PromoDialog;
import app.res.ResourceIds;
import app.res.SetlistTabsFragment;
import app.res.SongListFragment;
import app.res.ViewIds;
import app.session.SubscriptionManager;

import core.ImportDatabaseTask;

import enums.ConnectionState;
import enums.EventType;
import enums.FavoritesAction;
import enums.PlanType;
import enums.StorageLocation;

/**
 * Main screen: the artist browser, the tabs of recents, favourites and setlists, and the menu grid,
 * one page each. It runs the backup and the export and import of favourites and setlists.
 */
public class ActionBarPrincipal extends AppCompatActivity implements Observer {

	protected static final Logger log = Logger.getLogger(ActionBarPrincipal.class);

	/**
	 * Request codes that tell the two document results apart in onActivityResult.
	 */
	private static final int EXPORT_FILE_ACTION = 1;
	private static final int IMPORT_FILE_ACTION = 2;

	/**
	 * Set in onCreate to the screen being created, for getInstance.
	 */
	private static ActionBarPrincipal instance;

	protected AppCompatActivity context;
	private ViewPager2 viewPager;
	private RelativeLayout loadingLayout;
	// labels in FavoritesAction order
	private String[] backupOptions;
	/**
	 * The backup kind chosen last; it must be set before a document request starts, since the
	 * result and the import event read it later.
	 */
	private FavoritesAction fileAction;
	/**
	 * Per-instance flag, so a recreated screen checks the promotion again.
	 */
	private boolean promocaoVerificada;

	public static ActionBarPrincipal getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(LayoutIds.activity_principal);
			context = this;
			instance = this;
			// The order must match FavoritesAction's ordinals, since exportFile indexes this array
			// with fa.ordinal() and the chooser's default is completo's ordinal.
			backupOptions = new String[]{getString(ResourceIds.backupArtistas), getString(ResourceIds.backupMusicas), getString(ResourceIds.backupRepertorios), getString(ResourceIds.backupCompleto)};

			loadingLayout = (RelativeLayout) findViewById(ViewIds.loading_layout);
			viewPager = (ViewPager2) findViewById(ViewIds.principal_pager);

			final String[] titles = {getString(ResourceIds.tabCifras), getString(ResourceIds.tabListas), getString(ResourceIds.tabMenu)};
			// Page 0 is the song browser, page 1 the setlist tabs and page 2 the menu;
			// onBackPressed and carregar_musica_artista rely on the browser being page 0.
			TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
			adapter.addFragment(new SongListFragment(), titles[0]);
			adapter.addFragment(new SetlistTabsFragment(), titles[1]);
			adapter.addFragment(new MainMenuFragment(), titles[2]);
			viewPager.setAdapter(adapter);
			// Every page stays alive, so the browser opens the artists the other pages send.
			viewPager.setOffscreenPageLimit(2);
			// The setlist tabs swipe their own pager, so these pages change through the tabs only.
			viewPager.setUserInputEnabled(false);
			new TabLayoutMediator((TabLayout) findViewById(ViewIds.principal_tabs), viewPager, (tab, position) -> tab.setText(titles[position])).attach();

			// Registered here and removed in onDestroy, so a destroyed screen is not called by
			// later broadcasts.
			CifraEventBroadcaster.getInstance().addObserver(this);

			// The permission launcher must be registered before the screen is started.
			NotificationPermissionHelper.getInstance().attachActivity(this);
			SubscriptionManager.getInstance().init(this);
			LocationUpdater.getInstance().updateLocation();
			RemoteConfigManager.getInstance().checkVersionAndNotify(this);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The panel shown by exibir_loadingpanel stays until this screen comes back to the front.
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		CifraEventBroadcaster.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		try {
			// The browser goes back one list, or asks to exit at its root.
			if (viewPager.getCurrentItem() == 0) {
				CifraEventBroadcaster.getInstance().broadcast(EventType.simular_back_lista);
			} else {
				// Any page other than the browser runs LogoutTask straight away.
				new LogoutTask(this).execute(null, null, null);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			// The cast runs before the observable check, so data from any observable must be an
			// ActionEvent; a failure is only logged.
			ActionEvent actionEvent = (ActionEvent) data;
			if (observable instanceof CifraEventBroadcaster) {
				switch (actionEvent.getType()) {
					case realizar_backup:
						showBackupOptions();
						break;
					case assinatura_detalhe:
						// The store's prices are in. Once per screen, the promotion shows on the free plan
						// while promocao_ativa holds and promocao_validade is ahead.
						DetailData promocao = RemoteConfigManager.getInstance().fetchWelcomeMessage();
						// A missing date skips the promotion, and the date is checked before
						// daysBetween is called.
						if (!promocaoVerificada && AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()
								&& promocao.isHidden() && promocao.getDate() != null && CifraUtils.daysBetween(new Date(), promocao.getDate()) >= 0) {
							PromoDialog.showPromotion(getSupportFragmentManager());
						}
						// Set even when nothing was shown, so later assinatura_detalhe events do
						// nothing on this screen.
						promocaoVerificada = true;
						break;
					case exibir_loadingpanel:
						loadingLayout.setVisibility(View.VISIBLE);
						break;
					case carregar_musica_artista:
						// Brings the browser page to the front.
						viewPager.setCurrentItem(0);
						break;
					case exibir_dica_pesquisar:
						// The browser's artist tips ended: the ads they turned off come back.
						if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
							NativeAdCache.getInstance().setEnabled(true);
						}
						break;
					case importar_base_usuario:
						// ImportDatabaseTask copied the picked file; its copy is imported.
						Intent intent = new Intent(this, SettingsHolder.getInstance().get().getBackupActivity());
						// The first target is the path of the copy; tipoImportacaoExportacao
						// carries the kind chosen before the picker opened.
						intent.putExtra("pathBackup", actionEvent.getTargets().get(0).toString());
						intent.putExtra("tipoImportacaoExportacao", fileAction.ordinal());
						startActivity(intent);
						break;
					case desconectar:
						// Signed out in the profile: the server asks for a login again.
						LoginController.getInstance().setState(ConnectionState.desconectado);
						UserSession.getInstance().setUser(null);
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// For an export, the chosen document's display name is reduced to its last path part,
			// so the cache copy stays in the cache folder.
			if (resultCode == RESULT_OK && requestCode == EXPORT_FILE_ACTION) {
				// The export is written to the cache under the chosen name, then copied to the document.
				String path = AppPreferences.getExternalCachePath(this) + new File(DocumentFile.fromSingleUri(this, data.getData()).getName()).getName();
				// ExportFileTask gets both the cache path and the document URI, and the kind
				// stored when the request was made.
				new ExportFileTask(this, path, data.getData(), 0, fileAction).execute(null, null, null);
			} else if (resultCode == RESULT_OK && requestCode == IMPORT_FILE_ACTION) {
				// The picked URI goes to ImportDatabaseTask; the import continues in update when
				// importar_base_usuario arrives.
				new ImportDatabaseTask(this, StorageLocation.cache, EventType.importar_base_usuario).execute(data.getData());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void showBackupOptions() {
		// A one-element array lets the item listener change the choice from inside a lambda; it
		// starts on the full backup.
		final int[] choice = {FavoritesAction.completo.ordinal()};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceIds.menu_backup);
		builder.setSingleChoiceItems(backupOptions, choice[0], (dialog, which) -> choice[0] = which);
		builder.setPositiveButton(ResourceIds.title_export, (dialog, which) -> {
			// toBackupType turns the list index back into a FavoritesAction; the full backup goes
			// through startBackup or importBackup, any other kind through the favourites methods,
			// all ending in exportFile or importFile.
			FavoritesAction fa = CifraUtils.toBackupType(choice[0]);
			if (fa == FavoritesAction.completo)
				startBackup();
			else
				exportFavoritos(fa);
		});
		builder.setNeutralButton(ResourceIds.title_import, (dialog, which) -> {
			FavoritesAction fa = CifraUtils.toBackupType(choice[0]);
			if (fa == FavoritesAction.completo)
				importBackup();
			else
				importFavoritos(fa);
		});
		builder.setNegativeButton(ResourceIds.cancelar, null);
		builder.show();
	}

	private void exportFile(FavoritesAction fa) {
		try {
			// From Android 11 the user names the document; older versions confirm with a dialog
			// whose OK runs ExportClickListener with the kind.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// Shared storage is written through a document the user creates.
				fileAction = fa;
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/xml");
				startActivityForResult(intent, EXPORT_FILE_ACTION);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(ResourceIds.title_export);
				// The message is the label of the chosen kind.
				builder.setMessage(backupOptions[fa.ordinal()]);
				builder.setPositiveButton(ResourceIds.ok, new ExportClickListener(this, fa));
				builder.setNegativeButton(ResourceIds.cancelar, null);
				builder.show();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void importFile(FavoritesAction fa) {
		// Stored before the picker opens, since update reads it when ImportDatabaseTask's event
		// arrives.
		fileAction = fa;
		CifraUtils.openDocumentPicker(null, "*/*", IMPORT_FILE_ACTION, this);
	}

	/**
	 * These protected entry points only forward to exportFile and importFile.
	 */
	protected void startBackup() {
		exportFile(FavoritesAction.completo);
	}

	protected void importBackup() {
		importFile(FavoritesAction.completo);
	}

	protected void exportFavoritos(FavoritesAction fa) {
		exportFile(fa);
	}

	protected void importFavoritos(FavoritesAction fa) {
		importFile(fa);
	}
}
