/*
 * Stores a level's saved progress: its name, whether it is solved, and its piece positions as a
 * string.
 */
package wood.enigma_lite;

/*****************************************************
 * Klasse für die Zustandsverwaltung der einzelnen Level.
 *****************************************************/

public class LevelZustand {
	/**
	 * Status values stored in zustand: 0 for unsolved and 1 for solved.
	 */
	public static int levelZustand_ungeloest = 0;
	public static int levelZustand_geloest = 1;
	public String name = "";
	public int zustand = levelZustand_ungeloest;
	public String steinpositionen = "";

	/************************************************
	 * Zustand erzeugen, Daten einlesen.
	 ****************************************************/
    public LevelZustand(String p_name, int p_zustand, String p_steinpositionen) {
    	name = p_name;
    	zustand = p_zustand;
    	steinpositionen = p_steinpositionen;
    }
}
