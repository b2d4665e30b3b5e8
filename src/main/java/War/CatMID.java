/*
 * Launches the game: the first startApp creates one WarCanvas and shows it, and static fields let
 * other classes reach the display or quit.
 */
package War;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// start the midlet, fire up the canvas
public class CatMID extends MIDlet {

	static CatMID instance;
	static WarCanvas controller = null;
	
	public CatMID() {
		instance = this;
	}
	
    public void startApp()
    {
    	// startApp runs again after a pause, so this check keeps a single canvas.
    	if (controller == null)
    	{
	    	controller = new WarCanvas(this);
	    	controller.show(controller);
    	}
    }
    
    static Display getDisplay() {
    	return Display.getDisplay(instance);
    }
    
    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }
    
    public static void shutdown() {
    	// notifyDestroyed does not invoke destroyApp, so it is called first here.
    	instance.destroyApp(true);
    	instance.notifyDestroyed();
    	instance = null;
    }

}
