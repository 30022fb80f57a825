/*
 * Lists records in a RecyclerView, filtered by a category spinner and a type spinner, with a
 * search box that narrows the current list by name. Each spinner listener turns the chosen label
 * into a uid in categoryuid or typeuid, refreshes the other spinner's counts for that uid, and
 * reloads listaRec from the database with both uids. loadHistory then filters listaRec in memory
 * without touching the database. onCreateView fills both spinners and builds detailListHelper
 * before onViewCreated loads the unfiltered list, and the two inizializzazione flags make each
 * listener skip its first callback. Selection callbacks toggle the delete and clear menu items,
 * and the floating button opens either the record editor or the purchase screen.
 */
package it.pelnovex.passwordid.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.pelnovex.common.gui.UiHelper;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.EditRecordActivity;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.adapter.SelectionCallback;
import it.pelnovex.passwordid.adapter.IconSpinnerAdapter;
import it.pelnovex.passwordid.adapter.TypeSpinnerAdapter;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.helpers.RecordNameComparator;
import it.pelnovex.passwordid.helpers.RecordsRecyclerHelper;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public final class RecordListFragment extends BaseFragment
		implements View.OnClickListener,
		SelectionCallback
{
	/**
	 * Set by the constructor and cleared in onDetach, so getInstance returns null before a
	 * fragment exists or after it detaches.
	 */
	private static RecordListFragment instance = null;
	private RecordsRecyclerHelper detailListHelper;
	String filtro;
	private DataStore database;
	private Spinner listaCategoria;
	private Spinner listaTipo;
	/**
	 * categoryuid and typeuid hold the current filters: null means ALL, "" means Unfiled, and any
	 * other value is a uid or "ERRORE".
	 */
	String categoryuid = "";
	String typeuid = "";
	boolean selecteditems = false;
	/**
	 * Stays true until the matching spinner's first selection callback, which only records the
	 * uid; onCreateView resets both flags to true.
	 */
	private boolean inizializzazioneCategorie =true;
	private boolean inizializzazioneTipi = true;
	/**
	 * Holds the records of the current category and type filter. loadHistory searches within it
	 * and onClick counts it, so both need loadLista to have run first.
	 */
	private List<FieldGroup> listaRec = null;
	private SearchView searchView;
	private Menu menu;
	private ArrayAdapter<String> spinner_adapter_categorie = null;
	private ArrayAdapter<String> spinner_adapter_tipi = null;
	Activity activity;


	public RecordListFragment()
	{
		instance = this;
	}

	/**
	 * Called on every query change. It builds a fresh list, so the in-place sort in
	 * reloadAllfiltered never reorders listaRec itself.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadHistory(String query) {

		List<FieldGroup> foundList = new ArrayList<FieldGroup>();
		for (int j=0;j< listaRec.size();j++)
		{
			// This is a case-insensitive substring match on first.value over listaRec only, so a
			// search narrows the current category and type filter. An empty query matches every
			// record.
			if ( listaRec.get(j).first.value.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())))
				foundList.add(listaRec.get(j));
		}
		reloadAllfiltered(foundList);
	}
	/**
	 * Before onCreateOptionsMenu has stored menu, only the flag changes. onCreateOptionsMenu shows
	 * the items later if getItemCount is above zero.
	 */
	public void onOnSelectedItems()
	{
		if ( menu != null )
		{
			menu.findItem(R.id.action_delete_record).setVisible(true);
			menu.findItem(R.id.acion_clear_selected).setVisible(true);
		}
		selecteditems = true;
	}
	/**
	 * Hides the delete and clear items, skipping any that the current menu lacks, and then clears
	 * the flag.
	 */
	public void onUnSelectedItems()
	{
		if ( menu != null )
		{
			MenuItem item = menu.findItem(R.id.action_delete_record);
			if (item  != null )
				item.setVisible(false);
			item =  menu.findItem(R.id.acion_clear_selected);
			if (item  != null )
				item.setVisible(false);
		}
		selecteditems = false;
	}
	public boolean isSelecteditems() { return selecteditems; }

	public void onRecordChanged()
	{
	}

	public static RecordListFragment getInstance()
	{
		return instance;
	}

	public void annullaListenerCombo()
	{
		annullaListenerComboCategorie();
		annullaListenerComboTipi();

	}

	public void settaListenerCombo()
	{
		settaListenerComboCategorie();
		settaListenerComboTipi();
	}
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment RecordsFragment.
	 */
	public static RecordListFragment newInstance()
	{
		RecordListFragment fragment = new RecordListFragment();
		return fragment;
	}

	private void doDelete()
	{
		// Asks for confirmation, with getItemCount in the message. Only the positive button
		// deletes, and the menu reset and session reload follow only when deleteSelectedRecords
		// reports success. The callback returns true for any button.
		UiHelper.showConfirmDialog(activity,
				activity.getString(R.string.qmsg_delete_selecteditems, detailListHelper.getItemCount()),
				new UiHelper.ButtonCallback() {
					public boolean onResult(Object which) {
						int button = (int) which;
						if (button == DialogInterface.BUTTON_POSITIVE) {
							if (detailListHelper.deleteSelectedRecords()) {
								onUnSelectedItems();
								/** ricarica combo e lista */
								FingerprintSessionManager.getSessionManager().reloadAllAndClearSelections();
							}
						}
						return true;
					}
				}
		);
	}

	private void search()
	{
	}

	/**
	 * Refills the existing type adapter in place with counts limited to categoryuid, so
	 * caricaComboTipi must have created the adapter first.
	 */
	private void ricaricaComboTipi()
	{
		List<String> listaTipi = database.getAllActiveTypesCount(getString(R.string.Unfiled), getString(R.string.ALL), categoryuid);
		spinner_adapter_tipi.clear();
		spinner_adapter_tipi.addAll(listaTipi);
		spinner_adapter_tipi.notifyDataSetChanged();
	}

	/**
	 * Same as ricaricaComboTipi, but refills the category adapter with counts limited to typeuid;
	 * caricaComboCategorie must have run first.
	 */
	private void ricaricaComboCategorie()
	{
		List<String> listaCategorie= database.getAllActiveCategoriesCountByType(getString(R.string.Unfiled),getString(R.string.ALL),typeuid);
		spinner_adapter_categorie.clear();
		spinner_adapter_categorie.addAll(listaCategorie);
		spinner_adapter_categorie.notifyDataSetChanged();
	}

	private void settaListenerComboTipi()
	{
		listaTipo.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {

				// Collapsing the search box on a real change matches the reload below, which
				// replaces any list that a search had narrowed.
				if ( searchView != null )
				{
					if (!inizializzazioneTipi) {
						searchView.onActionViewCollapsed();
						activity.invalidateOptionsMenu();
					}
				}

				// Drops the count suffix at the last " (", so "Card (old) (2)" becomes "Card
				// (old)". An index of 0 or -1 leaves the label unchanged.
				String typeitem = parent.getItemAtPosition(position).toString();
				int indice= typeitem.lastIndexOf(" (");
				if (indice > 0) {
					typeitem = typeitem.substring(0, indice);
				}
				FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
				// ALL maps to a null uid, which means no type filter. Unfiled maps to "", and a
				// name that is not found maps to "ERRORE". This keeps the three cases distinct
				// when passed to getAllActiveRecordsMini.
				if (typeitem.compareTo(getString(R.string.ALL)) == 0)
				{
					typeuid = null;
				}
				else if (typeitem.compareTo(getString(R.string.Unfiled)) == 0)
				{
					typeuid = "";
				}
				else
				{
					PasswordEntry passwordEntry = sessionManager.openDatabase().findTypeByName(typeitem);
					if (passwordEntry != null)
						typeuid = passwordEntry.uid;
					else
					{ typeuid = "ERRORE"; }
				}
				// The first callback after the flag is set only records the uid. Later callbacks
				// refresh the category counts for the new type and reload the list with both uids.
				if (inizializzazioneTipi) {
					inizializzazioneTipi = false;
				}
				else
				{
					ricaricaComboCategorie();
					listaRec = sessionManager.openDatabase().getAllActiveRecordsMini(categoryuid, typeuid);
					detailListHelper.clear();
					detailListHelper.setRecords(listaRec);
				}
			}
			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {}
		});
	}

	private void settaListenerComboCategorie()
	{
		listaCategoria.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				if ( searchView != null )
				{
					if ( !inizializzazioneCategorie) {
						searchView.onActionViewCollapsed();
						activity.invalidateOptionsMenu();
					}
				}
				String categoryitem = parent.getItemAtPosition(position).toString();
				int indice= categoryitem.lastIndexOf(" (");
				if (indice > 0) {
					categoryitem = categoryitem.substring(0, indice);
				}
				FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
				if (categoryitem.compareTo(getString(R.string.ALL)) == 0)
				{
					categoryuid = null;
				}
				else if (categoryitem.compareTo(getString(R.string.Unfiled)) == 0)
				{
					categoryuid = "";
				}
				else
				{
					PasswordRecord passwordRecord = sessionManager.openDatabase().findCategoryByName(categoryitem);
					if (passwordRecord != null)
						categoryuid = passwordRecord.uid;
					else
					{ categoryuid = "ERRORE"; }
				}
				// Mirrors the type listener: a later selection refreshes the type counts for the
				// new category before reloading the list.
				if (inizializzazioneCategorie ) {
					inizializzazioneCategorie = false;
				}
				else
				{
					ricaricaComboTipi();
					listaRec = sessionManager.openDatabase().getAllActiveRecordsMini(categoryuid, typeuid);
					detailListHelper.clear();
					detailListHelper.setRecords(listaRec);
				}
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {}
		});
	}

	/**
	 * With the listener removed, code can change this spinner's adapter or selection without
	 * triggering a list reload.
	 */
	private void annullaListenerComboCategorie()
	{
		listaCategoria.setOnItemSelectedListener(null);
	}

	private void annullaListenerComboTipi()
	{
		listaTipo.setOnItemSelectedListener(null);
	}


	private void caricaComboTipi()
	{
		// Passing null as the category uid asks for type counts over every category, the same as
		// the ALL filter.
		List<String> listaTipi = database.getAllActiveTypesCount(getString(R.string.Unfiled), getString(R.string.ALL), null);
		spinner_adapter_tipi = new IconSpinnerAdapter(activity, new ArrayList<String>(listaTipi) );
		listaTipo.setAdapter(spinner_adapter_tipi);
	}

	private void caricaComboCategorie()
	{
		List<String> listaCategorie= database.getAllActiveCategoriesCountByType(getString(R.string.Unfiled),getString(R.string.ALL),null);
		spinner_adapter_categorie = new TypeSpinnerAdapter( activity, new ArrayList<String>(listaCategorie) );
		listaCategoria.setAdapter(spinner_adapter_categorie);
	}

	/**
	 * Clears the helper's selection first, then hides the selection menu items.
	 */
	public void cancellaSelezioni() {
		detailListHelper.clearSelection();
		onUnSelectedItems();

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data );
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list_records, menu);
		// The menu is kept so the selection callbacks can show or hide items after it is built.
		this.menu = menu;
		updateMenu(menu);
		/** se ci sono selezioni attive */
		if ( detailListHelper != null )
		{
			if ( detailListHelper.getItemCount() > 0)
				onOnSelectedItems();
		}
		SearchManager sm = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The action view must be the support SearchView, or this cast throws.
		searchView = (android.support.v7.widget.SearchView ) searchItem.getActionView();
		searchView.setSearchableInfo(sm.getSearchableInfo(activity.getComponentName()));
		searchView.setFitsSystemWindows(true);// Per far scendere la view sotto la Action bar
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText)
			{
				// Each keystroke refilters listaRec, so clearing the box shows the whole current
				// list again.
				loadHistory(newText);
				return true;
			}

			public boolean onQueryTextSubmit(String query)
			{
				/** Nascondo la tastiera */
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View v = activity.getCurrentFocus();
				if ( v != null )
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Submitting only hides the keyboard. Returning true stops the SearchView's
				// default handling of the query.
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		onRestoreCreateView(savedInstanceState);
		if (savedInstanceState != null) {
			if (FingerprintSessionManager.getSessionManager().password == "") {
				FingerprintSessionManager.getSessionManager().password = savedInstanceState.getString("password");
			}
		}
		View view = inflater.inflate(R.layout.fragment_list_records, container, false);
		activity = (Activity) inflater.getContext();
		// The database is opened before the combos are filled, since caricaComboCategorie and
		// caricaComboTipi read from it.
		database = FingerprintSessionManager.getSessionManager().openDatabase();
		// These flags are reset on each new view, so the first selection callbacks of the fresh
		// spinners are skipped.
		inizializzazioneCategorie = true;
		inizializzazioneTipi = true;
		listaCategoria = (Spinner) view.findViewById(R.id.categorie);
		listaTipo = (Spinner) view.findViewById(R.id.tipi);
		caricaComboCategorie();
		caricaComboTipi();

		detailListHelper = new RecordsRecyclerHelper(activity, this);
		RecyclerView detailList = (RecyclerView) view.findViewById(R.id.detlist_list);
		detailListHelper.attachTo(detailList);
		registerForContextMenu(detailList);
		return view;
	}

	public void loadLista()
	{
			FingerprintSessionManager fss = FingerprintSessionManager.getSessionManager();
			// Loads every active record with no category or type filter. onViewCreated calls this
			// once detailListHelper exists.
			listaRec = fss.openDatabase().getAllActiveRecordsMini(null, null);
			detailListHelper.loadRecords(listaRec);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadLista();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		instance = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean onOptionsSelected = true;
		int id = item.getItemId();
		if (id == R.id.action_search)
		{
			search();

		}
		else if ( id == R.id.action_delete_record)
		{
			doDelete();
		}
		else if ( id == R.id.acion_clear_selected)
		{
			cancellaSelezioni();
		}
		else
		{ onOptionsSelected = super.onOptionsItemSelected(item); }
		return onOptionsSelected;
	}
	@Override
	public void onClick(View v)
	{
		if ( v.getId() == R.id.fabButton )
		{
			AppSession appSession = FingerprintSessionManager.getSessionManager();
			// listaRec is the current category and type selection, so the limit counts the records
			// under those filters, not necessarily every record.
			int recordsize = listaRec.size();
			boolean unlimited = (  appSession.hasSync
							|| appSession.hasPremium
							|| appSession.hasYearSubscription
							|| appSession.hasBackup
							|| recordsize<100 );
			// Any entitlement lifts the limit. Without one, 99 records still open the editor, and
			// 100 open the purchase screen.
			if (  unlimited )
			{
				Intent intent = new Intent(activity, EditRecordActivity.class);
				intent.putExtra("modeCreate", true);
				// The editor is started through the activity, so the result for request 22 or 8
				// goes to the activity's onActivityResult rather than this fragment's.
				activity.startActivityForResult(intent, 22);
			}
			else
			{
				Intent intent = new Intent(activity, InAppActivity.class);
				activity.startActivityForResult(intent, 8);
			}
		}
	}

	public void onCategoriaChanged()
	{

	}

	public void onTipoChanged()
	{

	}

	public void reloadAll() /** Ricarica tutto con filtri spenti */
	{
		// Both listeners are removed before the uids, combos and selections change, so none of
		// these steps runs the listener reloads. Nothing here sets them again; settaListenerCombo
		// does that.
		categoryuid = null;
		typeuid = null;
		annullaListenerCombo();
		ricaricaComboCategorie();
		ricaricaComboTipi();
		listaCategoria.setSelection(0);
		listaTipo.setSelection(0);
		FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
		// Shows every active record, loaded with loadRecords the same way loadLista does.
		listaRec = sessionManager.openDatabase().getAllActiveRecordsMini(null,null);
		detailListHelper.loadRecords(listaRec);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void reloadAllfiltered(List<FieldGroup> filtrati)
	{
		// Sorts the given list in place by name and hands that same list to both the helper and
		// the adapter. Any selection is cleared before the new items are shown.
		Collections.sort(filtrati, new RecordNameComparator(detailListHelper));
		detailListHelper.records = filtrati;
		detailListHelper.adapter.items = null;
		detailListHelper.adapter.clearSelection();
		detailListHelper.adapter.items = filtrati;
		detailListHelper.adapter.notifyDataSetChanged();
	}

	public void reloadLista()
	{
		// Reloads with the current uids, so the category and type filters stay in force.
		listaRec = FingerprintSessionManager.getSessionManager().openDatabase().getAllActiveRecordsMini(categoryuid, typeuid);
		detailListHelper.clear();
		detailListHelper.setRecords(listaRec);
	}
}
