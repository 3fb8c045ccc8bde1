/*
 * Starts the game: the constructor stores the MIDlet in the static app field, creates a GameCanvas
 * and shows it, while startApp and pauseApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class luxyryMildlet extends MIDlet
{
	public static luxyryMildlet app;
    public static Display display;
    
    GameCanvas canvas;

    public luxyryMildlet() 
    {
        app = this; 
        canvas = new GameCanvas(this);
        display = Display.getDisplay(this);
		display.setCurrent (canvas);
    }

    public void startApp() 
    {
    }

    public void pauseApp() 
    {
    }

    public void destroyApp(boolean unconditional) 
    {
        notifyDestroyed();
    }
}
