package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import g.Gamelet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

import unnamed.GameScreen;
import unnamed.MapRenderer;
import unnamed.Scene;

/**
 * The host's part of a run under Robolectric, which stands in for the Android device: it starts
 * the stand-in server on loopback and points the client's server setting at it, launches
 * g.Gamelet, lets its frame timer run in real time (the game paces itself by the wall clock),
 * and hands it keys, taps and text the way Android would. The program's own classes do the rest.
 */
public final class Device {
	/** One tick of the frame timer (GameView schedules its frames 35 ms apart). */
	private static final long TICK = 35L;
	public final StandInServer server;
	public final ActivityController<Gamelet> controller;
	public final Gamelet activity;

	public Device() throws IOException {
		// The HTTP gateway is port 80 of the server setting's host; the socket port is any free one.
		this.server = new StandInServer(80, 0);
		this.server.start();
		System.setProperty("server", System.getProperty("standin.host", "127.0.0.1") + ":" + this.server.socketPort());
		// Test classes of one configuration share a sandbox, and with it the hub of the last run.
		Scene.current = null;
		this.controller = Robolectric.buildActivity(Gamelet.class).setup();
		this.activity = this.controller.get();
	}

	/** Lets the frame timer and the network worker run for about the given time. */
	public void step(long millis) {
		for (long t = 0; t < millis; t += TICK) {
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			ShadowLooper.idleMainLooper(TICK, TimeUnit.MILLISECONDS);
		}
	}

	/** Steps the frames until the condition holds; fails after the given time. */
	public void until(String what, long timeoutMillis, BooleanSupplier condition) {
		for (long t = 0; !condition.getAsBoolean(); t += TICK) {
			if (t > timeoutMillis) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			step(TICK);
		}
	}

	/** The hub, once loading has made the first screen current. */
	public GameScreen game() {
		return Scene.current == null ? null : Scene.current.canvas;
	}

	/**
	 * From a fresh start to the login screen: waits for loading, confirms the network method the
	 * first start asks for (its check reaches the stand-in) and closes the check's answer.
	 */
	public void toLoginScreen() {
		until("loading", 20000L, () -> game() != null && game().backpackScreen.isActive());
		key(4);
		until("the network check", 10000L, () -> game().dialogs.isActive());
		tap(160, 420);
		until("the login screen", 10000L, () -> game().gameClientScreen.isActive());
	}

	/** On the login screen: registers the account with the password, then logs in with them. */
	public void register(String account, String password) {
		key(20);
		key(23);
		type(account);
		step(140L);
		type(password);
		step(140L);
		type(password);
		until("the registration", 10000L, () -> game().gameClientScreen.isActive() && game().gameClientScreen.currentMode == 2);
	}

	/** On the login screen: logs in, picks the first server and the first role, and enters the world. */
	public void enterWorld(String account, String password) {
		key(19);
		key(23);
		type(account);
		step(140L);
		type(password);
		until("the server list", 20000L, () -> game().gameClientScreen.isActive() && game().gameClientScreen.currentMode == 6);
		key(23);
		until("the role list", 10000L, () -> game().gameClientScreen.currentMode == 7);
		key(23);
		step(280L);
		type("654321");
		until("the world map", 20000L, () -> game().mapRenderer.isActive());
	}

	/**
	 * On the map: the menu key opens the main menu (BackpackScreen mode 77), whose cursor starts on
	 * no entry; right picks entry 0 of its three-column grid, then down and right reach the entry,
	 * and confirm opens it.
	 */
	public void mainMenu(int entry) {
		key(82);
		until("the main menu", 5000L, () -> game().backpackScreen.currentMode == 77);
		key(22);
		for (int row = 0; row < entry / 3; ++row) {
			key(20);
		}
		for (int column = 0; column < entry % 3; ++column) {
			key(22);
		}
		key(23);
	}

	/** Presses and releases an Android key code, each seen by at least one game frame. */
	public void key(int keyCode) {
		this.activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		step(140L);
		this.activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		step(140L);
	}

	/**
	 * Walks with the arrow keys (one step each) until the player stands at x, y: across first, then
	 * up or down (so that a walk from the start passes beside the town guard, whose cell begins his
	 * fight).
	 */
	public void walk(int x, int y) {
		MapRenderer map = game().mapRenderer;
		for (int steps = 0; map.player.x != x || map.player.y != y; ++steps) {
			if (steps == 60) {
				throw new AssertionError("the walk to " + x + ", " + y + " stopped at " + map.player.x + ", " + map.player.y);
			}
			key(map.player.x > x ? 21 : map.player.x < x ? 22 : map.player.y > y ? 19 : 20);
		}
	}

	/** Touches the game view at x, y (view pixels) and lifts the finger there. */
	public void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		View view = this.activity.gameView;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		step(140L);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 140L, MotionEvent.ACTION_UP, x, y, 0));
		step(140L);
	}

	/**
	 * Types into the input dialog the game has open (InputDialog gives its field id 999 and its OK
	 * button id 100) and confirms it.
	 */
	public void type(String text) {
		EditText field = (EditText) this.activity.findViewById(999);
		if (field == null) {
			throw new IllegalStateException("no input dialog is open");
		}
		field.setText(text);
		this.activity.findViewById(100).performClick();
		step(140L);
	}

	/** What GameView shows now, at the view's size. */
	public Bitmap screen() {
		View view = this.activity.gameView;
		int width = view.getWidth() > 0 ? view.getWidth() : this.activity.getWindow().getDecorView().getWidth();
		int height = view.getHeight() > 0 ? view.getHeight() : this.activity.getWindow().getDecorView().getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public void close() {
		this.server.stop();
	}
}
