package exs.serv;

import java.sql.Types;

import exc.com.GRow;
import exc.com.WCDate;

import exs.cfg.MC;
import exs.db.WCDBAuditLog;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.db.WCDBQueryPS;

/**
 * <b>Overview:</b><br>
 * The WCData class is the base class for the persistent attribute data stored in MCDATA.
 *
 * <b>Design Considerations:</b><br>
 * Each data object keeps track of its parent so the persistence of the data is routed to the correct database,
 * company, profile and version.  Inserts, updates and deletes are written together with an audit log record.
 *
 * @see exs.serv.WCDataValue
 * @see exs.serv.WCDataFilter
 *
 */
public class WCData implements Cloneable {

    //
    // Class attribute (constants).
    //
    /**
     *  Target type for attributes that vary by client type.
     */
    public static final char       CLIENT_TARGET = 'C';

    /**
     *  Target type for attributes that vary by server.
     */
    public static final char       SERVER_TARGET = 'S';

    /**
     *  Target type for attributes that affect processing rules.
     */
    public static final char       RULES_TARGET = 'R';

    /**
     *  WCDataInterpreter parsing flavour for tables of key/value pairs.
     */
    public static final String    TABLE_TYPE = "TABLE";

    /**
     *  WCDataInterpreter parsing flavour for simple value attributes.  A single value as a character string that is
     *  uniquely identified by the attribute name.
     */
    public static final String    VALUE_TYPE = "VALUE";

    /**
     *  WCDataInterpreter parsing flavour for stem attributes.  A single value as a character string that is uniquely
     *  identified by the combination of the attribute name, stem key and stem parameter number.
     */
    public static final String    STEM_TYPE = "STEM";

    /**
     *  Parsing flavour for stem filter attributes.
     */
    public static final String    STEMFILTER_TYPE = "SFILT";

    /*
     *  Select statement for an attribute by company, uniqueId and version.
     */
    private static final String   MCDATA = "SELECT COMPID, PROFTYPE, PROFINST, UNIQUEID, VERSION, TARGET, DATATYPE, NAME, " +
        "VALUE, SEQNO, STEMKEY, STEMPARM, LAST_USER, LAST_UPDATE FROM MCDATA WHERE COMPID=? AND UNIQUEID=? AND VERSION=?";

    /*
     *  Insert statement for the attributes, prepared statement (PS) string.
     */
    private static final String   INSERT = "INSERT INTO MCDATA (COMPID,PROFTYPE,PROFINST,UNIQUEID,VERSION,TARGET," +
        "DATATYPE,NAME,VALUE,SEQNO,STEMKEY,STEMPARM,LAST_USER,LAST_UPDATE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /*
     *  Update statement for the attributes, prepared statement (PS) string.
     */
    private static final String   UPDATE = "UPDATE MCDATA SET VALUE=?,SEQNO=?,STEMKEY=?,STEMPARM=?,LAST_USER=?," +
        "LAST_UPDATE=? WHERE COMPID=? AND UNIQUEID=? AND VERSION=?";

    /*
     *  Delete statement for the attributes by uniqueId-version.
     */
    private static final String   DELETE = "DELETE FROM MCDATA WHERE UNIQUEID=? AND VERSION=?";

    /*
     *  The set-get ordering of column position.
     */
    protected static final int    COMPID = 0;
    /**
     * These positions serve both as the 0-based column order of the MCDATA select, used when
     * reading a GRow, and as the parameter order of the INSERT statement. Changing either
     * statement's column list means renumbering here. UPDATE uses its own positions.
     */
    protected static final int    PROFTYPE = 1;
    protected static final int    PROFINST = 2;
    protected static final int    UNIQUEID = 3;
    protected static final int    VERSION = 4;
    protected static final int    TARGET = 5;
    protected static final int    DATATYPE = 6;
    protected static final int    NAME = 7;
    protected static final int    VALUE = 8;
    protected static final int    SEQNO = 9;
    protected static final int    STEMKEY = 10;
    protected static final int    STEMPARM = 11;
    protected static final int    LAST_USER = 12;
    protected static final int    LAST_UPDATE = 13;

    //
    // Data member attributes from the database.
    //
    protected WCData              parent_;                          // the parent data object (required)
    protected int                 uniqueId_;                        // the database uniqueId
    protected char                target_;                          // the target: client, server or rules
    protected String              name_;                            // the attribute name
    protected WCDataFilter        filter_;                          // the filter used by the WCData object
    protected String              type_;                            // the parsing flavour type
    private String                template_;                        // the un-interpreted attribute string
    private int                   seqNo_;                           // the sequence number
    private String                stemKey_;                         // the stem key value
    private int                   stemParmNo_;                      // the parameter number of the key
    private String                lastUser_;                        // the last user to update
    protected double              lastUpdate_;                      // the last update (timestamp)

