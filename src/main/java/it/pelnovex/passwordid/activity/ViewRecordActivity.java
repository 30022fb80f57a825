/*
 * Shows one stored record in read-only form. It loads the record and its type from the session
 * database and builds one list row for each field that is not blank, and from that list the user
 * can copy a value, edit, clone or delete the record. Edits and clones open the editor with
 * request code 22, and a saved result reloads everything in the same order that onCreate uses.
 * InAppActivity answers on code 8, and that answer is passed on to the caller. onCreate also picks
 * and binds a custom tabs browser service, which onDestroy unbinds. When the screen is launched
 * with user or password extras, it only copies them to the clipboard and closes.
 */
package it.pelnovex.passwordid.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.pelnovex.common.gui.UiHelper;
import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.adapter.ViewRecordAdapter;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.backup.EntryOptions;
import it.pelnovex.passwordid.backup.IconIds;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.utils.BitFlags;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.List;

import org.chromium.customtabsclient.CustomTabsHelper;
import org.chromium.customtabsclient.ServiceConnection;
import org.chromium.customtabsclient.ServiceConnectionCallback;

public class ViewRecordActivity extends AuthActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ServiceConnectionCallback {
  /**
   * Variabili per i codici di risposta
   */
  public static int RESULT_NOT_DELETED = -1;
  /**
   * Variabili per i codici di risposta
   */
  public static int RESULT_EDITED = 1;
  /**
   * Variabili per i codici di risposta
   */
  public static int RESULT_CLONED = 2;
  /**
   * Variabili per i codici di risposta
   */
  public static int RESULT_DELETED = 3;
  /**
   * Variabili per i codici di risposta
   */
  public static int RESULT_OTHER = 4;


  private TextView categoryView;
  private TextView typeView;
  private TextView descriptionView;
  private TextView dateView;
  private ImageView iconView;
  /**
   * Created only when a browser package has been chosen; onDestroy unbinds only when this is
   * non-null.
   */
  private CustomTabsServiceConnection serviceConnection;

  // utils to manage the record
  DataStore recordStore;
  /**
   * Null when detailKey matches no record; onCreate then closes the screen before any method that
   * reads record can run.
   */
  FullRecord record;
  // fields
  RecyclerView recyclerView;
  /**
   * Wraps fieldItems itself, so the list is changed in place and then announced with
   * notifyDataSetChanged.
   */
  ViewRecordAdapter adapter;
  FloatingActionButton fabButton;
  /**
   * Uid of the displayed record, taken from the launch extras or, after recreation, from the state
   * saved in onSaveInstanceState.
   */
  String detailKey;
  String fieldLabel = null;
  String searchText = "";
  String filterText = "";
  /**
   * Set to this activity in onCreate; CustomTabsNavigationCallback casts it to Activity.
   */
  public Context context;
  boolean hasChanges = false;
  boolean loading = false;
  boolean showHeaders = true;
  /**
   * One EntryOptions for each record field 1 to 8, with blank ones removed, so a row's adapter
   * position does not always equal its field number.
   */
  List<EntryOptions> fieldItems = new ArrayList<EntryOptions>();
  /**
   * Set and cleared by the ServiceConnectionCallback methods below once the bind started in
   * onCreate connects or drops.
   */
  public CustomTabsClient customTabsClient;
  public CustomTabsSession customTabsSession;
  /**
   * Raw values 1 and 2 of the record, refreshed on every populateFields call.
   */
  public String userName;
  public String password;
  /**
   * When no client is connected yet, this holds only whether the bind call succeeded; otherwise it
   * holds the result of warmup.
   */
  public boolean warmedUp = false;
  private PasswordEntry recordType = null;


  //#region service management

  @Override
  public final void onServiceConnected(CustomTabsClient client) {
    customTabsClient = client;
  }

  @Override
  public final void onServiceDisconnected() {
    customTabsClient = null;
  }

