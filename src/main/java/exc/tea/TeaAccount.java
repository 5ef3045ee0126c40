/*
 * Edits the chart of accounts in a panel that shows a sorted list of account names beside entry
 * fields and combos, which are built at runtime from the "ACCTFLD." definitions of the TEAACT
 * variable table for the current COA. The static builders loadAcctDefs and getAcctFields fill
 * shared static state (acctflds_, groupIDS, wrks_, the height counters) that the constructor,
 * visibility, check and print methods read afterwards, so getAcctFields has to run before any of
 * them. onChange dispatches numeric messages: 100 adds or updates, 101 deletes and can reassign
 * expense references, 102 to 104 close the panel (with an optional host check), 200 reacts to a
 * list selection, and 300, 400 and 500 react to edits. On close or delete, the list rows are
 * written back to the ACT data row (and to the profile when creating), and the account combos of
 * the open expense panels are reloaded. getPrintData turns the accounts that are in use into
 * label/value rows.
 */
package exc.tea;

import exc.client.GHost;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCUtil;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GCombo;
import exc.gx.GEntry;
import exc.gx.GGroupbox;
import exc.gx.GList;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GXBaseEntry;
import exc.gx.GXBaseInput;
import exc.gx.GXItem;
import exc.gx.GXTextComponent;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Popup panel for the account rows; the TccPrintInt side is served by getPrintData, which returns
 * two-column print lines.
 */
public class TeaAccount extends TccPopInst implements TccPrintInt
{
    /** acctdef fields... **/
    protected static final int DATE = 0;

    /**
     * Column of an account row that holds its name; it is the list text and the value matched
     * against column 24 of expenses and against AAL account names.
     */
    private static final int NAME = 1;
    /**
     * A definition with sequence seq is stored in column OPEN1 + seq - 1, so seq 1 lands in column
     * 2 and seq 5 in column 6.
     */
    protected static final int OPEN1 = 2; // start of acct cols

    /**
     * WORK1..WORK5 hold the filter combos: each filter is bound to a work column and its selected
     * key is stored one column higher (24, 26, 28), so with a step of 2 only three filters fit
     * (23, 25, 27).
     */
    protected static final int WORK1 = 23;
    protected static final int WORK5 = 27;
    /**
     * Column stamped with the current COA code when a new account is added (case 100); updated
     * accounts keep theirs.
     */
    private static final int COA = 22;

    /**
     * COA variable cached by getAcctFields; it selects which definition group of loadAcctDefs is
     * used and is stamped on new accounts.
     */
    private static String coa = "";
    /**
     * X position of the entry column; onStart recomputes it as the list's right edge plus the
     * widest label plus 20.
     */
    private static int col1 = 260;

    private static final int cxcol1 = 190;
    private static final int cyMargin = 8;
    private static final int cxBut = 50;
    /**
     * Vertical step per field row, used both for the field layout in onStart and for the panel
     * height in the constructor.
     */
    private static final int yDelta = 19;

    /**
     * Row the name field and all account fields are bound to, so typing writes straight into it;
     * case 100 stores a copy, never this row itself.
     */
    private GRow drAtt = null;
    private GEntry fName = null;
    private GButton fAdd = null;
    private GButton fDelete = null;
    private GButton fDone = null;
    private GButton fCancel = null;
    /**
     * Static so that the static loadAcctEx and getList can reach it; every new instance replaces
     * it with a fresh list.
     */
    private static GList lst = null;
    /**
     * Name requested through setList; onOpen applies it once and then clears it.
     */
    private String listText_ = null;
    /**
     * Value handed to close(); null means case 104 takes the selected list item, or "" when
     * nothing is selected.
     */
    private String lastAccount_ = null;
    private boolean fWrite_ = GUtil.isWrite();
    /**
     * Cache used by cbLoadAcct; setting it to null forces the next call to run loadAcct again.
     */
    private static GRow acct_ = null;
    /**
     * Accounts loaded at open; a deleted account is removed here only if it was found in it, so
     * rows added in this session skip the reference checks.
     */
    private GRow theAcct_ = null;
    private GMessage apop_ = null;
    /**
     * Answer of the last yes/no box, set by message 1200 and read right after yesNoBox returns.
     */
    private boolean fAns_ = false;
    /**
     * Set by add, delete or a valid edit; cancel asks for confirmation only when it is true.
     */
    private boolean updated_ = false;
    /**
     * Class names of the expense panels whose account combos (fAcct) are refreshed or renamed
     * after account changes.
     */
    private String[] teas = {"exc.tea.TccExpense", "exc.tea.TccExpense1", "exc.tea.TccExpense2"};
    private TccExpense tea;
    /**
     * Set in case 300 just before a list row is selected, so that the next 200 message is skipped
     * instead of reloading the form.
     */
    private boolean ignore_ = false;
    /**
     * Name from ACCT_SHOWDEF, used as the substitute for deleted references, appended to every
     * account combo, and refused as a new account name.
     */
    private static String showdef_ = null; // account to show in all cbs
    /**
     * Copy of theAcct_ taken in onOpen; loadAcctEx compares against it to send only new or changed
     * accounts to the host.
     */
    private GRow saved_ = null; /* accounts as loaded on open */
    private static GRow acctdefs_ = null;
    /**
     * Definition rows of the fields that were actually created, in the same order as flds_, so
     * index i of both refers to the same field.
     */
    private static GRow acctflds_ = null;
    private GVector flds_ = null;
    /**
     * Pixel width of the widest field label or name label, used for the panel width and for the
     * entry column position.
     */
    private int maxw_ = 0;

    /* acctdef constants/cols */
    private static final int AFD_ACT_ID = 0;
    /**
     * Columns of a definition row, in the same order as the '~' tokens of an ACCTFLD. entry read
     * by loadAcctDefs.
     */
    private static final int AFD_FILTER = 1;
    private static final int AFD_SEQ_ID = 2;
    private static final int AFD_LABEL = 3;
    private static final int AFD_TIP = 4;
    private static final int AFD_DEF = 5;
    private static final int AFD_MASK = 6;
    private static final int AFD_REQ = 7;
    private static final int AFD_UPPER = 8;
    private static final int AFD_PROT = 9;
    public static final int AFD_PAD = 10;
    public static final int AFD_PAD_CHAR = 11;
    private static final int AFD_ISFILTER = 12;
    private static final int AFD_TYPE = 13;
    private static final int AFD_DRP_TYPE = 14;
    private static final int AFD_DRPS = 15;
    private static final int AFD_PVIS = 16; // print field on profile

    /**
     * Filter combos in definition order; element i is bound to column WORK1 + 2i and its key is
     * stored at WORK1 + 2i + 1.
     */
    private static GVector wrks_ = null;

    /** 
     * acct filter = 'check-box' group
     * - O_GROUP = creates group ID
     *
     * filtered fld is
     * - member of O_GROUP
     */

    public static final int O_FILTER = 0; // filter the element belongs to
    /**
     * O_ columns form the metadata row that getAcctFields attaches to each field as its object;
     * the visibility and print methods read it back.
     */
    public static final int O_PROT = 1;   // is the elemenet protected
    public static final int O_ISFILTER = 2; // is the element a filter?
    /**
     * Number of filter combos created before this field, so the fields after the first filter
     * share group 1 and those after the second share group 2.
     */
    public static final int O_GROUP = 3;  // element grouping 
    /**
     * Data column of the field (OPEN1 + seq - 1); getVisibleFields reads the printed value from
     * it.
     */
    public static final int O_SEQ = 4;  
    public static final int O_PVIS = 5;  // print on profile: Y = show     

    /**
     * Maps both filter names (AFD_FILTER) and drop-down keys to group numbers as strings; a later
     * put with the same key replaces the earlier group.
     */
    private static Hashtable groupIDS = new Hashtable(); // maps to the group in which a field resides
    private static int maxid_ = -1;
    /**
     * Row counts from calcMaxFields: maxTotal_ for all fields (panel height), maxTotalp_ counting
     * only profile-visible fields.
     */
    private static int maxTotal_ = 0;
    private static int maxTotalp_ = 0;

