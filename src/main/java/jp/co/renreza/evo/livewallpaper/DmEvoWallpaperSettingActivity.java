/*
 * Shows the wallpaper's preference screen from R.xml.settings and handles two clickable entries.
 * One opens an about dialog; the other asks for confirmation and then deletes the saved DNA file
 * in the app's files directory. The static getters read the drawing speed and next-icon visibility
 * from default shared preferences, and the wallpaper engine calls them whenever settings change.
 */
package jp.co.renreza.evo.livewallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.File;

import jp.co.renreza.util.DmAboutDialog;
import jp.co.renreza.util.Log;

public class DmEvoWallpaperSettingActivity extends PreferenceActivity
						implements Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);	

		// listener for clear DNA File
		{
		    // The cast requires that both keys name PreferenceScreen entries in the settings XML.
		    PreferenceScreen screen =  (PreferenceScreen)findPreference(
		    		getString(R.string.setting_clear_dna_key));
			screen.setOnPreferenceClickListener(this);
		}
		
		// listener for About
		{
		    PreferenceScreen screen =  (PreferenceScreen)findPreference(
		    		getString(R.string.setting_about_key));
			screen.setOnPreferenceClickListener(this);
			
		}

	}

	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		// about
		String key = preference.getKey();
		// Keys are compared against string resources; any other preference falls through with no
		// action.
		if (getString(R.string.setting_about_key).equals(key)) {

			DmAboutDialog.show(
				DmEvoWallpaperSettingActivity.this,
				getString(R.string.about_dialog_acknowledgement_0) +
				getString(R.string.about_dialog_acknowledgement_1) +
				getString(R.string.about_dialog_acknowledgement_2) +
				getString(R.string.about_dialog_acknowledgement_3) +
				getString(R.string.about_dialog_acknowledgement_4),
				R.drawable.thumbnail);
		}
		// Clear DNA File
		else if (getString(R.string.setting_clear_dna_key).equals(key)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setting_clear_dna_title);
			builder.setMessage(R.string.setting_clear_dna_dialog_message);
			// Cancel does nothing beyond the dialog's own dismissal.
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Only the file named dna_file_name in the files directory is removed. The
						// result of delete is not checked, so the log line prints either way.
						String dnaFilePath = 
							getFilesDir().getAbsolutePath() + "/" + getString(R.string.dna_file_name);
						Log.d(Log.TAG, "dnaFilePath:"+dnaFilePath);
						
						try {
							File dnaFile = new File(dnaFilePath);
							if (dnaFile.exists()) {
								dnaFile.delete();
								Log.d(Log.TAG, "dnaFile cleared");
							}
						
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();

		}
		
		// Returning false leaves the click unhandled, so the default preference handling still
		// runs.
		return false;
	}


	public static int getDrawingSpeed(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 100 when unset, which the engine turns into a 0 ms interval.
		return pref.getInt(context.getString(R.string.setting_draw_speed_key), 100);
	}

	public static boolean getNextIconVisible(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so the next icon is allowed until the user turns it off.
		return pref.getBoolean(context.getString(R.string.setting_nexticon_visible_key), true);
	}


}
