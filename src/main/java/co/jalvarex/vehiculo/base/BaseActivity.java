/*
 * Base activity giving subclasses UI helpers callable from any thread: alerts, one shared loading
 * dialog, custom toasts, confirmation and timed dialogs, sounds, vibration and broadcasts.
 * loadingGen holds the single loading dialog; showLoading replaces it and hideLoading cancels it,
 * both through runOnUiThread, so background tasks such as LoginActivity's login can call them.
 * broadcastToService sends "CBVACTION" intents carrying string extras.
 */
package co.jalvarex.vehiculo.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.jalvarex.vehiculo.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends FragmentActivity {
	
	/**
	 * Static, so only the player from the latest playSound call is referenced; each player
	 * releases itself when it completes.
	 */
	private static MediaPlayer mp;
	protected ProgressDialog loadingGen;
	/**
	 * Wait 0 ms, vibrate 100 ms, pause 100 ms, vibrate 100 ms: two short pulses.
	 */
	protected long[] pattern = { 0, 100, 100, 100 };
	
	/**
	 * Display an alert on dialog.
	 * 
	 * @param message
	 */
	protected void alert(final String message) {
		// Posting to the UI thread lets worker threads call alert, since the dialog in _alert must
		// be built there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_alert(message);
			}
		});
	}
	
	/**
	 * Construcción de caja de dialogo.
	 * 
	 * @param msg
	 */
	private void _alert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Show loading generic.
	 */
	protected void showLoading(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This runnable is already on the UI thread, so hideLoading's runOnUiThread
				// executes at once and cancels the previous dialog before loadingGen is
				// overwritten; otherwise the old dialog would stay on screen with no reference.
				hideLoading();
				loadingGen = ProgressDialog.show(BaseActivity.this, "",	message, true);
			}
		});
	}
	
	public AlertDialog showDialog(String message, DialogInterface.OnClickListener dcl) {
		//declare a new Timer for later by the Runner 
		final Timer t = new Timer();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		builder.setMessage(message)
		       .setTitle("Servicio de taxi")
		       .setIcon(R.drawable.logo1)
		       .setCancelable(true)
		       .setPositiveButton("Aceptar", dcl)
		       .setNegativeButton("Rechazar", dcl);
		final AlertDialog alert = builder.create();
		alert.show();
		
		// An unanswered dialog closes itself 15 s after being shown; the timer is cancelled after
		// its single run so its thread ends.
		t.schedule(new TimerTask() {
            @Override
            public void run() {
            	alert.dismiss();
                // and cancel the timer so it gets not called again
                t.cancel();
            }
        }, 15000);
		
		return alert;
	}	

	public void playSound(int resource) {
		mp = MediaPlayer.create(this, resource);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// This parameter shadows the static field, so each listener releases exactly the
			// player that finished.
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
	}

	protected void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingGen != null)
					loadingGen.cancel();
			}
		});
	}
	
	@SuppressLint("InflateParams")
	public void showToast(final String msg, final long time) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layout = inflater.inflate(R.layout.styles__toast_style, null);

				TextView text = layout.findViewById(R.id.text);
				text.setText(msg);

				final Toast toast = new Toast(BaseActivity.this);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();

				// One toast lasts only LENGTH_LONG, so it is re-shown about every second until
				// time elapses; with time 5000 it keeps reappearing for roughly five seconds and
				// once more at the end.
				new CountDownTimer(time, 1000) {
					public void onTick(long millisUntilFinished) {
						toast.show();
					}
					public void onFinish() {
						toast.show();
					}
				}.start();
			}
		});
	}
	
	protected AlertDialog showConfirmDialog(String message, DialogInterface.OnClickListener dcl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setTitle("Confirmación")
		       .setIcon(R.drawable.logosmall)
		       .setCancelable(true)
		       .setPositiveButton("Aceptar", dcl)
		       .setNegativeButton("Cancelar", dcl);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	protected void broadcastToService(Map<String, String> extras) {
		Intent intent = new Intent();
		intent.setAction("CBVACTION");
		Set<String> keys = extras.keySet();
		// Every map entry is copied as a String extra under its own key; an empty map sends a
		// broadcast with only the action.
		for(Iterator<String> keysIt = keys.iterator(); keysIt.hasNext();) {
			String key = keysIt.next();
			intent.putExtra(key, extras.get(key));
		}
		sendBroadcast(intent);
	}
	
	protected void buttonVibrate() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(40);		
	}
	
	protected void vibrate() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat index of -1 plays the pattern once.
		v.vibrate(pattern, -1);		
	}
}
