package exc.com;

/**
 * Field (type 6) holding any object in memory; it is never streamed and copies share the object.
 */
class GXDObject extends GField
{
    private Object v_;

    GXDObject(Object o) { v_ = o; }

    public int getType() { return 6; }
    public Object getObject() { return v_; }
    public boolean isBlank() { return v_ == null; }
    public GField copy() { return new GXDObject(v_); }
    public void clear() { v_ = null; }
    void write(WCBufferedStream s) { }
    boolean same(GField f) { return v_ == f.getObject(); }
    public void load(GField f) { v_ = f.getObject(); }
}