    /**
     * Direction of the last user sort; case 100 re-sorts the list in this direction after an add.
     */
    private boolean sortasc_ = true;

    /**
     * The fields have to be built here, before onStart, because the panel size depends on the
     * label widths and row counts they produce.
     */
    public TeaAccount()
    {
        setBackground(G.COLOR_PANEL_BACKGROUND);
        setBorder(Color.black);
        lst = new GList();
        // Writing requires the global write flag, ACCTAPP not equal to "N" when getWho() is 2, and
        // getUWho() not equal to 64.
        fWrite_ = GUtil.isWrite() &&
            (GUtil.getWho() != 2 || !G.vars.getText("ACCTAPP").equals("N")) &&
            GUtil.getUWho() != 64;

        if(fWrite_)
            setProtect(false);

        // Clearing the static cache makes the next cbLoadAcct reload the accounts instead of
        // showing stale ones.
        acct_ = null;

        drAtt = new GRow();
        flds_ = new GVector();
        wrks_ = new GVector();

        // Filter combos report message 500 and the other fields 400, which are handled in onChange
        // to switch visibility and to re-evaluate the Add button.
        getAcctFields(flds_,wrks_,drAtt,OPEN1,WORK1,WORK5,fWrite_,500,400);
        String[] sa = getNames(acctflds_);
        maxw_ = 0;
        for(int i = 0; i < sa.length; i++)
        {
            maxw_ = Math.max(maxw_,stringWidth(this,sa[i]));
        }

        /** add name **/
        maxw_ = Math.max(maxw_,stringWidth(this,G.gs("CTO")));

        // The width adds the widest label to a fixed 505; the height grows by yDelta per row
        // counted by calcMaxFields, so 5 rows add 95 pixels.
        setSize(505 + maxw_, TccBase.TEA_EXPENSE_CY - 22 + Math.max(0,maxTotal_) * yDelta);
    }

    /**
     * Returns the count of profile-visible rows, not a pixel length.
     */
    public static double getFieldLength()
    {
        return maxTotalp_;
    }

    public void onStart() 
    {	
        super.onStart();

        setStatus(G.vars.getText("INST_CHGTO"));
        apop_ = new GMessage(GPanel.OMP,4096);

        int yOffset = 32;
        if(TccBase.hasInst())
            yOffset += 3;

        int www = 120;

        int xOffset = 450;
        int st = 0;

        // Selecting a row sends message 200; when writing is allowed the list also offers a
        // new-line entry, which arrives as the list object in case 200.
        lst.setMessage(200);
        lst.setNewLine(fWrite_);
        lst.setSort(true);
        lst.addColumn(www,G.gs("CTO"));

        int uu = 4;

        // The list height is 144 - 4*2 - 10 = 126 pixels.
        add(40,yOffset + st,0,144 - uu * 2 - 10,lst);

        www += 18;

        GPicture pic = new GPicture("acct2.gif");
        add(5,18,pic);

        /** 
         * dynamically created, based on DB...
         **/
        col1 = lst.right() + maxw_ + 20;

        // Name entry bound to the NAME column; a finished change sends 300 (duplicate and
        // reserved-name check), each key sends 400 (Add enable).
        fName = new GEntry(drAtt.defineText(NAME));
        fName.setLabelc(G.gs("CTO"));
        fName.setMaxLength(64);
        fName.setMessage(300);
        fName.setKeyMessage(400);
        add(col1,yOffset,cxcol1,18,fName);

	if (fWrite_) fName.setProtectPanel(false);

        yOffset += yDelta;

        /**
         * - for each elem in cfg, add the "GXItem" to the form.
         */

        int cnt = flds_.size();
        GRow gr = null;
        String lastFilter = "";
        String currFilter = "";
        boolean firstFilter = true;
        int yPosition = 0;
        int saveOffset = yOffset;
        int yLine = yOffset;

        // Stacks the fields in definition order; each filter combo starts a new block one row
        // below the last used line, and a field whose filter differs from the previous one
        // restarts at row 1 of that block, so the alternatives of different filter values overlap.
        // Example: A and B at Y and Y+19, filter C at Y+38, D and E (filter X) at Y+57 and Y+76,
        // then F (filter Z) again at Y+57.
        for(int i = 0; i < cnt; i++)
        {
            GXItem it = (GXItem)flds_.elementAt(i);
            if(it != null)
            {
                /** only handles 1 level of filtering **/
                // it's a filter...
                if(it instanceof GCombo)
                {
                    gr = (GRow)((GCombo)it).getObjectEx();
                    if(gr.getText(O_ISFILTER).equals("Y"))
                    {
                        // Leaves a gap row after the previous block only when that block placed
                        // something.
                        yOffset = yLine + (yPosition == 0 ? 0 : yDelta);
                        yPosition = 0;
                    }
                }
                else
                {
                    gr = (GRow)it.getObject();
                }

                currFilter = gr.getText(O_FILTER);			

                if(!currFilter.equals(lastFilter) && yPosition != 0)
                    yPosition = 1;

                lastFilter = currFilter;

                yLine = yOffset + yPosition * yDelta;

                add(col1,yLine,cxcol1,18,it);

                yPosition++;

            }
        }

        yOffset = saveOffset;

        GGroupbox grp2 = new GGroupbox();
        grp2.setBackground(Color.lightGray);
        grp2.setBorder(Color.black);

        // if we come from tccInst, we have more buttons at top.
        boolean b = TccBase.hasInst();

        add(cx - 88, b ? 20 : 6,80, 18 * (b ? 4 : 9),grp2);

        GButtonGroup bg = new GButtonGroup();

        add(bg);

        xOffset = grp2.x + 15;
        int x = xOffset;
        int y = TccBase.hasInst() ? 35 : 16;

        // Add/update button (message 100) and the default button; its label switches between ENTER
        // for a new account and UPDATE for an existing one, which case 100 uses to decide whether
        // to clear the form.
        fAdd = new GButton(GPanel.ENTER);
        fAdd.setMessage(100);
        add(x,y,cxBut,20,fAdd);
        fAdd.setEnabled(fWrite_);
        bg.add(fAdd);
        bg.setDefault(fAdd);

        fDelete = new GButton(GPanel.DELETE);
        fDelete.setMessage(101);
        add(x,y + 25,cxBut,20,fDelete);
        // Case 200 enables it only when a stored account is selected and GUtil.isCreating() is
        // true.
        fDelete.setEnabled(false);
        bg.add(fDelete);

        fDone = new GButton(GPanel.CLOSE);
        fDone.setMessage(102);
        add(x - 45,cy-18-3,cxBut,20,fDone);
        bg.add(fDone);
        // Close and cancel are shown only when the panel runs as a popup.
        fDone.setVisible(isPop());

        fCancel = new GButton(GPanel.CANCEL);
        fCancel.setMessage(202);
        add(fDone.right() + 10,cy-18-3,cxBut,20,fCancel);
        bg.add(fCancel);
        fCancel.setVisible(isPop());
    }

    /**
     * Builds the entry fields of the chart of accounts into flds;
     * filter combos are also added to wrks.  open1 is the index in
     * grData of the first account field, workstart..workend the
     * columns used for the filter selections.
     */

