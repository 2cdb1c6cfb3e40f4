/*
 * Runs the application. It keeps a record of whether the product is unlocked in a record store,
 * shows the main canvas, and creates the order form only while the product is not unlocked. The
 * constructor opens or creates the store and either writes the initial marker or reads the
 * existing one. It keeps the store open only while the product is unregistered, so that a later
 * successful order can save through saveState. The lifecycle methods start and stop the canvas
 * thread through its running flag, and destroy stops both screens' loops before closing the store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Pt extends MIDlet {

    public Display display;
    public MainCanvas canvas;
    public OrderForm orderForm;

    public String email;
    public String code;
    public boolean registered;
    private RecordStore store;


    public Pt() {

        display = null;
        canvas = null;

        store = null;

        email = "none";
        code  = "none";
        registered = false;

        try {
            store = RecordStore.openRecordStore("data", true);
            // A new store gets a one-byte placeholder so that record 1 exists for saveState to
            // overwrite with the marker.
            if (store.getNumRecords() < 1) {
                store.addRecord(new byte[] {0}, 0, 1);
                saveState();
            } else {
                loadState();
            }
        } catch  (Exception e) {
            System.out.println("...ERROR Pt()");
        }

	// Without a store the app destroys itself. Once registered, nothing more is saved, so the
	// store is closed at once.
	if (store == null) {
	    try {
		destroyApp(true);
	    } catch  (Exception e) {}
	} else if ((store != null) && (registered == true)) {
	    try {
		store.closeRecordStore();
		store = null;
	    } catch  (Exception e) {}
	}

	canvas = new MainCanvas(this);
	// When already registered, orderForm stays null.
	if (registered == false) {
	    orderForm = new OrderForm(this, "online order");
	}

	display = Display.getDisplay(this);
    }

    public void saveState() {
        try {
            if (store != null) {
		byte[] buffer;
		// One 8-byte marker for each state, always written over record 1.
		if (registered) {
		    buffer = "3dfthj0u".getBytes();
		} else {
		    buffer = "3dfthjOu".getBytes();
		}
		store.setRecord(1, buffer, 0, buffer.length);
            }
        } catch (Exception e) { }
    }

    // The first record holds an 8-byte marker; only "3dfthj0u" means registered.
    private void loadState() {
        try {
            // Only a store with exactly one record of 8 bytes is read; any other layout, or a
            // failure, leaves registered false.
            if ((store != null) && (store.getNumRecords() == 1)) {
		if (store.getRecordSize(1) == 8) {
		    byte[] buffer = store.getRecord(1);
		    registered = (new String(buffer)).equals("3dfthj0u");
		    buffer = null;
		    System.gc();
		} else {
		    registered = false;
		}
            }
        } catch (Exception e) {
	    registered = false;
        }
    }

    
    protected void startApp() throws MIDletStateChangeException {

        display.setCurrent(canvas);
	// The flag is set before a new canvas thread starts; pauseApp clears the same flag, and each
	// startApp starts a fresh thread.
	canvas.running = true;
	new Thread(canvas).start();
	
    }
    
    protected void pauseApp() {

	canvas.running = false;
	notifyPaused();

    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

	releaseResources();
	notifyDestroyed();
	
    }
    
    /**
     * Clears the running flags of both screens, drops their references, and then closes the store
     * if it is still open.
     */
    private void releaseResources() {

	if (display != null) {
	    display.setCurrent(null);
	}
	
	if (canvas != null) {
            canvas.running = false;
	    canvas = null;
	}

	if (orderForm != null) {
	    orderForm.running = false;

	    if (orderForm.registration != null) {
		orderForm.registration = null;
	    }
	    if (orderForm.registerThread != null) {
		orderForm.registerThread = null;
	    }
	    if (orderForm.animationThread != null) {
		orderForm.animationThread = null;
	    }
	    
	    orderForm = null;
	}
	
        System.gc();
	
        if (store != null) {
            try {
		store.closeRecordStore();
            } catch (Exception e) { }
        }
	
        System.gc();
	
    }
    
}