    //
    // Data member attributes with no persistent representation.
    //
    private WCDataValue[]         dataValues_;                      // the un-interpreted key value pairs
    private WCDataInterpreter     interpreter_;                     // the de/serialize & variable substitution parser
    private String                prevTemplate_;                    // retain the previous template value until a persist

    //***************************************************************
    //************* Start of public interface *********************
    //***************************************************************

    /**
     *  Default constructor.
     *  @see #clone
     */
    public WCData() {}

    /**
     *  Constructor that reads the attribute row, its filter and its data values from the database.
     *  @param parent            the parent profile object.
     *  @param uniqueId          the primary key to the row for a specific version.
     *  @param version           the version of the object to retrieve.
     *  @exception WCServerException   on processing error.
     */
    public WCData(WCData parent, int uniqueId, char version) throws WCServerException {
        // Each static helper runs its own select before this object exists. A missing attribute
        // row fails in selectData with error 3602.
        this(parent, WCData.selectData(parent, uniqueId, version), WCData.getDataFilter(parent, uniqueId, version),
            WCData.getDataValues(parent, uniqueId, version));
    }

    /**
     *  Constructor used to construct the object from a retrieved database row.
     *  @param parent            the parent profile object.
     *  @param dataRow           the GRow object containing all of the row column data.
     *  @param filter            the filter of the attribute, or null.
     *  @param dataValues        the unintrepreted map entries of key value pairs.
     *  @exception WCServerException   on processing error.
     */
    public WCData(WCData parent, GRow dataRow, WCDataFilter filter, WCDataValue[] dataValues) throws WCServerException {
        parent_ = parent;
        uniqueId_ = (int)dataRow.getNumber(UNIQUEID);
        // The TARGET column must be non-empty; charAt(0) throws on an empty string.
        target_ = dataRow.getText(TARGET).charAt(0);
        type_ = dataRow.getText(DATATYPE);
        name_ = dataRow.getText(NAME);
        template_ = dataRow.getText(VALUE);
        seqNo_ = (int)dataRow.getNumber(SEQNO);
        stemKey_ = dataRow.getText(STEMKEY);
        stemParmNo_ = (int)dataRow.getNumber(STEMPARM);
        lastUser_ = dataRow.getText(LAST_USER);
        lastUpdate_ = dataRow.getDate(LAST_UPDATE);

        // assign the filter object
        filter_ = filter;

        // The data value loader returns null when there are no values. An empty array lets the
        // lookup methods and addDataValue skip null checks.
        if (dataValues != null) {
            dataValues_ = dataValues;
        }
        else {
            dataValues_ = new WCDataValue[0];
        }
    }

    /**
     *  Constructor for a new attribute; assigns a new uniqueId and interprets the given values.
     *  @param parent            the parent profile object.
     *  @param name              the attribute name.
     *  @param type              the parsing type of the attribute.
     *  @param target            the target value, either 'S'erver, 'C'lient or 'R'ules.
     *  @param template          the unintrepreted attribute template.
     *  @param stemKey           the value of the key attribute for the stem type.
     *  @param stemParmNo        the parameter number where the stem key attribute should be interpreted.
     *  @param filter            the filter code that restricts the attribute only translated for specific values.
     *  @param langCodes         the language codes of the values.
     *  @param values            the unintrepreted attribute in the form of a key/value array.
     *  @param seqNo             the sequence number for simple value types.
     *  @exception WCServerException   on processing error.
     */
    public WCData(WCData parent, String name, String type, char target, String template, String stemKey, int stemParmNo,
        String filter, String[] langCodes, String[] values, int seqNo)
        throws WCServerException
    {
        // The id is taken first because the filter below is keyed by it. lastUpdate_ stays 0.0, so
        // the first persist inserts.
        uniqueId_ = WCSequenceFactory.create("MCDATA", 0, 2147483646).next();

        parent_ = parent;
        target_ = target;
        // Only this constructor upper-cases the name; names read from a row are used as stored.
        name_ = name.toUpperCase();
        type_ = type;
        template_ = template;
        stemKey_ = stemKey;
        stemParmNo_ = stemParmNo;
        seqNo_ = seqNo;

        // if there is a filter try to create it
        if ((filter != null) && (filter.length() > 0)) {
            // Building the filter needs the company id from parent_, so the parent must already be
            // assigned.
            filter_ = new WCDataFilter(parent_.getCompanyId(), uniqueId_, 'W', filter);
        }

        //
        // Try to parse the template, if there is a run-time exception then throw a WCServerException instead.
        //
        try {
            // The array is set before interpreting, which is handed this object, so any
            // addDataValue call during interpretation has an array to extend. A null values array
            // throws NullPointerException inside the try and surfaces as WCServerException.
            dataValues_ = new WCDataValue[0];
            if (values.length > 0) {
                getInterpreter().interpret(this, langCodes, values);
            }
        }
        catch (RuntimeException rte) {
            // Runtime parse errors become the checked WCServerException, carrying the attribute
            // name and template.
            throw new WCServerException(this + " runtime exception=" + rte.getMessage() + " name=" + name_ +
                " template=" + template_);
        }

        // lastUser_ is non-null, so clone() and toGRow() can use it before the first persist.
        lastUser_ = "";
    }

