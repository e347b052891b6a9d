/*
 * Stand-in for the USB camera library's base activity: queueEvent(task, delay) runs a task on a
 * worker thread after the delay, showMessage(type, message, isError) shows a message.
 */
package com.serenegiant.common;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity {

	protected void queueEvent(final Runnable task, final long delayMillis) {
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

	protected void showMessage(final int type, final String message, final boolean isError) {
		if (message == null) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
