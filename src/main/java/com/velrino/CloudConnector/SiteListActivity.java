/*
 * Lists the saved sites and manages them. Tapping a row makes that site the selected one and
 * finishes with RESULT_OK. Each row's button opens a context menu to edit the site (request code
 * 1) or to delete it after a confirmation dialog. Site creation runs under request code 0, started
 * from the options menu, from onCreate or from an imported configuration, and enrollment runs
 * under request code 2; onActivityResult refreshes the list or stores enrollment data according to
 * those codes. fetchCaCertOrEnroll fetches a missing CA certificate through the service, whose
 * answer arrives in onResult before enrollment starts, and every onPause saves all sites.
 */
package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

public class SiteListActivity extends CloudActivity
    implements View.OnClickListener,
    AdapterView.OnItemClickListener,
    MessageConstants,
    ServiceResponseListener
{
  // Currently selected site id.
  int selectedSite = -1;

  // Site to be deleted.
  int siteToDelete = -1;

  // Sites shown in the list.
  List sites;

  /**
   * Built in onCreate; notifyDataSetChanged is called on it after each change to the sites.
   */
  SiteListAdapter adapter;

  // Cloud configuration URI that addSite continues with once CONFIRM_IMPORT is confirmed.
  String pendingCloudUri;

  // Index of the imported site that CONFIRM_IMPORT names and selects.
  int importedSiteIndex = -1;

  /** Shows ListView if there is at least one site to display. */
  final void updateListVisibility()
  {
    final int siteCount = appManager.getSiteCount();
    if (siteCount > 0)
    {
      findViewById(R.id.listView_sites).setVisibility(View.VISIBLE);
    }
    else
    {
      findViewById(R.id.listView_sites).setVisibility(View.GONE);
    }
  }

  /** Finishes with an OK result. */
  final void finishWithResult()
  {
    setResult(RESULT_OK);
    finish();
  }

  /** Deletes a site and refreshes the list; finishes when no site is left. */
  final void deleteSite(int siteId)
  {
    // Removal may change which site is selected, so selectedSite and sites are reread before the
    // adapter is told to redraw.
    appManager.removeSite(siteId);
    selectedSite = appManager.getSelectedSite();
    sites = appManager.getSites();
    adapter.notifyDataSetChanged();
    updateListVisibility();
    if (appManager.getSiteCount() == 0)
    {
      finish();
    }
  }

  /** Adds the imported site: SiteCreateActivity verifies the pending URI, saves and selects it. */
  final void addSite()
  {
    Intent createSite = new Intent(SiteListActivity.this, SiteCreateActivity.class);
    createSite.putExtra("siteID", importedSiteIndex);
    createSite.putExtra("siteCreationURI", pendingCloudUri);
    // Cleared once it is handed to the intent, so the URI is passed on only once; the result
    // returns under request code 0, like a manual creation.
    pendingCloudUri = null;
    startActivityForResult(createSite, 0);
  }

  /** Creates and starts enrollment activity. */
  final void startEnrollment()
  {
    // Enroll
    Intent startEnroll = new Intent(this, EnrollActivity.class);
    // Expects the selected site to exist; each of the six values is cast to String and copied as
    // an extra under the same key.
    Map<String, Object> site = appManager.getSite(appManager.getSelectedSite());

    final String keys[] =
    {
        "uuid",
        "host",
        "port",
        "fingerprint",
        "cn",
        "cacert"
    };

    for (String key: keys)
    {
      startEnroll.putExtra(key, (String)site.get(key));
    }

    // The regkey extra is present but holds a null String.
    startEnroll.putExtra("regkey", (String)null);

    // Request code 2; onActivityResult stores the returned certuser and certnotafter values on the
    // selected site.
    startActivityForResult(startEnroll, 2);
  }

  /** Fetches the site's CA certificate first if it is missing, otherwise starts enrollment. */
  final void fetchCaCertOrEnroll()
  {
    Map<String, Object> site = appManager.getSite(appManager.getSelectedSite());

    // Only a null or empty cacert triggers the fetch; the service's answer comes back through
    // onResult, which then starts enrollment.
    if (Utils.isNullOrEmpty((String)site.get("cacert")))
    {
      Bundle request = new Bundle();
      request.putString("host", (String)site.get("host"));
      request.putString("port", (String)site.get("port"));
      // On a false return only a toast is shown and enrollment does not start.
      if (!startCommand(R.string.retrieving_certificate, R.string.verify_failed, 0, 6, true, request, false))
      {
        Toast.makeText(this, "Service is handling another request", Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      startEnrollment();
    }
  }

  @Override
  public final void onResult(int requestCode, int resultCode, boolean connectAfter, Bundle data)
  {
    super.onResult(requestCode, resultCode, connectAfter, data);

    // If CA cert has changed, then use it for enrollment
    Map<String, Object> site = appManager.getSite(appManager.getSelectedSite());

    final String fingerPrint = (String)site.get("fingerprint");
    final String commonName = (String)site.get("cn");
    final String fingerPrintNew = data.getString("fingerprint");
    final String commonNameNew = data.getString("cn");
    // The fetched certificate replaces the stored one only when both the fingerprint and the
    // common name match the site's stored values; for example, the same fingerprint with another
    // cn keeps the old cacert. Enrollment starts in either case.
    if (fingerPrint.equals(fingerPrintNew)
        && commonName.equals(commonNameNew))
    {
      site.put("cacert", data.getString("cacert"));
    }

    startEnrollment();
  }

  @Override
  public final void onNotify(int finalState, String finalMessage, String mdmConfig)
  {
    super.onNotify(finalState, finalMessage, mdmConfig);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Among non-OK results only request code 1 acts, redrawing the list because the edit screen
    // may have changed the site before returning.
    if (resultCode != RESULT_OK)
    {
      if (requestCode == 1)
      {
        // The site might have been modified.
        adapter.notifyDataSetChanged();
      }
    }
    else
    {
      switch (requestCode)
      {
      // The returned certuser also becomes the site's user, so the stored user follows the
      // enrollment result.
      case 2:
        // Enrollment finished
        final String certuser = Utils.getIntentString(data, "certuser");
        final String notAfter = Utils.getIntentString(data, "certnotafter");
        appManager.getSite(appManager.getSelectedSite()).put("certuser", certuser);
        appManager.getSite(appManager.getSelectedSite()).put("certnotafter", notAfter);
        appManager.getSite(appManager.getSelectedSite()).put("user", certuser);
        break;
      // Creation may have added a site, so the list is reread before the visibility check.
      case 0:
        sites = appManager.getSites();
        updateListVisibility();
        break;
      case 1:
        // When a site is changed the site's ListItem should be updated.
        adapter.notifyDataSetChanged();
        break;
      default:
        Logger.debug("Unknown request code " + requestCode);
        break;
      }
      
      // A newly created site also needs its list item.
      if (requestCode == 0)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /** Shows context menu for current site. */
  @Override
  public void onClick(View view)
  {
    final ListView list = (ListView)findViewById(R.id.listView_sites);
    // The clicked view is the button inside a row, so its parent is the row whose list position is
    // looked up.
    final int pos = list.getPositionForView((View)view.getParent());

    Logger.debug("open context menu for site " + pos);

    // The list is registered for a context menu only while showing it for the item's button.
    registerForContextMenu(list);
    // Passing the row makes the menu info an AdapterContextMenuInfo carrying that row's position,
    // which onContextItemSelected reads.
    list.showContextMenuForChild((View)view.getParent());
    unregisterForContextMenu(list);
  }

  // Context for SiteListView to edit or delete a site.
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    switch (item.getItemId())
    {
    case R.id.menu_item_edit:
      Intent editSite = new Intent(SiteListActivity.this, EditSiteActivity.class);
      // The row position is used directly as the site id, so list order has to match the
      // application manager's site order.
      editSite.putExtra("siteID", info.position);
      startActivityForResult(editSite, 1);
      return true;

    case R.id.menu_item_delete:
      // onSaveInstanceState keeps this value, so the dialog can still name the site after
      // recreation.
      siteToDelete = info.position;
      showDialog(DialogId.DELETE_SITE.code);
      return true;

    default:
      return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    final ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);

    appManager = (ApplicationManager)getApplication();
    sites = appManager.getSites();
    final int siteCount = appManager.getSiteCount();

    final Intent intent = getIntent();
    // siteID defaults to -1, which opens neither screen and only shows the list.
    final int selectedSiteId = intent.getIntExtra("siteID", -1);

    selectedSite = appManager.getSelectedSite();

    setContentView(R.layout.activity_site_list);
    // Restores the deletion target saved by onSaveInstanceState, so a delete dialog shown again
    // after recreation still names the site.
    if (savedInstanceState != null)
    {
      siteToDelete = savedInstanceState.getInt("toDeleteSite", -1);
    }

    ListView listView = (ListView)findViewById(R.id.listView_sites);

    adapter = new SiteListAdapter(this, SiteListActivity.this, this);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    updateListVisibility();

    // Certificate management is offered through the options menu instead of this button.
    findViewById(R.id.button_certificates).setEnabled(false);
    findViewById(R.id.button_certificates).setVisibility(View.GONE);

    // A siteID equal to the site count is the next free id and means a new site; with 3 sites, 3
    // creates a site, 0 to 2 edit one, and -1 only lists.
    if (selectedSiteId == siteCount)
    {
      // Create new site
      Intent createSite = new Intent(SiteListActivity.this, SiteCreateActivity.class);
      // The creation screen stays in this task, so its result comes back to this list, and is
      // kept out of recents.
      createSite.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      createSite.putExtra("siteID", selectedSiteId);
      createSite.putExtra("sitecreationtype", "manual");
      startActivityForResult(createSite, 0);
    }
    else if ((selectedSiteId >= 0) && (selectedSiteId < siteCount))
    {
      // Open to edit specific site
      Intent editSite = new Intent(this, EditSiteActivity.class);
      editSite.putExtra("siteID", selectedSiteId);
      startActivityForResult(editSite, 1);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.menu_title_site);
    menu.setHeaderIcon(R.drawable.icon);
    getMenuInflater().inflate(R.menu.menu_site, menu);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == DialogId.CONFIRM_IMPORT.code)
    {
      // Managed dialogs are built once per id with an empty message; onPrepareDialog fills in the
      // text before each showing, so it follows the current siteToDelete or importedSiteIndex.
      return new AlertDialog.Builder(this)
          .setMessage("")
          .setPositiveButton(R.string.button_ok, new ImportConfirmListener(SiteListActivity.this))
          .setNegativeButton(R.string.button_cancel, new ImportCancelListener(SiteListActivity.this))
          .create();
    }
    else if (id == DialogId.DELETE_SITE.code)
    {
      return new AlertDialog.Builder(this)
          .setMessage("")
          .setPositiveButton(R.string.button_ok, new DeleteConfirmListener(SiteListActivity.this))
          .setNegativeButton(R.string.button_cancel, new DeleteCancelListener(SiteListActivity.this))
          .create();
    }
    else
    {
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    menu.add(Menu.NONE, R.id.button_manage_certificates, Menu.NONE, R.string.label_manage_certificates)
    .setTitle(R.string.label_manage_certificates)
    .setTitleCondensed(getString(R.string.label_manage_certificates_short))
    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(Menu.NONE, R.id.button_create_site, Menu.NONE, R.string.action_create_site)
    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int pos, long siteId)
  {
    Logger.debug("user chose site to connect to site " + pos);
    // The row position becomes the selected site, and the application manager stores it before the
    // activity finishes with RESULT_OK.
    selectedSite = pos;
    appManager.setSelectedSite(selectedSite);
    adapter.notifyDataSetChanged();
    finishWithResult();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.button_create_site:
      // Create new site
      Intent createSite = new Intent(SiteListActivity.this, SiteCreateActivity.class);
      // Passing the site count follows the same rule as onCreate: the next free id means a new
      // site.
      createSite.putExtra("siteID", appManager.getSiteCount());
      createSite.putExtra("sitecreationtype", "manual");
      startActivityForResult(createSite, 0);
      return true;
    case R.id.button_manage_certificates:
      Intent installActivity = new Intent(SiteListActivity.this, CertificateListActivity.class);
      // Started without a result, so returning from it triggers none of the request-code handling.
      installActivity.putExtra("with_enroll", true);
      installActivity.putExtra("mode", "manage_mode");
      startActivity(installActivity);
      return true;

      // Action Bar UP button (look up top-left icon)
    case android.R.id.home:
      finish();
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause()
  {
    // Every departure, including back or up, reports RESULT_OK and persists all site changes, such
    // as enrollment data written into the site maps.
    setResult(RESULT_OK);
    appManager.saveAll();
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    if (id == DialogId.DELETE_SITE.code)
    {
      ((AlertDialog)dialog).setMessage(getString(R.string.msg_delete_site) + "\n"
          + (String)((Map)sites.get(siteToDelete)).get("name"));
    }
    else
    {
      if (id == DialogId.CONFIRM_IMPORT.code)
      {
        // The message is HTML: the configure text, the hint, a line break, the lead-in text and
        // the imported site's name in bold, rendered by Html.fromHtml.
        Map<String, Object> site = (Map<String, Object>)sites.get(importedSiteIndex);
        String hint = getString(R.string.msg_configure_site_hint);

        ((AlertDialog)dialog).setMessage(Html.fromHtml(getString(R.string.msg_configure_site) + " "
            + hint + ".<br/>" + getString(R.string.msg_configure_site_pre) + "<br/><b>"
            + (String)site.get("name") + "</b>"));
      }
      super.onPrepareDialog(id, dialog);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Checked on every resume, so coming back from another screen with an empty site list closes
    // this one.
    if (appManager.getSiteCount() == 0)
    {
      // Nothing to list without sites.
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Only the deletion target is saved; the selection is read again from the application manager
    // on recreation.
    outState.putInt("toDeleteSite", siteToDelete);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }
}