    public static void getAcctFields(GVector flds,GVector wrks, 
        GRow grData, int open1, int workstart, int workend, boolean isWrite, int message, int keymessage)
    {
        coa = G.vars.getText("COA");
        // Definitions come grouped by their first token; getRow(coa) picks the group for the
        // current COA.
        acctdefs_ = loadAcctDefs().getRow(coa);

        GRow acctdefs = acctdefs_;
        int work1 = workstart;

        // Sequence numbers start at 1, so the subtraction maps seq 1 to column open1.
        int minus = 1;
        int len = acctdefs.count();

        acctflds_ = new GRow();
        // The static field list and group map are rebuilt on every call, so the previous panel's
        // state is dropped.
        groupIDS.clear();

        maxid_ = -1;
        maxTotal_ = calcMaxFields(acctdefs,false);
        maxTotalp_ = calcMaxFields(acctdefs,true);

        int groups = 0;

        for(int i = 0; i < len; i++)
        {
            GXBaseEntry fld = null;
            boolean isfilter = false;
            GRow afd = acctdefs.getRow(i);
            int seq = (int)afd.getNumber(AFD_SEQ_ID);
            // maxid_ tracks the largest seq seen, including the filters that are later skipped.
            maxid_ = Math.max(seq,maxid_);
            String s;

            if(afd.getText(AFD_TYPE).equals("E"))
            {
                fld = new GEntry(grData.defineText(open1 + seq - minus));
                GEntry ent = (GEntry)fld;
                s = afd.getText(AFD_MASK);
                if(s.length() > 0)
                    ent.setMask(s);
            }
            else
                if(afd.getText(AFD_TYPE).equals("C"))
                {
                    isfilter = afd.getText(AFD_ISFILTER).equals("Y");
                    // Once all work columns are used (work1 past workend), further filter combos
                    // are skipped entirely and get no field, no metadata and no acctflds_ row.
                    if(work1 > workend && isfilter)
                        continue;
                    // A filter combo is bound to its work column, while an ordinary combo uses the
                    // seq column like an entry does.
                    int index = !isfilter ? open1 + seq - minus : work1;
                    GCombo cb = new GCombo(grData.defineText(index));
                    if(isfilter)
                    {
                        wrks.addElement(cb);
                        // The next filter moves two columns on, keeping the column between them
                        // free for the selected key that case 100 stores.
                        work1 += 2;
                        groups++;
                    }
                    fld = cb;
                    cb.removeAll();
                    s = afd.getText(AFD_MASK);
                    if(s.length() > 0)
                        cb.setMask(s);
                    GRow drps = parseDrps(afd.getText(AFD_DRP_TYPE),afd.getText(AFD_DRPS));
                    int drpCount = drps.count();

                    for(int k = 0; k < drpCount; k++)
                    {
                        // Each drop-down line is "value`key", or only "value", in which case the
                        // key is the value itself.
                        String[] sa = GUtil.getTokens(drps.getText(k),'`');
                        String val = sa[0];
                        String key;
                        if(sa.length > 1)
                            key = sa[1];
                        else
                            key = sa[0];
                        cb.add(val,key);
                        // Each key is mapped to the current filter count, so the keys of a filter
                        // combo point to the group that this filter starts.
                        groupIDS.put(key,"" + groups);
                    }
                    cb.setSearch(true);
                    cb.setEntry(false);
                }

            if(fld != null)
            {
                fld.setMaxLength(40);

                flds.addElement(fld);
                acctflds_.addRow(afd);
                GXBaseEntry be = fld;
                GRow gr = new GRow();

                gr.setText(O_FILTER,afd.getText(AFD_FILTER));
                s = afd.getText(AFD_PROT);
                // Definitions marked "Y" for AFD_PROT give read-only fields, and the same flag is
                // kept in the metadata for the required checks.
                fld.setProtect(s.equals("Y"));

                gr.setText(O_PROT,s);

                gr.setText(O_ISFILTER,isfilter ? "Y" : "N");
                gr.setText(O_GROUP,"" + groups);
                // Stored as a number so that getVisibleFields can read the field's value from an
                // account row without its definition.
                gr.setNumber(O_SEQ,open1 + seq - 1);
                gr.setText(O_PVIS, afd.getText(AFD_PVIS));
                
                // The field's filter name is mapped to the current group; when several groups use
                // the same filter name, the last one wins.
                groupIDS.put(afd.getText(AFD_FILTER),"" + groups);

                fld.setObject(gr);
                fld.setLabelc(afd.getText(AFD_LABEL));
                fld.setTipText(afd.getText(AFD_TIP));

                // Filter combos send `message` (500 in this panel); other combos send keymessage
                // both on change and on keys; entries send it only on keys.
                if(isfilter)
                    be.setMessage(message);
                else
                    if (fld instanceof GCombo)
                    {
                        be.setMessage(keymessage);
                        be.setKeyMessage(keymessage);
                    }
                    else
                        be.setKeyMessage(keymessage);

                if (isWrite)
                    fld.setProtectPanel(false);

                if(!isfilter && afd.getText(AFD_FILTER).length() >= 0)
                    fld.setVisible(false);
            }
        }
    }

    /** return the total amount of fields to expect with any filters...*/
    private static int calcMaxFields(GRow acctdefs, boolean profile)
    {
        int maxTotal = 0;
        int maxSet = 0;
        int maxFilterSet = 0;
        String lastFilter = null;
        int groupNo = 0;
        int len = acctdefs.count();

        for(int i = 0; i < len; i++)
        {
            GRow afd = acctdefs.getRow(i);

            boolean isfilter = afd.getText(AFD_ISFILTER).equals("Y");
            String filter = afd.getText(AFD_FILTER);
            boolean pvis = afd.getText(AFD_PVIS).equals("Y");

            if(isfilter)
            {
                /** new filter, so calc the max */
                maxFilterSet = Math.max(maxFilterSet,maxSet);
                // The largest run of the block that just ended is added before the counters are
                // reset for the new filter block.
                maxTotal += maxFilterSet;
                maxFilterSet = 0;
                maxSet = 0;
                lastFilter = null;
                if(!profile || pvis)
                    groupNo++;
            }
            else
                if(filter.equals(lastFilter))
                {
                    if(!profile  || pvis)
                        maxSet++;
                }    
                else
                {
                    maxFilterSet = Math.max(maxFilterSet,maxSet);
                    // A non-visible field that starts a new filter value begins its run at 0, so
                    // only the visible fields that follow are counted.
                    if(profile && !pvis)
                        maxSet = 0;
                    else
                        maxSet = 1;
                    lastFilter = filter;
                }
        }

        // trailling elems after a filter, no acct fields...
        maxFilterSet = Math.max(maxFilterSet,maxSet);

        // add in last set
        maxTotal += maxFilterSet;

        // add in group count...
        maxTotal += groupNo;

        return maxTotal;		   
    }

    /**
     * Refills the list from loadAcct, selects either the pending setList name or a new line, and
     * snapshots the accounts so that the host check can later send only the changes.
     */
    public boolean onOpen() 
    {
        updated_ = false;
        setTitle(G.gs("CTN"));
        lst.removeAll();
        theAcct_ = loadAcct();
        sortasc_ = true;

        int count = theAcct_.count();
        for(int i = 0; i < count; i++)
        {
            GRow gr = theAcct_.getRow(i);
            lst.add(formatLine(gr),gr);
        }

        lastAccount_ = null;

        if(listText_ != null)
        {
            setListEx(listText_);
            listText_ = null;
        }
        else
        {
            // Case 200 is sent by hand so that the form and buttons follow the new-line selection.
            lst.selectNew();
            onChange(200,null,null,lst.getSelectedObject());
        }

        saved_ = (GRow)theAcct_.copy();

        setCursor(fName);

        return true;

    }

    /**
     * Rejects the trimmed name when it equals "DEFAULT" or the show-default name, ignoring case,
     * and reports EA119 on the name field; true means the name may be used.
     */
    private boolean checkDef(String s)
    {
        /** make sure user is not adding "default" **/
        boolean rc = true;

        if(s.trim().equalsIgnoreCase("DEFAULT") ||
        showdef_ != null && s.trim().equalsIgnoreCase(showdef_)) 
        {
            error(fName,G.gss("EA119",s));
            rc = false;
        }

        return rc;
    }

