/*
 * Holds one game piece's state and draws or hit-tests it in one of two places: as a small picture
 * centred in its square of the selection area while inactive, or as a large picture at an absolute
 * position once moved. bewegen switches it to the large form and deaktivieren switches it back,
 * while positionieren records a board cell. drehung (0 to 3) selects both the picture and the 3x3
 * shape grid from the shared BlockTyp, whose load must have run before the piece is drawn or
 * hit-tested.
 */
package wood.enigma_lite;

import android.graphics.Canvas;

/*********************************************************
 * Klasse für einen Spielstein.
 *********************************************************/

public class Block {
	public BlockTyp typ = null;
	public String picturename = "";
	public int auswahl_x = 0;		// Abmessungen im Auswahlfeld
	public int auswahl_y = 0;
	public int auswahl_gesamtgroesse = 0;
	public int position_x = 0;		// Absolute Position im Spielfeld
	public int position_y = 0;
	public boolean aktiv = false;
	public boolean positioniert = false;	
	/**
	 * Board cell recorded by positionieren; it is only meaningful while positioniert is true.
	 */
	public int positionaufspielfeld_x = 0;
	public int positionaufspielfeld_y = 0;
	public GameActivity gameactivity = null;
	public int spielstein_klein_groesse = 0;	// Einheitsgröße für die kleinen Spielsteine im Auswahlmenü
	public int spielstein_gross_groesse = 0;	// Einheitsgröße für die großen Spielsteine in der App

	public int drehung = 0;
	
    public Block(BlockTyp p_blocktyp, int p_auswahl_x, int p_auswahl_y, GameActivity p_gameactivity, int p_auswahl_gesamtgroesse, int klein_groesse, int gross_groesse) {
        // Attributen setzen
    	typ = p_blocktyp;
        auswahl_x = p_auswahl_x;		// Abmessungen im Auswahlfeld
        auswahl_y = p_auswahl_y;
        auswahl_gesamtgroesse = p_auswahl_gesamtgroesse;	// gesamte Breite des Feldes zur Postitionsberechnung
        spielstein_klein_groesse = klein_groesse;
        spielstein_gross_groesse = gross_groesse;
    }
    
    /*********************************************************
     * Spielsteine anhand der eigenen Daten ins Canvas einfügen
     * @param transparenz = 0 (sehr transparent) - 255 (opak)
     *********************************************************/
	public void drawSpielsteinToCanvas(Canvas canvas, int canvasSizeX, int canvasSizeY, int transparenz) {
		if(aktiv) {
			// spielsteine_gross bei aktiven Spielsteinen benutzen
			typ.spielsteine_gross[drehung].drawToCanvas(canvas, canvasSizeX, canvasSizeY, position_x, position_y, transparenz); 
		}
		else {
			// Centres the small picture in the selection square: with a square of 90 and a picture
			// 60 wide, ox is auswahl_x + 15.
			int ox = auswahl_x + (auswahl_gesamtgroesse - typ.spielsteine_klein[drehung].getWidth())/2;
			int oy = auswahl_y + (auswahl_gesamtgroesse - typ.spielsteine_klein[drehung].getHeight())/2;
			typ.spielsteine_klein[drehung].drawToCanvas(canvas, canvasSizeX, canvasSizeY, ox, oy, transparenz);
		}
	}
	
	public void drehen() {
		// Cycles 0, 1, 2, 3, 0, so each call picks the next quarter-turn picture and shape grid.
		if(++drehung>3) drehung=0;
	}
	public void setDrehung(int p_drehung) {
		drehung = p_drehung;
		// Out-of-range values are clamped, so 7 gives 3 and -2 gives 0, which keeps the array
		// indexes valid.
		if(drehung>3) drehung = 3;
		if(drehung<0) drehung = 0;		
	}
	
	public void deaktivieren() {
		aktiv = false;
	}
	public void depositionieren() {
		positioniert = false;
	}

	
	public char getShapeAt(int x, int y) {
		// Cells outside the 3x3 grid read as empty '-', so neighbouring cells can be probed
		// without bounds checks.
		if((x < 0) || (x >= 3) ||
		   (y < 0) || (y >= 3)) return '-';
		else return typ.shapes[drehung][x][y];
	}

	public void bewegen(int x, int y, boolean p_runden) {
		aktiv = true;
		if(p_runden) {
			// Places the piece so the touch point sits two thirds of the way across and down it; a
			// 120-pixel-wide picture with x = 300 gives position_x = 220.
			position_x = x - typ.spielsteine_gross[drehung].getWidth()*2/3;
			position_y = y - typ.spielsteine_gross[drehung].getHeight()*2/3;
		} else {
			position_x = x;
			position_y = y;
		}
	}
	
	public void positionieren(int asx, int asy, int x, int y) {
		positioniert = true;
		positionaufspielfeld_x = asx;
		positionaufspielfeld_y = asy;
		position_x = x;
		position_y = y;
	}
	
	/******************************************
	 * Vertikale Mitte des großen Spielsteins
	 *****************************************/
	public int getZentrumY() {
		return position_y+ typ.spielsteine_gross[drehung].getHeight()/2;
	}

	/****************************************** 
	 * Prüfung ob sich am Mauscursor auch ein Block befindet
	 ******************************************/
	public boolean blockAnPosition(int x, int y) {
		// An active piece only hits where its rotated shape has an 'X' cell; each cell is a square
		// of spielstein_gross_groesse pixels measured from the position, with the left and top
		// edges inclusive and the right and bottom edges exclusive.
		if(aktiv) {
			for(int zlrx=0 ; zlrx < 3 ; zlrx++) {
				for(int zlry=0 ; zlry < 3 ; zlry++) {
				    if (    (typ.shapes[drehung][zlrx][zlry] == 'X') && 
				    		((position_x + (zlrx+0)*spielstein_gross_groesse) <= x) && 
				    		((position_x + (zlrx+1)*spielstein_gross_groesse) > x) && 
				    		((position_y + (zlry+0)*spielstein_gross_groesse) <= y) &&
				    		((position_y + (zlry+1)*spielstein_gross_groesse) > y)) return true;
				}
			}
			return false;
		}
		else {
			// An inactive piece hits anywhere in its selection square, so gaps in the shape still
			// count.
			if (    (auswahl_x <= x) && 
					(auswahl_x + auswahl_gesamtgroesse > x) && 
					(auswahl_y <= y) && 
					(auswahl_y + auswahl_gesamtgroesse > y) ) return true;
			else return false;
		}
	}

}
