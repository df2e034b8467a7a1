/*
 * MIDlet entry point that builds one FruitGame canvas, shows it and starts its thread when
 * started, stops the thread on pause, and on destroy stops it and clears the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FruitFactory extends MIDlet {
    public static FruitGame gameCanvas;
    private boolean running = true;
    private static boolean destroyed;
    
    public FruitFactory() {
        gameCanvas = new FruitGame(this, Display.getDisplay(this));
    }
    
    public final void startApp() {
        if(running) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startThread();
        }
    }
    
    public final void pauseApp() {
        gameCanvas.stopThread();
    }
    
    public final void destroyApp(boolean unconditional) {
        // The static flag lets the teardown and notifyDestroyed run only once, even if destroyApp
        // is called again.
        if(!destroyed) {
            destroyed = true;
            gameCanvas.stopThread();
            Display.getDisplay(this).setCurrent(null);
            notifyDestroyed();
            running = false;
        }
    }
}
