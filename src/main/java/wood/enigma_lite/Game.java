/*
 * Runs one level of a block-placement puzzle. The board is a char grid in which 'X' marks a cell
 * still to be filled and 'O' marks a covered cell. Screen positions are laid out from design
 * coordinates scaled by zoomfaktor, and touch events pick, drag, rotate and snap the blocks held
 * in blockArray. The expected order is: the constructor computes the layout, init loads the grid
 * and chooses the starting phase, addBlock fills the selection, and bloeckePositionieren may
 * restore a saved arrangement. After that, actionUp and burninstep move spielablauf from the intro
 * through play and the solved animation to the finished screen, where a tap saves the result to
 * SQLite.
 */
package wood.enigma_lite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class Game
{	
	//Spielablauf:
	public static int spielablauf_einleitung=0;
	/**
	 * Values of spielablauf in the order the game passes through them: intro box, playing, solved
	 * animation, finished box.
	 */
	public static int spielablauf_spielen=1;
	public static int spielablauf_burnin=2;
	public static int spielablauf_fertig=3;
	
	protected Paint paint=new Paint();
	protected GameBitmaps bilder=null;
	protected WoodEnigma gameactivity=null;
	
	public int spielablauf=spielablauf_einleitung;
	
	public GameLevel level=null;			//Das level, in dem gerade gespielt wird
	public char spielfeld[][]=null;       	// [x][y]; mit 'X' wenn das Feld noch belegt werden muss, 'O' wenn dort ein Stein liegt
	
	// Die Größe des Spielfelds, das in das Gehäuse passt
	public int spielfeld_breite_max = 7;
	public int spielfeld_hoehe_max = 7;
	
	// Die Größe des aktuellen Puzzles. Kommt aus dem Level
	public int spielfeld_breite=0;	// Breite des aktuellen Levels in Anzahl Steine
	public int spielfeld_hoehe=0;	// Höhe des aktuellen Levels in Anzahl Steine

	// Der linke obere Punkt des Spielfelds
	public int spielfeld_position_x=0; 
	public int spielfeld_position_y=0;
	
	public int spielstein_auswahl_breite=4; 		// Anzahl der Steine nebeneinander in der Auswahl
	public Block kandidatBlock=null;            		// Der Block, der gerade bewegt wird
	public float kandidatBlockMoveStartX=0;				// Position, wo der Kandidatblock evtl. noch zu einem Dreh wird, wenn das moving noch nicht eingesetzt hat
	public float kandidatBlockMoveStartY=0;
	/**
	 * Accumulated drag amount since the last down event. Above 60 the block follows the finger,
	 * and below 35 at release the touch counts as a tap that rotates.
	 */
	public float kandidatBlockMoveDiff=0;
	
	// Das Game ist so gemacht, dass auf verschiedenen Screensizes ein Spielfeld mit denselben Proportionen entsteht
	// Alle Koordinaten, die sich auf Pixel beziehen, müssen mit dem Zoomfaktor multipliziert werden
	public int verschiebung_x=0;		//relative x-verschiebung falls das Display eine nicht passende Größe hat. Aufgrund von 4:3 oder 16:9
	public int verschiebung_y=0;
	public float zoomfaktor=0; // Faktor, mit dem alle Pixelkoordinaten skaliert werden
	public int zustand=LevelZustand.levelZustand_ungeloest; //Gibt an, ob das Level gelöst wurde
	
	/**
	 * Number of burninstep calls since the level was solved. The two values below are alpha levels
	 * (0 to 255) for the "solved" and "solved_burn" images.
	 */
	private int burninstand=0;
	private	int burnin_solved_trans=0;
	private int burnin_solved_burn_trans=0;
	
	/**
	 * Shadow images indexed by [edge mask][corner mask]. Edge bits are 1 top, 2 right, 4 bottom, 8
	 * left, and corner bits are 1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left.
	 */
	public GameBitmap schatten[][]=new GameBitmap[16][16];
	/**
	 * Room for eight blocks, matching two selection rows of spielstein_auswahl_breite (4) slots
	 * each. addBlock appends at index blockAnzahl.
	 */
	public Block[] blockArray = new Block[8];
	public int blockAnzahl = 0;

	// Anzeigepositionen. Ergeben sich aufgrund von Größe und Zoom
	public int anzeige_auswahl_1_y;
	public int anzeige_leiste_1_y;
	public int anzeige_spielfeld_x;
	public int anzeige_spielfeld_y;
	public int anzeige_leiste_2_y;
	public int anzeige_auswahl_2_y;
	public int spielstein_auswahlanzeige_x;
	public int spielstein_auswahlanzeige_y;
	public int spielstein_groesse;
	public int spielstein_auswahl_groesse_gesamt;
	public int spielstein_auswahl_groesse;

	
	/**
	 * Each position is a design coordinate times zoomfaktor plus the letterbox offset. For
	 * example, with zoom 1.5 and verschiebung_y 20, anzeige_spielfeld_y = (int)(163.5) + 20 = 183.
	 */
	public Game(WoodEnigma p_gameactivity, GameBitmaps p_bilder, float p_zoomfaktor, int p_verschiebung_x, int p_verschiebung_y) 
	{
		verschiebung_x = p_verschiebung_x;
		verschiebung_y = p_verschiebung_y;
		zoomfaktor = p_zoomfaktor;
		gameactivity = p_gameactivity;
		bilder = p_bilder;

		anzeige_auswahl_1_y = zoomInt(15) + p_verschiebung_y;
		anzeige_leiste_1_y = zoomInt(86) + p_verschiebung_y;
		anzeige_spielfeld_x = zoomInt(20) + p_verschiebung_x;
		anzeige_spielfeld_y = zoomInt(109) + p_verschiebung_y;
		anzeige_leiste_2_y = zoomInt(387) + p_verschiebung_y;
		anzeige_auswahl_2_y = zoomInt(400) + p_verschiebung_y;
		spielstein_auswahlanzeige_x = zoomInt(0) + p_verschiebung_x;
		spielstein_auswahlanzeige_y = zoomInt(0) + p_verschiebung_y;
		spielstein_groesse = zoomInt(40);
		spielstein_auswahl_groesse_gesamt = zoomInt(80);
		spielstein_auswahl_groesse = zoomInt(20);
	}
	
	/**
	 * Centres the puzzle inside the 7x7 frame by adding half of the unused cells on each axis. For
	 * example, a width of 5 with 40-pixel stones shifts the board right by (7-5)*40/2 = 80.
	 */
	public void init(GameLevel p_level, int p_zustand)
	{
		level=p_level;
		// level.feld is indexed [y][x], so the copy transposes it into the [x][y] layout that the
		// rest of this class uses.
		spielfeld = new char[level.width][level.height];
		for(int zlrx=0; zlrx < level.width; zlrx++)
			for(int zlry=0; zlry < level.height; zlry++)
				spielfeld[zlrx][zlry] = level.feld[zlry][zlrx];
		spielfeld_breite=level.width;
		spielfeld_hoehe=level.height;
		// Blocks are added again after init through addBlock, so the count starts from zero for
		// the new level.
		blockAnzahl=0;
		spielfeld_position_x=anzeige_spielfeld_x+ ((spielfeld_breite_max - spielfeld_breite)*spielstein_groesse / 2);
		spielfeld_position_y=anzeige_spielfeld_y + ((spielfeld_hoehe_max - spielfeld_hoehe)*spielstein_groesse / 2);					 
		
		//Transparenz startwerte
		burnin_solved_trans=0;
		burnin_solved_burn_trans=0;
		
		zustand=p_zustand;
		// An already solved level skips the intro and shows the solved image at alpha 200.
		// Otherwise the intro appears only while fewer than five levels are solved.
		if(zustand==LevelZustand.levelZustand_geloest) //Bereits gelöstes Level: "solved" gleich anzeigen
			{
				spielablauf=spielablauf_spielen;
				burnin_solved_trans=200;
			}
        else 
        	if(gameactivity.anzahlGeloesteLevel()<5)
        		spielablauf=spielablauf_einleitung;
        else spielablauf=spielablauf_spielen;
		
		kandidatBlock = null;
	}
		
	public void actionDown(View view, MotionEvent motionevent)
	{
		if(spielablauf==spielablauf_einleitung || spielablauf==spielablauf_fertig)
			return;
		if(spielablauf==spielablauf_burnin)
			return;
		Block neuer_kandidat=null;
		
		// A touch that still lands on the current candidate keeps it. Otherwise the first hit in
		// blockArray order wins, so an earlier block takes precedence where blocks overlap.
		if (kandidatBlock==null  || !kandidatBlock.blockAnPosition((int)motionevent.getX(), (int)motionevent.getY()))
		{
			for (int zlr = 0; zlr < blockAnzahl; zlr++)
				if (blockArray[zlr].blockAnPosition((int)motionevent.getX(), (int)motionevent.getY()))  
				{
					neuer_kandidat = blockArray[zlr];
					kandidatBlockMoveStartX=motionevent.getX();
					kandidatBlockMoveStartY=motionevent.getY();
					kandidatBlockMoveDiff=0;
					break;
				}
		}
		else
		{
			neuer_kandidat=kandidatBlock;  
			kandidatBlockMoveStartX=motionevent.getX();
			kandidatBlockMoveStartY=motionevent.getY();
			kandidatBlockMoveDiff=0;
		}	

		// Switching to another block sends a previous candidate that was never placed back, by
		// deactivating it.
		if (kandidatBlock != null && kandidatBlock != neuer_kandidat && neuer_kandidat!=null && kandidatBlock.positioniert==false)
				kandidatBlock.deaktivieren();
		if (neuer_kandidat != null)
				kandidatBlock = neuer_kandidat;
		// The chosen block is lifted off the board so that its cells become 'X' again while it is
		// dragged. blockVonSpielfeldEntfernen does nothing for blocks that are not placed.
		if (kandidatBlock != null)
				blockVonSpielfeldEntfernen(kandidatBlock);
	}
	
	public void actionMove(View view, MotionEvent motionevent)
	{	
		if(spielablauf==spielablauf_einleitung || spielablauf==spielablauf_fertig)
			return;
		
		if(spielablauf==spielablauf_burnin)
			return;
		
		if (kandidatBlock != null)
		{
			// Any drag hides the solved overlay, which matters when a solved level is replayed.
			burnin_solved_trans=0;
			burnin_solved_burn_trans=0;
			
			float xdiff=kandidatBlockMoveStartX-motionevent.getX();
			float ydiff=kandidatBlockMoveStartY-motionevent.getY();
			// Each move event adds the distance from the down position, not from the previous
			// event. For example, three events 10 pixels from the start give 10, 20, 30, so even a
			// small steady drag soon passes 60.
			kandidatBlockMoveDiff+= Math.abs(xdiff)+Math.abs(ydiff);

			if (kandidatBlockMoveDiff>60)
				kandidatBlock.bewegen((int)motionevent.getX(), (int)motionevent.getY(), true);
		}
	}
	
	public void actionUp(View view, MotionEvent motionevent)
	{
		// While the intro or finished box is shown, any release only dismisses it. From the
		// finished box the release saves and returns to the main menu.
		if(spielablauf==spielablauf_einleitung)
		{
			spielablauf=spielablauf_spielen;
			return;
		}
		else
			if(spielablauf==spielablauf_fertig)
			{
				levelZustandSpeichern();
				gameactivity.setProgrammmodus(WoodEnigma.programmmodus_hauptmenu);
				return;
			}
			else
				if(spielablauf==spielablauf_burnin)
					return;

		if (kandidatBlock != null)
		{
			// A release over the block with little accumulated movement rotates it before the snap
			// attempt.
			if (kandidatBlock.blockAnPosition((int)motionevent.getX(), (int)motionevent.getY()) && kandidatBlockMoveDiff<35)
				kandidatBlock.drehen();

			// After a successful snap the block is no longer the candidate. If no 'X' cell
			// remains, the solved animation starts from step zero.
			if (positioniereBlockAnPosition(kandidatBlock))
			{            					
				kandidatBlock = null;
				if(levelBeendet())
				{
					spielablauf=spielablauf_burnin;
					burninstand=0;
					this.zustand=LevelZustand.levelZustand_geloest;
				}
			}
			else
				if (kandidatBlock.getZentrumY() < anzeige_leiste_1_y || kandidatBlock.getZentrumY() > anzeige_leiste_2_y)
				{
					kandidatBlock.deaktivieren();
					kandidatBlock = null;
				}				

		}
		
	}
	
	public void burninstep()
	{			
		//Handle Transparent
		burninstand++;
		
			// Both alphas are recomputed from zero on every step, so only the ranges below decide
			// them.
			burnin_solved_trans=0;
			burnin_solved_burn_trans=0;
			
		// Traced values: step 1 gives solved 40 and burn 127, step 2 gives 80 and 255, step 3
		// gives 120 and 204, step 5 gives 200 and 102, and step 7 gives 200 and 0. Steps 8 to 14
		// hold solved at 200.
		if(burninstand<=2)
		{
			burnin_solved_trans=0;
			burnin_solved_burn_trans=burninstand*255/2;
		}
		
		if(burninstand<=5)
		{
			burnin_solved_trans=burninstand*200/5;
		}
		
		if(burninstand>2 && burninstand <=7)
		{
			burnin_solved_burn_trans=(7-burninstand)*255/5;
		}
		
		if(burninstand>5)
		{
			burnin_solved_trans=200;
		}
		
		Log.v("game", "T:"+ burninstand + " " +burnin_solved_trans + " " + burnin_solved_burn_trans);
		
		// The exact comparison means the finished phase is reached only if burninstep is called
		// once per step up to the fifteenth.
		if(burninstand==15)
			spielablauf=spielablauf_fertig;
	}
	
	public void gameStep()
	{		
	}
	
	/**
	 * Drawing order sets the layering: case, hint text, gold bars, empty board cells with shadows,
	 * resting blocks, the dragged block with its drop shadow on top, the solved overlays, and
	 * finally any info box.
	 */
	public void draw(Canvas canvas)
	{
		int displayBreite = gameactivity.displayWidth;
		int displayHoehe = gameactivity.displayHeight;
		
		bilder.drawGameBitmapToCanvas(canvas, "gehauese", displayBreite, displayHoehe, 0, 0, 255); 

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xffd2a375);
		paint.setAntiAlias(true);
		canvas.drawText("click to rotate", displayBreite / 2, 15, paint);
		
		bilder.drawGameBitmapToCanvas(canvas, "goldleiste", displayBreite, displayHoehe, 0, anzeige_leiste_1_y, 255);
		bilder.drawGameBitmapToCanvas(canvas, "goldleiste", displayBreite, displayHoehe, 0, anzeige_leiste_2_y, 255); 

		for (int zlry = 0; zlry < spielfeld_hoehe; zlry++)
			for (int zlrx = 0; zlrx < spielfeld_breite; zlrx++)
				if (spielfeld[zlrx][zlry] == 'X')
				{
					bilder.drawGameBitmapToCanvas(canvas, "dark", displayBreite, displayHoehe, spielfeld_position_x+zlrx*spielstein_groesse, spielfeld_position_y+zlry*spielstein_groesse, 255);

					// Edge bits are set where a neighbour is not 'X' or lies outside the board,
					// and corner bits survive only where the diagonal is not 'X' and neither
					// adjacent edge is set. An isolated cell gets edges 15 and corners 0, while a
					// cell surrounded by 'X' gets 0 and 0, and no shadow is drawn.
					int s_gerade = 0; int s_ecke = 15;
					if (zlrx - 1 >=0 && zlry - 1 >= 0 && spielfeld[zlrx - 1][zlry - 1] == 'X')	s_ecke &= 14;
					if (zlrx + 1 <spielfeld_breite && zlry - 1 >=0 && spielfeld[zlrx + 1][zlry - 1] == 'X') s_ecke &= 13;
					if (zlrx + 1 <spielfeld_breite && zlry + 1 <spielfeld_hoehe && spielfeld[zlrx + 1][zlry + 1] == 'X') s_ecke &= 11;
					if (zlrx - 1 >=0 && zlry + 1 <spielfeld_hoehe && spielfeld[zlrx - 1][zlry + 1] == 'X') s_ecke &= 7;
					if (zlrx - 1 <0 || spielfeld[zlrx - 1][zlry] != 'X') {	s_gerade |= 8; s_ecke &= 6;	} 
					if (zlry - 1 <0 || spielfeld[zlrx][zlry - 1] != 'X') {	s_gerade |= 1; s_ecke &= 12; } 
					if (zlrx + 1 >=spielfeld_breite || spielfeld[zlrx + 1][zlry] != 'X') {	s_gerade |= 2; s_ecke &= 9; } 
					if (zlry + 1 >=spielfeld_hoehe || spielfeld[zlrx][zlry + 1] != 'X') {	s_gerade |= 4; s_ecke &= 3; } 
					if(s_gerade != 0 || s_ecke != 0)
						schatten[s_gerade][s_ecke].drawToCanvas(canvas, displayBreite, displayHoehe, spielfeld_position_x+zlrx*spielstein_groesse, spielfeld_position_y+zlry*spielstein_groesse, 255);
				 }
		
		for(int zlr=0; zlr < blockAnzahl; zlr++)
		{
			Block b=blockArray[zlr];
			if(kandidatBlock != b) 
			{
				b.drawSpielsteinToCanvas(canvas, displayBreite, displayHoehe, 255);
			}
		}
        
        if (kandidatBlock != null) 
        {
        	kandidatBlock.drawSpielsteinToCanvas(canvas, displayBreite, displayHoehe, 255);
        	// The drop shadow is built the other way round. For each non-shape cell in the 5x5
        	// ring around the 3x3 shape (indices -1 to 3), edges are set toward neighbouring shape
        	// cells, and a corner is set only for a diagonal shape cell with no shape cell beside
        	// it.
        	if (kandidatBlock.aktiv && !kandidatBlock.positioniert)
        		for (int zlry = -1; zlry <= 3; zlry++)
        			for (int zlrx = -1; zlrx <= 3; zlrx++)
        				if (kandidatBlock.getShapeAt(zlrx,zlry)!='X') 
        				{
        					int s_gerade = 0; int s_ecke = 0;
        					if(kandidatBlock.getShapeAt(zlrx-1, zlry-1)=='X' && kandidatBlock.getShapeAt(zlrx-1, zlry)!='X' && kandidatBlock.getShapeAt(zlrx, zlry-1)!='X') s_ecke |= 1;
        					if(kandidatBlock.getShapeAt(zlrx+1, zlry-1)=='X' && kandidatBlock.getShapeAt(zlrx+1, zlry)!='X' && kandidatBlock.getShapeAt(zlrx, zlry-1)!='X') s_ecke |= 2;
        					if(kandidatBlock.getShapeAt(zlrx+1, zlry+1)=='X' && kandidatBlock.getShapeAt(zlrx+1, zlry)!='X' && kandidatBlock.getShapeAt(zlrx, zlry+1)!='X') s_ecke |= 4;
        					if(kandidatBlock.getShapeAt(zlrx-1, zlry+1)=='X' && kandidatBlock.getShapeAt(zlrx-1, zlry)!='X' && kandidatBlock.getShapeAt(zlrx, zlry+1)!='X') s_ecke |= 8;
        					if(kandidatBlock.getShapeAt(zlrx-1, zlry)=='X') {  s_gerade |= 8; s_ecke &= 6;}
        					if(kandidatBlock.getShapeAt(zlrx, zlry-1)=='X') {  s_gerade |= 1; s_ecke &= 12;}
        					if(kandidatBlock.getShapeAt(zlrx+1, zlry)=='X') { s_gerade |= 2; s_ecke &= 9;}
        					if(kandidatBlock.getShapeAt(zlrx, zlry+1)=='X') { s_gerade |= 4; s_ecke &= 3;}
         					if(s_gerade != 0 || s_ecke != 0)
         					{
         						// Schatten zweimal zeichnen, damit er kräftiger wird
         						schatten[s_gerade][s_ecke].drawToCanvas(canvas, displayBreite, displayHoehe, kandidatBlock.position_x+zlrx*spielstein_groesse, kandidatBlock.position_y+zlry*spielstein_groesse, 255);
         						schatten[s_gerade][s_ecke].drawToCanvas(canvas, displayBreite, displayHoehe, kandidatBlock.position_x+zlrx*spielstein_groesse, kandidatBlock.position_y+zlry*spielstein_groesse, 255);
         					}
        				}
        }
        
        // The overlays are drawn only during or after the solved animation, or for a level that
        // was loaded as solved.
        if (burnin_solved_trans>0 || burnin_solved_burn_trans>0)          
        {
        	bilder.drawGameBitmapToCanvas(canvas,"solved", displayBreite, displayHoehe, verschiebung_x+zoomInt(5), gameactivity.displayHeight/2 - zoomInt(75), burnin_solved_trans);
        	bilder.drawGameBitmapToCanvas(canvas,"solved_burn", displayBreite, displayHoehe, verschiebung_x+zoomInt(5), gameactivity.displayHeight/2 - zoomInt(75), burnin_solved_burn_trans);
        }
        if(spielablauf==spielablauf_einleitung)
        {
        	//Infobox
        	paint.setTextAlign(Paint.Align.CENTER);
    		paint.setColor(0xffffffff);
    		paint.setAntiAlias(true);
    		
    		int posx=gameactivity.displayWidth/2;
    		// The help image is placed relative to the info background's own position and the
    		// screen centre.
    		int	posy=this.bilder.getGameBitmap("info_bg").getPosY()+10;
    		
    		bilder.drawGameBitmapToCanvas(canvas, "info_bg", displayBreite, displayHoehe, 0, 0, 192);
    		bilder.drawGameBitmapToCanvas(canvas, "button_ok", displayBreite, displayHoehe, 0, 0, 255);
    		bilder.drawGameBitmapToCanvas(canvas, "help", displayBreite, displayHoehe, posx-99, posy, 255);
    		return;
        }
        else
        	if(spielablauf==spielablauf_fertig)
        	{
        	//Infobox
        	paint.setTextAlign(Paint.Align.CENTER);
    		paint.setColor(0xffffffff);
    		paint.setAntiAlias(true);
    		
    		bilder.drawGameBitmapToCanvas(canvas, "info_bg", displayBreite, displayHoehe, 0, 0, 192);

    		bilder.drawGameBitmapToCanvas(canvas, "button_ok", displayBreite, displayHoehe, 0, 0, 255);

    		// The congratulation lines are stacked downward from the info background's top at
    		// fixed steps of 30 and 20 pixels.
    		int	posy=this.bilder.getGameBitmap("info_bg").getPosY()+90;
    	
    		paint.setTextSize(22);
    		canvas.drawText("Congratulations!", displayBreite/2, posy,paint);
    		posy += 40-10;
    		paint.setTextSize(18);
    		canvas.drawText("You solved the", displayBreite/2, posy,paint);
    		posy += 20;
    		canvas.drawText("puzzle.", displayBreite/2, posy,paint);
        	}
	}
	
	/**
	 * p_zlr is the selection slot. Slots 0 to 3 fill the top row and higher slots the bottom row,
	 * at x = slot % 4 times the slot width. For example, at zoom 1, slot 5 lands at x 80 in the
	 * lower row.
	 */
	public void addBlock(BlockTyp p_blocktyp, int p_zlr)
	{
		int y = anzeige_auswahl_1_y;
		if (p_zlr >= spielstein_auswahl_breite) y = anzeige_auswahl_2_y;
		blockArray[blockAnzahl] = new Block(p_blocktyp, spielstein_auswahlanzeige_x + p_zlr%spielstein_auswahl_breite * spielstein_auswahl_groesse_gesamt, y,
				                               gameactivity, spielstein_auswahl_groesse_gesamt, spielstein_auswahl_groesse, spielstein_groesse);
		blockAnzahl++;
	}		

	/**
	 * Returns true once no cell is 'X', which includes a board that had no 'X' cells to begin
	 * with.
	 */
	public boolean levelBeendet()
	{
		for (int zlry = 0; zlry < spielfeld_hoehe; zlry++)
			for (int zlrx = 0; zlrx < spielfeld_breite; zlrx++)
				if (spielfeld[zlrx][zlry] == 'X') return false;		
		
		return true;
	}
	
	public int zoomInt(int p_zahl)
	{
		return (int)(p_zahl*zoomfaktor);
	}

	/**
	 * Rounds the block's pixel offset to the nearest cell. For example, with 40-pixel stones, an
	 * offset of 58 gives cell 1, an offset of 62 gives cell 2, and an offset of -15 gives cell 0.
	 * Inactive blocks are refused.
	 */
	public boolean positioniereBlockAnPosition(Block p_block)
	{
	    	if(p_block.aktiv==false) return false;
	    	
    		int x=(int)Math.round(((double)(p_block.position_x-spielfeld_position_x)) / spielstein_groesse);
    		int y=(int)Math.round(((double)(p_block.position_y-spielfeld_position_y)) / spielstein_groesse);
    		
    		for (int zlrx = 0; zlrx<3 ;zlrx++)
    			for (int zlry = 0; zlry<3; zlry++)
        		{
    				// The bounds test runs before the board lookup for the same cell, so the
    				// lookup never leaves the array. All cells are checked before anything is
    				// written, so a failed attempt leaves the board unchanged.
    				if(p_block.getShapeAt(zlrx,zlry)=='X' && (x+zlrx<0 || x+zlrx >= spielfeld_breite || y+zlry < 0 || y+zlry >= spielfeld_hoehe)) return false;
        			if(p_block.getShapeAt(zlrx,zlry)=='X' && spielfeld[x+zlrx][y+zlry] != 'X') return false;
        		}
    		
    		// Hier ist die Kollision geprüft.
    		
    		// Jetzt setzen wir den Block auf die Endposition
    		p_block.positionieren(x, y,  spielstein_groesse*x+spielfeld_position_x,  spielstein_groesse*y+spielfeld_position_y);

    		//Und markieren das Spielfeld als gefüllt...
    		for (int zlrx = 0; zlrx<3 ;zlrx++)
    			for (int zlry = 0; zlry<3; zlry++)
    			    if(p_block.getShapeAt(zlrx,zlry)=='X') 			
    			    	spielfeld[x+zlrx][y+zlry]='O';
			return true;
	}
	
	public void blockVonSpielfeldEntfernen(Block p_block)
	{
		if(p_block.positioniert==true)
		{
    		// Derives the cell with the same rounding as positioniereBlockAnPosition, so the cells
    		// turned back into 'X' are the ones it marked 'O'.
    		int x=(int)Math.round(((double)(p_block.position_x-spielfeld_position_x)) / spielstein_groesse);
    		int y=(int)Math.round(((double)(p_block.position_y-spielfeld_position_y)) / spielstein_groesse);
    		p_block.depositionieren();
    		for (int zlrx = 0; zlrx<3 ;zlrx++)
    			for (int zlry = 0; zlry<3; zlry++)
        			if(p_block.getShapeAt(zlrx,zlry)=='X') 			
        				spielfeld[x+zlrx][y+zlry]='X';
		}
	}
	
	/**
	 * Example: a first block at cell (2,1) with rotation 1 and a second block off the board with
	 * rotation 0 give "1:2:1;0:-1:-1".
	 */
	private String erzeugeLevelstring()
	{
		String erg="";
		for(int zlr=0; zlr<blockAnzahl; zlr++)
		{
			Block b=blockArray[zlr];
			// Format: one "rotation:x:y" entry per block, separated by ';', in blockArray order.
			// Blocks not on the board store -1:-1.
			if(erg.equals("")==false) erg+=";";
				
			if(b.positioniert==true)
				erg+=b.drehung+":"+b.positionaufspielfeld_x+":"+b.positionaufspielfeld_y;
			else
				erg+=b.drehung+":-1:-1";
		}
		return erg;
	}
	
	/**
	 * Needs init and addBlock to have run first, because it uses blockArray and the board origin.
	 * Entries beyond blockAnzahl are ignored.
	 */
	private void verarbeiteLevelstring(String p_levelstring)
	{
		String[] levelstringteile=p_levelstring.split(";");
		Log.v("game","Levelstring:"+p_levelstring);
		Log.v("game","splits"+levelstringteile.length + " Blockanzahl:"+blockAnzahl);
		for(int zlr=0; zlr<levelstringteile.length; zlr++)
		{
			if(zlr<blockAnzahl)
			{
				String[] unterteile=levelstringteile[zlr].split(":");
				Block b = blockArray[zlr];
				try
				{			
					int d = Integer.parseInt(unterteile[0]);
					int x = Integer.parseInt(unterteile[1]);
					int y = Integer.parseInt(unterteile[2]);
					// The entry -1:-1 maps to one cell above and left of the board. The bounds
					// check there rejects any shape with a cell in its first row or column, and
					// such a block is deactivated.
					x=spielfeld_position_x+spielstein_groesse*x;
					y=spielfeld_position_y+spielstein_groesse*y;
					b.setDrehung(d);
					b.bewegen(x, y, false); 
					
					if(positioniereBlockAnPosition(b)==false)
						b.deaktivieren();
				}
				catch(Exception e)
				{}
			}
		}
	}
	
	public void bloeckePositionieren(String p_levelstring)
	{	
			verarbeiteLevelstring(p_levelstring);		
	}

	public void levelZustandSpeichern()
	{
		//Methode speichert das aktuelle Levelspiel in der Datenbank
		String levelString=erzeugeLevelstring();
		SQLiteDatabase db=null;
		try 
		{
			Log.v("game","levelZustandSpeichern");
			db = gameactivity.openOrCreateDatabase("gamesave", Context.MODE_PRIVATE, null);
			// BEGIN and COMMIT wrap the write in one transaction. The name key makes INSERT OR
			// REPLACE keep exactly one row per level, overwriting earlier saves.
			db.execSQL("BEGIN");	
			db.execSQL("CREATE TABLE IF NOT EXISTS levelzustand (name varchar PRIMARY KEY, zustand int, steinpositionen varchar)");
			db.execSQL("INSERT OR REPLACE INTO levelzustand VALUES (?, ?, ?)", new Object[] { level.name, zustand, levelString });
			db.execSQL("COMMIT");
			// The activity's in-memory state is updated only when no statement above has thrown.
			gameactivity.setLevelZustand(level.name, zustand, levelString);
		}
		catch(Exception ex)
		{
			Log.v("game","ex datenbankSpeichern:"+ex);
		}
		finally
		{
			// The database is closed whether or not the save succeeded.
			db.close();
		}
	}
}