    /**
     * Numeric messages from buttons, fields, list and popups end up here; codes not handled fall
     * to the parent. Several cases call onChange again, so the order of steps matters.
     */
    public boolean onChange(int msg, Object o1,Object o2,Object o3) 
    {
        boolean rc = true;
        GRow dr = null;
        int count, row, index;
        GRow gr = null;

        switch(msg)
        {
        // Order: reserved-name check, then checkFields (which also uppercases and pads the field
        // text in place), then an exact name lookup that decides between update and insert.
        case 100:

            //  checks default
            if(!checkDef(fName.getText()))
                break;

            if(!checkFields(flds_,this,'A'))
                break;

            index = lst.findExact(fName.getText());

            updated_ = true;

            // A copy is stored, so the bound form row can be cleared without changing the list
            // entry.
            dr = (GRow)drAtt.copy();

            if(dr.getDate(DATE) != -1)
                dr.setDate(DATE,G.today());

            // store filtered fields...
            int work1 = WORK1;
            // The key of filter combo w is written to WORK1 + 2w + 1, the column that
            // setVisibleFields and getPrintFields read back.
            int fieldIdx = 0;
            for(int w = 0; w < wrks_.size(); w++)
            {			
                if(wrks_.size() > 0)
                {
                    String fil = (String)((GCombo)wrks_.elementAt(w)).getSelectedObject();
                    dr.setText(work1 + fieldIdx +  1,fil);
                    fieldIdx = fieldIdx + 2;
                }							
            }

            /**
             * already there? then update...
             **/

            if(index != -1)
            {
                gr = (GRow)lst.getObject(index);
                String s = gr.getText(NAME);
                // Updating an existing row keeps its stored name, so only the field values change.
                gr.load(dr);
                gr.setText(NAME,s);
                dr = gr;
            }
            else
            {
                // adding a new acct  : pack coa.
                dr.setText(COA,coa);
            }

            lastAccount_ = dr.getText(NAME);
            // An index of -1 makes the new row land at the end of the list, which is why the last
            // index is used to scroll to it.
            lst.replace(index,formatLine(dr),dr);

            if (index == -1) index = lst.count() - 1;
            lst.forceVisible(index);

            // After an insert the form is cleared and the list re-sorted for the next entry; after
            // an update the values stay on screen.
            if(fAdd.getText().equals(GPanel.ENTER))
            {
                clearRecord();
                lst.sort(0,sortasc_);
                lst.selectNew();
            }

            setCursor(fName);

            break;

        // Confirmation is asked only when GUtil.cdel is set; a "no" answer stops the delete.
        case 101: // delete
            if(GUtil.cdel)
            {
                yesNoBox(G.gs("CD1"),G.gs("AYS"),1200);
                if (!fAns_) break;
            }

            gr = (GRow)lst.getSelectedObject();

            index = theAcct_.find(gr);

            // check existing data
            if (index != -1)
            {
                // check exp
                if(TccBase.getAccounting("EXPENSE"))
                {
                    boolean found = false;
                    String s = gr.getText(NAME);
                    int i;
                    GRow grExps = G.data.getRow("EXP");
                    GPanel p = getGPanel();

                    /**
                     * include the pending expenses of the open
                     * expense panel: its root and, for cards,
                     * the stack of the expense panel.
                     */

                    if(p instanceof TccExpense)
                    {
                        TccExpense tc = (TccExpense)p;
                        GRow stk = tc.getRoot();
                        GRow grNew = new GRow();

                        for(i = grExps.count() - 1; i >= 0; i--)
                            grNew.addRow(grExps.getRow(i));

                        grExps = grNew;
                        if(stk != null)
                        {
                            grExps.addRow(stk);
                        }

                        if(tc.getSpread() instanceof TccCard)
                        {
                            TccExpense tc2 = (TccExpense)G.getObject("exc.tea.TccExpense");
                            if(tc2 != null)
                            {
                                GVector cstk = tc2.getStack();
                                count = cstk.size();
                                for(i = 0; i < count; i++)
                                {
                                    Object o = cstk.elementAt(i);
                                    if(o instanceof GRow)
                                        grExps.addRow((GRow)o);
                                }
                            }				
                        }
                    }

                    // check expenses and items
                    count = grExps.count();
                    GRow grExp;
                    GRow grExpi;
                    int count1;
                    int k, m, z;
                    GRow grItm;

                    // An expense with items is checked only through its items, one without items
                    // through its header; the first match ends the search.
                    for(k = 0; k < count; k++)
                    {
                        grExp = grExps.getRow(k);
                        grExpi = grExp.getRow(46);
                        count1 = grExpi.count();
                        if(count1 > 0)
                        {
                            for(m = 0; m < count1; m++)
                            {
                                grItm = grExpi.getRow(m);
                                if(grItm.getText(24).equals(s))
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        else
                            if(grExp.getText(24).equals(s))
                            {
                                found = true;
                                break;
                            }
                    }

                    // in use: ask whether to replace it.

                    if(found) 
                    {
                        String[] sa = new String[2];
                        sa[0] = s;
                        // The message names the substitute: the show-default account, or the EA111
                        // text when there is none, in which case references are emptied.
                        sa[1] = showdef_ == null ? G.gs("EA111") : showdef_;
                        yesNoBox(G.gs("WEC"), G.gss("YHC",sa), 1200);
                        if (!fAns_) break;
                    }

                    // after they click yes...
                    if(found)
                    {
                        String s1 = showdef_ == null ? "" : showdef_;
                        int items = 0;
                        GRow zCard = TccBase.getZCard();
                        // Every reference is rewritten, in items and in headers alike, and each
                        // one is counted; the count is reported in the AR4 message.
                        for(k = 0; k < count; k++)
                        {
                            boolean match;
                            grExp = grExps.getRow(k);
                            grExpi = grExp.getRow(46);
                            count1 = grExpi.count();
                            match = false;

                            if(count1 > 0)
                            {
                                for(m = 0; m < count1; m++)
                                {
                                    grItm = grExpi.getRow(m);
                                    if(grItm.getText(24).equals(s))
                                    {
                                        grItm.setText(24,s1);
                                        items++;
                                        match = true;
                                    }
                                }
                            }

                            // hdr has acct defined...
                            if(grExp.getText(24).equals(s))
                            {
                                grExp.setText(24,s1);
                                items++;
                                match = true;
                            }

                            // do z
                            if(!grExp.getText(15).trim().equals("") && match)
                            {
                                for(z = 0; z < zCard.count(); z++)
                                {
                                    GRow zr = zCard.getRow(z);
                                    GRow cr = zr.getRow(6);
                                    if(cr.getText(15).equals(grExp.getText(15)))
                                    {
                                        grExpi = cr.getRow(46);
                                        count1 = grExpi.count();
                                        if(count1 > 0)
                                        {
                                            for(m = 0; m < count1; m++)
                                            {
                                                grItm = grExpi.getRow(m);
                                                if(grItm.getText(24).equals(s))
                                                {
                                                    grItm.setText(24,s1);
                                                }
                                            }
                                        }

                                        if(cr.getText(24).equals(s))
                                        {
                                            cr.setText(24,s1);
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        /** update the account field of open expense panels */

                        for(i = 0; i < teas.length; i++)
                        {
                            tea = (TccExpense)G.getObject(teas[i]);
                            if(tea != null && tea.fAcct != null && 
                                tea.fAcct.getText().equals(s))
                            {

                                tea.fAcct.setText(s1);
                            }
                        }

                        infoBox(G.gs("EU1"),G.gss("AR4",f(items)));

                    } // found
                }  // check exp

                // check total
                if(TccBase.getAccounting("TOTAL"))
                {
                    String act = gr.getText(NAME);
                    TccAcctPA pa = (TccAcctPA)G.createObject("exc.tea.TccAcctPA");
                    GRow gra = pa.getData();
                    int i;

                    for(i = gra.count() - 1; i >= 0; i--)
                    {
                        GRow t = gra.getRow(i);
                        if(t.getText(T.AAL_ACTNAME).equals(act))
                        {
                            errorBox(G.gs("EA115"),G.gs("EA116"));
                            return false;
                        }
                    }
                }					

                // delete
                theAcct_.delete(index);
            }

            // The list row is removed even for unsaved rows that are not in theAcct_; ACT and the
            // combos are rewritten right away.
            index = lst.getSelectedIndex();
            lst.delete(index);

            updateAcct();
            reloadCBs();

            clearRecord();
            lst.select(lst.getSelectedIndex());
            if(lst.count() == 0)
                lastAccount_ = "";

            setCursor(fName);
            break;

        // A pending entry is committed first; an online writable panel with accounts runs the host
        // check through popup message 103, otherwise closes directly via 104.
        case 102:

            // commit a pending entry first
            if(fAdd.isEnabled()) onChange(100,null,null,null);
            if(fWrite_ && GUtil.getOnline() && lst.count() > 0)
            {
                apop(apop_,G.gs("CAC"),103);
                break;
            }
            onChange(104);

            break;				

        // The request holds the employee data at index 0 and the changed accounts at index 1; an
        // exception from loadAcctEx aborts the close with its message.
        case 103:
            GHost host = G.getHost();
            gr = new GRow();

            gr.addRow(Tea.storeEmpData());
            try
            {
                gr.addRow(loadAcctEx(saved_));
            }
            catch(Exception e1)
            {
                apop_.close();
                errorBox(e1.getMessage());
                return false;
            }

            int ret = host.exec("acctcheck",gr);
            apop_.close();
            if(ret != 0)
            {
                // Code 5001 returns the index of the failing account within the sent rows; the
                // equal list row is selected so that the user sees which one failed.
                if(ret == 5001)
                {
                    GRow err = (GRow)host.getResult();
                    int q = (int)err.getRow(0).getNumber(1);
                    GRow fix = gr.getRow(1).getRow(q); // emp = 0, acct = 1
                    for(int xx = 0; xx < lst.count(); xx++)
                    {
                        GRow ac = (GRow)lst.getObject(xx);
                        if(ac.isEqual(fix))
                        {
                            lst.select(xx);
                            break;
                        }
                    }
                    errorBox(G.gs("IA1"),G.gs("AEI"));
                    return false;
                }
                errorBox(G.gs("ACF"),host.getText());
                return false;
            }

        case 104:
            if(lastAccount_ == null)
            {
                if(lst.getSelectedIndex() != -1)
                    lastAccount_ = lst.getSelectedItem();
                else
                    lastAccount_ = "";
            }

            // Accounts and combos are rewritten only when writing is allowed; a read-only panel
            // just closes with the chosen name.
            if(fWrite_) 
            {
                updateAcct();
                reloadCBs();
            }
            close(lastAccount_);
            break;

        // The list object as o3 means the new line was selected, so the form resets to an empty
        // new record.
        case 200: 
            if(ignore_)
            {
                ignore_ = false;
                break;
            }

            if (o3 instanceof GList)
            {
                fAdd.setText(GPanel.ENTER);
                fDelete.setEnabled(false);
                clearRecord();
                break;
            }

            GRow dr1 = (GRow)o3;
            // The selected account is loaded into the bound row, so every field shows its values,
            // and visibility follows the stored filter keys.
            drAtt.load(dr1);

            /** show the right flds...**/
            setVisibleFields(flds_,wrks_,drAtt);

            if(GUtil.isCreating())
                fDelete.setEnabled(true);

            fAdd.setText(GPanel.UPDATE);
            fAdd.setEnabled(fWrite_);

            break;			

        case 202: 
            if(updated_)
            {
                yesNoBox(G.gs("CCA"),G.gs("AYC"),1200);
                if (!fAns_) break;
            }
            close(GPanel.CANCEL);
            break;

        // o1 is the new name and o2 the old one; an empty or unchanged name does nothing, a
        // reserved name returns false.
        case 300: 
            {
                String text1 = GPanel.getText(o1);
                String text2 = GPanel.getText(o2);
                if(text1.length() == 0 || text1.equals(text2))
                    break;

                // check default
                if(!checkDef(text1))
                    return false;

                count = lst.count();
                for(row = 0; row < count; row++)
                {
                    dr = (GRow)lst.getObject(row);
                    if(text1.equalsIgnoreCase(dr.getText(NAME)))
                        break;
                }
                // A name matching an existing account, ignoring case, loads that account; ignore_
                // is set so that the selection's 200 message does not reload the form.
                if(row < count)
                {
                    drAtt.load(dr);
                    onChange(400,"","",null);
                    ignore_ = true;
                    lst.select(row);
                }

                fAdd.setText(row < count ? GPanel.UPDATE : GPanel.ENTER);
            }
            break;

        // A filter combo changed: the fields of the chosen key's group are shown or hidden (the
        // hidden ones cleared), then control falls into 400.
        case 500:
            setVisibleFields(flds_,(String)o3,true);
            // falls through to re-check the required fields

        case 400: 

            {
                boolean b = fName.isBlank();	
                count = flds_.size();

                int i = 0;
                int acctIdx = 0;

                for(; i < count && !b; i++)
                {
                    GXItem fld = (GXItem)flds_.elementAt(i);
                    if(fld != null)
                    {
                        if(fld.isVisible())
                        {
                            b = b | fld.isBlank() && !fld.isProtected() &&
                                (acctflds_.getRow(acctIdx).getText(AFD_REQ).equals("Y"));
                        }
                        acctIdx++;
                    }
                }

                b = !b && fWrite_;

                if(b)
                    updated_ = true;

                fAdd.setEnabled(b);
            }
            break;

        // Records the yes/no answer that the callers read right after yesNoBox.
        case 1200:
            fAns_ = GPanel.getText(o1).equals(GPanel.YES);
            break;

        default:
            super.onChange(msg,o1,o2,o3);
            break;

        }
        return rc;
    }

    /** show the fields matching each filter selection of the row **/
    public static void setVisibleFields(GVector flds, GVector wrks, GRow acctRow)
    {
        int count = wrks.size();

        if (count != 0)
        {
            int colIdx = 0;

            for(int index = 0; index < count; index++)
            {
                GCombo cmb = (GCombo)wrks.elementAt(index);
                String fil = acctRow.getText(WORK1+ colIdx +  1);
                colIdx = colIdx + 2;
                setVisibleFields(flds,fil,false);
            }
        }
        else
            setVisibleFields(flds);
    }

    public static void setVisibleFields(GVector flds)
    {
        int cnt = flds.size();
        for (int i = 0; i < cnt; i++)
        {
            GXItem fld = (GXItem)flds.elementAt(i);
            if(fld != null)
                fld.setVisible(true);
        }
    }

    /**
     * Shows the fields whose filter is empty or equals the given key, or that have no metadata;
     * fields of the key's group with another filter are hidden, and fields of other groups stay as
     * they are. With clear, a field being hidden or one that was hidden is cleared. Example: key X
     * in group 1 shows D (X), hides F (Z) and leaves group 2 untouched.
     */
    public static void setVisibleFields(GVector flds, String filter, boolean clear)
    {
        Object obj = null;
        int cnt = flds.size();
        String filterGroup = "";

        // groupIDS is a Hashtable, which rejects null keys, hence the guard; with null only the
        // fields with an empty filter change.
        if(filter != null)
            filterGroup = (String)groupIDS.get(filter);

        String currGroup = "";
        for(int i = 0; i < cnt; i++)
        {
            GXItem fld = (GXItem)flds.elementAt(i);
            if(fld != null)
            {
                if(fld instanceof GCombo)
                    obj = ((GCombo)fld).getObjectEx();
                else
                    obj = fld.getObject();

                String fil;

                if(obj instanceof String)
                    fil = (String)obj;
                else
                    if(obj != null && obj instanceof GRow)
                    {
                        fil = ((GRow)obj).getText(O_FILTER);
                        // currGroup keeps the last metadata group when a field's object is a plain
                        // String.
                        currGroup = ((GRow)obj).getText(O_GROUP);
                    }	
                    else
                    {
                        fil = null;
                    }

                // is filter? yes: all hide, or show 
                boolean v = fil == null || fil.equals(filter) || fil.length() == 0;

                if(v || currGroup.equals(filterGroup))
                {
                    if (clear && (!fld.isVisible() || !v))
                        fld.clear();
                    fld.setVisible(v);				
                }
            }
        }
    }

    /**
     * Returns the label/value pairs of the fields that would be visible under the filter key, as
     * alternating texts (even index label, odd index value); empty values and the name column are
     * skipped.
     */
    public static GRow getVisibleFields(GVector flds, String filter, GRow acctRow)
    {
        Object obj = null;
        int cnt = flds.size();
        String filterGroup = "";

        if(filter != null)
            filterGroup = (String)groupIDS.get(filter);

        String currGroup = "";
        GRow visFields = new GRow();
        GRow gr = null;
        int seq = 0;
        int visIdx = 0;

        for(int i = 0; i < cnt; i++)
        {
            GXItem fld = (GXItem)flds.elementAt(i);

            boolean isFilter = false;

            if(fld != null)
            {
                if(fld instanceof GCombo)
                    obj = ((GCombo)fld).getObjectEx();
                else
                    obj = fld.getObject();

                String fil;

                if(obj instanceof String)
                    fil = (String)obj;
                else
                    if(obj != null)
                    {
                        gr = (GRow)obj;
                        fil = gr.getText(O_FILTER);
                        currGroup = gr.getText(O_GROUP);
                        seq = (int)gr.getNumber(O_SEQ);
                        isFilter = gr.getText(O_ISFILTER).equals("Y");
                    }	
                    else
                    {
                        fil = null;
                    }

                // is filter? yes: all hide, or show 
                boolean v = fil == null || fil.equals(filter) || (isFilter &&
                            (fil.length() == 0 && currGroup.equals(filterGroup)));

                if(v || currGroup.equals(filterGroup))
                {
                    if(v)
                    {
                        String text = acctRow.getText(seq);
                        if (!text.equals("") && seq != NAME) // ignore name...
                        {
                            visFields.setText(visIdx,((GXBaseInput)fld).getLabel());
                            visFields.setText(visIdx + 1,text);
                            visIdx = visIdx + 2;
                        }
                    }
                }
            }
        }

        return visFields;
    }

    protected void setList(String s)
    {
        listText_ = s;
    }

    /**
     * Selects the named account; when the name is missing, a new line is started with the name
     * typed in and the caret placed at its end.
     */
    private void setListEx(String s)
    {
        int index = lst.find(s);
        if (index != -1)
            lst.select(index);
        else
        {
            lst.selectNew();
            drAtt.clear();
            fName.setText(s);			
            int len = s.length();
            fName.setSelection(len,len);
        }
        onChange(200,null,null,lst.getSelectedObject());
        setCursor(fName);
    }

    private String[] formatLine(GRow dr)
    {
        String[] sa = new String[1];
        sa[0] = dr.getText(NAME);
        return sa;
    }

    /**
     * Resets the bound row to the definition defaults, writing a filter's default to its work
     * column (stepping 2 like getAcctFields) and any other default to OPEN1 + seq - 1, then resets
     * visibility and disables Add.
     */
    private void clearRecord()
    {
        drAtt.clear();
        int count = acctflds_.count();
        GRow gr = acctflds_;
        int work = WORK1;
        for(int i = 0; i < count; i++)
        {
            GRow gra = gr.getRow(i);
            boolean isfilter = gra.getText(AFD_TYPE).equals("C") && gra.getText(AFD_ISFILTER).equals("Y");
            int col = isfilter ? work : OPEN1 + (int)gra.getNumber(AFD_SEQ_ID) - 1;
            if(isfilter)
                work += 2;
            String def = gra.getText(AFD_DEF);
            if(def.length() > 0)
                drAtt.setText(col ,def);
        }
        if(wrks_.size() == 0)
            setVisibleFields(flds_);
        else
            setVisibleFields(flds_,null,false);

        fAdd.setEnabled(false);
    }

    /**
     * Each open expense panel gets its account combo refilled; the cache is cleared each time so
     * that the rewritten ACT data is read.
     */
    private void reloadCBs()
    {
        for(int i = 0; i < teas.length; i++)
        {
            tea = (TccExpense)G.getObject(teas[i]);
            if (tea != null)
            {
                acct_ = null;
                cbLoadAcct(tea.fAcct);
            }
        }
    }

    /**
     * Fills the combo with the cached account names, with the show-default name appended last when
     * set.
     */
    protected static void cbLoadAcct(GCombo cb)
    {
        if (cb == null) return;

        if (acct_ == null) 
            acct_ = loadAcct();

        int count = acct_.count();
        cb.removeAll();
        for (int i = 0; i < count; i++)
            cb.add(acct_.getRow(i).getText(NAME));
        if (showdef_ != null) cb.add(showdef_);
    }

    /**
     * Collects the ACT rows that pass Tea.validAcct; when creating, the valid profile accounts
     * with a non-blank name (column 1) are merged in by name via findRowEqual on column 1. The
     * result is sorted by name ascending.
     */
    protected static GRow loadAcct()
    {
        GRow grNew = new GRow();
        GRow acct = G.data.getRow("ACT");
        int count = acct.count();

        /*** acct filter **/
        GRow gr;
        for(int i = 0; i < count; i++)
        {
            gr = acct.getRow(i);
            if(Tea.validAcct(gr))
                grNew.addRow(gr);
        }

        if (GUtil.isCreating())
        {
            GUtil.getWho();
            GRow grProf = G.data.getRow("PROFILE");
            acct = FeProfile.getPart(grProf, 1).getRow(0);
            count = acct.count();

            /*** acct filter ***/
            for(int i = 0; i < count; i++)
            {
                gr = acct.getRow(i);
                if (!gr.isBlank(1) && Tea.validAcct(gr))	// 0=ID,1=name...
                    grNew.setRow(grNew.findRowEqual(gr, 1, 1), gr);
            }
        }

        String s = G.vars.getText("ACCT_SHOWDEF");
        // showdef_ is only set here and never reset to null, even when ACCT_SHOWDEF later becomes
        // empty.
        if (s.length() > 0)
            showdef_ = s;

        grNew.sort(1,true);
        return grNew;
    }

    /** 
     * returns the labels of the account fields
     */

    public static String[] getNames(GRow acctflds)
    {
        // Labels are returned in definition order, the same order as the fields.
        int count = acctflds.count();
        String[] sa = new String[count];

        for (int i = 0; i < count; i++)
        {
            GRow gra = acctflds.getRow(i);
            sa[i] = gra.getText(AFD_LABEL);
        }

        return sa;
    }

    /**
     * Takes the list rows when the list has any, otherwise the stored accounts. With saved, it
     * returns only the rows that have no equal row in saved (new or changed). Without it, it keeps
     * only the accounts that are referenced and throws EA99 for a reference that has no account.
     */
    protected static GRow loadAcctEx(GRow saved) throws Exception
    {
        GRow acct;	
        if (lst != null && lst.count() > 0)
        {
            acct = new GRow();
            int count = lst.count();
            for(int i = 0; i < count; i++)
                acct.addRow((GRow)lst.getObject(i));
        }
        else
            acct = loadAcct();

        GRow gra;
        if (saved != null)
        {
            // only the accounts changed since open
            for(int i = acct.count() - 1; i >= 0; i--)
            {
                gra = acct.getRow(i);
                if (-1 != saved.findRowEqual(gra))
                    acct.delete(i);
            }

            return acct;
        }

        if (GUtil.isCreating()) updAcctProf(acct);

        GVector v = new GVector();
        String[] sa;

        // collect the referenced accounts
        if(TccBase.getAccounting("EXPENSE"))
        {
            GRow exp = G.data.getRow("EXP");
            for(int i = exp.count() - 1; i >= 0; i--)
            {
                GRow gr = exp.getRow(i);
                gra = gr.getRow(46);
                int cnta = gra.count();

                if(cnta != 0)
                {
                    for(int j = 0; j < cnta; j++)
                    {
                        v = addAcct(v,gra.getRow(j).getText(24));
                    }
                }
                else
                {
                    v = addAcct(v,gr.getText(24));
                }
            }
        }
        else
        {
            GRow aal = G.data.getRow("AAL");
            int cnt = aal.count();
            for(int i = cnt - 1; i >= 0; i--)
                v = addAcct(v,aal.getRow(i).getText(T.AAL_ACTNAME));
        }

        sa = new String[v.size()];
        sa = v.toStringArray();

        // rm if no ref
        for (int i = acct.count() - 1; i >= 0; i--)
        {
            if (-1 == GUtil.find(sa,
            acct.getRow(i).getText(NAME)))
                acct.delete(i);
        }

        // every reference needs an account
        String[] saa = new String[acct.count()];
        for (int i = acct.count() - 1; i >= 0; i--)
        {
            saa[i] = acct.getRow(i).getText(NAME);
        }

        // Every referenced name has to match a kept account exactly; the first one without a match
        // stops the build with an exception.
        for (int i = 0; i < sa.length; i++)
        {
            if (GUtil.find(saa, sa[i]) == -1)
                throw new Exception(G.gss("EA99",sa[i]));
        }

        return acct;
    }

    /**
     * Empty names are skipped; duplicates are kept, which affects only the lookups, not the
     * result.
     */
    private static GVector addAcct(GVector v, String act)
    {
        if(act.length() > 0)
        {	
            v.addElement(act);
        }
        return v;
    }

    /**
     * Replaces the valid account rows of profile part 1 with the given rows; rows that fail
     * Tea.validAcct stay.
     */
    private static void updAcctProf(GRow actRow)
    {
        GRow grProf = G.data.getRow("PROFILE");
        GRow profAcct = FeProfile.getPart(grProf, 1).getRow(0);
        int count = profAcct.count();

        for(int i = count - 1; i >= 0; i--)
            if(Tea.validAcct(profAcct.getRow(i)))
                profAcct.delete(i);

        count = actRow.count();

        for(int i = 0; i < count; i++)
            profAcct.addRow(actRow.getRow(i));
    }

    /**
     * Empties ACT and refills it in list order; when creating, the profile's valid accounts are
     * replaced the same way, so both hold the same rows.
     */
    private void updateAcct()
    {
        boolean fCreating = GUtil.isCreating();
        GRow acct = G.data.getRow("ACT");
        GRow profAcct = null;

        acct.deleteAll();

        if (fCreating)
        {
            GUtil.getWho();
            GRow grProf = G.data.getRow("PROFILE");
            profAcct = FeProfile.getPart(grProf, 1).getRow(0);

            int count = profAcct.count();
            for(int i = count - 1; i >= 0; i--)
                if(Tea.validAcct(profAcct.getRow(i)))
                    profAcct.delete(i);
        }

        /** rewrite the accounts, and the profile when creating */
        GRow dr; 
        int count = lst.count();
        for(int i = 0; i < count; i++)
        {
            dr = (GRow)lst.getObject(i);
            acct.addRow(dr);

            if (fCreating)
                profAcct.addRow(dr);
        }
    }

    /**
     * Walks the fields in definition order: a required, visible, unprotected, blank field fails
     * (in add mode 'A' always, otherwise only if it is profile-visible) and puts the error on that
     * field. Otherwise the text is uppercased when AFD_UPPER is "Y" and padded to the field length
     * with the first AFD_PAD_CHAR character or a space.
     */
    public static boolean checkFields(GVector flds, GPanel p, char source)
    {
        int count = acctflds_.count();
        GRow gra = null;
        GXItem fld = null;

        int i2 = 0;

        for(int i = 0; i < count; i++)
        {
            // i2 advances only for non-null fields, so the definition row stays aligned with the
            // field.
            gra = acctflds_.getRow(i2);
            fld = (GXItem)flds.elementAt(i);

            if(fld != null)
            {
                // required check
                if(fld.isBlank() && !fld.isProtected() && 
                    (gra.getText(AFD_REQ).equals("Y") && fld.isVisible()) &&			
                    (source == 'A' || 				/* add mode */
                    gra.getText(AFD_PVIS).equals("Y")))      /* profile */
                {
                    p.error(fld, GPanel.REQUIRED);
                    return false;
                }

                // padding

                i2++;

                String s = fld.getText();

                if(gra.getText(AFD_UPPER).equals("Y"))
                    s = s.toUpperCase();

                String pad = gra.getText(AFD_PAD);
                if(pad.length() > 0)
                {
                    try
                    {
                        char c;
                        if(gra.getText(AFD_PAD_CHAR).length() > 0)
                            c = gra.getText(AFD_PAD_CHAR).charAt(0);
                        else
                            c = ' ';

                        int len = ((GXBaseEntry)fld).getLength();

                        // "L" pads on the left and "R" on the right; any other AFD_PAD value
                        // leaves the text unpadded, and a failure while padding keeps the unpadded
                        // text.
                        if(pad.equals("L"))
                            s = WCUtil.padLeft(s,len,c);
                        else
                            if(pad.equals("R"))
                                s = WCUtil.padRight(s,len,c);
                    } 
                    catch(Exception ee){}
                }
                fld.setText(s,false);
            }
        }
        return true;
    }

    /** 
     * adds the label/value lines of the visible fields of acctRow
     * - @ return: the detcnt (row idx) after the last detail add...
     */

    protected int getPrintFields(GVector flds, GVector wrks, GRow acctRow, String[][] prtDetail, int detCount )
    {
        int count = wrks.size();
        GRow fields;

        if(count == 0)
        {
            fields = getVisibleFields(flds,"",acctRow);
            for(int i = 0; i < fields.count(); i += 2)
            {
                prtDetail[detCount][0] = fields.getText(i);
                prtDetail[detCount][1] = fields.getText(i + 1);
                detCount++;
            }
        }

        int colIdx = 0;

        for(int index = 0; index < count; index++)
        {
            GCombo cmb = (GCombo)wrks.elementAt(index);
            String fil = acctRow.getText(WORK1+ colIdx +  1);
            colIdx = colIdx + 2;

            fields = getVisibleFields(flds,fil,acctRow);
            for(int i = 0; i < fields.count(); i += 2)
            {
                prtDetail[detCount][0] = fields.getText(i);
                prtDetail[detCount][1] = fields.getText(i + 1);
                detCount++;
            }
        }
        return detCount;				
    }

    /**
     * Returns one name line per account in use, followed by its label/value lines, with blank
     * lines between accounts; it returns null when there is nothing to print.
     */
    public String[][] getPrintData()
    {
        String[][] prtDetail = null;

        String acctName = "";
        String acctExpName = "";
        String acctItmName = "";
        String acctNames = "";
        int acctPos = 0;
        GRow acctData = null;
        GRow acctRow = null;
        GRow acctExp = null;
        GRow acctExpItm = null;
        GRow acctItm = null;
        GRow defAcct = null;

        GRow acctTable = loadAcct();
        sortasc_ = true;

        GRow acctflds = acctflds_;     
        // Field widths are taken from the mask length of each definition, in field order.
        int[] lens = new int[acctflds.count()];
        for(int i = 0; i < lens.length; i++)
            lens[i] = GXTextComponent.length(acctflds.getRow(i).getText(AFD_MASK).toCharArray());

        String defTxt = G.vars.getText("ACCT_SHOWDEF");

        if(defTxt.length() > 0 && lens.length > 0)
        {
            // The show-default name goes first in the list, so it is printed even without a
            // matching account row.
            acctNames = defTxt;
			
            /**
             * - split the profile's account segments by mask length.
             */
			
            GRow prof = G.data.getRow("PROFILE");
            GRow allforms = FeProfile.getPart(prof,1);
            String acctSegs = allforms.getText(TeaProfile.ALLFORMS_COASEGS);
			
            defAcct = new GRow("DEFACCT");
            int z = 0;
			
            try
            {
                for(int i = 0; i < lens.length; i++)
                {
                    defAcct.setText(i,acctSegs.substring(z,lens[i] + z));
                    z = z + lens[i];
                }
            }
            catch(Exception e){};
        }

        // nothing to print without accounts or a default

        if(acctTable.count() == 0 && acctNames.equals(""))
            return null;

        String fAccounting = G.data.getRow("CLM").getText(35);

        if(fAccounting.equals("TOTAL"))
        {				
            acctData = G.data.getRow("AAL");
            acctPos = T.AAL_ACTNAME;

            for(int a = 0; a < acctTable.count(); a++)
            {
                // check string for presence...
                acctRow = acctTable.getRow(a);
                acctName = acctRow.getText(NAME).trim();

                // Names are kept '~'-separated; wrapping them in '~' makes the duplicate test
                // exact, e.g. "~A~B~" contains "~B~" but not "~A~B" as a name.
                if(acctData.findRow(acctPos,acctName) != null && ("~" + acctNames + "~").indexOf("~" + acctName + "~") == -1)
                    acctNames += (acctNames.equals("") ? acctName : "~" + acctName);
            }
        }
        else
            if(fAccounting.equals("EXPENSE"))
            {
                acctData = G.data.getRow("EXP");
                acctPos = 24;			

                for(int a = 0; a < acctData.count(); a++)
                {
                    acctExp = acctData.getRow(a);
                    acctExpItm = acctExp.getRow(46);
                    acctExpName = acctExp.getText(acctPos);

                    for(int b = 0; b < acctTable.count(); b++)
                    {
                        // check string for presence...
                        acctRow = acctTable.getRow(b);
                        acctName = acctRow.getText(NAME).trim();
                        // header has no account: check the items

                        if(acctExpName.equals("")  && acctExpItm.count() > 0)
                        {
                            for(int c = 0; c < acctExpItm.count(); c++)
                            {
                                acctItm = acctExpItm.getRow(c);
                                acctItmName = acctItm.getText(acctPos);
                                if(acctItmName.equalsIgnoreCase(acctName) && ("~" + acctNames + "~").indexOf("~" + acctName + "~") == -1)
                                    acctNames += (acctNames.equals("") ? acctName : "~" + acctName);
                            }									
                        }
                        else
                            if(acctExpName.equalsIgnoreCase(acctName) && ("~" + acctNames + "~").indexOf("~" + acctName + "~") == -1)
                                acctNames += (acctNames.equals("") ? acctName : "~" + acctName);

                    }
                }
            }
            else
                if(acctNames.equals("")) 
                    return null;

        // Splits the collected names back into the accounts to print, in the order they were
        // added.
        String[] acctList = GUtil.getTokens(acctNames,'~');
        int lstLen = acctList.length; // accts
        String[] labs = getNames(acctflds_);
        int open = OPEN1;
        int labLen = labs.length; // labels / account
        // Upper bound: per account one name line and one line per label, plus separators between
        // accounts; e.g. 3 accounts with 4 labels give 3*5 + 2 = 17 rows.
        prtDetail = new String[lstLen * (labLen + 1) + (lstLen - 1)][2];

        int detCount = 0;
        boolean gotDef = false;
        for (int i = 0; i < lstLen; i++)
        {
            // The show-default account prints only its name line, since it has no field values of
            // its own.
            gotDef = acctList[i].equals(defTxt);

            acctRow = acctTable.findRow(NAME,acctList[i]);

            if(acctRow != null || gotDef)
            {
                prtDetail[detCount][0] = G.gs("CTO");
                prtDetail[detCount][1] = acctList[i];
                detCount++;

                if(!gotDef)
                    detCount = getPrintFields(flds_,wrks_,acctRow,prtDetail,detCount);

                if (i < lstLen - 1)
                {
                    prtDetail[detCount][0] = " ";
                    prtDetail[detCount][1] = " ";
                    detCount++;
                }
            }
        }	

        // trim to the used lines
        if(detCount != prtDetail.length)
        {
            String[][] na = new String[detCount][2];
            System.arraycopy(prtDetail,0,na,0,detCount);
            prtDetail = na;
        }

        return prtDetail;
    }

    /**
     * Reads the TEAACT entries whose part before '=' is "ACCTFLD."; the value's '~' tokens fill
     * the AFD columns in order and the rows are grouped under their first token. A seventeenth
     * token is optional, and profile visibility is "Y" unless that token is exactly "N".
     */
    public static GRow loadAcctDefs()
    {
        GRow result = new GRow();
        String[] vdata = G.vars.getTable("TEAACT");
        int vcount = vdata.length;

        for(int i = 0; i < vcount; i++)
        {
            GRow afd = new GRow();
            String[] sall = GUtil.getTokens(vdata[i],'=');
            if(sall[0].equals("ACCTFLD."))			
            {
                int w = 0;
                String[] safd = GUtil.getTokens(sall[1],'~');
                String actid = safd[w++];
                afd.setText(AFD_ACT_ID,actid);
                afd.setText(AFD_FILTER,safd[w++]);
                int seqid = WCUtil.str2int(safd[w++]);
                afd.setNumber(AFD_SEQ_ID,seqid);
                afd.setText(AFD_LABEL,G.varSub(safd[w++]));
                afd.setText(AFD_TIP,G.varSub(safd[w++]));
                afd.setText(AFD_DEF,safd[w++]);
                afd.setText(AFD_MASK,safd[w++]);
                afd.setText(AFD_REQ,safd[w++]);
                afd.setText(AFD_UPPER,safd[w++]); // upper = Y
                afd.setText(AFD_PROT,safd[w++]); // prot
                afd.setText(AFD_PAD,safd[w++]);
                afd.setText(AFD_PAD_CHAR,safd[w++]);
                afd.setText(AFD_ISFILTER,safd[w++]);
                afd.setText(AFD_TYPE,safd[w++]);
                afd.setText(AFD_DRP_TYPE,safd[w++]);
                afd.setText(AFD_DRPS,safd[w++]);
                String s;
                if(w < safd.length)
                    s = safd[w];
                else
                    s = "Y";
                afd.setText(AFD_PVIS,s = !s.equals("N") ? "Y" : "N");

                GRow afds = result.getRow(actid);
                afds.addRow(afd);
            }
        }
        return result;
    }

    /**
     * builds the drop-down entries; only type L is filled.
     */

    public static GRow parseDrps(String drptype, String sa)
    {
        GRow drps = new GRow();
        if(drptype.equals("L"))             // type L is: list delimited by ^
        {
            String[] sdrp = GUtil.getTokens(sa,'^');
            int scount = sdrp.length;
            for(int j = 0; j < scount; j++)
            {
                drps.setText(j,sdrp[j]);
            }
            return drps;
        }
        else
            if(drptype.equals("T"))
            {
                String stable = sa;
            }
            else
                if(drptype.equals("C"))
                {
                    String sclass = sa;
                }
        return drps;
    }

    // no accounts, neither in the data nor in the profile?
    public static boolean isAcctEmpty()
    {
        boolean empty = true;
        if (G.data.getRow("ACT").count() > 0)
            empty = false;
        else
        {
            GRow grProf = G.data.getRow("PROFILE");
            GRow acct = FeProfile.getPart(grProf, 1).getRow(0);
            if (acct != null && acct.count() > 0)
                empty = false;
        }
        return empty;
    }

    protected static GList getList()
    {
        return lst;
    }

    /**
     * Sorts the rows by column 1 and remembers the direction, which case 100 reuses when
     * re-sorting after an add.
     */
    public boolean sortList(GVector v, int index, boolean fAsc)
    {
        GUtil.sortList(v,fAsc,1);
        sortasc_ = fAsc;
        return true;
    }

	/**
	 * Returns a copy of the created fields' definitions, so callers cannot change the shared list;
	 * getAcctFields must have run first.
	 */
	public static GRow getCFGFields()
	{
		return (GRow)acctflds_.copy();
	}
}
