/*
 * Drives the midlet headlessly through the MicroEmulator bridge and checks start-up, the marker in
 * record store "data", moving between canvas and order form, host pause, resume and destroy, and
 * how ordering handles HTTP replies. Each test starts from a deleted store and a fresh start.
 * Helpers poll with eventually because screen changes and the canvas thread happen asynchronously.
 * Network tests send the midlet's HTTP through the http.proxyHost and http.proxyPort properties,
 * aimed at a closed port, a separate RegistrationServer process or an in-process HttpServer.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

public class PtTest {

    static Pt start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pt"});
        return (Pt) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display(Pt midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s in all, then checks once more so a condition
        // met during the last sleep still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    static boolean shows(Pt midlet, Object screen) throws InterruptedException {
        // Also waits for the UI object, because press reads commands from getCurrentUI, which can
        // lag behind getCurrent.
        return eventually(() -> display(midlet).getCurrent() == screen && display(midlet).getCurrentUI() != null);
    }

    static void press(Pt midlet, String label) {
        Vector commands = display(midlet).getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                // Dispatches as if the user had picked the command on the current displayable; if
                // no label matches, the test fails.
                display(midlet).commandAction(c, display(midlet).getCurrent());
                return;
            }
        }
        fail("no command " + label);
    }

    static OrderForm showOrderForm(Pt midlet) throws Exception {
        assertTrue(shows(midlet, midlet.canvas));
        press(midlet, "Order");
        assertTrue(shows(midlet, midlet.orderForm));
        return midlet.orderForm;
    }

    static boolean order(Pt midlet, String email, String code, int frame) throws Exception {
        OrderForm form = midlet.orderForm;
        ((TextField) form.get(0)).setString(email);
        ((TextField) form.get(2)).setString(code);
        press(midlet, "Order now");
        // Waits for the form to show the given frame and to stop running; the tests use the frame
        // index as the visible result of an order.
        return eventually(() -> form.frameItem.getImage() == form.frames[frame] && !form.running);
    }

    static int proxyToFreePort() throws Exception {
        // Binding port 0 gets a free port, and closing it leaves nothing listening there unless a
        // server is started on it afterwards.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    static String marker() throws Exception {
        // Opens without creating, so it throws if the store is missing, and record 1 is read as
        // the marker text.
        RecordStore store = RecordStore.openRecordStore("data", false);
        String marker = new String(store.getRecord(1));
        store.closeRecordStore();
        return marker;
    }

    static boolean canvasThreadRuns() {
        // Scans every thread's stack for a MainCanvas.run frame, since the test has no handle on
        // the canvas thread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    Pt midlet;

    @Before
    public void firstStart() throws Exception {
        // Deleting the store makes each test a first start; the exception when no store exists yet
        // is ignored.
        try {
            RecordStore.deleteRecordStore("data");
        } catch (Exception noStoreYet) {
        }
        midlet = start();
    }

    @After
    public void destroy() throws Exception {
        if (midlet.canvas != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    @Test
    public void startShowsCanvasAndStoresUnregisteredMarker() throws Exception {
        assertTrue(shows(midlet, midlet.canvas));
        assertTrue(midlet.canvas.running);
        assertTrue(eventually(PtTest::canvasThreadRuns));
        assertNotNull(midlet.orderForm);
        assertFalse(midlet.registered);
        assertEquals("3dfthjOu", marker());
    }

    @Test
    public void secondStartReadsUnregisteredMarker() throws Exception {
        // The store is kept across the restart, so the second start reads the marker written by
        // the first.
        destroy();
        midlet = start();
        assertFalse(midlet.registered);
        assertNotNull(midlet.orderForm);
        assertEquals("3dfthjOu", marker());
    }

    @Test
    public void orderShowsFormAndBackReturnsToCanvas() throws Exception {
        showOrderForm(midlet);
        press(midlet, "Back");
        assertTrue(shows(midlet, midlet.canvas));
    }

    @Test
    public void orderNowChecksEmailAndCode() throws Exception {
        OrderForm form = showOrderForm(midlet);
        press(midlet, "Order now");
        // Empty fields give frame 13, an email with no code gives frame 14, and a change to the
        // code field resets to frame 1.
        assertSame(form.frames[13], form.frameItem.getImage());
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("user@example.org");
        press(midlet, "Order now");
        assertSame(form.frames[14], form.frameItem.getImage());
        form.itemStateChanged(form.get(2));
        assertSame(form.frames[1], form.frameItem.getImage());
        assertFalse(form.running);
    }

    @Test
    public void destroyByHostStopsCanvasAndReleasesForm() throws Exception {
        MainCanvas canvas = midlet.canvas;
        destroy();
        assertFalse(canvas.running);
        assertNull(midlet.orderForm);
        assertTrue(eventually(() -> !canvasThreadRuns()));
    }

    @Test
    public void pauseAndResumeByHostKeepCanvasAndForm() throws Exception {
        // Pausing must stop the canvas thread and resuming must start one again, with the order
        // form still reachable.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(eventually(() -> !canvasThreadRuns()));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(eventually(PtTest::canvasThreadRuns));
        showOrderForm(midlet);
    }

    @Test
    public void orderNowAsksTheStandInWhichRefuses() throws Exception {
        int port = proxyToFreePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/RegistrationServer.java", String.valueOf(port)).inheritIO().start();
        try {
            // The server process starts asynchronously, so the test waits until its port accepts a
            // connection.
            assertTrue(eventually(() -> {
                try {
                    new Socket("127.0.0.1", port).close();
                    return true;
                } catch (Exception notYet) {
                    return false;
                }
            }));
            showOrderForm(midlet);
            // The server answers regStatus=0: frame 2 shows, email and code are kept on the
            // midlet, and registered and the marker stay unchanged.
            assertTrue(order(midlet, "user+1@example.org", "ab 12345", 2));
            assertEquals("user+1@example.org", midlet.email);
            assertEquals("ab 12345", midlet.code);
            assertFalse(midlet.registered);
            assertEquals("3dfthjOu", marker());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void orderNowHandlesRepliesAndNoServer() throws Exception {
        proxyToFreePort();
        showOrderForm(midlet);
        // Nothing listens on the proxy port yet, and a failed connection is expected to give frame
        // 5.
        assertTrue(order(midlet, "a@example.org", "1234567", 5));
        // A one-element array lets the handler read whichever reply the test sets next.
        String[] reply = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", proxyToFreePort()), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = reply[0].getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        try {
            // regStatus=-1 gives frame 4, while regStatus=0 with code before email gives frame 5,
            // not the frame 2 seen with the server process's field order.
            reply[0] = "email=a@example.org#+-#code=1234567#+-#regStatus=-1#+-#";
            assertTrue(order(midlet, "a@example.org", "1234567", 4));
            reply[0] = "code=1234567#+-#email=a@example.org#+-#regStatus=0#+-#";
            assertTrue(order(midlet, "a@example.org", "1234567", 5));
        } finally {
            server.stop(0);
        }
        assertFalse(midlet.registered);
    }
}
