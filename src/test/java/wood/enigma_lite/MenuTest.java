/*
 * Drives the main menu through Play and checks how it reacts to taps. Each test seeds solved
 * levels into the gamesave database, restarts the activity so the menu reads them, then taps
 * screen coordinates. Results are read three ways: private WoodEnigma fields through reflection,
 * pixel colours from the rendered bitmap, and the saved stone positions. Tile i sits in column i%5
 * and row i/5, so index 7 is column 2, row 1, at (157, 170).
 */
package wood.enigma_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.stream.IntStream;

/*********************************************************
 * Menü: Kachel i einer Seite liegt bei (35+61*(i%5), 109+61*(i/5)),
 * Pfeile bei (109,436) und (210,436), der Knopf "Full version"
 * bei (160,295). Gelöste Level werden vorher in gamesave abgelegt.
 *********************************************************/

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	/**
	 * Expected ARGB pixel values of a tile for the states solved, unsolved, locked page and
	 * full-version-only, compared exactly against getPixel.
	 */
	private static final int GELOEST = 0xff4caf50, UNGELOEST = 0xffead6ac, VERBOTEN = 0xff4a4a4a, VOLLVERSION = 0xff9a2f5c;
	private Play p = new Play();

	private SQLiteDatabase gamesave() {
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("gamesave", 0, null);
	}

	/**
	 * Creates the table if the app has not yet done so. It inserts one row with zustand 1 per
	 * level number and closes the handle before restarting, so the new activity reads the rows.
	 * Rows add up across calls within a test, and because name is the primary key the same level
	 * must not be passed twice.
	 */
	private void starte(IntStream geloest) throws Exception {
		SQLiteDatabase db = gamesave();
		db.execSQL("CREATE TABLE IF NOT EXISTS levelzustand (name varchar PRIMARY KEY, zustand int, steinpositionen varchar)");
		geloest.forEach(nr -> db.execSQL("INSERT INTO levelzustand VALUES (?, 1, '')", new Object[] {"Level " + nr}));
		db.close();
		p.hauptmenu();
	}

	private void tippen(int x, int y) throws Exception {
		p.befehl("down " + x + " " + y, "up " + x + " " + y);
	}

	private void kachel(int i) throws Exception {
		tippen(35 + 61 * (i % 5), 109 + 61 * (i / 5));
	}

	/**
	 * Samples 15 px above the tap point of the tile, inside its top part. For tile 0 that is (35,
	 * 94).
	 */
	private int farbe(int i) {
		return p.bildschirm.getPixel(35 + 61 * (i % 5), 94 + 61 * (i / 5));
	}

	/**
	 * The value comes back boxed, so assertEquals(1, ...) compares two Integers and only matches
	 * an int field.
	 */
	private Object feld(String name) throws Exception {
		java.lang.reflect.Field f = WoodEnigma.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(p.activity);
	}

	/**
	 * Returns null when the level has no row. Each entry is separated by ';', one per block.
	 */
	private String steinpositionen(String level) {
		SQLiteDatabase db = gamesave();
		Cursor c = db.rawQuery("SELECT steinpositionen FROM levelzustand WHERE name = ?", new String[] {level});
		String erg = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return erg;
	}

	@Test
	public void blaettern() throws Exception {
		starte(IntStream.empty());
		tippen(210, 436);
		// Nothing solved, and the menu opens on page 0; the right arrow moves to page 1.
		assertEquals(1, feld("auswahl_seite"));
		// Seite 1 ist gesperrt: rechts geht es nicht weiter
		tippen(210, 436);
		assertEquals(1, feld("auswahl_seite"));
		tippen(109, 436);
		assertEquals(0, feld("auswahl_seite"));
		tippen(109, 436);
		// The left arrow stops at page 0.
		assertEquals(0, feld("auswahl_seite"));
	}

	@Test
	public void gesperrteSeiteBisZwanzigGeloest() throws Exception {
		// 19 auf Seite 0 reichen nicht, ein gelöstes Level auf Seite 1 zählt nicht mit
		starte(IntStream.concat(IntStream.rangeClosed(1, 19), IntStream.of(27)));
		// With level 27 solved, the menu opens on page 1. That page still shows as locked, because
		// only 19 levels of page 0 are solved.
		assertEquals(1, feld("auswahl_seite"));
		assertEquals(VERBOTEN, farbe(0));
		kachel(0);
		assertTrue((Boolean) feld("verbotenMeldung"));
		assertEquals(WoodEnigma.programmmodus_hauptmenu, p.activity.programmmodus);
		// Closes the locked-page message.
		tippen(160, 355);
		assertFalse((Boolean) feld("verbotenMeldung"));
		// mit dem zwanzigsten ist die Seite frei
		starte(IntStream.of(20));
		assertEquals(UNGELOEST, farbe(0));
		kachel(0);
		// Tile 0 of page 1 opens Level 26, so pages hold 25 levels.
		assertEquals("Level 26", p.activity.game.level.name);
	}

	@Test
	public void vollversionNurAbLevel51() throws Exception {
		// Tile 24 lies at column 4, row 4, (279, 353), and opens Level 50, the last playable tile.
		starte(IntStream.concat(IntStream.rangeClosed(1, 20), IntStream.rangeClosed(26, 45)));
		// Index 49 spielt noch
		kachel(24);
		assertEquals("Level 50", p.activity.game.level.name);
		p.befehl("back");
		tippen(210, 436);
		assertEquals(2, feld("auswahl_seite"));
		assertEquals(VOLLVERSION, farbe(0));
		kachel(0);
		assertTrue((Boolean) feld("kaufenMeldung"));
		tippen(160, 295);
		Intent intent = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=wood.enigma", intent.getDataString());
		// The button starts a view intent and closes the message.
		assertFalse((Boolean) feld("kaufenMeldung"));
		kachel(9);
		tippen(5, 5);
		// Tile 9 reopens the message; a tap at (5,5) closes it without starting anything.
		assertFalse((Boolean) feld("kaufenMeldung"));
		assertNull(shadowOf(p.activity).getNextStartedActivity());
		assertEquals(WoodEnigma.programmmodus_hauptmenu, p.activity.programmmodus);
		// keine Seite 3
		tippen(210, 436);
		assertEquals(2, feld("auswahl_seite"));
	}

	@Test
	public void levelVerlassenUndFortsetzen() throws Exception {
		starte(IntStream.empty());
		// die Menütaste im Menü speichert nichts und lässt das Speichern danach heil
		p.befehl("menu");
		// Level 2: stab gedreht auf (0,0), paar liegt neben dem Feld, quadrat in der Auswahl
		kachel(1);
		// Closes the level's help screen.
		tippen(160, 400);
		p.befehl("down 198 50", "up 198 50", "down 198 50", "move 106 262", "up 106 262");
		p.befehl("down 40 50", "move 300 300", "up 300 300");
		Game g = p.activity.game;
		assertTrue(g.blockArray[2].positioniert);
		assertTrue(g.blockArray[0].aktiv);
		p.befehl("back");
		assertEquals(WoodEnigma.programmmodus_hauptmenu, p.activity.programmmodus);
		assertEquals("0:-1:-1;0:-1:-1;1:0:0", steinpositionen("Level 2"));
		kachel(1);
		assertTrue(g.blockArray[2].positioniert);
		assertEquals(1, g.blockArray[2].drehung);
		// Reuses g from before leaving, which relies on the activity keeping the same Game
		// instance when the level is reopened.
		assertEquals(g.spielfeld_position_x, g.blockArray[2].position_x);
		// A block left active beside the board comes back in the selection, matching its -1:-1
		// entry.
		assertFalse(g.blockArray[0].aktiv);
		// die Menütaste speichert ebenso
		tippen(160, 400);
		// Tapping the second block rotates it, which the saved string shows as 1 in its first
		// field.
		tippen(120, 50);
		p.befehl("menu");
		assertEquals(WoodEnigma.programmmodus_hauptmenu, p.activity.programmmodus);
		assertEquals("0:-1:-1;1:-1:-1;1:0:0", steinpositionen("Level 2"));
	}

	@Test
	public void neustartLiestZustaende() throws Exception {
		starte(IntStream.concat(IntStream.rangeClosed(1, 20), IntStream.of(28)));
		assertEquals(1, feld("auswahl_seite"));
		// Solved 1 to 20 plus 28 opens on page 1, where tile 2 is Level 28 and tile 3 is Level 29.
		assertEquals(GELOEST, farbe(2));
		assertEquals(UNGELOEST, farbe(3));
	}

	@Test
	public void kachelTreffer() throws Exception {
		starte(IntStream.empty());
		// Rand zwischen zwei Kacheln und unter dem Raster: nichts
		tippen(65, 109);
		tippen(35, 390);
		assertEquals(WoodEnigma.programmmodus_hauptmenu, p.activity.programmmodus);
		// Spalte 2, Zeile 1
		tippen(157, 170);
		assertEquals("Level 8", p.activity.game.level.name);
	}

	@Test
	public void zurueckBeendet() throws Exception {
		p.befehl("start");
		assertEquals(WoodEnigma.programmmodus_load, p.activity.programmmodus);
		p.befehl("back");
		assertTrue(p.activity.isFinishing());
		// A second start destroys the finished activity and builds a new one.
		starte(IntStream.empty());
		p.befehl("back");
		assertTrue(p.activity.isFinishing());
	}
}