  //#endregion
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The settings screen also uses request code 22, so its results reach this branch when they
    // match these codes.
    if (requestCode == 22 && resultCode == EditRecordActivity.RESULT_SAVED) {
      // The steps run in creation order: the reload gives a fresh record and type, fillFields
      // rebuilds all eight rows, and populateFields then fills and prunes them.
      loadRecord();
      updateLabels();
      fillFields(recordType);
      populateFields();
      adapter.notifyDataSetChanged();
      // rinfresca pagina genitori
      FingerprintSessionManager.getSessionManager().reloadAllAndClearSelections();
    } else if (requestCode == 22 && resultCode == EditRecordActivity.RESULT_FAILED) {
      // record not edited
      UiHelper.showMessage(this, "Erroe aggiornamento Record");
    } else if (requestCode == 8) {
      // Codes 155 to 158 from InAppActivity are passed back to this screen's caller with an empty
      // intent, and the screen closes. Any other code on request 8 is ignored.
      final Intent localIntent = new Intent();
      if (resultCode == 156) {
        setResult(156, localIntent);
        finish();
      } else if (resultCode == 157) {
        setResult(157, localIntent);
        finish();
      } else if (resultCode == 155) {
        setResult(155, localIntent);
        finish();
      } else if (resultCode == 158) {
        setResult(158, localIntent);
        finish();
      }
    }

  }

  @Override
  public void onBackPressed() {
    // The key lists are reloaded before the default back handling finishes the activity.
    FingerprintSessionManager.getSessionManager().reloadKeyLists();
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.fabButton) {
      // The editor opens in edit mode for this record's uid. A RESULT_SAVED reply on request 22
      // then refreshes the screen.
      final Intent intent = new Intent(context, EditRecordActivity.class);
      intent.putExtra("modeCreate", false);
      intent.putExtra("modeClona", false);
      intent.putExtra("detail", record.getUid());
      startActivityForResult(intent, 22);
    } else {
      // The row's adapter position indexes fieldItems directly, which holds because the adapter
      // shows that same list.
      int itemPosition = recyclerView.getChildAdapterPosition(v);
      final EntryOptions entry = fieldItems.get(itemPosition);
      PopupMenu popupMenu = new PopupMenu(this, v);
      popupMenu.getMenuInflater().inflate(R.menu.popup_list_viewrecord, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          if (item.getItemId() == R.id.action_copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // hint holds the field's raw value, set in populateFields, so this copies the stored
            // value and not the label.
            ClipData clip = ClipData.newPlainText("passsword", entry.hint);
            clipboard.setPrimaryClip(clip);
          }
          return true;
        }

      });
      popupMenu.show();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // gestisce eventuale avvio con user e password
    Bundle b = getExtrasOrDefault();
    if (b != null) {
      final String user = b.getString("utente");
      if (user != null) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("user", user);
        clipboard.setPrimaryClip(clip);
        UiHelper.showCustomToast(this, getResources().getString(R.string.msg_past_title), getResources().getString(R.string.msg_past_user), "");
      }
      final String psw = b.getString("password");
      if (psw != null) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("passsword", psw);
        clipboard.setPrimaryClip(clip);
        UiHelper.showCustomToast(this, getResources().getString(R.string.msg_past_title), getResources().getString(R.string.msg_past_password), "");
      }
      // A launch that only copies credentials never sets a layout or loads a record.
      if (user != null || psw != null) {
        finish();
        return;
      }
    }
    if (savedInstanceState != null) {
      detailKey = savedInstanceState.getString("detail");
    } else {
      // On a fresh start the record uid comes from the launch extras.
      detailKey = (String) getExtrasOrDefault().get("detail");
    }
    context = this;
    setContentView(R.layout.activity_view_record);
	  setToolbar(getString(R.string.title_activity_view_record), getString(R.string.subtitle_activity_view));
    fabButton = (FloatingActionButton) findViewById(R.id.fabButton);
    fabButton.setOnClickListener(this);
    iconView = (ImageView) findViewById(R.id.detlist_first_item_icon_id);
    descriptionView = (TextView) findViewById(R.id.description2);
    dateView = (TextView) findViewById(R.id.date2);
	  recyclerView = (RecyclerView) findViewById(R.id.list_record_view);
    typeView = (TextView) findViewById(R.id.tipi);
    categoryView = (TextView) findViewById(R.id.categorie);
    loadRecord();
    // A record that no longer exists (removed elsewhere) leaves nothing to show: the screen closes.
    if (record == null) {
      finish();
      return;
    }
    updateLabels();
    // fill all fields
    fillFields(recordType);
    populateFields();
    // attacco la lista
    recyclerView.setHasFixedSize(false);
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new ViewRecordAdapter(fieldItems, this);
    recyclerView.setAdapter(adapter);
    // Warm up the chrome intent service
    boolean bound = false;
    // On a fresh instance the client is null here, because binding is asynchronous and
    // onServiceConnected has not run yet.
    if (customTabsClient == null) {
      // the package is looked up once and cached
      if (CustomTabsHelper.sPackageNameToUse == null) {
        PackageManager pm = getPackageManager();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
        String defaultViewHandlerPackageName = null;
        if (defaultViewHandlerInfo != null) {
          defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        // A browser counts as supporting custom tabs when its package also resolves the custom
        // tabs service action.
        for (ResolveInfo info : resolvedActivityList) {
          Intent serviceIntent = new Intent();
          serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
          serviceIntent.setPackage(info.activityInfo.packageName);
          if (pm.resolveService(serviceIntent, 0) != null) {
            packagesSupportingCustomTabs.add(info.activityInfo.packageName);
          }
        }
        // cached result
        if (packagesSupportingCustomTabs.isEmpty()) {
          CustomTabsHelper.sPackageNameToUse = null;
        } else if (packagesSupportingCustomTabs.size() == 1) {
          CustomTabsHelper.sPackageNameToUse = packagesSupportingCustomTabs.get(0);
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName) && !CustomTabsHelper.hasSpecializedHandlerIntents(this, activityIntent) && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
          CustomTabsHelper.sPackageNameToUse = defaultViewHandlerPackageName;
        } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
          CustomTabsHelper.sPackageNameToUse = "com.android.chrome";
        } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
          CustomTabsHelper.sPackageNameToUse = "com.chrome.beta";
        } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
          CustomTabsHelper.sPackageNameToUse = "com.chrome.dev";
        } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
          CustomTabsHelper.sPackageNameToUse = "com.google.android.apps.chrome";
        }
      }
      String preferredPackage = CustomTabsHelper.sPackageNameToUse;
      // With no package chosen, nothing is bound and warmedUp ends up false.
      if ((preferredPackage) == null) {
        bound = false;
      } else {
        serviceConnection = new ServiceConnection(this);
        bound = CustomTabsClient.bindCustomTabsService(this, preferredPackage, serviceConnection);
      }
    }
    warmedUp = customTabsClient == null ? bound : customTabsClient.warmup(0L);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.viewrecord, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    if (serviceConnection != null) {
      // Unbinding drops the connection, and both tab references are cleared so the destroyed
      // activity keeps nothing stale.
      unbindService(serviceConnection);
      customTabsClient = null;
      customTabsSession = null;
    }
    super.onDestroy();
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean result = true;

    if (id == R.id.action_settings) {
      final Intent intent = new Intent(ViewRecordActivity.this, SettingsActivity.class);
      startActivityForResult(intent, 22);
    } else if (id == R.id.action_clona) {
      // Only the sync header and the total record count decide which screen the clone action
      // opens.
      BackupHeader tHeader = recordStore.getSyncro();
      // Cloning goes straight to the editor in either case: the sync header is edited, new,
      // deleted or last-updated, or fewer than 100 records exist. Otherwise InAppActivity opens, and
      // its result returns through request code 8.
      boolean showInApp = tHeader.isEdited() || tHeader.isNew() || tHeader.isDeleted() || tHeader.isLastUpdated() ||
      recordStore.getTotRecords() < 100;
      if (showInApp) {
        final Intent intent = new Intent(context, EditRecordActivity.class);
        intent.putExtra("modeClona", true);
        intent.putExtra("modeCreate", true);
        intent.putExtra("detail", record.getUid());
        startActivityForResult(intent, 22);
      } else {
        final Intent intent = new Intent(context, InAppActivity.class);
        startActivityForResult(intent, 8);
      }
    } else if (id == R.id.action_delete_record) {
      // The dialog names the record by its value1 text.
      UiHelper.showConfirmDialog(this, getString(R.string.qmsg_delete_item, record.value1.value), new UiHelper.ButtonCallback() {
        @Override
        public boolean onResult(Object value) {
          int dResult = (Integer) value;
          // Only the positive button acts. The caller gets RESULT_DELETED when deleteRecord
          // succeeds and RESULT_NOT_DELETED otherwise; the screen closes either way.
          if (dResult == DialogInterface.BUTTON_POSITIVE) {
            if (recordStore.deleteRecord(record)) {
              setResult(RESULT_DELETED);
              // rinfresca pagina genitori
              FingerprintSessionManager.getSessionManager().reloadAllAndClearSelections();
            } else {
              setResult(RESULT_NOT_DELETED);
            }
            finish();
          }
          return true;
        }
      });
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }


  private void fillFields(PasswordEntry tp) {
    if (tp != null) {
      iconView.setImageResource(IconIds.getIconResourceId(tp.iconId));
      fieldItems.clear();
      // The loop builds fields 1 to 8 as rows 0 to 7. Field i checks mask flag i + 1, so field 1
      // reads flag 2 and field 8 reads flag 9. A null type leaves the list and the icon unchanged.
      for (int i = 1; i < 9; i++) {
        EntryOptions item = new EntryOptions();
        item.title = tp.getFieldValue(i);
        item.checked = BitFlags.hasFlag(tp.mask, i + 1);
        fieldItems.add(item);
      }
    }
  }


  private void loadRecord() {
    // The type is cleared first, so if the record is not found, fillFields later receives null and
    // does nothing.
    recordType = null;
    recordStore = FingerprintSessionManager.getSessionManager().openDatabase();
    record = recordStore.findRecord(detailKey);
    if (record != null) {
      // This runs on every load, including each reload after an edit, not only when the screen
      // first opens.
      recordStore.updateCounterViewRecord(record);
      // load the type
      PasswordEntry tipo = recordStore.findTypeByUid(record.typeUid);
      if (tipo == null) {
        // A missing type is built from its uid, so a found record always ends up with a non-null
        // recordType.
        tipo = PasswordEntry.create(record.typeUid);
      }
      if (!record.hasCustomField) {
        recordType = tipo;
      } else {
        // record con field personalizzato
        PasswordEntry customType = recordStore.findCustomTypeByUid(record.customTypeUid);
        if (customType == null) {
          // When a custom type is missing, the record falls back to its base type and the
          // in-memory flag is cleared to match.
          record.hasCustomField = false;
          recordType = tipo;
        } else {
          recordType = customType;
        }
      }
    }
  }


  private void populateFields() {
    // Raw value 0 is the description and raw value 9 is the modification date. Values 1 to 8 map
    // to the eight rows.
    descriptionView.setText(record.getRawValue(0));
    dateView.setText(getString(R.string.ultima_modifica) + ": " + record.getRawValue(9));
    userName = record.getRawValue(1);
    password = record.getRawValue(2);
    // This expects fieldItems to hold exactly eight rows, as built by fillFields, because it reads
    // rows 0 to 7.
    for (int i = 1; i < 9; i++) {
      EntryOptions option = fieldItems.get(i - 1);
      // Here enabled marks a value that is present but blank. For example, "" or "  " sets it to
      // true, while null or "abc" leaves it false, so null fields stay in the list with a null
      // hint.
      if (record.getRawValue(i) != null && record.getRawValue(i).trim().length() == 0) {
        option.enabled = true;
      } else {
        option.enabled = false;
      }
      option.hint = record.getRawValue(i);
    }
    // rimuove i non utilizzati
    for (int i = 9; i > 1; i--) {
      // The loop runs backwards, from row 7 down to row 0, so removing a row does not shift the
      // indices still to be checked.
      if (fieldItems.get(i - 2).enabled) {
        fieldItems.remove(i - 2);
      }
    }

  }


  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Only the uid is saved; onCreate reloads everything else from the database.
    savedInstanceState.putString("detail", detailKey);

  }


  private void updateLabels() {
    String categoria = getString(R.string.Unfiled);
    // An empty or null category uid, or a lookup that finds nothing, shows the Unfiled label.
    if (record.categoryUid != null && record.categoryUid.length() > 0) {
      PasswordRecord category = recordStore.findCategoryByUid(record.categoryUid);
      if (category != null)
        categoria = category.name.value;
    }
    categoryView.setText(getString(R.string.categoriaLabel) + ": " + categoria);
    String tipo = getString(R.string.Unfiled);
    if (record.typeUid != null && record.typeUid.length() > 0) {
      // The label uses the base typeUid even when the record uses a custom type, and it falls back
      // to Unfiled in the same way as the category.
      PasswordEntry type = recordStore.findTypeByUid(record.typeUid);
      if (type != null)
        tipo = type.name.value;
    }
    typeView.setText(getString(R.string.tipoLabel) + ": " + tipo);
  }

}
