package wood.enigma_lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/****************************************************
 * Liste von Bitmaps, Akzes über symbolischen als String sowie nach dem Z-index/Layerindex bzw. nach der Darstellung im Bild
 ***************************************************/

public class GameBitmaps {
	
	private Hashtable<String, GameBitmap> bilderHash = null;
	private ArrayList<GameBitmap> bilderArray = null;
	/**
	 * Offsets that centre the scaled layout on the screen; they are set by autoResizeRepos.
	 */
	private int diff_x = 0; // wieviel Pixel muss jedes Rect verschoben werden?, wenn das bild nicht im rechteq liegt
	private int diff_y = 0; // wieviel Pixel muss jedes Rect verschoben werden?, wenn das bild nicht im rechteq liegt
	private float zoomfactor = 1.0f;
	
	/**
	 * New GameBitmaps List
	 * 
	 */
	GameBitmaps() {	
		bilderHash = new Hashtable<String, GameBitmap>();
		bilderArray = new ArrayList<GameBitmap>();
	}

	/**
	 * Add a Bitmap to map
	 * @param name
	 */
    public void add(String name, Bitmap original_bmp, int posX, int posY, int width, int height, int zindex, boolean visibility) { 	
		// Scales and offsets the logical coordinates. Call autoResizeRepos first, because entries
		// added earlier are not rescaled.
		GameBitmap gb = new GameBitmap(original_bmp, Math.round(posX*zoomfactor)+diff_x, Math.round(posY*zoomfactor)+diff_y, Math.round(width*zoomfactor), Math.round(height*zoomfactor), zindex, visibility);
  		// A repeated name replaces the hash entry, but the old GameBitmap stays in bilderArray and
  		// is still drawn.
  		bilderHash.put(name, gb);
		
  		addWithZindex(gb);
    }

	/**
	 * Add a Bitmap to map, loaded from asset-file 
	 * @param name
	 */
    public void addFromAsset(String name, String filename, Activity act, int posX, int posY, int width, int height, int zindex, boolean visibility) {
		try {
			InputStream in = act.getAssets().open(filename);
			Bitmap bmp = BitmapFactory.decodeStream(in); 
			in.close();
	    	// add scales and offsets the position, as for bitmaps added directly.
	    	add(name, bmp, posX, posY, width, height, zindex, visibility);
		} catch (Exception ex) { Log.v("game", "Exception in addFromAsset:"+ex); }
    }

    /**
     * Keeps bilderArray sorted by ascending zindex. An equal zindex goes after the existing
     * entries, so of two equal layers the later one is drawn on top.
     */
    private void addWithZindex(GameBitmap gb) {
		// alter Eintrag löschen
  		int old_position = bilderArray.indexOf(gb);
  		// Removes the entry before reinserting it, so a changed zindex does not leave a duplicate.
  		if(old_position > -1) {
  			bilderArray.remove(old_position);
  		}
  		
		// neuer Eintrag einfügen
  		int count = bilderArray.size();
  		boolean gesetzt = false;
  		for(int zlr = count-1; (zlr >= 0); zlr--) {
  			if(bilderArray.get(zlr).getZindex() <= gb.getZindex()) {
  	  			bilderArray.add(zlr+1, gb);
  	  			gesetzt = true;
  	  			break;
  			}
  		}
  		if(gesetzt == false) bilderArray.add(0, gb);
    }
    
    public void setZindex(String name, int zindex) {
    	// The name must exist; an unknown name throws NullPointerException here, and the same
    	// holds for the other name lookups.
    	GameBitmap gb = bilderHash.get(name); 
    	if(gb.getZindex() != zindex) {
    		gb.setZindex(zindex);
       		addWithZindex(gb);
    	}
    }
	
	/**
	 * Set Bitmap corrdinate
	 * 
	 * @param name Bitmap name
	 * @param posX X coordinate
	 * @param posY Y coordinate
	 */
	public void setPosition(String name, int posX, int posY) {
		bilderHash.get(name).setPosition(posX, posY);
	}

	public void setVisibility(String name, boolean visibility) {
		bilderHash.get(name).setVisibility(visibility);
	}
	
	public boolean getVisibility(String name) {
		return bilderHash.get(name).getVisibility();
	}
	

	public void drawToCanvas(Canvas canvas, int canvasSizeX, int canvasSizeY) { 		
		// Alle Bilder nach Z-Index zeichnen
    	int count = bilderArray.size();
    	// Draws in order from lowest to highest zindex, so higher layers end up on top.
    	for(int zlr = 0; (zlr < count); zlr++) { 
    		bilderArray.get(zlr).drawToCanvas(canvas, canvasSizeX, canvasSizeY, 0, 0, 255);
    	} 		
	}
	
	// für die Spielsteine
	public void drawGameBitmapToCanvas(Canvas canvas, String name, int canvasSizeX, int canvasSizeY, int x, int y, int transparenz) {
		// Zeichnen eines einzelnen Bildes mit Versatz
		bilderHash.get(name).drawToCanvas(canvas, canvasSizeX, canvasSizeY, x, y, transparenz);
	}
	

	
	/**
	 * Set Bitmap
	 * 
	 * @param name Bitmap name
	 * @param bitmap Bitmap
	 */
    public void setBitmap(String name, Bitmap bitmap) {
		bilderHash.get(name).setBitmap(bitmap);
    }

	public GameBitmap getGameBitmap(String name) {
		// An unknown name falls back to "noPictureFound", which returns null unless that entry was
		// added.
		if (bilderHash.get(name) != null)
			return bilderHash.get(name);
		else
			return bilderHash.get("noPictureFound");
	}

    public boolean isBitmapPressed(String name, float posX, float posY, float buttonborder) {
		// The border is scaled with the zoom factor and rounded down.
		return bilderHash.get(name).isPressed(posX, posY, (float)Math.floor(zoomfactor*buttonborder) );  
    }

    
	/**
	 * Uses the smaller axis ratio, so the layout fits without distortion. For example, 480x800 on
	 * 720x1280 gives min(1.5, 1.6) = 1.5, so diff_x is 0 and diff_y is 40.
	 */
	public void autoResizeRepos(int p_normal_width, int p_normal_height, int p_new_width, int p_new_height) {
		float zoom_real_x = (float)(p_new_width)/(float)(p_normal_width); 
		float zoom_real_y = (float)(p_new_height)/(float)(p_normal_height);
		zoomfactor = zoom_real_x; 
		if(zoom_real_y < zoom_real_x) zoomfactor = zoom_real_y;
		
		// Alle bilder sollen mittig auf dem Bildschirm angezeigt werde
		diff_x = Math.round((p_new_width-p_normal_width*zoomfactor)/2f);
		diff_y = Math.round((p_new_height-p_normal_height*zoomfactor)/2f);
	}
	
}
