/*
 * Stand-in for the USB camera library's base activity (com.serenegiant.a.a), under the names the
 * app calls: b(task, delay) runs a task on a worker thread after the delay, a(type, message,
 * isError) shows a message.
 */
package com.serenegiant.a;

import android.app.Activity;
import android.widget.Toast;

public class a extends Activity {

	protected void b(final Runnable task, final long delayMillis) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMillis);
				} catch (final InterruptedException e) {
					return;
				}
				task.run();
			}
		}, "worker").start();
	}

	protected void a(final int type, final String message, final boolean isError) {
		if (message == null) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(a.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
