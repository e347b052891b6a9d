/*
 * Drives the colour button's presets, its contrast slider, the info button's tips and the Settings
 * dialog on a main screen that previews a UVC camera. Presets and settings live in the ColorData
 * shared preferences, which prefs() reads. They reach the camera on its own thread, so every check
 * of a camera value follows Usb.drain. Settings opens on a long click of the info button and is
 * confirmed with its positive button.
 */
package com.lorvivio.mobilescopes;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.serenegiant.camera.UVCCameraHandler;
import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Colour presets and the contrast panel, info tips and Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The same preferences file the app writes presets and settings to, so a test can seed values
	 * before the screen starts and read saved ones afterwards.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ColorData", Context.MODE_PRIVATE);
	}

	/**
	 * Idling lets the dialog show before the latest one is taken from the shadow.
	 */
	static AlertDialog openSettings(final MainActivity activity) {
		activity.findViewById(R.id.info_button).performLongClick();
		Usb.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Contrast is applied on the camera thread, so the value is read only after draining that
	 * thread.
	 */
	private static int contrastAfterColourClick(final MainActivity activity) {
		activity.findViewById(R.id.color_button).performClick();
		final UVCCameraHandler camera = Usb.camera(activity);
		Usb.drain(camera);
		return camera.getValue(UVCCamera.PU_CONTRAST);
	}

	@Test
	public void colourClicksCyclePresetsThenReset() {
		// Seeded before the screen starts so that preset 2 reads 70.
		prefs().edit().putInt("SP_CONTRST2", 70).commit();
		final MainActivity activity = Usb.startPreviewing();
		final Button colour = activity.findViewById(R.id.color_button);
		// default 32: preset 1 falls back to +8, 2 is stored, 3 falls back to -5, the 4th press resets
		assertEquals(40, contrastAfterColourClick(activity));
		assertEquals("1", colour.getText().toString());
		// The confirm button shows while a preset is active, and hides again once the reset press
		// clears the button's label.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConfirm).getVisibility());
		assertEquals(70, contrastAfterColourClick(activity));
		assertEquals(27, contrastAfterColourClick(activity));
		assertEquals(32, contrastAfterColourClick(activity));
		assertEquals("", colour.getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnConfirm).getVisibility());

		// Cancel on an active preset puts contrast back to the default of 32.
		assertEquals(40, contrastAfterColourClick(activity));
		activity.findViewById(R.id.btnCancel).performClick();
		Usb.drain(Usb.camera(activity));
		assertEquals(32, Usb.camera(activity).getValue(UVCCamera.PU_CONTRAST));
	}

	@Test
	public void longClickOpensThePanelWhoseSliderSetsAndSavesContrast() {
		final MainActivity activity = Usb.startPreviewing();
		// With no preset chosen, the long click leaves the slider hidden. After two clicks select
		// preset 2, the long click opens the slider at 35 and names preset 2 on the save button.
		activity.findViewById(R.id.color_button).performLongClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sbarContrst).getVisibility());
		activity.findViewById(R.id.color_button).performClick();
		activity.findViewById(R.id.color_button).performClick();
		activity.findViewById(R.id.color_button).performLongClick();
		final SeekBar slider = activity.findViewById(R.id.sbarContrst);
		assertEquals(View.VISIBLE, slider.getVisibility());
		assertEquals(35, slider.getProgress());
		assertEquals("  Save to Preset 2  ", ((Button) activity.findViewById(R.id.btnConfirm)).getText().toString());

		// Moving the slider sets contrast on the camera at once; confirm then writes the value to
		// SP_CONTRST2 and hides the slider.
		slider.setProgress(77);
		Usb.drain(Usb.camera(activity));
		assertEquals(77, Usb.camera(activity).getValue(UVCCamera.PU_CONTRAST));
		activity.findViewById(R.id.btnConfirm).performClick();
		assertEquals(77, prefs().getInt("SP_CONTRST2", 0));
		assertEquals(View.INVISIBLE, slider.getVisibility());
	}

	/**
	 * Each info click shows one tip as a toast, so the text of the latest toast is the tip.
	 */
	private static String tip(final MainActivity activity) {
		activity.findViewById(R.id.info_button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void infoTipsCycleAndSkipCameraTipsWithoutACamera() {
		// Without a camera the cycle is only tips, upgrade, tips; the zoom and colour tips are
		// skipped.
		final MainActivity activity = Usb.start().get();
		final String zoom = activity.getString(R.string.info3_zoom), upgrade = activity.getString(R.string.info5_upgrade);
		final String first = activity.getString(R.string.info2_tips), colour = activity.getString(R.string.info6_color);
		assertEquals(first, tip(activity));
		assertEquals(upgrade, tip(activity));
		assertEquals(first, tip(activity));

		// A new start resets MainActivity's static flags. With a camera previewing, the cycle
		// grows to four tips before it returns to the first.
		final MainActivity previewing = Usb.startPreviewing();
		assertEquals(first, tip(previewing));
		assertEquals(zoom, tip(previewing));
		assertEquals(upgrade, tip(previewing));
		assertEquals(colour, tip(previewing));
		assertEquals(first, tip(previewing));

		final AlertDialog settings = openSettings(previewing);
		// With tool tips turned off in Settings, every click shows info1_tips instead of cycling.
		settings.findViewById(R.id.cb_tool_tips).performClick();
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.info1_tips), tip(previewing));
		assertEquals(activity.getString(R.string.info1_tips), tip(previewing));
	}

	@Test
	public void settingsAreSavedAppliedToTheCameraAndReadBack() {
		final MainActivity activity = Usb.startPreviewing();
		final UVCCameraHandler camera = Usb.camera(activity);
		AlertDialog settings = openSettings(activity);
		// The defaults are tips on and the disable button checked; resetting presets stores 37, 42
		// and 27 for presets 1 to 3.
		assertTrue(((CheckBox) settings.findViewById(R.id.cb_tool_tips)).isChecked());
		assertEquals(R.id.disable, ((RadioGroup) settings.findViewById(R.id.radioFreq)).getCheckedRadioButtonId());
		settings.findViewById(R.id.btn_reset_presets).performClick();
		Usb.drain(camera);
		assertEquals("Color Presets Reset Done", ShadowToast.getTextOfLatestToast());
		assertEquals(37, prefs().getInt("SP_CONTRST1", 0));
		assertEquals(42, prefs().getInt("SP_CONTRST2", 0));
		assertEquals(27, prefs().getInt("SP_CONTRST3", 0));

		settings.findViewById(R.id.cb_tool_tips).performClick();
		settings.findViewById(R.id.cb_date_time).performClick();
		((RadioGroup) settings.findViewById(R.id.radioFreq)).check(R.id.freq60);
		// The positive click's work runs on the main looper and sends the power-line frequency on
		// to the camera thread, so idle comes before drain.
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Usb.idle();
		Usb.drain(camera);
		assertFalse(prefs().getBoolean("SP_TIP", true));
		assertTrue(prefs().getBoolean("SP_SHOW_DATETIME", false));
		assertEquals(2, prefs().getInt("FREQ", 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textClockTime).getVisibility());
		// The 60 Hz choice is saved as FREQ 2 and reaches the camera device as the same value, 2.
		assertEquals(2, Usb.device(camera).getPowerlineFrequency());

		// A second start reads every setting back from the preferences; choosing 50 Hz there then
		// saves FREQ 1.
		settings = openSettings(Usb.start().get());
		assertFalse(((CheckBox) settings.findViewById(R.id.cb_tool_tips)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.cb_date_time)).isChecked());
		assertEquals(R.id.freq60, ((RadioGroup) settings.findViewById(R.id.radioFreq)).getCheckedRadioButtonId());
		((RadioGroup) settings.findViewById(R.id.radioFreq)).check(R.id.freq50);
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Usb.idle();
		assertEquals(1, prefs().getInt("FREQ", 0));
	}
}