    /**
     *  Does nothing here; may be overridden by subclasses.
     *
     *  @param data              the related data object.
     *  @param lastUser          the last user/program to update the attribute.
     *  @exception WCServerException   on processing error.
     */
    public void add(WCData data, String lastUser) throws WCServerException {}

    /**
     *  Does nothing here; may be overridden by subclasses.
     *
     *  @param data              the related data object.
     *  @param lastUser          the last user/program to update the attribute.
     *  @exception WCServerException   on processing error.
     */
    public void delete(WCData data, String lastUser) throws WCServerException {}

    /**
     *  Clears lastUpdate field to a zero value, indicating that the object is a new record.
     */
    public void clearLastUpdate() {
        // The next persist() then inserts a row and writes an INSERT audit record.
        lastUpdate_ = 0.0;
    }

    /**
     *  Compares this data object with another by uniqueId.
     *
     *  @param data              the data object to compare.
     *  @return                        true if the uniqueIds are the same.
     */
    public boolean equals(WCData data) {
        // This overloads rather than overrides Object.equals, so it applies only when the
        // argument's static type is WCData. A null argument throws NullPointerException.
        return (uniqueId_ == data.getUniqueId());
    }

    /**
     *  Returns this object; may be overridden by subclasses.
     *
     *  @param uniqueId          the uniqueId of the requested object.
     *  @return                        this object.
     *  @exception WCServerException   on processing error.
     */
    public WCData get(int uniqueId) throws WCServerException {
        return this;
    }

    /**
     *  Returns this object; may be overridden by subclasses.
     *
     *  @param name              the name of the requested object.
     *  @param type              the type of the requested object.
     *  @return                        this object.
     *  @exception WCServerException   on processing error.
     */
    public WCData get(String name, String type) throws WCServerException {
        return this;
    }

    /**
     *  Always true here; may be overridden by subclasses.
     *
     *  @return                        true.
     *  @exception WCServerException   on processing error.
     */
    public boolean isCurrent() throws WCServerException {
        return true;
    }

    /**
     *  Returns the seqNo.
     */
    public int getSeqNo() {
        return seqNo_;
    }

    /**
     *  Returns the attribute target.
     */
    public char getTarget() {
        return target_;
    }

    /**
     *  Sets the seqNo.
     */
    public void setSeqNo(int seqNo) {
        seqNo_ = seqNo;
    }

    /**
     *  Sets the filter code value.
     *
     *  @param filterString      the new filter code value.
     */
    public void setFilter(String filterString) {
        // An existing filter is updated in place, keeping its identity; otherwise a new one is
        // keyed by this object's uniqueId.
        if (filter_ != null) {
            filter_.setFilter(filterString);
        }
        else {
            filter_ = new WCDataFilter(getCompanyId(), uniqueId_, 'W', filterString);
        }
    }

    /**
     *  Sets the un-intrepreted values on a per language basis.
     */
    public void setValue(String[] langCodes, String[] values)
        throws WCServerException
    {
        try {
            getInterpreter().interpret(this, langCodes, values);
        }
        catch (RuntimeException rte) {
            throw new WCServerException(this + ".setValue() runtime exception=" + rte.getMessage() +
                " name=" + name_ + " template=" + template_);
        }
    }

    /**
     *  Sets the un-interpreted template.
     */
    protected void setTemplate(String template) {
        // The old template is kept so persist() can write it as the before-value of an UPDATE
        // audit record. template_ is assigned before getInterpreter(), so an interpreter created
        // here sees the new template.
        prevTemplate_ = template_;
        template_ = template;
        getInterpreter().parseTemplate(template_);
    }

