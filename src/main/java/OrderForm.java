/*
 * Builds the order screen, where the user enters an email address and an unlock code, and shows
 * progress through one image item whose picture comes from fifteen preloaded frames. Pressing the
 * order command checks both fields, then starts two threads: this form's run loop, which animates
 * and watches the state, and the registration task, which sets the state through setState as the
 * server reply arrives. The loop redraws only when the state changes, except in state 6, which it
 * animates. It stops on any result state, and a successful registration returns to the main canvas
 * after a pause.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

class OrderForm extends Form implements Runnable, CommandListener, ItemStateListener {

    public RegistrationThread registration;
    public Thread animationThread;
    public Thread registerThread;

    public Image[] frames;
    public ImageItem frameItem;

    private TextField emailField;
    private TextField codeField;
    private Command backCommand;
    private Command orderCommand;
    private Pt midlet;
    /**
     * Index of the frame for the current phase; the registration task writes it through setState
     * and run reads it.
     */
    private int state;
    /**
     * Last state drawn by run, so that an unchanged state is not redrawn on every tick.
     */
    private int lastState;
    /**
     * Offset 0..6 within the waiting animation.
     */
    private int frameIndex;
    /**
     * True while the run loop should keep going; commandAction ignores the order command while it
     * is set, so only one order runs at a time.
     */
    public boolean running;


    public OrderForm(Pt e, String title) {
        super(title);
	midlet = e;

	emailField = new TextField("Enter your email address", "", 256, TextField.EMAILADDR);
	codeField  = new TextField("Enter Handango unlock code", "", 16, TextField.EMAILADDR);
	backCommand  = new Command("Back", Command.BACK, 1);
	orderCommand = new Command("Order now", Command.OK, 1);

	frames = new Image[15];
	registration = new RegistrationThread(midlet);
	animationThread = null;
	registerThread  = null;

	running = false;
	state = 1;
	frameIndex = 0;
	lastState = state;

	try {

	    // fC.dat holds the byte length of each frame, f.dat the frames' image data
	    DataInputStream lengthsInput;
	    lengthsInput = new DataInputStream(this.getClass().getResourceAsStream("/fC.dat"));
	    // The first int gives the count of lengths, but the loop below builds exactly
	    // frames.length (15) images, so the file must list at least that many.
	    int[] frameLengths = new int[lengthsInput.readInt()];
	    for (int i = 0; i < frameLengths.length; i++) {
		frameLengths[i] = lengthsInput.readInt();
	    }
	    lengthsInput.close();

	    DataInputStream framesInput;
	    framesInput = new DataInputStream(this.getClass().getResourceAsStream("/f.dat"));
	    byte[] frameBytes = new byte[framesInput.readInt()];
	    int bytesRead;
	    int offset = 0;
	    // read may return fewer bytes than asked for, so it keeps reading until the buffer is full
	    // or the stream ends.
	    do {
		bytesRead = framesInput.read(frameBytes, offset, frameBytes.length-offset);
		offset += bytesRead;
	    } while ((bytesRead != -1) && (offset < frameBytes.length));
	    framesInput.close();
	    framesInput = null;

	    offset = 0;
	    // Frames are stored back to back, so frame i starts at the sum of the lengths before it:
	    // with lengths 100 and 120, frame 1 is bytes 100..219.
	    for (int i = 0; i < frames.length; i++) {
		frames[i] = Image.createImage(frameBytes, offset, frameLengths[i]);
		offset += frameLengths[i];
	    }
	    frameBytes = null;
	    frameLengths = null;
	    System.gc();

	    // The form starts on frame 1, the value state was given above.
	    frameItem = new ImageItem("", frames[state], ImageItem.LAYOUT_DEFAULT, "");

	    super.append(emailField);
	    super.append(frameItem);
	    super.append(codeField);

	} catch (Exception ex) {
	    System.out.println("...".concat(ex.toString()));
	}

        super.addCommand(backCommand);
        super.addCommand(orderCommand);
        super.setCommandListener(this);
        super.setItemStateListener(this);
    }

    public void run() {

	long currentTime = System.currentTimeMillis();

	// Reset to the idle state so that a result left over from an earlier order does not end the
	// loop at once.
	state = 1;
	while (running) {
	    try {
		// state 6 cycles through the seven waiting frames 6..12
		if (state == 6) {
		    frameItem.setImage(frames[state + frameIndex]);
		    lastState = state;
		    // The offset wraps at 7, so while the state is 6 the frames shown are 6, 7, ... 12,
		    // then 6 again.
		    frameIndex = (frameIndex + 1) % 7;
		} else if (lastState != state) {
		    frameItem.setImage(frames[state]);
		    lastState = state;

		    // States 0, 2, 3, 4 and 5 are results: once one is drawn the loop ends and a new order
		    // may be placed. State 3 is success, so ordering is no longer offered.
		    if ((state == 0) || (state == 2) ||
			(state == 3) || (state == 4) ||
			(state == 5)) {
			if (state == 3) {
			    super.removeCommand(orderCommand);
			}
			running = false;
		    }
		}

		System.gc();
		
		// Each tick lasts at least 70 ms: if the work took 20 ms, it sleeps the remaining 50.
		long delta = System.currentTimeMillis() - currentTime;
		if (delta < 70) {
		    Thread.sleep(70 - delta);
		}
		currentTime = System.currentTimeMillis();

	    } catch (Exception ex) { }
	}

	// After a success the result frame stays up for three seconds before the main canvas returns.
	if (state == 3) {
	    try {
		Thread.sleep(3000);
		midlet.display.setCurrent(midlet.canvas);
	    } catch (Exception ex) {}
	}

    }

    public void setState(int newState) {
	state = newState;
    }

    public void show() {
	frameItem.setImage(frames[state]);
	midlet.display.setCurrent(this);
    }

    public void itemStateChanged(Item i) {
	if ((i == emailField) || (i == codeField)) {
	    // Editing either field replaces any error frame (13 or 14) with the idle frame 1.
	    frameItem.setImage(frames[1]);
	}
    }

    public void commandAction(Command c, Displayable d) {

	if (c == backCommand) {

	    midlet.display.setCurrent(midlet.canvas);

	} else if ((c == orderCommand) && (running == false)) {

	    String email = emailField.getString().trim();
	    String code  = codeField.getString().trim();
	    if ((email == null) || (email.length() < 6) ||
		(email.indexOf("@") < 1) ||
		(email.indexOf("@") > (email.length()-5))) {
		frameItem.setImage(frames[13]);
	    } else if ((code == null) || (code.length() < 7) ||
		       (code.length() > 9)) {
		frameItem.setImage(frames[14]);
	    } else {

		running = true;

		animationThread = null;
		System.gc();
		animationThread = new Thread(this);
		animationThread.start();
		
		// The credentials are set before the task's thread starts, because its run reads them to
		// build the request.
		registration.setCredentials(email, code);
		registerThread = null;
		System.gc();
		registerThread = new Thread(registration);
		registerThread.start();

	    }

	}

    }

}
