/*
 * Runs WoodEnigma under Robolectric and feeds it text commands for touches, keys, waits,
 * screenshots and restarts. It serves both as a JUnit script player and as the driver the other
 * tests use. After each command, ausfuehren drains the main looper and redraws a dirty game view
 * into bildschirm, so pixel reads see the current frame. It also prints new "game" log lines.
 * "start" must come first, because activity stays null until then; downTime links a down event to
 * the moves and up that follow it.
 */
package wood.enigma_lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/*********************************************************
 * Start des Spiels: Robolectric steht für das Android-Gerät.
 * WoodEnigma wird wie von Android gestartet und spielt ein
 * Skript ab, ein Befehl pro Zeile:
 *   mvn -q test -Dtest=Play -Dplay=play/example.txt
 *********************************************************/

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	private ActivityController<WoodEnigma> controller = null;
	WoodEnigma activity = null;
	/**
	 * Count of game log entries already printed, so each line is printed once.
	 */
	private int logzeilen = 0;
	private long downTime = 0;
	Bitmap bildschirm = null;

	@Test
	public void play() throws Exception {
		befehl("start");
		// Path comes from the system property play; lines are counted from 1 in error messages.
		List<String> zeilen = Files.readAllLines(new File(System.getProperty("play")).toPath());
		for (int zlr = 0; zlr < zeilen.size(); zlr++) {
			String zeile = zeilen.get(zlr).trim();
			if (zeile.isEmpty() || zeile.startsWith("#")) continue;
			try {
				ausfuehren(zeile);
			}
			catch (IllegalArgumentException e) {
				// NumberFormatException is an IllegalArgumentException, so bad numbers also get
				// the line prefix.
				throw new IllegalArgumentException("Zeile " + (zlr + 1) + ": " + e.getMessage(), e);
			}
		}
	}

	/*********************************************************
	 * Befehle ausführen, einer pro Zeile
	 *********************************************************/
	public void befehl(String... zeilen) throws Exception {
		for (String zeile : zeilen) ausfuehren(zeile);
	}

	private void ausfuehren(String zeile) throws Exception {
		String[] teile = zeile.trim().split("\\s+");
		switch (teile[0]) {
			case "wait":
				// Real time passes in 10 ms sleeps while the paused looper clock is advanced by
				// the same step. "wait 100" runs about ten rounds, each redrawing.
				long ende = System.currentTimeMillis() + Long.parseLong(teile[1]);
				while (System.currentTimeMillis() < ende) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
					anzeigen();
				}
				break;
			case "down": beruehren(MotionEvent.ACTION_DOWN, teile); break;
			case "move": beruehren(MotionEvent.ACTION_MOVE, teile); break;
			case "up": beruehren(MotionEvent.ACTION_UP, teile); break;
			case "back": taste(KeyEvent.KEYCODE_BACK); break;
			case "menu": taste(KeyEvent.KEYCODE_MENU); break;
			case "shot":
				// anzeigen draws only dirty views, so invalidating forces a fresh frame for the
				// PNG.
				activity.gameActivityView.invalidate();
				anzeigen();
				File datei = new File(teile[1]);
				if (datei.getParentFile() != null) datei.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(datei)) {
					bildschirm.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			case "start":
				// Wie Android: die alte Activity endet, eine neue startet mit denselben App-Daten
				if (controller != null) controller.pause().stop().destroy();
				controller = Robolectric.buildActivity(WoodEnigma.class).setup();
				activity = controller.get();
				// The screen bitmap takes the activity's display size and is replaced on each
				// start.
				bildschirm = Bitmap.createBitmap(activity.displayWidth, activity.displayHeight, Bitmap.Config.ARGB_8888);
				break;
			default:
				throw new IllegalArgumentException("unbekannter Befehl: " + zeile);
		}
		// Runs everything posted by the command before drawing, so state and picture match the
		// command's effects.
		shadowOf(Looper.getMainLooper()).idle();
		anzeigen();
	}

	/*********************************************************
	 * Startet WoodEnigma und wartet, bis das Menü geladen ist
	 *********************************************************/
	public void hauptmenu() throws Exception {
		befehl("start");
		warteBis(() -> activity.programmmodus == WoodEnigma.programmmodus_hauptmenu);
	}

	/*********************************************************
	 * Wartet, bis die Bedingung gilt, höchstens 30 Sekunden
	 *********************************************************/
	public void warteBis(BooleanSupplier bedingung) throws Exception {
		// At most 300 waits of 100 ms, 30 s. A final check lets a condition met on the last wait
		// pass.
		for (int zlr = 0; zlr < 300 && !bedingung.getAsBoolean(); zlr++) befehl("wait 100");
		if (!bedingung.getAsBoolean()) throw new AssertionError("Zeitüberschreitung");
	}

	private void beruehren(int action, String[] teile) {
		long jetzt = SystemClock.uptimeMillis();
		// Move and up keep the time of the last down so Android sees one gesture.
		if (action == MotionEvent.ACTION_DOWN) downTime = jetzt;
		MotionEvent event = MotionEvent.obtain(downTime, jetzt, action, Float.parseFloat(teile[1]), Float.parseFloat(teile[2]), 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		// Returns the event to the obtain pool once dispatched.
		event.recycle();
	}

	private void taste(int keyCode) {
		View decor = activity.getWindow().getDecorView();
		// Down and up in turn, as a real key press.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/*********************************************************
	 * Wie der Bildschirm: eine ungültig gewordene View wird neu
	 * gezeichnet (Robolectric selbst zeichnet nicht), die neuen
	 * Logzeilen des Spiels gehen auf die Standardausgabe
	 *********************************************************/
	private void anzeigen() {
		if (activity.gameActivityView.isDirty()) activity.gameActivityView.draw(new Canvas(bildschirm));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("game");
		// ShadowLog keeps all entries, so the loop resumes at logzeilen.
		for (; logzeilen < logs.size(); logzeilen++) System.out.println("game: " + logs.get(logzeilen).msg);
	}
}
