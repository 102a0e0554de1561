/*
 * Describes one piece type. Its shape text is parsed into a grid, and load turns that grid and
 * four asset pictures into the four quarter-turn versions that Block indexes by its drehung. load
 * must run once before any Block of this type is drawn or hit-tested, and the same GameBitmap
 * objects are shared by every block of the type.
 */
package wood.enigma_lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/*********************************************************
 * Klasse für die Blocktypen und feste Rotation.
 *********************************************************/

public class BlockTyp {
	/**
	 * Unrotated grid indexed [row][column], as written in the shape text.
	 */
	public char[][] shape = null;
	public String name = "";
	public int width = 0;
	public int height = 0;
	public GameBitmap[] spielsteine_gross = new GameBitmap[4];
	public GameBitmap[] spielsteine_klein = new GameBitmap[4];
	
	/**
	 * Rotated grids indexed [rotation][x][y]; they are fixed at 3x3, so width and height may not
	 * exceed 3.
	 */
	public char[][][] shapes  = new char[4][3][3];         // shapes[0-3][][]

	
	/*****************************************************
	 * Blocktyp erzeugen, Blockdaten einlesen.
	 ****************************************************/
    public BlockTyp(String p_name, String p_shape, int p_width, int p_height) {
    	name = p_name;
        width = p_width;
        height = p_height;
        shape = new char[height][width];
        // Rows are separated by commas and each row's characters are copied into its array row, so
        // the text may hold at most height rows of at most width characters, or getChars throws.
        String[] lines = p_shape.split(",");
        for(int zlry=0; zlry < lines.length; zlry++) {
        	lines[zlry].getChars(0, lines[zlry].length(), shape[zlry], 0);
        }
    }
    
    /*****************************************************
	 * Bilder der Spielsteine erzeugen.
	 ****************************************************/
    public void load(Activity p_gameactivity, int gross_groesse, int klein_groesse) {
    	Bitmap bmp = null;
		try {
			InputStream in = p_gameactivity.getAssets().open("bloecke/block_"+name+"_0.png");
			// If opening or decoding fails, the exception is only logged and bmp keeps its earlier
			// value.
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) { Log.v("game", "Exception in GameBitmap:"+ex); }
		spielsteine_gross[0] = new GameBitmap(bmp, 0, 0, width*gross_groesse , height*gross_groesse, 1, true);
		spielsteine_klein[0] = new GameBitmap(bmp, 0, 0, width*klein_groesse , height*klein_groesse, 1, true);

		try {
			InputStream in = p_gameactivity.getAssets().open("bloecke/block_"+name+"_1.png");
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) { Log.v("game", "Exception in GameBitmap:"+ex); }
		// Odd rotations swap width and height, so a type 3 wide and 2 tall becomes 2 wide and 3
		// tall here.
		spielsteine_gross[1] = new GameBitmap(bmp, 0, 0, height*gross_groesse , width*gross_groesse, 1, true);
		spielsteine_klein[1] = new GameBitmap(bmp, 0, 0, height*klein_groesse , width*klein_groesse, 1, true);

		try {
			InputStream in = p_gameactivity.getAssets().open("bloecke/block_"+name+"_2.png");
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) { Log.v("game", "Exception in GameBitmap:"+ex); }
		spielsteine_gross[2] = new GameBitmap(bmp, 0, 0, width*gross_groesse , height*gross_groesse, 1, true);
		spielsteine_klein[2] = new GameBitmap(bmp, 0, 0, width*klein_groesse , height*klein_groesse, 1, true);
		
		try {
			InputStream in = p_gameactivity.getAssets().open("bloecke/block_"+name+"_3.png");
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) { Log.v("game", "Exception in GameBitmap:"+ex); }
		spielsteine_gross[3] = new GameBitmap(bmp, 0, 0, height*gross_groesse , width*gross_groesse, 1, true);
		spielsteine_klein[3] = new GameBitmap(bmp, 0, 0, height*klein_groesse , width*klein_groesse, 1, true);

		for(int zlrx=0 ; zlrx < 3 ; zlrx++) {
			for(int zlry=0 ; zlry < 3 ; zlry++) {
				// Every cell is cleared first so that cells beyond a smaller type's extent read as
				// empty.
				shapes[0][zlrx][zlry] = '-';
				shapes[1][zlrx][zlry] = '-';
				shapes[2][zlrx][zlry] = '-';
				shapes[3][zlrx][zlry] = '-';
			}
		}
		
		for(int zlrx=0 ; zlrx < width ; zlrx++) {
			for(int zlry=0 ; zlry < height ; zlry++) {
				shapes[0][zlrx][zlry] = shape[zlry][zlrx];
				// Rotation 1 is a clockwise quarter turn with y pointing down: cell (x, y) moves
				// to (height-1-y, x), so with height 2 the cell (0, 0) lands at (1, 0). Rotation 2
				// is a half turn and rotation 3 a three-quarter turn.
				shapes[1][height -zlry-1][zlrx] = shape[zlry][zlrx];
				shapes[2][width -zlrx-1][height -zlry-1] = shape[zlry][zlrx];
				shapes[3][zlry][width -zlrx-1] = shape[zlry][zlrx];
			}
		}
    }
    
}
