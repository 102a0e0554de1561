package wood.enigma_lite;

import static org.junit.Assert.assertEquals;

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
		p.warteBis(() -> p.activity.programmmodus == WoodEnigma.programmmodus_hauptmenu);
		assertEquals(100, p.activity.ladeprozent);
		// alle Level und Blocktypen sind gelesen: das letzte Level hat seine Steine samt Bildern
		p.activity.starteLevel(59);
		assertEquals("Level 60", p.activity.game.level.name);
		BlockTyp typ = p.activity.game.blockArray[7].typ;
		assertEquals(typ.height * 39, typ.spielsteine_gross[3].getBitmap().getWidth());
	}
}
