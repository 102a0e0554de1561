/*
 * Checks start-up loading and bitmap creation. The first test requires that the menu key does not
 * interrupt loading, that loading reaches 100 % and the menu, and that the last level's blocks
 * have images. The second test requires that a bitmap loaded from an asset gets the same placement
 * and size as one built directly.
 */
package wood.enigma_lite;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startLaedtBisInsMenu() throws Exception {
		Play p = new Play();
		p.befehl("start");
		assertEquals(WoodEnigma.programmmodus_load, p.activity.programmmodus);
		// die Menütaste beim Laden bricht das Laden nicht ab
		p.befehl("menu");
		assertEquals(WoodEnigma.programmmodus_load, p.activity.programmmodus);
		p.warteBis(() -> p.activity.programmmodus == WoodEnigma.programmmodus_hauptmenu);
		assertEquals(100, p.activity.ladeprozent);
		// alle Level und Blocktypen sind gelesen: das letzte Level hat seine Steine samt Bildern
		p.activity.starteLevel(59);
		assertEquals("Level 60", p.activity.game.level.name);
		BlockTyp typ = p.activity.game.blockArray[7].typ;
		// Rotation 3 is turned, so its width equals the type's height in cells times the 39 px
		// stone size.
		assertEquals(typ.height * 39, typ.spielsteine_gross[3].getBitmap().getWidth());
	}

	@Test
	public void bildAusAssetWieDirekt() throws Exception {
		Play p = new Play();
		p.befehl("start");
		// Zoom 2, mittig versetzt um 20 px
		GameBitmaps b = new GameBitmaps();
		// 480 scaled by 2 is 960; the spare 40 px of 1000 split evenly gives the 20 px offset.
		b.autoResizeRepos(320, 480, 640, 1000);
		b.addFromAsset("asset", "bloecke/block_stab_0.png", p.activity, 10, 20, 30, 40, 0, true);
		b.add("direkt", Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), 10, 20, 30, 40, 0, true);
		GameBitmap asset = b.getGameBitmap("asset"), direkt = b.getGameBitmap("direkt");
		// Equal values show the asset path applies the requested 30x40 and position, not the
		// file's own size.
		assertEquals(direkt.getPosX(), asset.getPosX());
		assertEquals(direkt.getPosY(), asset.getPosY());
		assertEquals(direkt.getWidth(), asset.getWidth());
		assertEquals(direkt.getHeight(), asset.getHeight());
	}
}
