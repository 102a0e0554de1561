package wood.enigma_lite;

import android.graphics.Canvas;
import android.view.View;

/*********************************************************
 * Basis-View für das Spiel. 
 * Das Zeichnen wird an die GameActivity weitergegeben.
 *********************************************************/

public class GameView extends View {
	/**
	 * All drawing is delegated to this activity.
	 */
	private GameActivity gameactivity = null;		// Initialisierung von gameactivity. Erzeugen der Klassenvariable.
	
	// Initialisierung der View
	public GameView(GameActivity p_gameactivity) {
		super(p_gameactivity);
		gameactivity = p_gameactivity;
	}

	// Zeichnen an die Activity weiterleiten
	protected void onDraw(Canvas canvas) {
		// Draws only when Android calls onDraw; callers must invalidate the view to get a redraw.
		gameactivity.draw(canvas); 
	}
}
