/*
 * Hosts the game as an Android activity. onCreate stores itself in the static instance, then
 * builds the QuitDialog and GameView, shows the view and runs one frame. It also posts status
 * notification 1 and takes a wake lock. Static helpers reach the window, resources and loop
 * through instance, so they work only after onCreate. computeScaleIndex caches a scale multiple
 * and a trimmed screen side, which getScreenWidth and getScreenHeight return.
 */
package g;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import dalvik.system.VMRuntime;

import java.io.DataInputStream;

import unnamed.Display;
import unnamed.GameView;
import unnamed.GameConstants;
import unnamed.NotificationHolder;
import unnamed.ScreenWidths;
import unnamed.QuitDialog;

import ww.mmoxy_.R;

public class Gamelet extends Activity {
	/**
	 * Set in onCreate and read by the static helpers below that touch the window or resources;
	 * they throw a NullPointerException if called before it.
	 */
	public static Gamelet instance = null;
	private PowerManager.WakeLock wakeLock;
	public static short pendingCount = (short) 0;
	private QuitDialog gameLoop;
	public GameView gameView;

	public static String passThrough(String str) {
		return str;
	}

	public static DataInputStream openRawStream(String name) {
		// getIdentifier gives 0 when no such raw resource exists, so an unknown name returns null
		// rather than throwing. The caller closes the stream, as BinArchive.complete does.
		String resourceId = "ww.mmoxy_:raw/" + name;
		Resources resources = instance.getResources();
		int resId = resources.getIdentifier(resourceId, null, null);
		return resId > 0 ? new DataInputStream(resources.openRawResource(resId)) : null;
	}

	public static void stopGameLoop() {
		// Same call onKeyDown makes for the back key.
		instance.gameLoop.toggle();
	}

	/**
	 * Zero means not yet computed; the cached sides stay 0 unless a side was trimmed.
	 */
	private static int scaleFactor = 0;
	private static int cachedWidth = 0;
	private static int cachedHeight = 0;

	public static String displayInfo = "";

	public static float computeScale() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		instance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = instance.getWindowManager().getDefaultDisplay().getWidth();
		int height = instance.getWindowManager().getDefaultDisplay().getHeight();
		displayInfo = "w:" + width + "/" + displayMetrics.widthPixels + ",h:" + height + "/" + displayMetrics.heightPixels + ",d:" + displayMetrics.density + "/"
				+ displayMetrics.scaledDensity + ",cw:" + Display.width + ",me:" + Display.screenMin + ",cs:" + GameConstants.scaleFactor;
		// Example: width 480 at density 1.5 gives 720. If Display.screenWidth is 720 the density
		// 1.5 is returned; if it is 640 the ratio 640/480, about 1.33, is returned.
		if ((int) (width * displayMetrics.density) != Display.screenWidth) {
			return (float) Display.screenWidth / (float) width;
		}
		return displayMetrics.density;
	}

	// Picks the integer multiple of a supported base width that best fits the shorter screen side.
	public static int computeScaleIndex() {
		if (scaleFactor > 0) {
			return scaleFactor;
		}
		scaleFactor = 1;
		int screenWidth = instance.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = instance.getWindowManager().getDefaultDisplay().getHeight();
		int min = Math.min(screenWidth, screenHeight);
		int bestDiff = Integer.MAX_VALUE;
		for (int i = 0; i < ScreenWidths.screenWidths.length; i++) {
			int system = ScreenWidths.screenWidths[i];
			// Example: shorter side 500 and base 240 try 240 (diff 260) and 480 (diff 20). Then
			// 720 passes 500 and breaks, leaving factor 2 and bestDiff 20. An exact hit returns
			// before any side is trimmed.
			for (int n = 1; n < 10; n++) {
				int scaled = system * n;
				if (scaled == min) {
					scaleFactor = n;
					return scaleFactor;
				}
				if (scaled > min) {
					break;
				}
				int diff = min - scaled;
				if (bestDiff > diff) {
					bestDiff = diff;
					scaleFactor = n;
				}
			}
		}
		// Trims the shorter side to the best multiple, so the 500-pixel side above becomes 480.
		if (screenWidth < screenHeight) {
			cachedWidth = screenWidth - bestDiff;
		} else {
			cachedHeight = screenHeight - bestDiff;
		}
		return scaleFactor;
	}

	public static int getScreenWidth() {
		// Runs the search first so the trimmed side is known; a value of 0 falls back to the full
		// display size.
		computeScaleIndex();
		return cachedWidth > 0 ? cachedWidth : instance.getWindowManager().getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight() {
		computeScaleIndex();
		return cachedHeight > 0 ? cachedHeight : instance.getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * The lock is released in onPause and taken again in onResume.
	 */
	void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService("power");
		this.wakeLock = powerManager.newWakeLock(536870922, "SystemSet");
		this.wakeLock.acquire();
	}

	public void openUrl(String url) {
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		startActivity(intent);
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		instance = this;
		VMRuntime.getRuntime().getMinimumHeapSize();
		VMRuntime.getRuntime().setMinimumHeapSize(4194304L);
		// instance is already set, so code reached from the GameView constructor or runFrame can
		// use the static helpers.
		this.gameLoop = new QuitDialog();
		this.gameView = new GameView(this);
		setContentView(this.gameView);
		this.gameView.runFrame();
		NotificationHolder.manager = (NotificationManager) getSystemService("notification");
		NotificationHolder.notification = new Notification();
		long when = System.currentTimeMillis();
		NotificationHolder.notification.icon = R.drawable.icon;
		NotificationHolder.notification.tickerText = "\u9b54\u5e7b\u897f\u6e38OL";
		NotificationHolder.notification.when = when;
		NotificationHolder.notification.flags = 2;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()), 0);
		NotificationHolder.notification.setLatestEventInfo(this, "\u9b54\u5e7b\u897f\u6e38OL", "\u9b54\u5e7b\u897f\u6e38OL\u8fd0\u884c\u4e2d...", contentIntent);
		NotificationHolder.manager.notify(1, NotificationHolder.notification);
		acquireWakeLock();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (NotificationHolder.manager != null) {
			NotificationHolder.manager.cancel(1);
		}
		// Ends the whole process, so static state such as instance and the scale cache starts
		// fresh on the next launch.
		Process.killProcess(Process.myPid());
	}

	/**
	 * Every key is consumed; back (code 4) also toggles the loop only while GameView.exitOnBack is
	 * set.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		this.gameView.keyPressed(keyCode);
		if (keyCode == 4 && GameView.exitOnBack) {
			this.gameLoop.toggle();
		}
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		this.gameView.keyReleased(keyCode);
		return true;
	}

	public void onPause() {
		super.onPause();
		this.gameView.pause();
		// Releasing an unheld lock throws, so the held check keeps repeated pauses from failing.
		if (this.wakeLock != null && this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}
	}

	public void onResume() {
		super.onResume();
		this.gameView.resume();
		if (this.wakeLock != null && !this.wakeLock.isHeld()) {
			this.wakeLock.acquire();
		}
	}
}
