/*
 * Wraps one bitmap with a base position, size, z-index and visibility. Both constructors scale the
 * picture once to the requested size. Drawing then maps it to a rectangle of that size at the base
 * position plus a caller's offset, with an alpha value and off-canvas culling. isPressed and the
 * getPressedPos methods give hit tests and coordinates relative to the base position.
 */
package wood.enigma_lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;

/****************************************************
 * Eigene Klasse fuer Bitmap mit Position, Groesse,
 * Z-Index und Sichtbarkeit.
 ***************************************************/

public class GameBitmap {

	/**
	 * Kept at standardWidth by standardHeight after construction and after setBitmap.
	 */
	private Bitmap originalBmp;
	private int standardPosX, standardPosY, standardWidth, standardHeight, zindex;
	private boolean visibility;
	private Rect rect_src = new Rect(0,0,0,0); 
	private Rect rect_des = new Rect(0,0,0,0);
	private Paint paint = new Paint();
	
	public GameBitmap(Activity act, String filepath, int posX, int posY, int width, int height, int p_zindex, boolean p_visibility) {
		// Bitmap/data lesen 
		try {
			InputStream in = act.getAssets().open(filepath);
			originalBmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) { Log.v("game", "Exception in GameBitmap:"+ex); }
		standardPosX = posX;			
		standardPosY = posY;			
		standardWidth = width;		
		standardHeight = height;		
		zindex = p_zindex;			
		visibility = p_visibility;	
        // Scales only when the size differs, so a picture that already has the right size is kept
        // as it is.
        if((originalBmp.getWidth() != standardWidth) || (originalBmp.getHeight() != standardHeight)) originalBmp = Bitmap.createScaledBitmap(originalBmp,standardWidth,standardHeight,true );
	}
	
	
	public GameBitmap(Bitmap p_originalBmp, int posX, int posY, int width, int height, int p_zindex, boolean p_visibility) {
		paint.setAntiAlias(true);
		// Bitmap/data lesen 
		originalBmp = p_originalBmp;
		standardPosX = posX;			
		standardPosY = posY;			
		standardWidth = width;		
		standardHeight = height;		
		zindex = p_zindex;			
		visibility = p_visibility;	
        if((originalBmp.getWidth() != standardWidth) || (originalBmp.getHeight() != standardHeight)) originalBmp = Bitmap.createScaledBitmap(originalBmp,standardWidth,standardHeight,true );
	}
	
	public void setPosition(int p_posX, int p_posY) {
		standardPosX = p_posX;
		standardPosY = p_posY;
	}
	public int getPosX() {
		return standardPosX;
	}
	public int getPosY() {
		return standardPosY;
	}
	public int getWidth() {
		return standardWidth;
	}
	public int getHeight() {
		return standardHeight;
	}

	public boolean getVisibility() {
		return visibility;
	}

	public void setVisibility(boolean v) {
		visibility = v;
	}

	public int getZindex() {
		return zindex;
	}

	public void setZindex(int zindex) {
		this.zindex = zindex;
	}

	public void setBitmap(Bitmap bitmap) {
		// Replacement pictures are scaled to the existing size, so the drawn size never changes.
		if(bitmap.getWidth() != standardWidth || bitmap.getHeight() != standardHeight){
			originalBmp = Bitmap.createScaledBitmap(bitmap,standardWidth,standardHeight,true );
        }
		else {
			originalBmp = bitmap;
		}
	}

	public Bitmap getBitmap() {
		return originalBmp;
	}
	
	public void drawToCanvas(Canvas canvas, int canvasSizeX, int canvasSizeY, int xoff, int yoff, int transparenz) {
		// Hidden bitmaps draw nothing. Otherwise transparenz is shifted into the alpha byte of the
		// paint colour: 128 gives 0x80000000, and 255 overflows to a negative int while keeping
		// the bit pattern 0xFF000000. drawBitmap uses the paint's alpha.
		if (visibility==true){
			// Display transparent
			paint.setColor(transparenz*0x1000000);
			// The destination is the base position shifted by the offset, at the stored size;
			// BlockTyp's pictures have base 0,0, so the offset is the absolute position. Drawing
			// is skipped only when the rectangle lies wholly outside the canvas, and touching an
			// edge still draws.
			int rect_des_left			= standardPosX+xoff;
			int rect_des_top 			= standardPosY+yoff;
			int rect_des_right= standardPosX+xoff + standardWidth;
			int rect_des_bottom= standardPosY+yoff + standardHeight;	
			rect_des.set(rect_des_left,rect_des_top,rect_des_right,rect_des_bottom);
			// Test, Bitmaps nur darstellen, wenn sie sich im Sichtbarem Bereich befinden
			if((rect_des_left <= canvasSizeX) && (rect_des_right >= 0) && (rect_des_top <= canvasSizeY) && (rect_des_bottom >= 0))   
				canvas.drawBitmap(originalBmp, null, rect_des, paint);
		} // if finish
	}
	
	/**
	 * The hit area grows by buttonborder on every side, and all edges count as inside.
	 */
	public boolean isPressed(float posX, float posY, float buttonborder) {
		if (    (standardPosX - buttonborder 					<= posX) && (standardPosX + buttonborder + standardWidth 					>= posX) &&
				(standardPosY - buttonborder 					<= posY) && (standardPosY + buttonborder + standardHeight 				>= posY) ) return true;
		else return false;
	}
	
	/**
	 * Converts a touch coordinate into one relative to the picture's left edge, so a touch at 150
	 * with base 100 gives 50.
	 */
	public float getPressedPosX(float posX){
		return posX - standardPosX;
	}
	public float getPressedPosY(float posY){
		return posY - standardPosY;
	}

}
