/*
 * Base activity for the game. It builds a full-screen GameView whose drawing and touches are
 * passed to overridable methods, and it drives a game loop through gameStep. onResume makes a
 * fresh timer and runs one step; further steps happen only when a step calls startGameTimerTask,
 * whose delayed task hands gameStep back to the UI thread. onPause cancels the timer, which ends
 * the loop until the next resume.
 */
package wood.enigma_lite;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

/*********************************************************
 * Basis-Activity für das Spiel. 
 * Hier befinden sich z.B. die Touch-Listener.
 *********************************************************/

public class GameActivity extends Activity {
	/**
	 * The view whose onDraw calls draw; it is set in onCreate.
	 */
	GameView gameActivityView = null;
	protected Timer gameTimer = null;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    protected Handler handler = new Handler();
    protected PowerManager.WakeLock wakelock = null;  
    public AudioManager audiomanager = null;
 
	protected Paint paint = new Paint();
	
    /**
     * Display size in pixels, read once in onCreate.
     */
    public int displayWidth = 0;
    public int displayHeight = 0;
    
    /********************************************************* 
     *  Init
     *********************************************************/
	public void onCreate(Bundle savedInstanceState) {
		Log.v("game","onCreate");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		setFullscreen();
		System.gc();

		audiomanager = (AudioManager)getSystemService(AUDIO_SERVICE);
        
        // Displaymaße ermitteln. Deprecated... anderer Vorschlag wäre:  getResources().getDisplayMetrics();  
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();	
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
		
		gameActivityView = new GameView(this);
		setContentView(gameActivityView);
		// Touch events reach actionDown, actionMove and actionUp through this listener.
		gameActivityView.setOnTouchListener(touchViewListener);

	}
	
	/********************************************************* 
     *  Start
     *********************************************************/
	public void onStart() {
		super.onStart();
		Log.v("game","onStart");
	}
	
	/********************************************************* 
     *  Fortsetzen
     *********************************************************/
	public void onResume() {
		Log.v("game","onResume");
		super.onResume();
		// A cancelled Timer cannot be reused, so each resume needs a new one.
		gameTimer = new Timer("gameTimer");
		// Runs the first step right away; later steps are scheduled from gameStep itself.
		gameStep();
	}
	
	/********************************************************* 
     * Pause
     *********************************************************/
	public void onPause() {
		Log.v("game","onPause");
	    if (gameTimer != null)  {
	        // Cancelling drops any pending steps, so none run while the activity is paused.
	        gameTimer.cancel();
	    }
		super.onPause();
	}

	
	/********************************************************* 
     *  Stop
     *********************************************************/
	public void onStop() {
		Log.v("game","onStop");
		super.onStop();
	}
	
	/********************************************************* 
     *  Schliessen
     *********************************************************/
	public void onDestroy() {
		Log.v("game","onDestroy");
		super.onDestroy();
	}

	
	/**
	 * Empty hooks for subclasses, called from the touch listener on the UI thread.
	 */
	protected void actionDown(View view, MotionEvent motionevent) {
	}

	protected void actionMove(View view, MotionEvent motionevent) {
	}
	
	protected void actionUp(View view, MotionEvent motionevent) {
	}

	/****************************************
	 * Ein Spielschritt, wird in Unterklassen überschrieben
	 ****************************************/
	public void gameStep() {
	}
	
	/********************************************************* 
     * Zeichnen
     *********************************************************/
	protected void draw(Canvas canvas) {
	}
	
	/****************************************
	 * Führt gameStep nach einer kleinen Verzögerung
	 * im UI-Thread aus.
	 * @param millis
	 */
	public void startGameTimerTask(int millis) {
		// Schedules a single run after millis milliseconds. The timer thread only posts gameStep
		// to handler, so game state is touched on the UI thread alone. Scheduling on a cancelled
		// timer throws IllegalStateException, which is swallowed here, so calls made after onPause
		// are ignored.
		try {
		gameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	handler.post(new Runnable() {
            		@Override
					public void run() {
            			gameStep(); 
            		}
            	});    

            }        	
        }, millis);
		}
		catch(Exception e) {}
	}
	
    /********************************************************* 
     *  Touch Listener
     *********************************************************/
    View.OnTouchListener touchViewListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionevent) {
			// The whole action value is compared, so only these three actions are passed on and
			// others, such as ACTION_CANCEL, are ignored.
			if(motionevent.getAction()==MotionEvent.ACTION_DOWN) actionDown(view, motionevent);
			else if(motionevent.getAction()==MotionEvent.ACTION_MOVE) actionMove(view, motionevent); 
	        else if(motionevent.getAction()==MotionEvent.ACTION_UP) actionUp(view, motionevent);
			// Returning true consumes the down event, which is needed for the move and up events
			// of the same gesture to arrive.
			return true;
		}
	};
	
	/****************************************************
	 * View mit maximaler grösse, ohne Steuerelemente erzeugen
	 ****************************************************/
	protected void setFullscreen() {
	    /** 
		 * Titelleiste ausblenden
		 */ 
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		/** 
		 * Statusleiste (Uhr, Batterie, Netz) ausblenden
		 */
   		getWindow().setFlags( 
   			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	}
	
}