    /**
     *  Does nothing here; may be overridden by subclasses.
     *
     *  @param data              the related data object.
     *  @param lastUser          the last user/program to update the attribute.
     *  @exception WCServerException   on processing error.
     */
    public void update(WCData data, String lastUser) throws WCServerException {}

    /**
     *  Clones the data object, including its filter and data values.
     */
    public Object clone() {
        try {
            // super.clone() is shallow, so parent_ stays shared while the filter and each data
            // value are cloned. An empty dataValues_ array stays shared, which does no harm
            // because addDataValue replaces the array rather than writing into it.
            WCData obj = (WCData)super.clone();
            if (filter_ != null) {
                obj.filter_ = (WCDataFilter)filter_.clone();
            }
            if ((dataValues_ != null) && (dataValues_.length > 0)) {
                obj.dataValues_ = new WCDataValue[dataValues_.length];
                for (int i=0; i<dataValues_.length; ++i) {
                    obj.dataValues_[i] = (WCDataValue)dataValues_[i].clone();
                }
            }
            // The interpreter is per object, so the clone lazily builds its own from its template.
            obj.interpreter_ = null;
            // new String(null) throws NullPointerException, so cloning needs template_, stemKey_
            // and lastUser_ to be non-null. A new object built with a null stem key cannot be
            // cloned.
            obj.template_ = new String(template_);
            obj.stemKey_ = new String(stemKey_);
            obj.lastUser_ = new String(lastUser_);
            return obj;
        }
        catch (CloneNotSupportedException cne) {
            // Cannot happen, since this class implements Cloneable.
            throw new InternalError();
        }
    }

    /**
     *  Return the unique identifier of the data object.
     */
    public int getUniqueId() {
        return uniqueId_;
    }

    /**
     *  Convenience method to return the version of the parent.
     */
    public char getVersion() {
        // These delegate to parent_, so they need a non-null parent unless a subclass overrides
        // them.
        return parent_.getVersion();
    }

    /**
     *  Convenience method to return the company identifier.
     */
    public String getDBName() {
        return parent_.getDBName();
    }

    /**
     *  Convenience method to return the company identifier.
     */
    public int getCompanyId() {
        return parent_.getCompanyId();
    }

    /**
     *  Convenience method to return the parent's description for a name.
     */
    public String getDescription(String name) {
        return parent_.getDescription(name);
    }

    /**
     *  Convenience method to return the parent's profile.
     */
    public String getProfile() {
        return parent_.getProfile();
    }

    /**
     *  Convenience method to return the parent's profile instance number.
     */
    public int getInstance() {
        return parent_.getInstance();
    }

    /**
     *  Convenience method to return the parent's profile instance.
     */
    public String getProfileInstance() {
        return parent_.getProfileInstance();
    }

    /**
     *  Convenience method to return the reference/default language code.
     */
    public String getReferenceLanguage() {
        return parent_.getReferenceLanguage();
    }

    /**
     *  Retrieves the attribute name.
     */
    public String getName() {
        return name_;
    }

    /**
     *  Retrieves the parsing flavour of the attribute.
     */
    public String getType() {
        return type_;
    }

    /**
     *  Retrieves the un-interpreted attribute template.
     */
    public String getTemplate() {
        return template_;
    }

    /**
     *  Retrieves the key attribute for a stem.
     */
    public String getStemKey() {
        return stemKey_;
    }

    /**
     *  Retrieves the parameter number where the stem key attribute is interpreted.
     */
    public int getStemParmNo() {
        return stemParmNo_;
    }

