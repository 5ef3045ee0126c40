package exs.dir;

import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCComparable;

import exs.serv.WCCacheEntry;

import java.util.Enumeration;
import java.util.Vector;

public class WCDirEntry extends WCCacheEntry
        implements WCComparable, Cloneable {
    static String[] sortAttrs_ = null;
    private Vector attrs_;
    private long lastRefTime_;

    // Constructors
    public WCDirEntry() {
        this.attrs_ = new Vector();
        this.lastRefTime_ = 0;
    }

    // This initializer formats the WCP directory entry from the GRow.
    // The password field is left out unless fIsServer is set.
    protected WCDirEntry(WCDirAttrDefSet attrDefs, String[] dbFields, GRow grow,
                         boolean fIsServer) throws WCDirException {
        this.attrs_ = new Vector(dbFields.length);
        for (int i=0; i<dbFields.length; i++) {
            if (fIsServer || (!fIsServer && !dbFields[i].equals(WCDirectory.PASSWORD))) {
                WCDirAttrDef attrDef = attrDefs.get(dbFields[i]);
                String fieldVal = attrDef.fromDBValue(grow.field(i));
                WCDirAttribute dirAttr = new WCDirAttribute(dbFields[i], fieldVal);
                if (attrDef.isType('H')) dirAttr.setHashed(true); 
                this.attrs_.addElement(dirAttr);
            }
        }
    }

    // The constructor expects the stream to have been buffered with
    // the getStream() method.
    public WCDirEntry(WCBufferedStream inStream)
                throws WCBufferException {
        try {
            int numAttrs = inStream.unbufferInt();
            this.attrs_ = new Vector(numAttrs);

            for (int i=0; i<numAttrs; i++) {
                this.attrs_.addElement(new WCDirAttribute(inStream));
            }
        } catch (WCBufferException e) {
            throw new WCBufferException(this.getClass().getName() + ": " +
                            e.getMessage());
        }
    }

    // METHODS

    // * * * *  PUBLIC  * * * *  

    public void add(WCDirAttribute dirAttr) {
        int index;

        if ((index = this.findIndex(dirAttr.getName())) >= 0)
            this.attrs_.setElementAt(dirAttr, index);
        else
            this.attrs_.addElement(dirAttr);
    }

    public void change(WCDirAttribute dirAttr)
                throws WCDirException {
        int index;

        if ((index = this.findIndex(dirAttr.getName())) >= 0)
            this.attrs_.setElementAt(dirAttr, index);
        else
            throw new WCDirException("change", 1100);
    }

    public final WCDirAttribute get(String attrName)
                throws WCDirException {
        int index;
        WCDirAttribute dirAttr;

        // Find index, construct empty attribute if not found
        if ((index = this.findIndex(attrName.toLowerCase())) >= 0)
            dirAttr = (WCDirAttribute) this.attrs_.elementAt(index);
        else
            dirAttr = new WCDirAttribute(attrName, "");

        return dirAttr;
    }

    public final void remove(String attrName)
                throws WCDirException {
        int index;

        if ((index = this.findIndex(attrName.toLowerCase())) >= 0)
            this.attrs_.removeElementAt(index);
    }

    public final boolean exists(String attrName) {
        return (this.findIndex(attrName.toLowerCase()) >= 0) ? true : false;
    }
    
    public final long getLastRef() {
        return this.lastRefTime_;
    }    

    // This is a buffer to be sent across the wire.

    public final WCBufferedStream getStream() {
        WCBufferedStream outStream = new WCBufferedStream();

        outStream.bufferInt(this.attrs_.size());

        for (int i=0; i<this.attrs_.size(); i++) {
            WCDirAttribute dirAttr = (WCDirAttribute) this.attrs_.elementAt(i);
            outStream.buffer(dirAttr.getStream().toBytes());
        }

        return outStream;
    }

    /**
     * Returns the attribute's value.
     * @param attrName The string name of the attribute.
     * @return String The string value of the attribute.
     * @see WCDirAttrDefSet
     */
    public String getValue(String attrName)
                throws WCDirException {
        WCDirAttribute dirAttr = get(attrName);

        return dirAttr.getValue();
    }

    /**
     * Records the last reference of this directory entry, which
     * is the system clock time at the time of calling this method.
     */
    /* Records the last reference of this directory entry, which
       is the system clock time at the time of calling this method.
     */
    public final void setLastRef() {
        this.lastRefTime_ = System.currentTimeMillis();
    }

    /**
     * Sets the directory entry's sort attributes.  The sort attributes
     * is an array of string literals, which correspond to 
     * legal attribute names.
     * @param attrs The array of String names of the attribute.
     * @see WCDirAttrDefSet
     */
    /* Sets the directory entry's sort attributes.  The sort attributes
       is an array of string literals, which correspond to 
       legal attribute names.
       @see WCDirAttrDefSet
     */
    public static void setSortAttributes(String[] attrs) {
        sortAttrs_ = attrs;
    }

    // Checks the locked attribute
    public boolean isLocked()
            throws WCDirException {
        String val = getValue(WCDirectory.LOCKED);
        return (val.equals("Y") ? true : false);
    }

    // Checks the locked attribute
    public boolean isPasswordExpired()
            throws WCDirException {
        String val = getValue(WCDirectory.LOCKED);
        return (val.equals("") ? true : false);
    }

    // * * * * WCCOMPARABLE INTERFACE  * * * *

    public boolean isLessThan(WCComparable wcComparable, int param) {
        String myVal = this.getSortValue();
        String wcCompVal = ((WCDirEntry) wcComparable).getSortValue();
        return (myVal.compareTo(wcCompVal) < 0) ? true:false;
    }

    public boolean isGreaterThan(WCComparable wcComparable, int param) {
        String myVal = this.getSortValue();
        String wcCompVal = ((WCDirEntry) wcComparable).getSortValue();
        return (myVal.compareTo(wcCompVal) > 0) ? true:false;
    }

    public boolean isEqualTo(WCComparable wcComparable, int param) {
        String myVal = this.getSortValue();
        String wcCompVal = ((WCDirEntry) wcComparable).getSortValue();
        return (myVal.compareTo(wcCompVal) == 0) ? true:false;   
    }

    /**
     * Does nothing.
     */
    public void print() {
    }

    /**
     * Convenience method to get an enumerator of the <code>WCDirAttribute</code>
     * objects that make up the <code>WCDirEntry</code>.
     * @return Enumeration An enumeration of <code>WCDirAttribute</code> objects.
     */
    /* Convenience method to get an enumerator of the <code>WCDirAttribute</code>
       objects that make up the <code>WCDirEntry</code>.
       @return Enumeration An enumeration of <code>WCDirAttribute</code> objects.
     */
    public Enumeration elements() {
        return this.attrs_.elements();
    }

    /**
     * Convenience method to get the number of <code>WCDirAttribute</code>
     * items in the <code>WCDirEntry</code>.
     * @return int The number of items
     */
    /* Convenience method to get the number of <code>WCDirAttribute</code>
       items in the <code>WCDirEntry</code>.
       @return int The number of items
     */
    public int numItems() {
        return this.attrs_.size();
    }

    /**
     * Clones this object.  Vector must have it's own copy.
     * @return Object The cloned object
     */
    /* Clones this object.  Vector must have it's own copy.
       @return Object The cloned object
     */
    protected Object clone() {
        try {
            WCDirEntry retObj = (WCDirEntry) super.clone();
            retObj.attrs_ = new Vector(this.attrs_.size());
            for (int i=0; i<this.attrs_.size(); i++) {
                WCDirAttribute attr = (WCDirAttribute) this.attrs_.elementAt(i);
                retObj.attrs_.addElement(attr.clone());
            }
            return retObj;
        } catch (CloneNotSupportedException e) {}
        throw new InternalError();
    }

    // PRIVATE METHODS

    private final String getSortValue() {
        String retVal = "";
        try {
            if (sortAttrs_ != null) {
                StringBuffer sb = new StringBuffer();
                for (int i=0; i<sortAttrs_.length; i++) {
                    WCDirAttribute attr = this.get(sortAttrs_[i]);
                    sb.append(attr.getValue());
                }
                retVal = sb.toString();
            }
        } catch (WCDirException e) {}
        return retVal.toUpperCase();
    }

    private final int findIndex(String attrName) {
        int i;
        int index = -1;
        WCDirAttribute dirAttr;

        // Search for attribute name
        for (i=0; i<this.attrs_.size(); i++) {
            dirAttr = (WCDirAttribute) this.attrs_.elementAt(i);
            if (dirAttr.getName().equals(attrName)) {
                index = i;
                break;
            }
        }

        // Return the index, -1 if not found
        return index;
    }

}
