/*
 * Opens the wallpaper settings screen under Robolectric, clicks its preferences and the buttons of
 * the dialogs they open, and checks the stored results through the activity's static getters and
 * the DNA file. click and press both idle the main looper, so each dialog is shown, or each
 * button's effect is done, before the test looks.
 */
package jp.co.renreza.evo.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DmEvoWallpaperSettingActivityTest {

	private final Locale mLocale = Locale.getDefault();
	private DmEvoWallpaperSettingActivity mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(DmEvoWallpaperSettingActivity.class);
	}

	@After
	public void tearDown() {
		// The about test switches the default locale to Japanese; restoring it keeps later tests
		// in the original locale.
		Locale.setDefault(mLocale);
	}

	private AlertDialog click(int keyId) {
		Preference pref = mActivity.findPreference(mActivity.getString(keyId));
		pref.performClick(mActivity.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		// Returns the dialog the click just opened, the latest one Robolectric recorded.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private SeekBar openDrawSpeed() {
		AlertDialog dialog = click(R.string.setting_draw_speed_key);
		// The dialog's custom view holds the SeekBar as its second child.
		return (SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
	}

	@Test
	public void drawSpeedDialogOpensAtStoredValueAndOkStoresIt() {
		SeekBar seekBar = openDrawSpeed();
		// 100 is the stored speed before any change.
		assertEquals(100, seekBar.getProgress());
		seekBar.setProgress(30);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(30, DmEvoWallpaperSettingActivity.getDrawingSpeed(mActivity));

		seekBar = openDrawSpeed();
		assertEquals(30, seekBar.getProgress());
		seekBar.setProgress(80);
		// Cancel discards the move to 80, so the stored value stays 30.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(30, DmEvoWallpaperSettingActivity.getDrawingSpeed(mActivity));
	}

	@Test
	public void nextIconCheckboxTurnsIconOff() {
		assertTrue(DmEvoWallpaperSettingActivity.getNextIconVisible(mActivity));
		// One click toggles the checkbox from its default of true.
		click(R.string.setting_nexticon_visible_key);
		assertFalse(DmEvoWallpaperSettingActivity.getNextIconVisible(mActivity));
	}

	@Test
	public void clearDnaDeletesFileOnlyOnOk() throws Exception {
		File dnaFile = new File(mActivity.getFilesDir(), mActivity.getString(R.string.dna_file_name));
		// createNewFile returns true only if the file did not exist yet, so the test starts from a
		// freshly made file.
		assertTrue(dnaFile.createNewFile());
		press(click(R.string.setting_clear_dna_key), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(dnaFile.exists());
		press(click(R.string.setting_clear_dna_key), DialogInterface.BUTTON_POSITIVE);
		assertFalse(dnaFile.exists());
	}

	@Test
	public void aboutShowsPackageVersionAcknowledgementsAndIcon() {
		AlertDialog dialog = click(R.string.setting_about_key);
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("jp.co.renreza.evo.livewallpaper"));
		assertTrue(message, message.contains("Version：1.0"));
		// Walks resource ids numerically, so it relies on acknowledgement_0 to acknowledgement_4
		// having consecutive ids.
		for (int id = R.string.about_dialog_acknowledgement_0; id <= R.string.about_dialog_acknowledgement_4; id++) {
			assertTrue(message, message.contains(mActivity.getString(id)));
		}
		assertEquals("About this application", shadowOf(dialog).getTitle().toString());
		assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());

		// A dialog built after the locale switch shows the Japanese title and version label.
		Locale.setDefault(Locale.JAPAN);
		dialog = click(R.string.setting_about_key);
		assertEquals("このアプリケーションについて", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("バージョン：1.0"));
	}
}