    /**
     *  Converts the attribute into a GRow object holding the template, filter code and the translated value per
     *  language.
     *
     *  @param langCodes         the ordered language code name(s).
     *  @param currCodes         the ordered currency codes or blanks.
     *  @return                        the formatted GRow object.
     *  @exception WCServerException   if the template cannot be translated.
     */
    public GRow toGRow(String[] langCodes, String[] currCodes) throws WCServerException {
        GRow dataRow = new GRow();
        String[] langValue;
        String[] langUser;
        String[] langUpdate;

        // initialise language columns to match array size
        if (langCodes.length > 0) {
            langValue = new String[langCodes.length];
            langUser = new String[langCodes.length];
            langUpdate = new String[langCodes.length];
        }
        else {
            langValue = new String[1];
            langUser = new String[1];
            langUpdate = new String[1];
        }
        GRow lang = new GRow();

        // translate the template for each language code, or use the raw template if there are none
        if (langCodes.length > 0) {
            for (int j=0; j<langCodes.length; ++j) {
                langValue[j] = translate(langCodes[j], currCodes, false);
                langUser[j] = lastUser_;
                langUpdate[j] = getLastUpdateTimeStamp();
            }
        }
        else {
            langValue[0] = template_;
            langUser[0] = lastUser_;
            langUpdate[0] = getLastUpdateTimeStamp();
        }

        // build one row per language code
        GRow langRows = new GRow();
        for (int j=0; j<langValue.length; ++j) {
            lang = new GRow();
            if (langCodes.length > 0) {
                lang.setText(MC.LANG_LANG, langCodes[j]);
            }
            lang.setArray(MC.LANG_VALUE, langValue);
            lang.setArray(MC.LANG_USER_ID, langUser);
            lang.setArray(MC.LANG_TIMESTAMP, langUpdate);
            langRows.setRow(j, lang);
        }

        // convert most MCDATA columns as columns in GRow object
        dataRow.setArray(MC.DATA_UNIQUE_ID, new String[] {Integer.toString(uniqueId_)});
        dataRow.setArray(MC.DATA_TEMPLATE, new String[] {template_});
        dataRow.setArray(MC.DATA_FILTER, new String[] {getFilterString()});
        dataRow.setArray(MC.DATA_SEQNO, new String[] {Integer.toString(seqNo_)});
        dataRow.setArray(MC.DATA_STEMKEY, new String[] {stemKey_});
        dataRow.setArray(MC.DATA_STEMPARM, new String[] {Integer.toString(stemParmNo_)});

        // place all row set in a single sub-grid in GRow
        dataRow.setRow(MC.DATA_LANGROWS, langRows);
        return dataRow;
    }

    /**
     *  Retrieves the last user.
     */
    public String getLastUser() {
        return lastUser_;
    }

    public double getLastUpdate() {
        return lastUpdate_;
    }

    /**
     *  Sets the parent object.
     */
    public void setParent(WCData parent) {
        // A null parent is ignored and the current one kept.
        if (parent != null) {
            parent_ = parent;
        }
    }

    /**
     *  Sets the basic row attributes from a GRow, excluding the parent.
     */
    protected void fromGRow(GRow dataRow) {
        // Only id, name, template, last user and last update are taken. Target, type, seqNo, stem
        // fields, filter and data values keep their current values.
        uniqueId_ = (int)dataRow.getNumber(UNIQUEID);
        name_ = dataRow.getText(NAME);
        template_ = dataRow.getText(VALUE);
        lastUser_ = dataRow.getText(LAST_USER);
        lastUpdate_ = dataRow.getDate(LAST_UPDATE);
    }

    /**
     *  Formats the lastUpdate_ value as a date and time string.
     */
    protected String getLastUpdateTimeStamp() {
        WCDate ts = new WCDate(lastUpdate_);
        return ts.format(0, '-') + " " + ts.format(10, ':');
    }

    /**
     *  Deletes all child dependencies of the object and the actual object.  The object is not usable after deletion.
     *  @param lastUser          the last user/program to update the attribute.
     *  @exception WCServerException   on processing error.
     */
    protected void delete(String lastUser) throws WCServerException {
        int count = 0;
        String statement = "";
        WCDBQuery query = new WCDBQuery();
        WCDBConnection conn = null;

        // delete all data values
        if (dataValues_ != null) {
            for (int i=0; i<dataValues_.length; ++i) {
                dataValues_[i].delete(lastUser);
            }
        }

        // delete the associated filter
        if (filter_ != null) {
            filter_.delete(lastUser);
        }

        // delete the row from the database and audit the deletion
        try {
            // The delete matches on uniqueId and version only, while the update also matches
            // COMPID. Data values and the filter are already deleted by this point, so they stay
            // removed even if this row delete then throws.
            statement = DELETE;
            query.setInteger(0, uniqueId_);
            query.setString(1, String.valueOf(getVersion()));
            conn = WCDBConnFactory.getConnection(getDBName());
            count = query.executeUpdate(conn, statement, false);
            // If the count is not exactly one, no audit record is written.
            if (count != 1) {
                WCLogger.errorLog(this, "No row deleted for statement=".concat(String.valueOf(statement)));
                throw new WCDBException(query.getLastStatement(), 1412);
            }

            // audit the deletion
            WCDBAuditLog.instance().audit(conn, lastUser, type_, getAuditName(), "DELETE", template_, null,
                getProfile(), getInstance(), getUniqueId());
        }
        finally {
            // If getConnection threw, conn is still null when passed here; the finally releases
            // the connection on every other path.
            WCDBConnFactory.disconnect(conn);
        }
    }

