/*
 * Keeps a static first-in, first-out queue of status strings and has a background thread pass each
 * one to every registered listener. init must run first, since the other methods use the vectors
 * and thread it creates. addListener starts the thread when the first listener arrives, and
 * postStatusMessage adds to the queue. The thread exits once no listeners remain, so a later
 * addListener starts a fresh one.
 */
package exs.xml;

import exc.com.GVector;

import java.io.IOException;
import java.util.Enumeration;

public class XMLStatusWriter implements Runnable {
    private static Thread statusThread_ = null;
    private static GVector statusListeners_ = null;
    private static GVector statusMsgs_ = null;
    

    public static void init() {
	statusListeners_ = new GVector();
        statusMsgs_ = new GVector();
        statusThread_ = new Thread(new XMLStatusWriter(), "StatusWriter");
    }

    public static boolean isRunning() {
	return statusThread_.isAlive();
    }

    public static void addListener(XMLStatusListener lstnr) {
        statusListeners_.addElement(lstnr);
	// the writer thread starts with the first listener
	if (statusListeners_.size() == 1 && !statusThread_.isAlive()) {
	    // A thread that has already finished cannot be started again, so a new one replaces it.
	    if (statusThread_.getState() != Thread.State.NEW)
		statusThread_ = new Thread(new XMLStatusWriter(), "StatusWriter");
	    statusThread_.start();
	}
    }

    public static void removeListener(XMLStatusListener lstnr) {
	// wait until all pending messages have been delivered
	while (statusMsgs_.size() > 0 && statusThread_.isAlive()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
            }
        }
	statusListeners_.removeElement(lstnr);
    }

    public static synchronized void postStatusMessage(String str) {
	// Without a listener the writer thread stops and nothing would take messages off the queue.
	if (statusListeners_.size() == 0)
	    throw new RuntimeException("Message posted with no listeners: " +
				       str);
	statusMsgs_.addElement(str);
    }
    
    private String getStatusMessage() {
	String str = null;
	// Returns the oldest message, or null when the queue is empty.
	if (statusMsgs_.size() > 0) {
	    str = (String) statusMsgs_.elementAt(0);
	    statusMsgs_.removeElementAt(0);
	}
	return str;
    }

    public void run() {
	try {
	    // Removing the last listener ends this loop and the thread.
	    while (statusListeners_.size() > 0) {
		String str = getStatusMessage();
                if (str == null) {
                    try {
                        Thread.currentThread().sleep(1);
                    } catch (InterruptedException ie) {
                    }
                } else {
                    Enumeration enumeration = statusListeners_.elements();
                    while (enumeration.hasMoreElements()) {
                        XMLStatusListener lstnr =
                            (XMLStatusListener) enumeration.nextElement();
                        lstnr.printStatusMessage(str);
                    }
                }
                try {
                    Thread.currentThread().sleep(50);
                } catch (InterruptedException ie) {
                }
            }
        } catch (IOException ioe) {
            System.err.println("Fatal error: IOException: " +
                               ioe.getMessage());
            ioe.printStackTrace();
        }
    }
}
