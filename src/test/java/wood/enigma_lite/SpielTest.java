package wood.enigma_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/*********************************************************
 * Spielen eines Levels: Level 1 ist 3x2 mit zwei Stäben,
 * Level 2 (4x3, mit Lücken) hat paar, quadrat und stab.
 * Bildschirm 320x470: Stein 39 px, Spielfeld von Level 1
 * bei (100,203), Auswahlfelder 78 px breit ab (3,14).
 *********************************************************/

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpielTest {
	private Play p = new Play();
	private Game g = null;

	private void menu() throws Exception {
		p.hauptmenu();
		g = p.activity.game;
	}

	// Level 1 aus dem Menü öffnen und die Hilfe schliessen
	private void level1() throws Exception {
		menu();
		// (35,109) is tile 0, which is Level 1. (160,400) closes the help.
		p.befehl("down 35 109", "up 35 109", "down 160 400", "up 160 400");
	}

	private void zelle(Block b, int x, int y) {
		// Places by pixels without snapping. Negative or out-of-range cells are allowed for the
		// off-board cases.
		b.bewegen(g.spielfeld_position_x + x * g.spielstein_groesse, g.spielfeld_position_y + y * g.spielstein_groesse, false);
	}

	private static String zeilen(char[][] shape) {
		String erg = "";
		// The shape is indexed [x][y], and the three rows are joined by commas.
		for (int zlry = 0; zlry < 3; zlry++) erg += (zlry > 0 ? "," : "") + shape[0][zlry] + shape[1][zlry] + shape[2][zlry];
		return erg;
	}

	@Test
	public void levelOeffnenMitHilfe() throws Exception {
		menu();
		p.befehl("down 35 109", "up 35 109");
		assertEquals(WoodEnigma.programmmodus_spielen, p.activity.programmmodus);
		assertEquals("Level 1", g.level.name);
		assertEquals(Game.spielablauf_einleitung, g.spielablauf);
		p.befehl("down 160 400", "up 160 400");
		assertEquals(Game.spielablauf_spielen, g.spielablauf);
	}

	@Test
	public void blockZiehenUndAblegen() throws Exception {
		level1();
		Block b0 = g.blockArray[0], b1 = g.blockArray[1];
		// folgt dem Finger, zwei Drittel ins Bild versetzt
		p.befehl("down 40 50", "move 150 150");
		assertTrue(b0.aktiv);
		// The block is drawn 78 and 26 px up-left of the finger. For example, a finger at 150 puts
		// it at (72,124).
		assertEquals(150 - 78, b0.position_x);
		assertEquals(150 - 26, b0.position_y);
		// rastet in die Zelle darunter ein
		p.befehl("move 180 231", "up 180 231");
		assertTrue(b0.positioniert);
		assertEquals(100, b0.position_x);
		assertEquals(203, b0.position_y);
		// 'O' marks covered cells and 'X' free ones.
		assertEquals("OOO", "" + g.spielfeld[0][0] + g.spielfeld[1][0] + g.spielfeld[2][0]);
		// belegte Zelle und Zelle neben dem Feld nehmen ihn nicht, er bleibt liegen
		p.befehl("down 120 50", "move 180 231", "up 180 231");
		assertFalse(b1.positioniert);
		p.befehl("down 120 220", "move 219 270", "up 219 270");
		assertFalse(b1.positioniert);
		assertTrue(b1.aktiv);
		// über der oberen und unter der unteren Goldleiste geht er zurück in die Auswahl
		p.befehl("down 219 260", "move 219 60", "up 219 60");
		assertFalse(b1.aktiv);
		p.befehl("down 120 50", "move 120 440", "up 120 440");
		assertFalse(b1.aktiv);
		// ein gesetzter Block gibt beim Aufnehmen seine Zellen frei
		p.befehl("down 120 220");
		assertFalse(b0.positioniert);
		assertEquals('X', g.spielfeld[1][0]);
	}

	@Test
	public void tippenDreht() throws Exception {
		level1();
		Block b1 = g.blockArray[1];
		p.befehl("down 120 50", "up 120 50");
		assertEquals(1, b1.drehung);
		assertFalse(b1.aktiv);
		// kleines Verwackeln zählt noch als Tippen, ein Zug nicht
		p.befehl("down 120 50", "move 130 50", "up 130 50");
		assertEquals(2, b1.drehung);
		p.befehl("down 120 50", "move 180 231", "up 180 231");
		assertEquals(2, b1.drehung);
	}

	@Test
	public void levelLoesenSpeichertUndZeigtGeloest() throws Exception {
		level1();
		// Both stabs placed: (102,205) goes to cell (0,0) and (102,244) to cell (0,1).
		p.befehl("down 40 50", "move 180 231", "up 180 231", "down 120 50", "move 180 270", "up 180 270");
		assertEquals(Game.spielablauf_burnin, g.spielablauf);
		// Solving first enters burnin, then reaches fertig as time passes, which warteBis drives.
		p.warteBis(() -> g.spielablauf == Game.spielablauf_fertig);
		p.befehl("down 160 355", "up 160 355");
		assertEquals(WoodEnigma.programmmodus_hauptmenu, p.activity.programmmodus);
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("gamesave", 0, null);
		Cursor c = db.rawQuery("SELECT zustand, steinpositionen FROM levelzustand WHERE name = ?", new String[] {"Level 1"});
		assertTrue(c.moveToFirst());
		assertEquals(LevelZustand.levelZustand_geloest, c.getInt(0));
		assertEquals("0:0:0;0:0:1", c.getString(1));
		c.close();
		db.close();
		// The same tile pixel as GELOEST in MenuTest.
		assertEquals(0xff4caf50, p.bildschirm.getPixel(35, 94));
		// wieder geöffnet: gleich "solved", keine Hilfe
		p.befehl("down 35 109", "up 35 109");
		assertEquals(Game.spielablauf_spielen, g.spielablauf);
		assertTrue(g.blockArray[1].positioniert);
		int farbe = p.bildschirm.getPixel(160, 245);
		assertTrue(Color.green(farbe) > Color.red(farbe) + 40);
	}

	@Test
	public void blockTypDrehungenUndTreffer() throws Exception {
		p.befehl("start");
		// Each step turns clockwise, and the result sits top-left in a 3x3 grid.
		BlockTyp t = new BlockTyp("winkel", "XXX,X--", 3, 2);
		t.load(p.activity, 40, 20);
		assertEquals("XXX,X--,---", zeilen(t.shapes[0]));
		assertEquals("XX-,-X-,-X-", zeilen(t.shapes[1]));
		assertEquals("--X,XXX,---", zeilen(t.shapes[2]));
		assertEquals("X--,X--,XX-", zeilen(t.shapes[3]));
		// Rotation 1 is 2 wide and 3 high: 2*40 = 80 by 3*40 = 120.
		assertEquals(80, t.spielsteine_gross[1].getWidth());
		assertEquals(120, t.spielsteine_gross[1].getHeight());
		Block b = new Block(t, 10, 20, p.activity, 80, 20, 40);
		b.setDrehung(3);
		// Turning past 3 wraps to 0.
		b.drehen();
		assertEquals(0, b.drehung);
		// in der Auswahl zählt das ganze Feld, rechter und unterer Rand nicht
		assertTrue(b.blockAnPosition(89, 99));
		assertFalse(b.blockAnPosition(90, 50));
		assertFalse(b.blockAnPosition(50, 100));
		// aktiv zählen nur die X-Zellen
		b.bewegen(100, 100, false);
		// With 40 px cells at (100,100), the first row spans x 100..219. The second row holds only
		// x 100..139 at y 140..179.
		assertTrue(b.blockAnPosition(100, 100));
		assertTrue(b.blockAnPosition(219, 139));
		assertFalse(b.blockAnPosition(220, 110));
		assertFalse(b.blockAnPosition(150, 150));
		assertTrue(b.blockAnPosition(110, 179));
		assertFalse(b.blockAnPosition(110, 180));
	}

	@Test
	public void platzierenUndEntfernen() throws Exception {
		level1();
		Block b0 = g.blockArray[0], b1 = g.blockArray[1];
		// A block still in the selection, one overhanging the right edge, and one above the board
		// are all refused.
		assertFalse(g.positioniereBlockAnPosition(b0));
		zelle(b0, 1, 0);
		assertFalse(g.positioniereBlockAnPosition(b0));
		zelle(b0, 0, -1);
		assertFalse(g.positioniereBlockAnPosition(b0));
		// gerundet auf die nächste Zelle: 19 px nach rechts bleibt 0, 20 px nach unten wird 1
		b0.bewegen(g.spielfeld_position_x + 19, g.spielfeld_position_y + 20, false);
		assertTrue(g.positioniereBlockAnPosition(b0));
		assertEquals(0, b0.positionaufspielfeld_x);
		assertEquals(1, b0.positionaufspielfeld_y);
		assertEquals(g.spielfeld_position_y + 39, b0.position_y);
		zelle(b1, 0, 1);
		// Cell (0,1) is taken by b0.
		assertFalse(g.positioniereBlockAnPosition(b1));
		zelle(b1, 0, 0);
		assertTrue(g.positioniereBlockAnPosition(b1));
		assertTrue(g.levelBeendet());
		g.blockVonSpielfeldEntfernen(b0);
		assertFalse(b0.positioniert);
		// Removing frees only that block's cells.
		assertEquals("XXX", "" + g.spielfeld[0][1] + g.spielfeld[1][1] + g.spielfeld[2][1]);
		assertEquals("OOO", "" + g.spielfeld[0][0] + g.spielfeld[1][0] + g.spielfeld[2][0]);
		assertFalse(g.levelBeendet());
	}

	@Test
	public void gespeichertePositionenEinlesen() throws Exception {
		menu();
		// Level 2: paar senkrecht bei (1,0), quadrat bei (2,1), stab senkrecht bei (0,0); die Lücken zählen nicht
		p.activity.starteLevel(1);
		// The format is "drehung:x:y" per block, in blockArray order.
		g.bloeckePositionieren("1:1:0;0:2:1;1:0:0");
		assertTrue(g.levelBeendet());
		assertEquals(1, g.blockArray[2].drehung);
		assertEquals(g.spielfeld_position_x + 39, g.blockArray[0].position_x);
		// -1:-1 und ein Block, der nicht mehr passt, gehen in die Auswahl; zu viele Einträge stören nicht
		p.activity.starteLevel(1);
		// The third entry lands on the paar's cells and goes back to the selection. The fourth
		// entry is ignored.
		g.bloeckePositionieren("1:1:0;0:-1:-1;1:1:0;0:0:0");
		assertTrue(g.blockArray[0].positioniert);
		assertFalse(g.blockArray[1].aktiv);
		assertFalse(g.blockArray[2].aktiv);
		assertFalse(g.levelBeendet());
	}
}