    /**
     *  Persists the data object to the database (insert or update) together with its data values and filter, and
     *  writes an audit log record.
     *
     *  @param lastUser          the last user/program to update the attribute.
     *  @exception WCServerException   on processing error.
     */
    protected void persist(String lastUser) throws WCServerException {
        int count = 0;
        WCDBQueryPS query = new WCDBQueryPS();
        WCDBConnection conn = null;
        // One timestamp is taken so the row's LAST_UPDATE and lastUpdate_ agree.
        double ts = WCDate.now();

        // make sure the user is in upper case
        lastUser = lastUser.toUpperCase();

        // a zero last update marks a new row: insert it, otherwise update it
        try {
            conn = WCDBConnFactory.getConnection(getDBName());
            String statement;

            // The cast truncates, so any lastUpdate_ strictly between -1 and 1 counts as a new
            // row. For example, 0.5 casts to 0 and is inserted. Rows read back carry their
            // LAST_UPDATE date, and clearLastUpdate() forces the insert path.
            if ((int)lastUpdate_ == 0) {
                statement = INSERT;
                query.setStatement(conn,statement);
                setInsertColumns(query, lastUser, ts);
            }
            else {
                statement = UPDATE;
                query.setStatement(conn,statement);
                setUpdateColumns(query, lastUser, ts);
            }
            // Exactly one row must change. On any other count, nothing further is written: no data
            // values, filter or audit record. lastUser_ and lastUpdate_ also keep their old
            // values.
            count = query.executeUpdate(conn, false);
            if (count != 1) {
                WCLogger.errorLog(this, "No rows inserted/updated for statement=".concat(String.valueOf(query.getLastStatement())));
                throw new WCDBException("Unexpected error.  Unable to insert/update expected number of row(s). Statement=".concat(String.valueOf(statement)));
            }

            // persist all data values that are part of the attribute
            if (dataValues_ != null) {
                // Children are written only after the attribute row, and each receives this object
                // so it routes to the same database, company and version.
                for (int i=0; i<dataValues_.length; ++i) {
                    dataValues_[i].persist(this, lastUser);
                }
            }

            // persist the associated filter criteria
            if (filter_ != null) {
                filter_.persist(this, lastUser);
            }

            // audit the attribute only if it has no data values
            if ((dataValues_ != null) && (dataValues_.length != 0)){
                // do nothing
            }
            else if ((int)lastUpdate_ == 0) {
                WCDBAuditLog.instance().audit(conn, lastUser, type_, getAuditName(), "INSERT", null, template_,
                    getProfile(), getInstance(), getUniqueId());
            }
            else {
                WCDBAuditLog.instance().audit(conn, lastUser, type_, getAuditName(), "UPDATE", prevTemplate_,
                    template_, getProfile(), getInstance(), getUniqueId());
            }

            // save persistent attributes for the object
            lastUser_ = lastUser;
            // lastUpdate_ is overwritten only after the row, children and audit record are
            // written, and this order matters. The INSERT/UPDATE audit choice above reads the old
            // value, so moving this line earlier would log every insert as an update. A failure
            // before here leaves a new object still marked new, so a retried persist inserts
            // again.
            lastUpdate_ = ts;
        }
        finally {
            WCDBConnFactory.disconnect(conn);
        }
    }

    /**
     *  Sets the attribute row for a prepared statement insert.
     */
    protected void setInsertColumns(WCDBQueryPS query, String user, double ts)
        throws WCServerException
    {
        query.setInteger(COMPID, getCompanyId());
        query.setString(PROFTYPE, getProfile());
        query.setInteger(PROFINST, getInstance());
        query.setInteger(UNIQUEID, uniqueId_);
        query.setString(VERSION, String.valueOf(getVersion()));
        query.setString(TARGET, String.valueOf(target_));
        query.setString(DATATYPE, type_);
        query.setString(NAME, name_);
        query.setString(VALUE, template_);
        query.setInteger(SEQNO, seqNo_);
        query.setString(STEMKEY, stemKey_);
        // Without a stem key, STEMPARM is written as NULL and stemParmNo_ is ignored.
        if (stemKey_ != null && stemKey_.length() > 0) {
            query.setInteger(STEMPARM, stemParmNo_);
        }
        else {
            query.setNull(STEMPARM, Types.INTEGER);
        }
        query.setString(LAST_USER, user);
        query.setTimeStamp(LAST_UPDATE, ts);
    }

