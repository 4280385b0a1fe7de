/*
 * Tabbed home screen hosting PreviewActivity and PreferencesActivity, with the first tab selected.
 * On resume it may show two dialogs. A not-installed notice appears only after a fresh creation,
 * while the showWarning preference is on and no widget is installed. A changelog appears once per
 * version code, recorded in preferences. onCreateDialog builds either one from a layout.
 */
package uk.org.dranotro.battery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

public class MainActivity extends TabActivity {
	
	/**
	 * Preference key holding the version code at which the changelog was last shown.
	 */
	private static final String CHANGELOG_SHOWN_AT_REVISION = "changelogShownAtRevision";

	private static final int DIALOG_NOT_INSTALLED = 0;
	private static final int DIALOG_CHANGELOG = 1;

	private boolean mInitialCreate;
	private boolean showWarning;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    
	    Resources res = getResources(); // Resource object to get Drawables
	    TabHost tabHost = getTabHost();  // The activity TabHost
	    TabHost.TabSpec spec;  // Reusable TabSpec for each tab
	    Intent intent;  // Reusable Intent for each tab

	    // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent().setClass(this, PreviewActivity.class);

	    // Initialize a TabSpec for each tab and add it to the TabHost
	    spec = tabHost.newTabSpec("stats").setIndicator("Details",
	                      res.getDrawable(R.drawable.tabicon_preview))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	    

	    // Do the same for the other tabs
	    intent = new Intent().setClass(this, PreferencesActivity.class);
	    spec = tabHost.newTabSpec("preferences").setIndicator("Preferences",
	                      res.getDrawable(R.drawable.tabicon_prefs))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	    
	    tabHost.setCurrentTab(0);
	    
	    // A null bundle means a fresh start rather than a restore, for example after rotation, so
	    // a restored activity does not show the warning again.
	    mInitialCreate = savedInstanceState == null;
	}
	
	@Override
	protected void onResume() {
		Log.d(Constants.TAG, "MainACtivity onResume");
		super.onResume();
		
		Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showWarning = prefs.getBoolean( "showWarning", true);
        
		if(mInitialCreate && showWarning && (WidgetUpdater.isWidgetInstalled(context) == false)) {
			showDialog(DIALOG_NOT_INSTALLED);
			// Cleared so later resumes of the same instance do not repeat the notice.
			mInitialCreate = false;
		}
		
		int currentVersion = getVersionCode(context);
		// A fresh install reads -1 and sees the changelog. Example: stored 3 and current 4 show it
		// and store 4. If getVersionCode fails it returns -1, and -1 < -1 is false, so nothing is
		// shown.
		if(prefs.getInt(CHANGELOG_SHOWN_AT_REVISION, -1) < currentVersion) {
			showDialog(DIALOG_CHANGELOG);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CHANGELOG_SHOWN_AT_REVISION, currentVersion);
			// commit writes synchronously, so the new version is saved before resume continues.
			editor.commit();
		}
	}
	
    private int getVersionCode(Context context) {
    	String packageName = context.getPackageName();
    	PackageManager packageManager = context.getPackageManager();
    	int currentVersion = -1;
		try {
			// Flags 0 ask only for basic package info, which includes versionCode.
			currentVersion = packageManager.getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			FlurryWrapper.onError("failed to get version", e.getMessage(), e.getClass()
					.getCanonicalName());
		}
		return currentVersion;
	}

	@Override
	protected void onPause() {
        // Removing, not just dismissing, drops the managed dialog, so the next showDialog builds
        // it again through onCreateDialog.
        removeDialog(DIALOG_NOT_INSTALLED);
		super.onPause();
	}
	
    @Override
	protected Dialog onCreateDialog(int id) {
       	AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
       	LayoutInflater inf = LayoutInflater.from(getApplicationContext());
       	
       	int layoutId;
       	// Any id other than DIALOG_NOT_INSTALLED builds the changelog.
       	if(id == DIALOG_NOT_INSTALLED) {
       		b.setTitle("Widget not installed");
       		layoutId = R.layout.not_installed;
       	} else {
       		b.setTitle("What's new");
       		layoutId = R.layout.changelog;
       		b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removed rather than dismissed so the managed dialog is dropped and built
					// anew next time.
					removeDialog(DIALOG_CHANGELOG);
				}
			});
       	}
       	// With a null root, the layout is inflated without a parent and the dialog places it.
       	View v = inf.inflate(layoutId, null);
       	b.setView(v);
       	return b.create();
	}
	
}
