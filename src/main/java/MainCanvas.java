/*
 * Shows a white screen with black text telling whether the midlet is registered, and offers an
 * Order command only while it is not. A separate thread runs run, which loops while running is
 * true, repaints about every 70 ms and drops the Order command as soon as registered turns true.
 * Choosing Order makes commandAction show the midlet's order form.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class MainCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * The loop in run reads this on each pass, so setting it false ends the thread after its
     * current frame.
     */
    public boolean running;

    private Command orderCommand;
    private Pt midlet;


    public MainCanvas(Pt e) {
	midlet = e;
	running = true;

	orderCommand = new Command("Order", Command.SCREEN, 1);
	if (midlet.registered == false) {
	    super.addCommand(orderCommand);
	}
	super.setCommandListener(this);
    }

    public void run() {

	long currentTime = System.currentTimeMillis();

	while (running) {
	    try {
		if (midlet.registered) {
		    super.removeCommand(orderCommand);
		}
		repaint();

		// Sleeps only what is left of a 70 ms frame: if 20 ms passed since the last pass it sleeps
		// 50, and if 70 or more passed it goes round at once.
		long delta = System.currentTimeMillis() - currentTime;
		if (delta < 70) {
		    Thread.sleep(70 - delta);
		}
		currentTime = System.currentTimeMillis();

	    } catch (Exception ex) { }
	}

    }

    protected void paint(Graphics g) {
	g.setColor(0xffffff);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(0x000000);
	if (midlet.registered) {
	    g.drawString("registered", 2, 2, Graphics.TOP | Graphics.LEFT);
	} else {
	    g.drawString("unregistered", 2, 2, Graphics.TOP | Graphics.LEFT);
	}
    }

    public void commandAction(Command c, Displayable d) {
	if (c == orderCommand) {
	    midlet.orderForm.show();
	}
    }

}
