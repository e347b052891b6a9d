/*
 * Runs the main screen of a USB (UVC) camera viewer. A USBMonitor listener reacts to attach,
 * connect, disconnect and detach events. It opens a camera handler that draws 640x480 frames into
 * a texture view, then shows controls for capture, recording, rotation, colour presets and digital
 * zoom. The listener callbacks and the lifecycle methods share flags such as usbReady,
 * usbAttached, galleryOpened and presetIndex, which decide whether a start reopens the camera and
 * whether a detach resets the screen. While no camera is open, the screen shows a connect image, a
 * banner ad and, on some detaches, an interstitial. Settings, contrast presets and rating flags
 * live in the private "ColorData" preferences.
 */
package com.lorvivio.mobilescopes;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.widget.UVCCameraTextureView;

import java.util.List;
import java.util.Locale;

/**
 * The Activity is the CameraDialog parent, so the device-picker dialog gets its USBMonitor from
 * getUSBMonitor and reports back through onDialogResult.
 */
public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent {
	
	//Common //
	private USBMonitor usbMonitor;
	/**
	 * Replaced by reopenCamera, released and nulled in onDestroy; onAttach, the ad callbacks and
	 * the settings dialog test it for null before use.
	 */
	private com.serenegiant.camera.UVCCameraHandler camera;
    private UVCCameraTextureView cameraView;
	private	ImageButton captureButton, galleryButton, rotateButton, upgradeButton, usbRefreshButton, infoButton, recordButton;
	private ImageView  frameImage, giftIcon;
	private Button colorButton;
	private TextClock clockText;
	private SharedPreferences prefs;
    private ToggleButton videoToggle;
	/**
	 * Static, so these flags outlive one activity instance within the process. usbAttached is set
	 * in onAttach and cleared in onDetach. galleryOpened is set when the gallery activity is
	 * launched, and onStart uses it to reopen the camera on return.
	 */
	private static boolean usbAttached = false, galleryOpened = false;
	/**
	 * The pending flags mark which action (gallery, capture or record) waits for the storage
	 * permission result with request code 1.
	 */
	private boolean pendingGallery = false, pendingCapture = false, pendingRecord = false, rotated = false, tipsEnabled = true, ratingDone = false;
	private Toast toast = null;
	/**
	 * infoStep walks the tip sequence 0..3. freqSetting is -1 for disabled, 1 for the freq50 radio
	 * and 2 for freq60. presetIndex is the current colour preset 1..3, with 0 meaning none.
	 */
	private int infoStep =0, contrastValue, freqSetting=-1, presetIndex = 0;
	/**
	 * Wraps the view's SurfaceTexture. showPreview releases the old one before it makes a new one,
	 * so each preview start holds one Surface.
	 */
	private Surface previewSurface;
    /**
     * Kept from onConnect so that reopenCamera can open a fresh handler on the same device without
     * a new permission round.
     */
    private USBMonitor.UsbControlBlock usbCtrlBlock;
    /**
     * Tracks whether the long-click toggle, showControls or hideControls last hid the main
     * buttons.
     */
    public boolean controlsHidden;
	private int zoomSteps = 10;
	/**
	 * Digital zoom factor, changed in steps of 0.1 by the volume keys and clamped to 0.8..3.9 in
	 * onKeyDown.
	 */
	private float zoomLevel = 1.0f;
	private TextView zoomText;
	/**
	 * wideScreen is computed once in setupAds from the display's height-to-width ratio. It picks
	 * the 16:9 or the 4:3 connect image.
	 */
	private boolean showDateTime = false, wideScreen;
	
	//Ads and Gesture//
	private AdView adView;
	private RelativeLayout adLayout;
	private InterstitialAd interstitialAd;
	private GestureDetector gestureDetector;
	private boolean adLoaded = false;
	/**
	 * Counts detaches 1, 2, 3 and back to 1. An interstitial is tried when it reads 2.
	 */
	private int adCycle = 1;
	
	//Color variables and ColorBar//
	private boolean adjustMode = false, adjusting = false;
	private Button confirmButton, cancelButton;
	private SeekBar contrastBar;
	private ImageView labelContrast, labelHue, labelGamma, labelSharp, labelSaturation, labelWhiteBalance;
	private TextView hueText, gammaText, sharpText, saturationText, whiteBalanceText;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = this.getSharedPreferences("ColorData", Context.MODE_PRIVATE);
		bindViews();
		resetUi();
		cameraView = findViewById(R.id.camera_view);
		// 4:3, matching the 640x480 size given to the handler here and in reopenCamera.
		cameraView.setAspectRatio(640 / 480.0f);
		// usbListener is a field initializer, so it already exists when the monitor is built here.
		usbMonitor = new USBMonitor(this, usbListener);
		camera = com.serenegiant.camera.UVCCameraHandler.createHandler(this, cameraView, 1, 640, 480, 1);
		setupAds();
		setupInterstitialAd();
		checkRating();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		usbMonitor.register();
		if	 (cameraView != null) cameraView.onResume();
		
		if (usbAttached){
			if (galleryOpened) {
				reopenCamera();
				galleryOpened = false;
			}
		}			
		else {frameImage.setImageResource(wideScreen? R.drawable.note_cnnt_16t9: R.drawable.note_cnnt_4t3);
			if (prefs.getBoolean("ShouldShow", false) && !ratingDone && (prefs.getInt("VerCode", 0) < 72))
				showGiftBlink();
		}
		// Reapplied on every start, so the view returns to the plain aspect scale with no zoom.
		updateTransform();
		// Settings are reloaded from preferences here, so unsaved changes made in the settings
		// dialog are dropped on the next start.
		tipsEnabled = prefs.getBoolean("SP_TIP", true);	
		showDateTime = prefs.getBoolean("SP_SHOW_DATETIME", false);	
		freqSetting = prefs.getInt("FREQ", -1);
	}
	
	@Override
	protected void onStop() {
		// The camera is closed inside the Runnable passed to queueEvent. resetUi hides the
		// camera-only controls, so the next start begins from the disconnected layout.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (camera != null) {camera.close();}
			}
		}, 0);
		if (cameraView != null)cameraView.onPause();
		resetUi();		
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (usbMonitor != null) {
			usbMonitor.destroy();
			usbMonitor = null;
		}
		cameraView = null;
		videoToggle = null;
		if (adView !=null) adView.destroy();
		super.onDestroy();
	}

	/**
	 * One listener serves every button and dispatches on the view id. Most cases act only while
	 * the handler reports an open camera.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			switch (view.getId()) {
				case R.id.video_rec_button:
					if (camera.isOpened()) {														
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (hasStoragePermission() && hasAudioPermission()) {
								// The record icon is swapped before the call, so the icon reflects
								// the state that startRecording or stopRecording is about to
								// enter.
								if (!camera.isRecording()) {
									recordButton.setImageResource(R.drawable.nyrecord641q);
									camera.startRecording();
									
								}else {
									recordButton.setImageResource(R.drawable.nrecord641q);
									camera.stopRecording();
								}
								
							} else {
								// On M and later, recording needs both audio and storage
								// permission. Audio is requested first. Its result (code 2)
								// toggles recording if storage is already granted and otherwise
								// requests storage; with audio already granted, storage is
								// requested at once. pendingRecord then lets the storage result
								// (code 1) toggle recording.
								if (!hasAudioPermission()) {
									requestAudioPermission(); 
								} else requestStoragePermission();
								pendingRecord = true;
							}
						}else {
							if (!camera.isRecording()) {
								recordButton.setImageResource(R.drawable.nyrecord641q);
								camera.startRecording();

							}else {
								recordButton.setImageResource(R.drawable.nrecord641q);
								camera.stopRecording();
							}
						}	
					}
					break;

				case R.id.usb_refresh_button:
					// A closed camera opens the device dialog. An open one is closed, and the rate
					// dialog may follow under the same gate used in onStart: not rated and VerCode
					// below 72.
					if (!camera.isOpened()){							
						CameraDialog.showDialog(MainActivity.this);
						// Set here so that onDetach acts after a device is chosen in the dialog.
						usbReady = true;
	
					}else {
						camera.close();
						if (!ratingDone && (prefs.getInt("VerCode", 0) < 72))
							RateDialogFragment.showIfDue(MainActivity.this, getFragmentManager());
						
					}
					
					break;

				case R.id.rotate_button:
					if (camera.isOpened()){							
						// The 180-degree flip only turns the view. The rotated flag also feeds the
						// info code in captureImage.
						if (!rotated) {
							cameraView.setRotation(180);
								
						} else {
							cameraView.setRotation(0);
							
						}
						rotated = !rotated;
					}						
					break;
				
				case R.id.gallery_button:
					// The camera is closed before the gallery opens. galleryOpened then makes
					// onStart reopen it on return. The flags are cleared and colorButton is
					// re-enabled so a half-open contrast panel does not leave it locked.
					camera.close();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (hasStoragePermission()) {
							Intent intent = new Intent(MainActivity.this, MainTab.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
							overridePendingTransition(0, 0);
							colorButton.setEnabled(true);
							adjusting = false;
							galleryOpened = true;
						} else {													
							requestStoragePermission();
							pendingGallery = true;
						}
					} else {
						Intent intent = new Intent(MainActivity.this, MainTab.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						overridePendingTransition(0, 0);
						colorButton.setEnabled(true);
						adjusting = false;
						galleryOpened = true;
					}
					
					break;
					
				case R.id.image_capture_button:
					if (camera.isOpened()){							
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {							
							if(hasStoragePermission()) {
								captureImage();
								
							} else {
								requestStoragePermission();
								pendingCapture = true;
							} 
						} else captureImage();
					}
					
					break;

				case R.id.info_button:
					// Positions are pixel offsets from the anchoring button. With tips off, the
					// same info1 toast is always shown.
					if (!tipsEnabled){
						toast = Toast.makeText(getApplicationContext(), R.string.info1_tips , Toast.LENGTH_LONG );
						toast.setGravity(Gravity.TOP | Gravity.LEFT, (int) infoButton.getX() +70, (int) infoButton.getY() + 50 );
						
					}else {
						// While the camera is closed, steps 1 and 3 are skipped: 0 goes to 2, then
						// to 4, which wraps to 0. While it is open, the steps run 0, 1, 2, 3 and
						// wrap to 0. If the camera closed after step 0, step 1 makes no new toast,
						// so the toast still in the field is shown again.
						if (infoStep == 0) {
							toast = Toast.makeText(getApplicationContext(), R.string.info2_tips , Toast.LENGTH_LONG );
							toast.setGravity(Gravity.TOP | Gravity.LEFT, (int) infoButton.getX() +70, (int) infoButton.getY() + 50 );
							if (camera.isOpened()) infoStep++;
							else infoStep+=2;
							
						}else if (infoStep == 1) {
							if (camera.isOpened()) {								
								toast = Toast.makeText(getApplicationContext(), R.string.info3_zoom , Toast.LENGTH_LONG );
								toast.setGravity(Gravity.CENTER, 0, 130);
								Toast toast1 = Toast.makeText(getApplicationContext(), R.string.info4_discon , Toast.LENGTH_LONG );
								toast1.setGravity(Gravity.TOP | Gravity.LEFT, (int) usbRefreshButton.getX() +60, (int) usbRefreshButton.getY() - 19 );
								toast1.show();
							}
							infoStep++;
							
						}else if (infoStep == 2) {
							toast = Toast.makeText(getApplicationContext(), R.string.info5_upgrade , Toast.LENGTH_LONG );
							toast.setGravity(Gravity.TOP | Gravity.LEFT, (int) upgradeButton.getX() +60, (int) upgradeButton.getY() - 19 );
							if (camera.isOpened()) {
								infoStep++;
							}
							else {
								infoStep+=2;
							}
							

						}else if (infoStep == 3) {
							if (camera.isOpened()){								
								toast = Toast.makeText(getApplicationContext(), R.string.info6_color , Toast.LENGTH_SHORT );
								toast.setGravity(Gravity.TOP | Gravity.LEFT, (int) colorButton.getX() +60, (int) colorButton.getY() - 19 );
							}
							infoStep++;
						}
						if (infoStep > 3) infoStep=0;						
					}
					toast.show();
					break;

				case R.id.upgrade_button:
					// The market URI needs a store app to handle it. ActivityNotFoundException
					// falls back to the web URL.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scopespro")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.scopespro")));
					}
					if (adjusting) {
						colorButton.setEnabled(true);
						adjusting = false;
					}
					break;
	
				case R.id.color_button: 
		               // Each short click moves to the next preset and applies it with the new
		               // index. For example, from index 3 it goes to 4: the text is cleared,
		               // OK/Cancel are hidden, changeColorSyncBasic(4) is called and the index
		               // wraps to 0. The handler therefore sees 1, 2, 3, 4 in turn.
		               if (camera.isOpened()) {
						showAdjustButtons();
						if (presetIndex == 0) {//...... Preset 1
							colorButton.setText("1");
							presetIndex++;
						}else if(presetIndex == 1) {//...... Preset 2	
							colorButton.setText("2");
							presetIndex++;
						}else if(presetIndex == 2) {//...... Preset 3
							colorButton.setText("3");
							presetIndex++;
						}else if(presetIndex == 3) {
							colorButton.setText("");
							presetIndex++;
							confirmButton.setVisibility(View.INVISIBLE);
							cancelButton.setVisibility(View.INVISIBLE);
						}
	
						camera.changeColorSyncBasic(presetIndex);
						if (presetIndex > 3) presetIndex = 0;
						  if (tipsEnabled) {
						  Toast toast1 = Toast.makeText(getApplicationContext(), " Long Click : Adjust Color \nShort Click : Change Preset" , Toast.LENGTH_SHORT );
						  toast1.setGravity(Gravity.TOP|Gravity.LEFT, (int)colorButton.getX() + 70, (int)colorButton.getY() - 50);
						  toast1.show();
						  }
					    }
				
	                  break;

				case R.id.btnConfirm: 
						// In slider mode (adjustMode false), the seek bar value is saved to the
						// SP_CONTRST key of the current preset; commit writes at once. In preset
						// mode, only OK/Cancel are hidden and the applied preset stays.
						if (!adjustMode) {
							contrastValue = contrastBar.getProgress();
							hideAdjustControls();	
							if (presetIndex !=0) {
								if (presetIndex == 1) prefs.edit().putInt("SP_CONTRST1", contrastValue).commit();
								else if (presetIndex == 2) prefs.edit().putInt("SP_CONTRST2", contrastValue).commit();
								else if (presetIndex == 3) prefs.edit().putInt("SP_CONTRST3", contrastValue).commit();
							}
							colorButton.setEnabled(true);
							adjusting = false;
						}else {
							adjustMode = false;
							confirmButton.setVisibility(View.INVISIBLE);
							cancelButton.setVisibility(View.INVISIBLE);
						}
					break;
	
				case R.id.btnCancel:
						// In slider mode the panel just closes. In preset mode, resetColorBasic is
						// called before OK/Cancel are hidden.
						if (!adjustMode) {
							hideAdjustControls();
							colorButton.setEnabled(true);
							adjusting = false;
						}else {
							camera.resetColorBasic();
							adjustMode = false;
							confirmButton.setVisibility(View.INVISIBLE);		
							cancelButton.setVisibility(View.INVISIBLE);
						}
						break;
	
				default: break;
			}
		}
	};

	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View view) {
			switch (view.getId()) {
				case R.id.info_button:
							// The settings dialog is kept from opening over an open contrast
							// panel.
							if (!adjusting) showSettingsDialog();
					return true;
				
				case R.id.rotate_button:
					break;

				case R.id.color_button:
						// Cleared first so that OK and Cancel act in slider mode while this panel
						// is open.
						adjustMode = false;
						if (camera.isOpened() && (presetIndex != 0)) {
							contrastBar.setVisibility(View.VISIBLE);
							labelContrast.setVisibility(View.VISIBLE);
							labelHue.setVisibility(View.VISIBLE);
							labelGamma.setVisibility(View.VISIBLE);
							labelSharp.setVisibility(View.VISIBLE);
							labelSaturation.setVisibility(View.VISIBLE);
							labelWhiteBalance.setVisibility(View.VISIBLE);
							contrastBar.setEnabled(true);
							hueText.setVisibility(View.VISIBLE);
							gammaText.setVisibility(View.VISIBLE);
							sharpText.setVisibility(View.VISIBLE);
							saturationText.setVisibility(View.VISIBLE);
							whiteBalanceText.setVisibility(View.VISIBLE);
							confirmButton.setVisibility(View.VISIBLE);		
							cancelButton.setVisibility(View.VISIBLE);
							colorButton.setEnabled(false);
							adjusting = true;
							// The preset number is shown on the OK button so the user sees where
							// the contrast will be saved.
							confirmButton.setText("  Save to Preset "+ presetIndex +"  ");
							
							// Load the saved contrast of the current preset into the seek bar
							if (presetIndex == 1) contrastBar.setProgress(prefs.getInt("SP_CONTRST1", 61));
							if (presetIndex == 2) contrastBar.setProgress(prefs.getInt("SP_CONTRST2", 35));
							if (presetIndex == 3) contrastBar.setProgress(prefs.getInt("SP_CONTRST3", 50));
							contrastBar.setMax(100);
						
							// A new listener is set on each long click. Every change is sent to
							// the camera at once, so the preview shows the contrast before it is
							// saved.
							contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
	
								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									contrastValue = progress;
									camera.changeContrst(contrastValue);
								}
	
								@Override
								public void onStartTrackingTouch(SeekBar arg0) {	}
	
								@Override
								public void onStopTrackingTouch(SeekBar arg0) {	}
								
							});
							
							return true;							
						}
				
				   break;
				   
				default: return false;
			}

			// Once rated, a long click toggles the on-screen controls
			if (ratingDone){
				if (!controlsHidden) {
					infoButton.setVisibility(View.INVISIBLE);
					upgradeButton.setVisibility(View.INVISIBLE);
					usbRefreshButton.setVisibility(View.INVISIBLE);
					galleryButton.setVisibility(View.INVISIBLE);
					captureButton.setVisibility(View.INVISIBLE);
					colorButton.setVisibility(View.INVISIBLE);
					recordButton.setVisibility(View.INVISIBLE);
					rotateButton.setAlpha(0.1f);
					controlsHidden = true;
				} else {
					infoButton.setVisibility(View.VISIBLE);
					upgradeButton.setVisibility(View.VISIBLE);
					usbRefreshButton.setVisibility(View.VISIBLE);
					galleryButton.setVisibility(View.VISIBLE);
					captureButton.setVisibility(View.VISIBLE);
					colorButton.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.VISIBLE);
					rotateButton.setAlpha(1f);
					controlsHidden = false;
				}
			}
			return true;
		}
	};

	/**
	 * Gates both onAttach and onDetach. onAttach or the refresh button sets it, and onDetach
	 * clears it.
	 */
	boolean usbReady = false;
	private final USBMonitor.OnDeviceConnectListener usbListener = new USBMonitor.OnDeviceConnectListener() {
		
		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
			usbCtrlBlock = ctrlBlock;
			if (camera != null) camera.open(ctrlBlock);
			showPreview();
			
				runOnUiThread(new Runnable() {
					@Override
					public void run() {					
						// Window flags are changed on the UI thread. The screen stays on until
						// onDetach clears the flag.
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						View v = findViewById(android.R.id.content);
						if (v != null) { v.setKeepScreenOn(true);}
					}
				});				
			}
		

		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
			if (camera != null) {
				camera.close();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetUi();
					}
				});	
				
		}
		}
	
		@Override
		public void onDetach(final UsbDevice device) {
			// This only runs when usbReady was set by onAttach or by the refresh button. Clearing it
			// here makes a repeat call do nothing until one of those sets it again.
			if (usbReady){
				// Resetting presetIndex means the next connection starts with no preset selected.
				usbReady = false;
				usbAttached = false; 
				galleryOpened = false;
				presetIndex = 0;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "USB Camera Detached" , Toast.LENGTH_SHORT).show();
						// The connect image comes back and, while a rating is due, the gift icon
						// blinks again.
						frameImage.setImageResource(wideScreen? R.drawable.note_cnnt_16t9: R.drawable.note_cnnt_4t3);
						if (prefs.getBoolean("ShouldShow", false) && !ratingDone && (prefs.getInt("VerCode", 0) < 72))	showGiftBlink();
						colorButton.setText("");
						colorButton.setEnabled(true);
						AdRequest adRequest = new AdRequest.Builder().build();	
						// addView throws if adView still has a parent, so it is removed first.
						// isAttachedToWindow needs API 19, so older versions remove it unchecked
						// (removeView ignores a view that is no child).
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							if (adView.isAttachedToWindow()) adLayout.removeView(adView);
						} else adLayout.removeView(adView);
						adLayout.addView(adView);
						adView.setVisibility(View.VISIBLE);
						adView.loadAd(adRequest);
						
						// The interstitial is tried once in three detaches (adCycle 2) after 100
						// ms. If it is not loaded yet, pendingAdRetry makes the next detach try
						// again whatever the cycle.
						if (adCycle == 2 || pendingAdRetry) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (interstitialAd.isLoaded()) {
										interstitialAd.show(); 
										if (pendingAdRetry) pendingAdRetry = false;
									}										
									else pendingAdRetry = true;
								}
							}, 100);
							
						}
						adCycle++;
						if (adCycle > 3) adCycle =1;

						// Clears the keep-screen-on flag that onConnect set, both on the window
						// and on the content view.
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						View v = findViewById(android.R.id.content);
						if (v != null) { v.setKeepScreenOn(false);}
						resetUi();
						
					}
				});				
			}
		}

		@Override
		public void onCancel(final UsbDevice device) {
		}

		@Override
		public void onAttach(final UsbDevice device) { 
			if ((camera == null || camera.isOpened())  || !usbMonitor.isRegistered()) return;

			final List<DeviceFilter> list = DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter);
			// Only the first filter from R.xml.device_filter is consulted, and only the first
			// matching device is passed to requestPermission.
			if (usbMonitor != null && usbMonitor.getDeviceList(list.get(0)).size() != 0) { 
				// usbReady keeps repeated attach callbacks from asking for permission again until
				// onDetach or the refresh button resets it.
				if (!usbReady){	
					usbReady = true;
					usbAttached = true;
					Log.e("BL USB listPie", "Inside if (get(0)).size() != 0");
					Object firstMatch = usbMonitor.getDeviceList(list.get(0)).get(0);
					// getDeviceList is read as Object here, so the first entry is checked for
					// UsbDevice before the permission request.
					if  (firstMatch instanceof UsbDevice) {
						usbMonitor.requestPermission((UsbDevice)firstMatch);
						Log.e("BL USB listPie", "Inside if (firstMatch instanceof UsbDevice) firstMatch: ");
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(MainActivity.this, "USB Camera Attached" , Toast.LENGTH_SHORT );
							toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
						}
					});
				}	    
			}
		}
	};
	
	/**
	 * Releases the old camera handler, builds a fresh one and waits 180 ms before opening it with
	 * the control block kept from onConnect. The open is skipped if onDestroy has already cleared
	 * cameraView.
	 */
	public void reopenCamera() {			
			camera.release();
			camera = com.serenegiant.camera.UVCCameraHandler.createHandler(MainActivity.this, cameraView, 1,  640, 480, 1);
		    // The handler opens on a 180 ms delay from the main thread, using the control block
		    // kept from onConnect.
		    new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					if (cameraView != null){						
					camera.open(usbCtrlBlock);
					showPreview();
					}
				}
			}, 180);		
	}
	
	/**
	 * Stretches the view vertically about its centre so the 4:3 frame fills the display. With a
	 * 1920x1080 display, viewRatio is 1.778 and scaleY is 1.778/1.333 = 1.333, pivot (960, 540).
	 * The integer halving truncates odd sizes: 1081 gives 540.
	 */
	private void updateTransform() {	
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		float px = p.x/2;
	    float py = p.y/2;
	    final float viewRatio = (float)p.x/p.y;
	    final float cameraRatio = (float)4/3;
	    float scaleY = viewRatio/cameraRatio;

	    Matrix transform = new Matrix();
	    transform.setScale(1, scaleY, px, py);
    	cameraView.setTransform(transform);   
	    
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		Matrix transform = new Matrix();
		
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		float px = p.x/2;
	    float py = p.y/2;
	    final float viewRatio = (float)p.x/p.y;
	    final float cameraRatio = (float)4/3;
	    float scaleY = viewRatio/cameraRatio;

	    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    	zoomLevel +=  0.1F;
				if (zoomLevel > 3.9f) zoomLevel = 3.9f;
		    transform.setScale(zoomLevel*1, zoomLevel*scaleY, px, py);
	    	cameraView.setTransform(transform); 
	    	// The label rounds to one decimal in the default locale, so float drift from repeated
	    	// ±0.1 steps is not shown.
	    	zoomText.setText("Digital Zoom: +" + String.format(Locale.getDefault(), "%.1f", zoomLevel) + "X");
			return true;
			
	    }else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	    	zoomLevel -=  0.1;
	    	if (zoomLevel < 0.8f) zoomLevel = 0.8f;
		    transform.setScale(zoomLevel*1, zoomLevel*scaleY, px, py);
	    	cameraView.setTransform(transform); 
	    	zoomText.setText("Digital Zoom: +" + String.format(Locale.getDefault(), "%.1f", zoomLevel) + "X");
			return true;
	    	
	    }else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void showMessage(int type, String message, boolean isError) {
		super.showMessage(type, message, isError);
		if (!isError && (message != null)) {
			resetUi();
		}
		
	}
	
	private void showPreview() {
		// A preview needs the view's SurfaceTexture. If it is not available yet, the camera is
		// closed and the activity restarts itself with the same intent and no animation, so the
		// next connect finds a ready texture.
		final SurfaceTexture st = cameraView.getSurfaceTexture();
		if (previewSurface != null) previewSurface.release();
		if (st != null){
			previewSurface = new Surface(st);
			camera.startPreview(previewSurface);
			
				runOnUiThread(new Runnable() {
					@Override
					public void run() {										
							recordButton.setVisibility(View.VISIBLE);
							captureButton.setVisibility(View.VISIBLE);
							rotateButton.setVisibility(View.VISIBLE);
							colorButton.setVisibility(View.VISIBLE);
							usbRefreshButton.setImageResource(R.drawable.on_btn641q);
							frameImage.setImageDrawable(null);
							// Starting the preview removes the banner. onDetach and the
							// interstitial listener add it back once the camera is closed.
							adView.setVisibility(View.GONE);
							adLayout.removeView(adView);
							giftIcon.clearAnimation();
							giftIcon.setVisibility(View.INVISIBLE);
							if (showDateTime) clockText.setVisibility(View.VISIBLE);
					}
				});
		}else {
			camera.close();
			final Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
		
	}
			
		@Override
		public USBMonitor getUSBMonitor() {
			return usbMonitor;
		}

		@Override
		public void onDialogResult(final boolean isUSBConnected) {
			if (isUSBConnected) resetUi();
			
		}

		/**
		 * Each call builds a new request. It is made at setup and again after every close, so a
		 * later show finds an ad loaded.
		 */
		private void loadAd() {
			AdRequest adRequest = new AdRequest.Builder().build();	
			interstitialAd.loadAd(adRequest);
		}
			
		private boolean hasStoragePermission() {
			return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}

		/**
		 * Request code 1 is the storage path in onRequestPermissionsResult.
		 */
		private void requestStoragePermission() {
			ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
		
		private boolean hasAudioPermission() {
			return ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		}

		private void requestAudioPermission() {
			// Request code 2 is the audio path in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.RECORD_AUDIO }, 2);
		}
		
		@Override
		public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
			switch (requestCode) {
				case 1: {
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						if (pendingGallery) {
							final Intent intent = new Intent(this, MainTab.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
							overridePendingTransition(0, 0);
							galleryOpened = true;
							pendingGallery = false;
						}
						if (pendingCapture) {
							captureImage();							
							pendingCapture = false;
						}
						if (pendingRecord) {
							if (!camera.isRecording()) {
								recordButton.setImageResource(R.drawable.nyrecord641q);
								camera.startRecording();
								
							}else {
								recordButton.setImageResource(R.drawable.nrecord641q);
								camera.stopRecording();
							}
							pendingRecord = false;
						}

					}
					break;
				}
				
				case 2:
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
						if (hasStoragePermission()){
							if (!camera.isRecording()) {
								recordButton.setImageResource(R.drawable.nyrecord641q);
								camera.startRecording();
								
							}else {
								recordButton.setImageResource(R.drawable.nrecord641q);
								camera.stopRecording();
							}
							
						}
					else requestStoragePermission(); 
					}
					break;
				} 
			}
		
		/**
		 * Puts OK/Cancel into preset mode: OK then only hides the buttons and Cancel resets the
		 * colours.
		 */
		private void showAdjustButtons() {
			adjustMode = true;
			confirmButton.setVisibility(View.VISIBLE);	
			cancelButton.setVisibility(View.VISIBLE);
			confirmButton.setText("OK");
		}

		/**
		 * Looks up each view and attaches the shared click and long-click listeners. Record and
		 * gift start hidden. The clock gets a date-and-time format only when the device uses
		 * 24-hour mode.
		 */
		private void bindViews() {
			recordButton = findViewById(R.id.video_rec_button);
			recordButton.setOnClickListener(clickListener);
			recordButton.setVisibility(View.INVISIBLE);
			
			captureButton = findViewById(R.id.image_capture_button);
			captureButton.setOnClickListener(clickListener);
			infoButton = findViewById(R.id.info_button);
			infoButton.setOnClickListener(clickListener);
			infoButton.setOnLongClickListener(longClickListener);
			upgradeButton = findViewById(R.id.upgrade_button);
			upgradeButton.setOnClickListener(clickListener);
			usbRefreshButton = findViewById(R.id.usb_refresh_button);
			usbRefreshButton.setOnClickListener(clickListener);
			colorButton = findViewById(R.id.color_button);
			colorButton.setOnClickListener(clickListener);
			colorButton.setOnLongClickListener(longClickListener);
			rotateButton = findViewById(R.id.rotate_button);
			rotateButton.setOnClickListener(clickListener);
			rotateButton.setOnLongClickListener(longClickListener);
			galleryButton = findViewById(R.id.gallery_button);
			galleryButton.setOnClickListener(clickListener);
			giftIcon = findViewById(R.id.gift);
			giftIcon.setVisibility(View.INVISIBLE);
			
			zoomText = findViewById(R.id.textViewZoom);
			clockText = findViewById(R.id.textClockTime);
			if (clockText.is24HourModeEnabled()) clockText.setFormat24Hour("dd-MMM-yy HH:mm:ss" );
			
			frameImage = findViewById(R.id.frame_image);
			
		    colorButton = findViewById(R.id.color_button);	
			colorButton.setOnClickListener(clickListener);
			colorButton.setOnLongClickListener(longClickListener);
			
			contrastBar = findViewById(R.id.sbarContrst);	
			labelContrast = findViewById(R.id.labelContrst);
			labelHue = findViewById(R.id.labelHue);
			labelGamma = findViewById(R.id.labelGamma);
			labelSharp = findViewById(R.id.labelSharp);
			labelSaturation = findViewById(R.id.labelSaturatn);
			labelWhiteBalance = findViewById(R.id.labelWB);
			
			
			hueText = findViewById(R.id.tv_hue);	
			gammaText = findViewById(R.id.tv_gamma);	
			sharpText = findViewById(R.id.tv_sharp);	
			saturationText = findViewById(R.id.tv_saturatn);	
			whiteBalanceText = findViewById(R.id.tv_wb);	
			
			confirmButton = findViewById(R.id.btnConfirm);	
			confirmButton.setOnClickListener(clickListener);
			cancelButton = findViewById(R.id.btnCancel);	
			cancelButton.setOnClickListener(clickListener);		
			
		}

		/**
		 * The disconnected layout: camera-only buttons and the clock are hidden, the refresh icon
		 * shows the not-connected image, the zoom label is cleared and the contrast panel closes.
		 */
		private void resetUi() {			
			captureButton.setVisibility(View.INVISIBLE);
			rotateButton.setVisibility(View.INVISIBLE);
			colorButton.setVisibility(View.INVISIBLE);
			if (recordButton != null) recordButton.setVisibility(View.INVISIBLE);
			clockText.setVisibility(View.INVISIBLE);
			usbRefreshButton.setImageResource(R.drawable.redousb641q);
			zoomText.setText(null);
			hideAdjustControls();
		}
		
		/**
		 * Hides every view of the contrast panel and disables the seek bar so it can't send
		 * changes while hidden.
		 */
		private void hideAdjustControls() {
			contrastBar.setVisibility(View.INVISIBLE);
			labelContrast.setVisibility(View.INVISIBLE);
			labelHue.setVisibility(View.INVISIBLE);
			labelGamma.setVisibility(View.INVISIBLE);
			labelSharp.setVisibility(View.INVISIBLE);;
			labelSaturation.setVisibility(View.INVISIBLE);
			labelWhiteBalance.setVisibility(View.INVISIBLE);
			contrastBar.setEnabled(false);
			hueText.setVisibility(View.INVISIBLE);
			gammaText.setVisibility(View.INVISIBLE);
			sharpText.setVisibility(View.INVISIBLE);
			saturationText.setVisibility(View.INVISIBLE);
			whiteBalanceText.setVisibility(View.INVISIBLE);
			confirmButton.setVisibility(View.INVISIBLE);		
			cancelButton.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Shows all buttons and sets rotate back to full opacity, undoing the 0.1 alpha that the
		 * long-click toggle uses.
		 */
		public void showControls() {
			infoButton.setVisibility(View.VISIBLE);
			upgradeButton.setVisibility(View.VISIBLE);
			usbRefreshButton.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);
			controlsHidden = false;
			captureButton.setVisibility(View.VISIBLE);
			rotateButton.setVisibility(View.VISIBLE);
			colorButton.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.VISIBLE);
			rotateButton.setAlpha(1f);		
		}
		
		/**
		 * Unlike the long-click toggle, this hides rotate fully rather than dimming it.
		 */
		public void hideControls() {
			infoButton.setVisibility(View.INVISIBLE);
			upgradeButton.setVisibility(View.INVISIBLE);
			usbRefreshButton.setVisibility(View.INVISIBLE);
			galleryButton.setVisibility(View.INVISIBLE);
			controlsHidden = true;
			captureButton.setVisibility(View.INVISIBLE);
			rotateButton.setVisibility(View.INVISIBLE);
			colorButton.setVisibility(View.INVISIBLE);
			recordButton.setVisibility(View.INVISIBLE);	
		}
		
		public void captureImage () {
			// Image info code from the date/time setting and the rotation state
			int infoCode = 0;
		    if  (showDateTime) {
		    	if (!rotated)
		    		infoCode = 0;
	    		else if (rotated)
	    			infoCode = 1;
	    		
		    } else {
		    	if (!rotated)
		    		infoCode = 10;
		    	else if (rotated)
		    		infoCode = 11;
		    }
		    camera.imgInfo(infoCode);
			camera.captureStill();
				
		}
		
		public void showSettingsDialog() {
			// The controls change tipsEnabled, showDateTime and freqSetting in memory at once.
			// Only OK writes them to preferences, and onStart reloads them, so changes left
			// without OK are undone on the next start.
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.info_dialog,
					findViewById(R.id.infobox_dialog));
			dialog.setTitle("Settings");
			dialog.setView(layout);
			
			CheckBox cb = layout.findViewById(R.id.cb_tool_tips);
			if (tipsEnabled)  cb.setChecked(true);
			else cb.setChecked(false);
			
			Button reset = layout.findViewById(R.id.btn_reset_presets);
			
			CheckBox cbDT = layout.findViewById(R.id.cb_date_time);
			if (showDateTime)  cbDT.setChecked(true);
			else cbDT.setChecked(false);
			
			RadioGroup radioGroup = layout.findViewById(R.id.radioFreq);
			// Maps the stored setting to a radio id: 2 checks freq60, 1 checks freq50 and any
			// other value checks disable.
			if (freqSetting == 2) radioGroup.check(R.id.freq60);
			else if (freqSetting == 1) radioGroup.check(R.id.freq50);
			else radioGroup.check(R.id.disable);
			
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
		            if (checkedId == R.id.freq50) freqSetting = 1;
		            else if (checkedId == R.id.freq60) freqSetting = 2;
		            else if (checkedId == R.id.disable) freqSetting = -1;
		        }
		    });	
				
			cb.setOnClickListener(new View.OnClickListener(){
                     public void onClick(View v) {
                       CheckBox checkBox = (CheckBox)v;
                        if (checkBox.isChecked())  tipsEnabled = true;
                        else tipsEnabled = false;
                     }
			});

			reset.setOnClickListener(new View.OnClickListener(){
                     public void onClick(View v) {
                         // The presets are reset only while the camera is open. With the camera
                         // closed the button does nothing.
                         if (camera.isOpened()) {
                         		camera.getDefaultColorBasic();
                        		Toast.makeText(MainActivity.this, "Color Presets Reset Done" , Toast.LENGTH_SHORT).show(); 
                        	}
                         	
                     }
                });	
			
			cbDT.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                      CheckBox checkBox = (CheckBox)v;
                       if (checkBox.isChecked())  showDateTime = true;
                       else showDateTime = false;
                       }
                });	
			
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// commit writes synchronously before the new values are applied.
					SharedPreferences.Editor editor = prefs.edit();		
					editor.putBoolean("SP_TIP", tipsEnabled);
					editor.putBoolean("SP_SHOW_DATETIME", showDateTime);
					editor.putInt("FREQ", freqSetting);
					editor.commit();
					
					if (showDateTime){
						// The clock is shown only while a camera is open. showPreview shows it on
						// the next connect when the setting is on.
						if (camera != null && camera.isOpened()) clockText.setVisibility(View.VISIBLE);
					}else clockText.setVisibility(View.INVISIBLE);
					
					if (camera != null && camera.isOpened()) {
						// Only 1 and 2 are sent to the camera. Disabled (-1) sends nothing, so the
						// value set earlier stays in effect.
						if (freqSetting == 1) camera.powerFreq(1); 
						else if (freqSetting == 2) camera.powerFreq(2);
					}
				}
			});
			dialog.create();
			dialog.show();		
		}
		
		public void showFeatureDialog() {
			// Not cancelable, so it closes only through OK. OK stores ADDED_FEATURE, so
			// checkRating won't show it again, and sets ratingDone for this session.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder	.setTitle(R.string.new_feature_added)
					.setMessage(R.string.hide_regain_button)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							prefs.edit().putBoolean("ADDED_FEATURE", true).commit();
							ratingDone = true;
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
		
		/**
		 * The blink animation loops the icon until giftIcon.clearAnimation in showPreview or in
		 * the "never" choice.
		 */
		public void showGiftBlink() {
			giftIcon.setVisibility(View.VISIBLE);			
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);		
			giftIcon.startAnimation(animation);			
		}

		/**
		 * Rate now opens the store page for this package (the web page if no store app), marks the
		 * app rated, stops the gift prompt and closes the task with finishAffinity. Never stores
		 * VerCode 72, which fails every "below 72" check. Remind me stores nothing.
		 */
		public void giftClicked(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder	.setTitle(R.string.rate_title_gift)
					.setMessage(R.string.rate_message_gift)
					.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
							}
							prefs.edit().putBoolean("RATEDONE", true).putBoolean("ShouldShow", false).commit();
							dialog.dismiss();
							MainActivity.this.finishAffinity();
						}
					})
					
					.setNeutralButton(R.string.rate_remindme, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							prefs.edit().putInt("VerCode", 72).commit();
							giftIcon.clearAnimation();
							giftIcon.setVisibility(View.INVISIBLE);
							dialog.dismiss();
						}
					});
			builder.create().show();
		}

		private void setupAds(){
			// wideScreen is true when height/width is at least 1.35. For example, 1080x1920 gives
			// 1.78, so it is true; 768x1024 gives 1.33, so it is false.
			Point p = new Point();
			getWindowManager().getDefaultDisplay().getSize(p);		
			double height = p.y;
			double ratioX = (double)p.y/p.x;
			wideScreen = ratioX < 1.35? false: true;
			
			MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");		
			adLayout = findViewById(R.id.RelativeLayout1);
			adView = findViewById(R.id.adViewLargeBanner);
			
			// After 10 ms, the layout's banner is replaced by a new AdView anchored bottom-left,
			// and the field then points to the new view that onDetach and showPreview use. The
			// size comes from the physical height: 1920 px / 420 dpi = 4.57 in picks LARGE_BANNER,
			// while 1080 px / 420 dpi = 2.57 in picks BANNER.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					double inchheight = height/dm.ydpi;
					
					// The banner size depends on the physical screen height in inches
					if (inchheight > 3.0){
						adLayout.removeView(adView);
						adView = new AdView(MainActivity.this);
						adView.setAdSize(AdSize.LARGE_BANNER);
						adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
						
						adLayout.addView(adView);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)adView.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.setMargins(0, 0, 0, 0);
						adView.setLayoutParams(params);
						
						AdRequest.Builder adRequestBuilder = new AdRequest.Builder();	
						
						// An ad loads only while no camera is open, since showPreview removes the
						// banner during a preview.
						if (camera != null ){
							if (!camera.isOpened())adView.loadAd(adRequestBuilder.build()); 
						}else adView.loadAd(adRequestBuilder.build()); 		
						
					}else{					
					AdRequest adRequest = new AdRequest.Builder().build();
					adLayout.removeView(adView);
					adView = new AdView(MainActivity.this);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
					adLayout.addView(adView);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)adView.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.setMargins(0, 0, 0, 0);
					adView.setLayoutParams(params);
					if (camera != null ){
						if (!camera.isOpened())adView.loadAd(adRequest); 
					}else adView.loadAd(adRequest);			
					}	
				}
			}, 10);      
		}	
		
		/**
		 * Set when a due interstitial was not loaded yet. onDetach clears it after a later show.
		 */
		private boolean pendingAdRetry = false;
		
		private void setupInterstitialAd(){
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			loadAd();	
			// On close, the next ad is loaded. If the camera is still closed, the connect image
			// returns and the banner is added back with the same remove-then-add as in onDetach.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() { 
					
					loadAd();
					adLoaded = true;
					if (camera != null ){
						if (!camera.isOpened()){
							frameImage.setImageResource(wideScreen? R.drawable.note_cnnt_16t9: R.drawable.note_cnnt_4t3);
							AdRequest adRequest = new AdRequest.Builder().build();	
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								if (adView.isAttachedToWindow()) adLayout.removeView(adView);
							} else adLayout.removeView(adView);
							adLayout.addView(adView);
							adView.setVisibility(View.VISIBLE);
							adView.loadAd(adRequest);
						}
						
					}else frameImage.setImageResource(wideScreen? R.drawable.note_cnnt_16t9: R.drawable.note_cnnt_4t3);
					
				}		
			});		 
		}
		
		public void checkRating() {
			// An unrated app shows the rate dialog while VerCode is below 72. A rated app shows
			// the feature dialog once, until ADDED_FEATURE is stored.
			ratingDone = prefs.getBoolean("RATEDONE", false);
			if (!ratingDone) {
				if (prefs.getInt("VerCode", 0) < 72)
					RateDialogFragment.showIfDue(this, getFragmentManager());
				
			} else {
				boolean featureDiag = prefs.getBoolean("ADDED_FEATURE", false);
				if (!featureDiag) showFeatureDialog();			
			}

			gestureDetector = new GestureDetector(this, new SwipeGestureListener(this));
			// While a camera is open and the app is rated, touches on the view go to the swipe
			// gesture detector. Otherwise they go to the Activity's own onTouchEvent.
			cameraView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
					if (camera.isOpened()) {
						if (ratingDone) return gestureDetector.onTouchEvent(event);
						else return MainActivity.super.onTouchEvent(event);	
					}
						return MainActivity.super.onTouchEvent(event);
					
					}
			});
		}
}