    /**
     *  Sets the attribute row for a prepared statement update.
     */
    protected void setUpdateColumns(WCDBQueryPS query, String user, double ts)
        throws WCServerException
    {
        // Positions here follow the UPDATE placeholders, not the column constants: six SET values,
        // then COMPID, UNIQUEID and VERSION in the WHERE clause.
        query.setString(0, template_);
        query.setInteger(1, seqNo_);
        query.setString(2, stemKey_);
        if (stemKey_ != null && stemKey_.length() > 0) {
            query.setInteger(3, stemParmNo_);
        }
        else {
            query.setNull(3, Types.INTEGER);
        }
        query.setString(4, user);
        query.setTimeStamp(5, ts);

        // set the where conditions
        query.setInteger(6, getCompanyId());
        query.setInteger(7, uniqueId_);
        query.setString(8, String.valueOf(getVersion()));
    }

    /**
     *  Adds a data value to the end of the attribute.
     *
     *  @param dv                the newly created data value.
     */
    protected void addDataValue(WCDataValue dv) {
        // Each call copies the whole array into one a slot longer, so n additions cost O(n²)
        // copying. The array must be non-null, which the constructors ensure.
        WCDataValue[] temp = new WCDataValue[dataValues_.length + 1];
        System.arraycopy(dataValues_, 0, temp, 0, dataValues_.length);
        temp[temp.length - 1] = dv;
        dataValues_ = temp;
    }

    /**
     *  Gets the data value with the key and  corresponding code.
     *
     *  @param name              the key name of the attribute value.
     *  @param codeType          the code type of the attribute value.
     *  @param code              the code of the value to be returned.
     *  @return                        the data value, or null if none matches.
     */
    protected WCDataValue getDataValue(String name, char codeType, String code) {
        WCDataValue dv = null;

        // make sure the code is uppercase
        code = code.toUpperCase();

        for (int i=0; i<dataValues_.length; ++i) {
            if ((codeType == dataValues_[i].getCodeType()) && name.equals(dataValues_[i].getName()) &&
                code.equals(dataValues_[i].getCode()))
            {
                dv = dataValues_[i];
                break;
            }
        }
        return dv;
    }

    /**
     *  Gets an ordered array of codes and values for the key.
     *
     *  @param name              the key name of the attribute value(s).
     *  @param codeType          the code type of the attribute value(s).
     *  @return                        the array of code/value pairs.
     */
    protected String[][] getValue(String name, char codeType) {
        // The first pass counts matches to size the result exactly. For example, three matching
        // values give a 3×2 array in dataValues_ order, and no match gives a zero-length array.
        int count = 0;

        // count all the values for the key
        for (int i=0; i<dataValues_.length; ++i) {
            if ((codeType == dataValues_[i].getCodeType()) && name.equals(dataValues_[i].getName())) {
                ++count;
            }
        }

        // create the 2 column return object.  Column 1 has code and Column 2 has value
        int j = 0;
        String[][] codesValues = new String[count][2];
        for (int i=0; i<dataValues_.length; ++i) {
            if ((codeType == dataValues_[i].getCodeType()) && name.equals(dataValues_[i].getName())) {
                codesValues[j][0] = dataValues_[i].getCode();
                codesValues[j][1] = dataValues_[i].getValue();
                // Scanning stops once the last counted match is placed.
                if (++j >= count) {
                    break;
                }
            }
        }
        return codesValues;
    }

    /**
     *  Gets the value with the key and  corresponding code.
     *
     *  @param name              the key name of the attribute value.
     *  @param codeType          the code type of the attribute value.
     *  @param code              the code of the value to be returned.
     *  @return                        the value string, or an empty string if none matches.
     */
    protected String getValue(String name, char codeType, String code) {
        // Unlike getDataValue, no match yields an empty string rather than null.
        String s = "";

        // make sure the code is uppercase
        code = code.toUpperCase();

        for (int i=0; i<dataValues_.length; ++i) {
            if ((codeType == dataValues_[i].getCodeType()) && name.equals(dataValues_[i].getName()) &&
                code.equals(dataValues_[i].getCode()))
            {
                s = dataValues_[i].getValue();
                break;
            }
        }
        return s;
    }

