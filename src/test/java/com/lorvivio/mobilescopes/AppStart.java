/*
 * Launches the app the way the launcher would and prints each screen's visible view tree, first
 * the main screen and then the Captured Files screen reached through the gallery button. The
 * launcher activity's class comes from the package manager's launch intent, so the printout
 * follows whatever the manifest names. Between screens the storage permission request is answered
 * as granted, and the activity that the grant starts is then built and printed.
 */
package com.lorvivio.mobilescopes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would and prints what it shows (README: "Start the app").
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The ResolveInfo supplies the activity class name that the launch intent resolves to, so
		// no launcher class is named here.
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		final Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// visible() attaches the window, so the decor view printed below has its laid-out
		// children.
		final Activity main = Robolectric.buildActivity(launcher, launch).create().start().resume().visible().get();
		Usb.idle();
		print("Main screen (" + launcher.getSimpleName() + ")", main);

		main.findViewById(R.id.gallery_button).performClick();
		// Only the permission names are printed; the request is answered by hand on the next two
		// lines.
		System.out.println("\nPressed GALLERY; asked: " + String.join(", ", shadowOf(main).getLastRequestedPermission().requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 1 has to match the code the activity checks before it starts the next
		// screen.
		main.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			new int[] { PackageManager.PERMISSION_GRANTED });
		final Intent next = shadowOf(main).getNextStartedActivity();
		// setup() runs the whole create-to-resume sequence for the started activity with the
		// intent that started it.
		final Activity tabs = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
			.asSubclass(Activity.class), next).setup().get();
		Usb.idle();
		print("Captured Files screen (" + tabs.getTitle() + ")", tabs);
	}

	private static void print(final String title, final Activity activity) {
		System.out.println("\n=== " + title);
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * Prints one line per view, then recurses into children with two more spaces of indent. A view
	 * that is not VISIBLE returns at once, so its whole subtree is left out.
	 */
	private static void print(final View view, final String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		final StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Ids of 0 or less have no resource entry to look up.
		if (view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (final RuntimeException e) {
				// an id made at run time
			}
		}
		if (view instanceof TextView) line.append(" text=\"").append(((TextView) view).getText()).append('"');
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// A drawable created from a resource prints that resource's entry name; otherwise the
			// id is 0 or less and it prints as (bitmap).
			final int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			line.append(" image=").append(res > 0 ? view.getResources().getResourceEntryName(res) : "(bitmap)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
