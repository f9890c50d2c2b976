/*
 * Shows modal AlertDialogs: a one-button notice, a two-button notice and a rate-or-quit prompt
 * that ends the process. Each method builds and shows its dialog, then returns at once; button
 * work happens later in listeners on the UI thread.
 */
package com.rw.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.synenix.R;

public class DialogUtil {
	/**
	 * Not cancelable, so back presses and outside taps are ignored. The empty listener still
	 * closes the dialog, since AlertDialog buttons dismiss it after onClick.
	 */
	public static void showFinalAlert(Context c, int ico, String strTitle,
			CharSequence csMsg, String strOK) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c).setIcon(ico)
				.setTitle(strTitle).setMessage(csMsg);
		builder.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}

		}).setCancelable(false).show();
	}

	/**
	 * Cancelable, unlike the one-button form. Both buttons close it, and the neutral one goes
	 * through cancel(), so it ends the dialog the same way a back press does.
	 */
	public static void showFinalAlert(Context c, int ico, String strTitle,
			CharSequence csMsg, String strOK, String strCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c).setIcon(ico)
				.setTitle(strTitle).setMessage(csMsg);
		builder.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}

		}).setCancelable(true);

		builder.setNeutralButton(strCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Both buttons end the process with System.exit(0), so nothing else in the app runs after the
	 * choice. The builder's default leaves the dialog cancelable, so back dismisses it without
	 * quitting.
	 */
	public static void quitSystem(final Context context) {
		final String packagename = context.getPackageName();
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.alert_tip_title))
				.setMessage(context.getString(R.string.txt_rate))
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(
						context.getString(R.string.btn_rate_quit),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								System.exit(0);
							}
						})
				.setNegativeButton(
						context.getString(R.string.btn_rate),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The market: scheme needs an installed app that handles it; without
								// one the app quits all the same.
								Intent localIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="+packagename));
								try {
									context.startActivity(localIntent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
								System.exit(0);
							}	
						}).show();
	}
}