    /**
     *  Translates the template of this data object into a string using the interpreter.
     *
     *  @param langCode          the language code.
     *  @param currCodes         the currency codes or blanks.
     *  @param fDefaultLanguage  if true the reference language is passed to the interpreter.
     *  @return                        the translated string.
     *  @exception WCServerException   if the template cannot be translated.
     */
    public String translate(String langCode, String[] currCodes, boolean fDefaultLanguage)
        throws WCServerException
    {
        // The reference language is passed only when fDefaultLanguage is true, otherwise null.
        return getInterpreter().translate(this, langCode, currCodes, fDefaultLanguage ? getReferenceLanguage() : null);
    }

    /**
     *  Retrieves the un-interpreted filter string of the object.
     */
    public String getFilterString() {
        if (filter_ != null) {
            return filter_.getFilterString();
        }
        else {
            return "";
        }
    }

    //***************************************************************
    //************* Start of protected interface ******************
    //***************************************************************

    /**
     *  Returns the per-object instance of the WCDataInterpreter.  This is maintained on a per object basis, not per class
     *  type.
     */
    protected final WCDataInterpreter getInterpreter() {
        // The interpreter is built lazily from the current template; clone() resets it so each
        // copy gets its own.
        if (interpreter_ == null) {
            synchronized(this) {
                if (interpreter_ == null) {
                    interpreter_ = new WCDataInterpreter(template_);
                }
            }
        }
        return interpreter_;
    }

    /**
     *  Does nothing here; may be overridden by subclasses.
     */
    protected void updateObjectReference() throws WCServerException {}

    /**
     *  Does nothing here; may be overridden by subclasses.
     */
    protected void instantiate() throws WCServerException {}

    /**
     *  Constructs the attribute audit name: the attribute name, extended by the stem key and parameter number for
     *  stem attributes.
     *
     *  @return                        the computed audit attribute name.
     */
    protected String getAuditName() {
        // the attribute audit name defaults to the name of the attribute
        if (type_.equals(STEM_TYPE)) {
            // Stem attributes are audited as name.stemKey:parm. For example, name ADDR, stem key
            // CITY and parameter 2 give ADDR.CITY:2.
            StringBuffer sb = new StringBuffer(64);
            sb.append(name_);
            sb.append('.');
            sb.append(stemKey_);
            sb.append(':');
            sb.append(stemParmNo_);
            return sb.toString();
        }
        else {
            return name_;
        }
    }

    //***************************************************************
    //************* Start of private interface ********************
    //***************************************************************

    /*
     *  Selects the unique database attribute information for a specified profile object and version.
     */
    private static GRow selectData(WCData parent, int uniqueId, char version)
        throws WCServerException
    {
        WCDBConnection conn = null;
        WCDBQuery query = new WCDBQuery();
        GRow result;

        // try to select the row from the database or throw an exception
        try {
            conn = WCDBConnFactory.getConnection(parent.getDBName());
            query.setInteger(0, parent.getCompanyId());
            query.setInteger(1, uniqueId);
            query.setString(2, String.valueOf(version));
            result = query.executeSelect(conn, MCDATA);
            // A missing row raises error 3602 with the uniqueId. Any WCServerException is logged
            // with the last statement and rethrown. If several rows match, only the first is used.
            if (result.count() == 0) {
                throw new WCServerException(Integer.toString(uniqueId), 3602);
            }
        }
        catch (WCServerException wse) {
            WCLogger.errorLog("WCData", query.getLastStatement());
            throw wse;
        }
        finally {
            WCDBConnFactory.disconnect(conn);
        }

        // only one row should have been retrieved
        return result.getRow(0);
    }

    /*
     *  Selects the optional filter for the attribute.
     */
    private static WCDataFilter getDataFilter(WCData parent, int uniqueId, char version) throws WCServerException {
        WCDataFilter filter = null;
        GRow row = WCDataFilter.selectDataFilter(parent, uniqueId, version);
        // A null row means the attribute has no filter.
        if (row != null) {
            filter = new WCDataFilter(row);
        }
        return filter;
    }

    /*
     *  Selects the data values of the attribute from the database.
     */
    private static WCDataValue[] getDataValues(WCData parent, int uniqueId, char version) throws WCServerException {
        WCDataValue[] values = null;
        GRow result = WCDataValue.selectDataValue(parent, uniqueId, version);
        // No rows leaves null, which the row constructor replaces with an empty array.
        if (result.count() > 0) {
            // load the values into the array for processing
            values = new WCDataValue[result.count()];
            for (int i=0; i<values.length; ++i) {
                GRow row = result.getRow(i);
                values[i] = new WCDataValue(row);
            }
        }
        return values;
    }
}
