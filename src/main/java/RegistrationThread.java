/*
 * Sends the entered email and unlock code to a registration server over HTTP and turns the reply
 * into a state of the order form. It runs in its own thread after setCredentials, moves the form
 * to state 6 once the connection opens, reads the whole reply, and then parses three fields in a
 * fixed order. Every path ends in one result state: 2, 3, 4 or 5 from the reply or an exception,
 * or 0 when no connection or stream is obtained. State 3 also marks the midlet registered and
 * saves that.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class RegistrationThread extends Thread {

    private String email;
    private String code;
    private Pt midlet;

    private HttpConnection connection;
    private InputStream inputStream;


    public RegistrationThread(Pt e) {
	midlet = e;
	email  = null;
	code   = null;
	inputStream = null;
    }

    public void setCredentials(String emailAddress, String unlockCode) {
	email = emailAddress;
	code  = unlockCode;
    }

    public void run() {
	try {

	    // Both values are encoded so that characters such as '@' and '&' cannot break the query
	    // string.
	    String url = "http://registration.example/cgi-bin/pt/pt.pl?email=".concat(urlEncode(email)).concat("&code=").concat(urlEncode(code));
	    connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
	    if (connection == null) {
		midlet.orderForm.setState(0);
		return;
	    } else {
		midlet.orderForm.setState(6);
	    }

	    connection.setRequestProperty("User-Agent", "periodicTable2_0");
	    inputStream = connection.openInputStream();
	    if (inputStream == null) {
		midlet.orderForm.setState(0);
		return;
	    }

	    byte[] bytes = null;
	    // When the server sends a length, one read fills the buffer; otherwise bytes are read one
	    // by one until the stream ends, each taken as one char.
	    int contentLength = (int)connection.getLength();
	    int length = 0;
	    String str;
	    if (contentLength > 0) {
		bytes = new byte[contentLength];
		length = inputStream.read(bytes);
		// Only the bytes this read actually returned are turned into text.
		str = new String(bytes, 0, length);
		bytes = null;
	    } else {
		int i;
		StringBuffer buf = new StringBuffer();
		while ((i = inputStream.read()) != -1) {
		    buf.append((char)i);
		}
		str = buf.toString();
	    }

	    inputStream.close();
	    connection.close();
	    inputStream = null;
	    connection  = null;

	    str = str.trim();

	    // Expected reply: email=...#+-#code=...#+-#regStatus=...#+-#
	    int pos1 = 0;
	    int pos2 = 0;
	    String keyValuePair = "";
	    if ((pos2 = str.indexOf("#+-#", pos1)) > 0) {
		keyValuePair = str.substring(pos1, pos2);
		if (keyValuePair.startsWith("email=")) {
		    midlet.email = keyValuePair.substring(keyValuePair.indexOf("=") + 1);
		    pos1 = pos2 + 4;
		} else {
		    midlet.orderForm.setState(5);
		    return;
		}
	    } else {
		midlet.orderForm.setState(5);
		return;
	    }
	    if ((pos2 = str.indexOf("#+-#", pos1)) > 0) {
		keyValuePair = str.substring(pos1, pos2);
		if (keyValuePair.startsWith("code=")) {
		    midlet.code = keyValuePair.substring(keyValuePair.indexOf("=") + 1);
		    pos1 = pos2 + 4;
		} else {
		    midlet.orderForm.setState(5);
		    return;
		}
	    } else {
		midlet.orderForm.setState(5);
		return;
	    } 
	    if ((pos2 = str.indexOf("#+-#", pos1)) > 0) {
		keyValuePair = str.substring(pos1, pos2);
		if (keyValuePair.startsWith("regStatus=")) {
		    String value = keyValuePair.substring(keyValuePair.indexOf("=") + 1);
		    // A regStatus of 0 gives state 2, -1 gives 4 and any other value gives 5. A value of 1
		    // means unlocked, so the flag is saved before state 3 lets the form finish.
		    if (value.equals("0")) {
			midlet.orderForm.setState(2);
		    } else if (value.equals("1")) {

			midlet.registered = true;
			midlet.saveState();
			midlet.orderForm.setState(3);
		    } else if (value.equals("-1")) {
			midlet.orderForm.setState(4);
		    } else {
			midlet.orderForm.setState(5);
		    }
		} else {
		    midlet.orderForm.setState(5);
		    return;
		}
	    } else {
		midlet.orderForm.setState(5);
		return;
	    }
	    
	} catch (Exception ex) {
	    midlet.orderForm.setState(5);
	} finally {
	    // Closes only what is still open, such as the connection when no input stream was obtained
	    // or when reading failed; the normal path has already closed and nulled both.
	    if (inputStream != null) {
		try {
		    inputStream.close();
		} catch (Exception ex) {}
		inputStream = null;
	    }
	    if (connection != null) {
		try {
		    connection.close();
		} catch (Exception ex) {}
		connection = null;
	    }
	}
    }
    
    /**
     * Letters, digits, ',', '.', '-' and '_' pass unchanged, a space becomes '+', and any other
     * char becomes '%' followed by its hex code: '@' (0x40) gives "%40".
     */
    private static final String urlEncode(String unencoded) {
	
	char c;
	StringBuffer encoded = new StringBuffer();
	
	for (int i = 0; i < unencoded.length(); i++) {

	    c = unencoded.charAt(i);
	    
	    if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) ||
		((c >= '0') && (c <= '9')) || (c == ',') || (c == '.') ||
		(c == '-') || (c == '_')) {
		encoded.append(c);
	    } else if (c == ' ') {
		encoded.append('+');
	    } else {
		encoded.append('%');
		encoded.append(Integer.toHexString(c));
	    }

	}

	return encoded.toString();

    }

}
