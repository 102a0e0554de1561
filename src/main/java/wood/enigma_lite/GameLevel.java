/*
 * Holds one level's name, board size and board grid, plus up to eight piece types added in order
 * through addBlock.
 */
package wood.enigma_lite;

/*********************************************************
 * Klasse für ein Spielebene.
 *********************************************************/

public class GameLevel {
	public BlockTyp[] blockTypArray = new BlockTyp[8];  // mehr gehen eigentlich nicht...
	public int blockAnzahl = 0;
	public String name = "Level X";
	public int width = 0;
	public int height = 0;
	public char[][] feld = null;	
	
    public GameLevel(String p_name, int p_width, int p_height) {
        // Attributen setzen
    	name = p_name;
        width = p_width;
        height = p_height;
        feld = new char[height][width];
    }
    
    public void addBlock(BlockTyp p_typ) {
    	// A ninth call overflows the eight-slot array and throws.
    	blockTypArray[blockAnzahl]=p_typ;
    	blockAnzahl++;
    }
    
    public String getName() {
    	return name;
    }

}
