/*
 * Directory-layer exception that passes every constructor form on to WCServerException and adds an
 * optional secondary result code.
 */
package exs.dir;

import exs.serv.WCServerException;

public class WCDirException extends WCServerException {

    /**
     * Stays -1 unless the (action, resultCode, secondaryResultCode) constructor sets it, so
     * getSecondaryResultCode returns -1 for exceptions built any other way.
     */
    int secResult_ = -1;

    // Constructor
    public WCDirException() {
        super();
    }

    public WCDirException(WCServerException se) {
        super(se);
    }

    public WCDirException(String msg) {
        super(msg);
    }

    public WCDirException(String action, int resultCode) {
        super(action, resultCode);
    }

    public WCDirException(String action, String data, int resultCode) {
        super(action, data, resultCode);
    }

    public WCDirException(String action, int resultCode, int secondaryResultCode) {
        super(action, resultCode);
        this.secResult_ = secondaryResultCode;
    }

    // Getters
    public int getSecondaryResultCode() {
        return this.secResult_;
    }
}
