/*
 * Drives a sliding-block puzzle app through three modes: a staged loading sequence, a paged
 * level-selection menu, and play, which is handed to a Game object. gameStep runs one loading
 * stage per call and ends by passing a delay to startGameTimerTask. The stages, in order, are
 * images, saved level states from a SQLite database, level and block definitions from an XML
 * resource, then one block type per call. Touch and key handlers branch on programmmodus and
 * either update the menu page and dialog flags or forward to Game, and draw renders the current
 * mode. Saved states, keyed by level name, decide which tiles show as solved and whether a menu
 * page is unlocked.
 */
package wood.enigma_lite;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class WoodEnigma extends GameActivity {
	//***************************************************************************************
	//* globale definieren
	//***************************************************************************************
	static boolean vollversion = false;
	/**
	 * Levels whose index (from 0) is at or above this count show as purchase tiles and cannot be
	 * started unless vollversion is true; with 25 levels per page that is page 2 onward.
	 */
	static int letztestestlevel = 50;
	
	public int nichts = 0;
	
	/**
	 * Values for programmmodus; draw, gameStep and the input handlers each branch on them.
	 */
	static int programmmodus_load = 0;
	static int programmmodus_hauptmenu = 1;
	static int programmmodus_spielen = 2;
	
	/**
	 * Stages of the loading sequence in gameStep. The numbers do not give the order: gameStep goes
	 * start, bilder, db, xml, blocktyp, so saved states are in memory before parse needs them.
	 */
	static int ladeposition_start = 0;
	static int ladeposition_bilder = 1;
	static int ladeposition_xml = 2;
	static int ladeposition_db = 3;
	static int ladeposition_blocktyp = 4;

	//***************************************************************************************
	//* klassenvariablen definieren
	//***************************************************************************************
	protected int programmmodus = programmmodus_load;
	/**
	 * Current loading stage; it only matters while programmmodus is the load mode.
	 */
	protected int ladeposition = ladeposition_start;
	/**
	 * Named bitmap registry, also handed to Game in onCreate.
	 */
	private GameBitmaps bilder = null;
	/**
	 * Block types from the XML: by typ name for lookup when a level lists its blocks, and in file
	 * order for loading one per step. A duplicate typ name stays twice in the list but only the
	 * last one is kept in the hash.
	 */
	private Hashtable<String, BlockTyp> blockTypHash = new Hashtable<String, BlockTyp>();
	private ArrayList<BlockTyp> blockTypArray = new ArrayList<BlockTyp>();
	/**
	 * Levels in XML order; a level's index here is its selection number, slot zlr of page p being
	 * index p*25+zlr.
	 */
	private ArrayList<GameLevel> levelArray = new ArrayList<GameLevel>();
	/**
	 * Saved progress keyed by level name, filled from the database and by setLevelZustand; levels
	 * that share a name share one entry.
	 */
	private Hashtable<String, LevelZustand> levelZustaende = new Hashtable<String, LevelZustand>();
	/**
	 * Play state and rendering; created in onCreate and reused for every started level.
	 */
	public Game game = null;
	
	/**
	 * The menu grid is 5 columns by 5 rows of level tiles.
	 */
	public int auswahl_size_x = 5;
	public int auswahl_size_y = 5;
	/**
	 * Computed once at construction as 5*5 = 25; changing the two sizes later does not update it.
	 */
	public int auswahl_levelperpage = auswahl_size_x * auswahl_size_y;
	/**
	 * Menu page shown, from 0; parse may move it to the page of the last solved level.
	 */
	private int auswahl_seite = 0;
	/**
	 * Whether the shown page is unlocked. draw recomputes it on every menu frame and actionUp
	 * reads it, so a touch uses the value from the last drawn frame.
	 */
	private boolean auswahl_seite_frei = true;
	/**
	 * Flags for the two dialogs drawn over the menu: the locked-page notice and the purchase
	 * notice.
	 */
	private boolean verbotenMeldung = false;
	private boolean kaufenMeldung = false;
	
	/**
	 * Offsets that center a 320x480 design area on screen, plus the scale from design units to
	 * pixels. All three are set in onCreate; zoomInt returns 0 before that.
	 */
	public int verschiebung_x = 0;
	public int verschiebung_y = 0;
	public float zoomfaktor = 0;
	
    /**
     * Progress through blockTypArray during the blocktyp stage, and the percentage shown on the
     * loading screen.
     */
    public int ladezaehler = 0;
    public int ladeprozent = 0;
	
    //***************************************************************************************
	//* onCreate
	//***************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
		bilder = new GameBitmaps();
        nichts += 10;
        // Takes the smaller of the width and height scales so the whole 320x480 area fits.
        // Example: a 480x800 display gives 1.5 and 1.667, so 1.5. The offsets then come out as
        // (480-480)/2 = 0 and (800-720)/2 = 40.
        zoomfaktor = displayWidth / 320f;
        if (displayHeight / 480f < zoomfaktor) {zoomfaktor=displayHeight / 480f;};
        verschiebung_x = (displayWidth - zoomInt(320)) / 2;
		verschiebung_y = (displayHeight - zoomInt(480)) / 2;
		// Game gets the scale and offsets at construction, so they must be computed before this
		// line.
		game = new Game(this, bilder, zoomfaktor, verschiebung_x, verschiebung_y);
		Log.v("game", "zoom:"+zoomfaktor+"verschiebung:"+verschiebung_x+" "+verschiebung_y);
    	//***************************************************************************************
		//* Fallbäcke
		//***************************************************************************************
		bilder.add("noPictureFound", BitmapFactory.decodeResource(getResources(), R.drawable.nopicturefound), 0, 0, 9, 9, 0, true);
		//***************************************************************************************
		//* ladebildschirm laden
		//***************************************************************************************
		bilder.add("logo", BitmapFactory.decodeResource(getResources(), R.drawable.logo), 0, 0, zoomInt(320), zoomInt(200), 0, true);
		//***************************************************************************************
		//* programm starten
		//***************************************************************************************
		gameStep();
    }
    
    //***************************************************************************************
	//* onstart
	//***************************************************************************************
	public void onStart(){       
		super.onStart();
	}

	//***************************************************************************************
	//* onCreateOptionsMenu
	//***************************************************************************************
	public boolean onCreateOptionsMenu(Menu menu) {
		// As with the back key, only a level in play is saved; in the menu or while loading there is none.
		if (programmmodus != programmmodus_spielen) return false;
		//**************************************************************
		//* level speichern
		//**************************************************************
		game.levelZustandSpeichern();
		//**************************************************************
		//* ins Hauptmenu
		//**************************************************************
		programmmodus = programmmodus_hauptmenu;
		//**************************************************************
		//* normale behandlung
		//**************************************************************
		super.onCreateOptionsMenu(menu);
		// Returning false tells the platform not to display a menu; the menu key only saves and
		// returns to the level selection.
		return false;
	}
   
	//***************************************************************************************
	//* onKeyDown
	//***************************************************************************************
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in the menu or while loading closes the activity; back during play saves the
		// level's state and returns to the selection instead.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if (programmmodus==programmmodus_hauptmenu || programmmodus == programmmodus_load) {finish();}
			else {
				//**************************************************************
				//* level speichern
				//**************************************************************
				game.levelZustandSpeichern();
				//**************************************************************
				//* ins Hauptmenu
				//**************************************************************
				programmmodus = programmmodus_hauptmenu;
			}
			gameActivityView.invalidate();
        }
        // Returning false leaves the key event marked as not handled.
        return false;
    }
	
	//***************************************************************************************
	//* actionDown
	//***************************************************************************************
	protected void actionDown(View v, MotionEvent event) {
		// Presses go to Game in every mode except the main menu, loading included; the menu reacts
		// only on release, in actionUp.
		if (programmmodus!=programmmodus_hauptmenu) {
			game.actionDown(v, event);
		}
		gameActivityView.invalidate();
	}
	
	//***************************************************************************************
	//* actionMove
	//***************************************************************************************
	protected void actionMove(View v, MotionEvent event) {
		if (programmmodus!=programmmodus_hauptmenu) {
			game.actionMove(v, event);
		}
		gameActivityView.invalidate();
	}

	//***************************************************************************************
	//* actionUp
	//***************************************************************************************
	protected void actionUp(View v, MotionEvent event) {
		if (programmmodus==programmmodus_hauptmenu) {
			// Checks run in this order: the arrows first, so they still work with a dialog open
			// and close it. Next, an open dialog takes the touch. Level tiles are hit-tested only
			// when no dialog is open.
			if (bilder.isBitmapPressed("pfeil_rechts", event.getX(), event.getY(), 0)) {
				// Paging forward needs another page of levels and the current page unlocked.
				// Example with 60 levels: at page 1, 2*25 = 50 < 60, so page 2 opens; at page 2,
				// 75 is not below 60.
				if ((auswahl_seite+1)*auswahl_levelperpage < levelArray.size() && auswahl_seite_frei) auswahl_seite+=1;
				verbotenMeldung = false;
				kaufenMeldung = false;
			}			
			else if (bilder.isBitmapPressed("pfeil_links", event.getX(), event.getY(), 0)) {
				if (auswahl_seite > 0) auswahl_seite-=1;
				verbotenMeldung = false;
				kaufenMeldung = false;
			}
			else if (verbotenMeldung) {
				verbotenMeldung = false;
			}
			else if (kaufenMeldung) {
				// Only a touch on the purchase button opens the market details link through an
				// ACTION_VIEW intent; any touch closes the dialog. A failure to start that
				// activity is ignored.
				if (bilder.isBitmapPressed("button_fullversion", event.getX(), event.getY(), 0)){
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=wood.enigma")));
					}
					catch (Exception e) {
						//unable to load market
					}
				}
				kaufenMeldung = false;
			}
			else {
				for(int zlrx=0;zlrx<auswahl_size_x;zlrx++){
					for(int zlry=0;zlry<auswahl_size_y;zlry++){
						// A tile covers design-unit x from 63*col+2 to 63*(col+1)+2 and y from
						// 63*row+80 to 63*(row+1)+80, both measured from the centering offset.
						// Bounds are strict, so a touch exactly on an edge hits no tile. Each term
						// is scaled and truncated on its own: at zoom 1.5, zoomInt(63) is 94 and
						// zoomInt(2) is 3, so column 1 spans pixels 97 to 191.
						if (event.getX()-verschiebung_x>zoomInt(63)*zlrx+zoomInt(2) && event.getX()-verschiebung_x<zoomInt(63)*(zlrx+1)+zoomInt(2)
		    					&& event.getY()-verschiebung_y>zoomInt(63)*zlry+zoomInt(80) && event.getY()-verschiebung_y<zoomInt(63)*(zlry+1)+zoomInt(80)) {
			    			// The index on the page is 5*row+col; for example page 1, row 2,
			    			// column 3 gives 25+10+3 = 38. Without the full version, indices 50
			    			// and above open the purchase dialog instead.
			    			if (!vollversion && auswahl_seite*auswahl_levelperpage + auswahl_size_x*zlry+zlrx >= letztestestlevel) {
			    				kaufenMeldung = true;
		    				}
			    			else {
			    				// On a locked page a tile shows the notice instead of starting its
			    				// level.
			    				if (auswahl_seite_frei) {
			    					starteLevel(auswahl_seite*auswahl_levelperpage + auswahl_size_x*zlry+zlrx);
			    				}
			    				else {
			    					verbotenMeldung = true;
			    				}
			    			}
			    			// Ends the scan of this column. The x ranges of columns do not
			    			// overlap, so no other column can match either.
			    			break;
						}
					}
				}
			}
		}
		else {
			// In loading or play, releases go to Game.
			game.actionUp(v, event);
		}
		gameActivityView.invalidate();
	}

	//***************************************************************************************
	//* gameStep
	//***************************************************************************************
	public void gameStep() {
		// Delay handed to startGameTimerTask at the end; the branches below may change it.
		int waittime = 333;
		//**************************************************************
		//* Ladeprogrammodus
		//**************************************************************
		if (programmmodus == programmmodus_load) {
			// Each call runs one loading stage and sets the next one; the start stage only resets
			// progress.
			if (ladeposition == ladeposition_start) {
				ladeposition = ladeposition_bilder;
				ladeprozent = 0;
				waittime = 150;
			}
			else if (ladeposition == ladeposition_bilder) {
				//*****************************************************************
				//* Bilder laden
				//*****************************************************************
				bilder.add("gehauese", BitmapFactory.decodeResource(getResources(), R.drawable.gehauese), 0, 0, displayWidth, displayHeight, 0, true);
				bilder.add("goldleiste", BitmapFactory.decodeResource(getResources(), R.drawable.goldleiste), 0, 0, displayWidth, zoomInt(26), 0, true);
				bilder.add("auswahl_bg", BitmapFactory.decodeResource(getResources(), R.drawable.auswahl_bg), 0, 0, displayWidth, zoomInt(327), 0, true);
				bilder.add("pfeil_links", BitmapFactory.decodeResource(getResources(), R.drawable.pfeil_links), 0, 0, zoomInt(64), zoomInt(42), 0, true);
				bilder.add("pfeil_rechts", BitmapFactory.decodeResource(getResources(), R.drawable.pfeil_rechts), 0, 0, zoomInt(64), zoomInt(42), 0, true);
				bilder.add("pfeil_links_off", BitmapFactory.decodeResource(getResources(), R.drawable.pfeil_links_off), 0, 0, zoomInt(64), zoomInt(42), 0, true);
				bilder.add("pfeil_rechts_off", BitmapFactory.decodeResource(getResources(), R.drawable.pfeil_rechts_off), 0, 0, zoomInt(64), zoomInt(42), 0, true);
				bilder.add("auswahl_geloest", BitmapFactory.decodeResource(getResources(), R.drawable.auswahl_geloest), 0, 0, zoomInt(60), zoomInt(60), 0, true);
				bilder.add("auswahl_ungeloest", BitmapFactory.decodeResource(getResources(), R.drawable.auswahl_ungeloest), 0, 0, zoomInt(60), zoomInt(60), 0, true);
				bilder.add("auswahl_verboten", BitmapFactory.decodeResource(getResources(), R.drawable.auswahl_verboten), 0, 0, zoomInt(60), zoomInt(60), 0, true);
				bilder.add("auswahl_warenkorb", BitmapFactory.decodeResource(getResources(), R.drawable.auswahl_fullversion), 0, 0, zoomInt(60), zoomInt(60), 0, true);
				// Hand, shadow, help and dialog graphics get fixed sizes, unlike the menu
				// graphics, which are sized through zoomInt.
				bilder.add("hand", BitmapFactory.decodeResource(getResources(), R.drawable.hand), -6, -9, 147, 90, 0, true);
				bilder.add("handschatten", BitmapFactory.decodeResource(getResources(), R.drawable.handschatten), -15, -15, 146, 114, 0, true);
				bilder.add("help", BitmapFactory.decodeResource(getResources(), R.drawable.help), 0, 0, 198, 216, 0, true);
				bilder.add("solved", BitmapFactory.decodeResource(getResources(), R.drawable.solved), 0, 0, zoomInt(310), zoomInt(170), 0, true);
				bilder.add("solved_burn", BitmapFactory.decodeResource(getResources(), R.drawable.solved_burn), 0, 0, zoomInt(310), zoomInt(170), 0, true);
				bilder.add("unlocktext", BitmapFactory.decodeResource(getResources(), R.drawable.unlocktext), 0, 0, zoomInt(280), zoomInt(64), 0, true);	
				bilder.add("dark", BitmapFactory.decodeResource(getResources(), R.drawable.dark), 0, 0, zoomInt(40), zoomInt(40), 0, true);
				bilder.add("info_bg", BitmapFactory.decodeResource(getResources(), R.drawable.infofeld), 0, 0, 220, 300, 0, true);
				bilder.add("button_ok", BitmapFactory.decodeResource(getResources(), R.drawable.button_ok), 0, 0, 200, 40, 0, true);
				bilder.add("button_fullversion", BitmapFactory.decodeResource(getResources(), R.drawable.button_fullversion), 0, 0, 200, 70, 0, true);
				
				// The dialog panel is 220x300 and centered on screen, with the OK button near its
				// bottom and the purchase button above it. These positions are in display pixels
				// with no scaling.
				bilder.setPosition("info_bg", displayWidth / 2 - 110, displayHeight / 2 - 150);
				bilder.setPosition("button_ok", displayWidth / 2 - 110 + 10, displayHeight / 2 + 150 - 50);
				bilder.setPosition("button_fullversion", displayWidth / 2 - 110 + 10, displayHeight / 2 + 150 - 125);
				
				// Shadow tiles are indexed by two values from 0 to 15, and each file name uses one
				// hex digit per value (a for 10 through f for 15). Only the pairs listed here are
				// filled.
				game.schatten[0][1] = new GameBitmap(this, "schatten/schatten_0_1.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[0][2] = new GameBitmap(this, "schatten/schatten_0_2.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[0][3] = new GameBitmap(this, "schatten/schatten_0_3.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[0][4] = new GameBitmap(this, "schatten/schatten_0_4.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[0][5] = new GameBitmap(this, "schatten/schatten_0_5.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[0][6] = new GameBitmap(this, "schatten/schatten_0_6.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[0][7] = new GameBitmap(this, "schatten/schatten_0_7.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[0][8] = new GameBitmap(this, "schatten/schatten_0_8.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[0][9] = new GameBitmap(this, "schatten/schatten_0_9.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[0][10] = new GameBitmap(this, "schatten/schatten_0_a.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[0][11] = new GameBitmap(this, "schatten/schatten_0_b.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[0][12] = new GameBitmap(this, "schatten/schatten_0_c.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[0][13] = new GameBitmap(this, "schatten/schatten_0_d.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[0][14] = new GameBitmap(this, "schatten/schatten_0_e.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[0][15] = new GameBitmap(this, "schatten/schatten_0_f.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[1][0] = new GameBitmap(this, "schatten/schatten_1_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[2][0] = new GameBitmap(this, "schatten/schatten_2_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[3][0] = new GameBitmap(this, "schatten/schatten_3_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[4][0] = new GameBitmap(this, "schatten/schatten_4_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[5][0] = new GameBitmap(this, "schatten/schatten_5_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true); 
				game.schatten[6][0] = new GameBitmap(this, "schatten/schatten_6_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[7][0] = new GameBitmap(this, "schatten/schatten_7_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[8][0] = new GameBitmap(this, "schatten/schatten_8_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[9][0] = new GameBitmap(this, "schatten/schatten_9_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[10][0] = new GameBitmap(this, "schatten/schatten_a_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[11][0] = new GameBitmap(this, "schatten/schatten_b_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[12][0] = new GameBitmap(this, "schatten/schatten_c_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[13][0] = new GameBitmap(this, "schatten/schatten_d_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[14][0] = new GameBitmap(this, "schatten/schatten_e_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[15][0] = new GameBitmap(this, "schatten/schatten_f_0.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[1][4] = new GameBitmap(this, "schatten/schatten_1_4.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[1][8] = new GameBitmap(this, "schatten/schatten_1_8.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[1][12] = new GameBitmap(this, "schatten/schatten_1_c.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[2][8] = new GameBitmap(this, "schatten/schatten_2_8.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[2][1] = new GameBitmap(this, "schatten/schatten_2_1.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[2][9] = new GameBitmap(this, "schatten/schatten_2_9.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[4][1] = new GameBitmap(this, "schatten/schatten_4_1.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[4][2] = new GameBitmap(this, "schatten/schatten_4_2.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[4][3] = new GameBitmap(this, "schatten/schatten_4_3.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[8][2] = new GameBitmap(this, "schatten/schatten_8_2.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[8][4] = new GameBitmap(this, "schatten/schatten_8_4.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[8][6] = new GameBitmap(this, "schatten/schatten_8_6.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[3][8] = new GameBitmap(this, "schatten/schatten_3_8.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[6][1] = new GameBitmap(this, "schatten/schatten_6_1.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[12][2] = new GameBitmap(this, "schatten/schatten_c_2.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);
				game.schatten[9][4] = new GameBitmap(this, "schatten/schatten_9_4.png", 0, 0, game.spielstein_groesse, game.spielstein_groesse, 0, true);

				
				Log.v("game", "sg:"+game.spielstein_groesse);
				//*****************************************************************
				//* Datenbank verbinden
				//*****************************************************************
				ladeposition = ladeposition_db;
				ladeprozent = 5;
				waittime = 25;
			}
			else if (ladeposition == ladeposition_db) {
				//*****************************************************************
				//* Levelzustaende laden
				//*****************************************************************
				levelZustaendeLaden();
				//*****************************************************************
				//* cleanup
				//*****************************************************************
				System.gc();
				//*****************************************************************
				//* weiter
				//*****************************************************************
				ladezaehler = 0;
				// ladezaehler was reset just before, so the blocktyp stage counts from the first
				// block type.
				ladeprozent = 10;
				ladeposition = ladeposition_xml;
				waittime = 100;
			}
			else if (ladeposition == ladeposition_xml) {
				//*****************************************************************
				//* parse
				//*****************************************************************
				parse();
				//*****************************************************************
				//* cleanup
				//*****************************************************************
				System.gc();
				//*****************************************************************
				//* weiter
				//*****************************************************************
				ladezaehler = 0;
				ladeprozent = 20;
				ladeposition = ladeposition_blocktyp;
				waittime = 100;
			}
			else if (ladeposition == ladeposition_blocktyp) {
				//*****************************************************************
				//* blocktyp laden
				//*****************************************************************
				if (ladezaehler < blockTypArray.size()) {
					blockTypArray.get(ladezaehler).load(this, game.spielstein_groesse, game.spielstein_auswahl_groesse);
				}
				ladezaehler++;
				ladeprozent = (ladezaehler * 80) / blockTypArray.size() + 20;
				waittime = 25;
				//*****************************************************************
				//* weiter
				//*****************************************************************
				if (ladezaehler >= blockTypArray.size()) {
					waittime = 333;
					programmmodus = programmmodus_hauptmenu;
				}
	
			}
			gameActivityView.invalidate();
		}
		else if (programmmodus == programmmodus_spielen) {
			// During play only the burn-in phase gets steps, at a shorter delay; other phases just
			// redraw.
			if (game.spielablauf == Game.spielablauf_burnin) {
				waittime = 60;
				game.burninstep();
			}
			gameActivityView.invalidate();

		}
		// Called in every mode, with the delay chosen above.
		startGameTimerTask(waittime);
	}

	//***************************************************************************************
	//* draw
	//***************************************************************************************
	protected void draw(Canvas canvas) {
		//**********************************************************************
		//* Ladebildschirm
		//**********************************************************************
		if (programmmodus == programmmodus_load) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(15f);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			canvas.drawRect(0, 0, displayWidth, displayHeight, paint);
			// The logo is centered vertically using its scaled 200-unit height.
			bilder.drawGameBitmapToCanvas(canvas, "logo", displayWidth, displayHeight, verschiebung_x, (displayHeight - zoomInt(200)) / 2, 255);
			
			// The progress bar spans the display width minus 20 pixels on each side. Example: 480
			// wide at 60 percent gives 440*60/100 = 264 pixels.
			int breite = (displayWidth - 40) * ladeprozent / 100;
			paint.setColor(0xa07755);
			canvas.drawRect(19, displayHeight / 2 - 1 + 50, displayWidth - 19, displayHeight / 2 + 1 + 50, paint);
			paint.setColor(0xffb99870);
			canvas.drawRect(20, displayHeight / 2 - 1 + 50, breite + 20, displayHeight / 2 + 1 + 50, paint);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(16f);
			paint.setColor(0xffb99870);
			canvas.drawText("LOADING "+ ladeprozent + "%", displayWidth / 2, displayHeight / 2 + 100, paint);
			paint.setTextAlign(Align.LEFT);
		}
		//**********************************************************************
		//* Hauptmenu
		//**********************************************************************
		else if (programmmodus == programmmodus_hauptmenu)	{
			paint.setTextSize(12f);
			paint.setTextAlign(Align.CENTER);
			paint.setAntiAlias(true);
			// Unlock state is recomputed on every menu frame, and actionUp relies on this value.
			auswahl_seite_frei = istAuswahlseiteFrei();

			paint.setColor(Color.BLACK);
			canvas.drawRect(0, 0, displayWidth, displayHeight, paint);
			bilder.drawGameBitmapToCanvas(canvas, "logo", displayWidth, displayHeight, verschiebung_x+zoomInt(0), verschiebung_y+zoomInt(-40), 255);
			bilder.drawGameBitmapToCanvas(canvas, "auswahl_bg", displayWidth, displayHeight, zoomInt(0), verschiebung_y+zoomInt(85), 255);
			
			// Arrow positions depend on the centering and are set before drawing; actionUp tests
			// touches on these same named bitmaps.
			bilder.setPosition("pfeil_links", displayWidth/2 - zoomInt(84), zoomInt(425)+verschiebung_y);
			bilder.setPosition("pfeil_rechts", displayWidth/2 + zoomInt(20), zoomInt(425)+verschiebung_y);
			bilder.setPosition("pfeil_links_off", displayWidth/2 - zoomInt(84), zoomInt(425)+verschiebung_y);
			bilder.setPosition("pfeil_rechts_off", displayWidth/2 + zoomInt(20), zoomInt(425)+verschiebung_y);
			if (auswahl_seite > 0) bilder.drawGameBitmapToCanvas(canvas, "pfeil_links", displayWidth, displayHeight, 0, 0, 255);
			else bilder.drawGameBitmapToCanvas(canvas, "pfeil_links_off", displayWidth, displayHeight, 0, 0, 255);
			// Same condition as paging forward in actionUp, so the active arrow shows only when a
			// touch on it would change the page.
			if ((auswahl_seite+1)*auswahl_levelperpage < levelArray.size() && auswahl_seite_frei) bilder.drawGameBitmapToCanvas(canvas, "pfeil_rechts", displayWidth, displayHeight, 0, 0, 255);
			else bilder.drawGameBitmapToCanvas(canvas, "pfeil_rechts_off", displayWidth, displayHeight, 0, 0, 255);
			
			// Each of the 25 slots maps to level index page*25+slot; slots past the end of
			// levelArray stay empty.
			for(int zlr=0;zlr<auswahl_levelperpage;zlr++){
				if (auswahl_seite*auswahl_levelperpage+zlr < levelArray.size()){
					GameLevel level = levelArray.get(auswahl_seite*auswahl_levelperpage+zlr);
					
					// Example: slot 7 is column 7%5 = 2 and row 7/5 = 1, so the design offsets are
					// 2*63+4 = 130 and 1*63+92 = 155.
					int px = verschiebung_x+(zlr%auswahl_size_x)*zoomInt(63)+zoomInt(4);
					int py = verschiebung_y+(zlr/auswahl_size_x)*zoomInt(63)+zoomInt(92);
					if (!vollversion && auswahl_seite*auswahl_levelperpage + (zlr) >= letztestestlevel) {
						bilder.drawGameBitmapToCanvas(canvas, "auswahl_warenkorb", displayWidth, displayHeight, px, py, 255);
					}
					else {
						//***********************************************************************************************
						//* visualisierung level zustand
						//***********************************************************************************************
						if (auswahl_seite_frei) {
							if (istLevelGeloest(level.name) ) {
								bilder.drawGameBitmapToCanvas(canvas, "auswahl_geloest", displayWidth, displayHeight, px, py, 255);
							}
							else {
								bilder.drawGameBitmapToCanvas(canvas, "auswahl_ungeloest", displayWidth, displayHeight, px, py, 255);
							}
							//***********************************************************************************************
							//* drawlevel
							//***********************************************************************************************
							px+=(zoomInt(60)-level.width*zoomInt(6))/2+1;
							py+=(zoomInt(60)-level.height*zoomInt(6))/2+1;
							paint.setColor(0xff00599d);
							for(int zlry=0;zlry<level.height;zlry++){
								for(int zlrx=0;zlrx<level.width;zlrx++){
									// Only 'X' cells are drawn, each one pixel smaller than its
									// 6-unit cell so a gap stays between cells.
									if (level.feld[zlry][zlrx]=='X'){
										canvas.drawRect(px+zlrx*zoomInt(6), py+zlry*zoomInt(6), px+(zlrx+1)*zoomInt(6)-1, py+(zlry+1)*zoomInt(6)-1,paint);
									}								
								}
							}
						}
						else {
							bilder.drawGameBitmapToCanvas(canvas, "auswahl_verboten", displayWidth, displayHeight, px, py, 255);
						}
					}
				}
			}
			if (verbotenMeldung) {
				paint.setTextAlign(Align.CENTER);
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				int posx = displayWidth/2;
				// The text starts from the top of the dialog panel, whose position was set during
				// loading.
				int posy = bilder.getGameBitmap("info_bg").getPosY();
				bilder.drawGameBitmapToCanvas(canvas, "info_bg", displayWidth, displayHeight, 0, 0, 192);
				bilder.drawGameBitmapToCanvas(canvas, "button_ok", displayWidth, displayHeight, 0, 0, 192);
				paint.setTextSize(18f);
				posy+=60;
				// The 20 in this text matches the threshold in istAuswahlseiteFrei.
				canvas.drawText("To unlock this", posx, posy, paint);
				posy+=25;
				canvas.drawText("puzzle you first", posx, posy, paint);
				posy+=25;
				canvas.drawText("have to solve 20", posx, posy, paint);
				posy+=25;
				canvas.drawText("puzzle on the", posx, posy, paint);
				posy+=25;
				canvas.drawText("previous screen.", posx, posy, paint);
			}
			else if (kaufenMeldung) {
				paint.setTextAlign(Align.CENTER);
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				int posx = displayWidth/2;
				int posy = bilder.getGameBitmap("info_bg").getPosY();
				bilder.drawGameBitmapToCanvas(canvas, "info_bg", displayWidth, displayHeight, 0, 0, 192);
				bilder.drawGameBitmapToCanvas(canvas, "button_ok", displayWidth, displayHeight, 0, 0, 192);
				// The purchase dialog adds the button that actionUp tests to open the market link.
				bilder.drawGameBitmapToCanvas(canvas, "button_fullversion", displayWidth, displayHeight, 0, 0, 192);
				paint.setTextSize(18f);
				posy+=90;
				canvas.drawText("For more puzzle", posx, posy, paint);
				posy+=25;
				canvas.drawText("get the full version.", posx, posy, paint);
			}
		}
		//**********************************************************************
		//* Spiel
		//**********************************************************************
		else if (programmmodus == programmmodus_spielen) {
			game.draw(canvas);
		}
		paint.setAntiAlias(true);
	}

	//***************************************************************************************
	//* Bestimmt ob die Auswahlseite freigeschaltet ist
	//***************************************************************************************
	private boolean istAuswahlseiteFrei() {
		// Page 0 is always unlocked. A later page needs at least 20 counted levels among the 25 on
		// the page before it.
		if (auswahl_seite == 0) return true;
		int counter = 0;
		for(int zlr=0;zlr<auswahl_levelperpage;zlr++){
			if ((auswahl_seite-1)*auswahl_levelperpage+zlr < levelArray.size()){
				GameLevel level = levelArray.get((auswahl_seite-1)*auswahl_levelperpage+zlr);
				// Solved levels count. With the full version, so does any level whose index is at
				// most (50/25)*25 = 50. Example: with the full version, page 2 checks indices 25
				// to 49, all at most 50, so it unlocks with nothing solved.
				if ((vollversion && (auswahl_seite-1)*auswahl_levelperpage + (zlr) <= (letztestestlevel / 25) * 25) || istLevelGeloest(level.name)) counter++;
			}
		}
		return counter >= 20;
	}
	
	//***************************************************************************************
	//* Schreibt den Zustand eines Levels in den Hash
	//***************************************************************************************
	public void setLevelZustand(String p_levelname, int p_zustand, String p_steinpositionen) {
		// Replaces any earlier state for this name; this changes only the table in memory.
		levelZustaende.put(p_levelname, new LevelZustand(p_levelname, p_zustand, p_steinpositionen));
	}
	
	//***************************************************************************************
	//* Startet Level
	//***************************************************************************************
	public void starteLevel(int p_level) {
		Log.v("game", "p"+p_level);
		//******************************************************************
		//* levelnummer testen
		//******************************************************************
		if (p_level < 0 || p_level >= (levelArray.size())) return;
		
		//******************************************************************
		//* Level aus Array holen
		//******************************************************************
		programmmodus = programmmodus_spielen;
		GameLevel level = levelArray.get(p_level);
		
		//******************************************************************
		//* Levelzustand holen
		//******************************************************************
		LevelZustand zustand = levelZustaende.get(level.name);
		
		if (zustand != null) game.init(level, zustand.zustand);
		else game.init(level, LevelZustand.levelZustand_ungeloest);
		
		for(int zlr=0;zlr < level.blockAnzahl;zlr++){
			game.addBlock(level.blockTypArray[zlr], zlr);
		}
		if (zustand != null) game.bloeckePositionieren(zustand.steinpositionen);		
		gameActivityView.invalidate();
	}
	//***************************************************************************************
	//* Bestimmt ob der Level geloest ist
	//***************************************************************************************
	private boolean istLevelGeloest(String p_levelname) {
		LevelZustand zustand = levelZustaende.get(p_levelname);
		// A level with no saved entry counts as unsolved.
		return (zustand != null && zustand.zustand ==LevelZustand.levelZustand_geloest);
	}

	//***************************************************************************************
	//* Zaehlt die geloesten Level
	//***************************************************************************************
	public int anzahlGeloesteLevel() {
		// Counts every saved entry marked solved, including names that match no level in
		// levelArray.
		Enumeration<LevelZustand> elements = levelZustaende.elements();
		int i = 0;
		LevelZustand lz;
		while (elements.hasMoreElements()) {
			lz = elements.nextElement();		
			if (lz.zustand == LevelZustand.levelZustand_geloest) i++;
		}
		return i;
	}
	//***************************************************************************************
	//* parse
	//***************************************************************************************
	private boolean parse() {
		// Reads the XML resource in one pass: each blocktyp tag adds a block type, and each level
		// tag starts a level whose inner tags are read up to the next tag named level. Any
		// exception logs, stops parsing and returns false, keeping the types and levels already
		// added.
		XmlResourceParser x = getResources().getXml(R.xml.levels);
		try {
			x.next();
			while (x.getEventType()!=XmlPullParser.END_DOCUMENT) {
				if (x.getEventType()==XmlPullParser.START_TAG) {
					//******************************************************************
					//* Blocktyp parsen
					//******************************************************************
					if (x.getName().equals("blocktyp")) {
						// A missing width or height defaults to 1.
						BlockTyp bt = new BlockTyp(
								x.getAttributeValue(null, "typ"),
								x.getAttributeValue(null, "shape"),
								x.getAttributeIntValue(null, "width", 1),
								x.getAttributeIntValue(null, "height", 1));
						blockTypHash.put(x.getAttributeValue(null, "typ"), bt);
						blockTypArray.add(bt);
					}
					//******************************************************************
					//* Level parsen
					//******************************************************************
					else if (x.getName().equals("level")) {
						// If this level is already solved, the menu moves to its page. The last
						// solved level in file order wins; for example a solved level at index 30
						// gives 30/25 = page 1. This is why saved states are loaded before parse.
						GameLevel level = new GameLevel(
								x.getAttributeValue(null, "name"),
								x.getAttributeIntValue(null, "width", 1),
								x.getAttributeIntValue(null, "height", 1));
						//******************************************************************
						//* auswahlseite anpassen
						//******************************************************************
						if (istLevelGeloest(x.getAttributeValue(null, "name"))) 
							auswahl_seite = levelArray.size() / auswahl_levelperpage; 
						//******************************************************************
						//* Feld und Steine parsen
						//******************************************************************
						x.next();
						// Scans the level's inner events until a tag named level.
						while (x.getEventType()!=XmlPullParser.END_DOCUMENT && !x.getName().equals("level")) {
							if (x.getEventType()==XmlPullParser.START_TAG) {
								if (x.getName().equals("field")) {
									// Each field row is read by stepping two events to its text,
									// copying its first width characters into feld, then stepping
									// once more. A row shorter than width throws, which ends
									// parsing.
									for(int zlrr=0;zlrr<level.height;zlrr++){
										x.next();x.next();
										String text = x.getText();
										text.getChars(0, level.width, level.feld[zlrr], 0);	
										x.next();
									}									
								}
								else if (x.getName().equals("block")) {
									// Block type names are comma-separated. A name with no
									// blocktyp defined earlier in the file gets null from the
									// hash.
									String currentBlocks[] = x.getAttributeValue(null, "typen").split(",");
									for(int zlrb=0;zlrb<currentBlocks.length;zlrb++){
										level.addBlock(blockTypHash.get(currentBlocks[zlrb]));
									}
								}
							}
							x.next();
						}
						// The level is added after its inner tags, so its index is its position
						// among the levels in the file.
						levelArray.add(level);
					}
				}
				x.next();
			}
			x.close(); //stream schliessen
		}
		catch (Exception e) {
			Log.v("game", "parseexception:"+e);
			return false;
		}
		return true;
	}

	//***************************************************************************************
	//* zoomInt
	//***************************************************************************************
	public int zoomInt(int p_zahl) {return (int)(p_zahl * zoomfaktor);}
	
	//***************************************************************************************
	//* Programmmodus setzen
	//***************************************************************************************
	public void setProgrammmodus(int p_modus) {programmmodus = p_modus;}
	
	//***************************************************************************************
	//* Levelzustaende laden
	//***************************************************************************************
	public void levelZustaendeLaden() {
		// Opens or creates the private database gamesave and makes sure the table exists, so a
		// first start reads an empty table.
		SQLiteDatabase db = null;
		try {
			Log.v("game", "levelZustaendeLaden");
			db = openOrCreateDatabase("gamesave", MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS levelzustand (name varchar PRIMARY KEY, zustand int, steinpositionen varchar)");

			//*****************************************************************
			//* DB auslesen
			//*****************************************************************
			Cursor cursor = db.query(true, "levelzustand", null, null, null, null, null, null, null);
			// An empty table leaves levelZustaende unchanged. Any database error is swallowed, so
			// the game starts with no saved progress.
			if (cursor != null && 1 <= cursor.getCount()) {
				// Columns are looked up by name; a missing column throws, and the catch swallows
				// it.
				int nameIndex = cursor.getColumnIndexOrThrow("name");
				int zustandIndex = cursor.getColumnIndexOrThrow("zustand");
				int steinpositionenIndex = cursor.getColumnIndexOrThrow("steinpositionen");
				if (cursor.moveToFirst()){
					do {
						// Rows go into levelZustaende keyed by name, replacing any entry with the
						// same name.
						levelZustaende.put(cursor.getString(nameIndex), 
								new LevelZustand(
										cursor.getString(nameIndex), 
										cursor.getInt(zustandIndex), 
										cursor.getString(steinpositionenIndex)));
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) cursor.close();
		}
		catch (Exception e) {
			//*****************************************************************
			//* DB Error
			//*****************************************************************
		}		
		finally {
			// The database is closed whether or not reading failed.
			if (db != null) db.close();
		}
	}

}
