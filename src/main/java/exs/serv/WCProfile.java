package exs.serv;

import exc.com.GRow;
import exc.com.GXDNumber;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCDate;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBFormat;
import exs.db.WCDBUtil;
import exs.dir.WCDirEntry;
import exs.dir.WCDirException;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.prefill.WCPrePaidExpense;
import exs.prefill.WCPreUsed;
import exs.wrk.WCWorkAccumSet;
import exs.wrk.WCWorkFlowService;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class manages the user profile data.
 */
public class WCProfile
    {
    // Static variables for identifying preparer/preparee data.
    private static final String ADD    = "A";
    private static final String DELETE = "D";
    private static final int USERID    = 0;
    private static final int FIRST     = 1;
    private static final int MIDDLE    = 2;
    private static final int LAST      = 3;
    private static final int PREPTYPE  = 4;

    // These are the group definitions within the preparer/preparee block in the profile.
    private static final int PREPARERS = 0;
    private static final int PREPAREES = 1;
    private static final int CLEANUP   = 2;

    private static final String PROFILE = "PROFILE";
    private static final String PREFILL = "PREFILL";

    public static final int PF_EXP = 0;         // Index to the unapplied expenses row in the PREFILL structure.
    public static final int PF_ACT = 1;         // Index to the prefill activity row in the PREFILL structure.
    public static final int PF_USED = 2;        // Index to the applied expenses row in the PREFILL structure.
    public static final int PF_REPLACE = 3;     // Index to the replacement expenses in the PREFILL structure.
    

    public static final int EXP_PF_USED_RPTKEY = 76; // rptkey of an applied prefill row

    private static final boolean debug = true;

    // Indexes into an advance row passed by the client.
    public static final int ADV_PREFILLKEY = 0;
    public static final int ADV_AMTEXP     = 1;
    public static final int ADV_AMTEXPUSD  = 2;
    public static final int ADV_APPLIED    = 3;  // value of 'Y' if applied exactly, otherwise not passed
    public static final String ADVANCE_EXPCODE = "ADV";


    private String userid_;

    private byte[] profile_;

    // For preparer/preparee information we use a hashtable of rows keyed by the form / claim types.
    private Hashtable prepTable_;

    protected WCProfileStoreInt store_;
    
		
    /**
     * Default constructor for derived classes.
     */
    public WCProfile()
    	{	
    	}
    
    
    /**
     * Constructs a profile for the given user id and opens its store,
     * so resources must be freed by a call to close().
     */
    public WCProfile(String userid)
        throws WCServerException
        {    		
        userid_  = userid;
        store_  = WCProfileService.getProfileStore();
        store_.open (userid);

        prepTable_ = new Hashtable();
        }


    /**
     * Constructs a profile for the given directory record and opens its store,
     * so resources must be freed by a call to close().
     */
    public WCProfile (WCDirEntry entry)
        throws WCServerException
        {
        userid_  = entry.getValue("userid");
        store_  = WCProfileService.getProfileStore();
        store_.open (entry);

        prepTable_ = new Hashtable();
        }


    /**
     * Closes this profile object.
     */
    public void close()
        throws WCServerException
        {
        store_.close();
        }


    /**
     * Reads the key specified and returns the data byte[].
     * If the data does not exist, a WCProfileException will be thrown with the result code 1354.
     */
    public byte[] read (String key)
        throws WCProfileException
        {
        return store_.read(key);
        }


    /**
     * Saves the profile information.
     */
    public void save (byte[] b) 
        throws WCProfileException
        {
        store_.save (PROFILE, b);
        clearCachedData();
        }

    /**
     * Saves the profile information using the specified key.
     */
    public void save (String key, byte[] b)
        throws WCProfileException
        {
        store_.save (key, b);

        // Cached profile and preparer rows are dropped so the next read reflects what was saved.
        clearCachedData();
        }
  

    /**
     * Retrieves the preparer/preparee information from the store.
     */
    public GRow getPrep(String formType )
        throws WCProfileException
        {
      GRow prep = null;

      // Is this form already in the hashtable?
      prep = (GRow)prepTable_.get(formType);
      // Rows are cached per form type. A missing record is cached as an empty GRow but is not
      // written to the store.
      if (prep == null)
          {
          // Nope -- read it from the repository.
          try
              {
              byte[] b = store_.read(formType);
              WCBufferedStream stream = new WCBufferedStream();
              stream.setBuffer(b);
              prep = new GRow(stream);
              }
          
          catch (WCBufferException e)
               {
               throw new WCProfileException(this, "getPrep", formType, 1356);
               }
          catch (WCProfileException e)
              {
              if (e.getResultCode() != 1354)
                  throw e;

              // Not found, so lets initialize the object.
              prep = new GRow();
              }
          // Add it to our hashtable so we don't need to load it again.
	       prepTable_.put(formType, prep);
          }

      return prep;
      }


    /**
     * Saves the option information right into the PROFILE record.
     */
    public void saveOptions(GRow profRow )
        throws WCServerException
        {
        store_.saveOptions(profRow);
        }


    /**
     *  Returns the shared profile for this user.
     */
     public byte [] getProfile(  )
         throws WCProfileException
         {
         // A missing PROFILE leaves profile_ null, so the store is read again on the next call.
         if (profile_ == null)
             profile_ = loadProfile();

         return profile_;
         }

    /**
     *  Initializes the prep store for the form type with the given rows
     *  if no record exists yet.
     */
    public void addPrepRows(String formType, GRow prepRows )
        throws WCProfileException
        {
        try {
             store_.read(formType);
             }
        catch(WCProfileException e)
             {
             // Writes only when no record exists. Any other read failure leaves the store
             // untouched and returns normally.
             if (e.getResultCode() == 1354)
                 {
                 byte b[] =prepRows.toStream().toBytes();
                 store_.save(formType, b);
                 }
             }

        }

    /**
     * Updates one (or more) rows of preparer/preparee information.
     */
    public void updatePreparers(String formType, GRow changes )
        throws WCServerException
        {
        // First process my preparees
        processPreparees(formType, changes);

        // Preparee lists of other users are already saved before this lock is taken, so they stay
        // changed if applyChanges then rejects an unknown change name.
        synchronized (store_.getLockObject())
            {

        	GRow row;
            GRow myPreparers;
            try
                {
                byte[] b = store_.read(formType);
                WCBufferedStream stream = new WCBufferedStream();
                stream.setBuffer(b);
                row = new GRow();
                row.fromStream(stream);
                // Group 0 of the stored record holds the preparers. A missing record is created
                // holding only that group.
                myPreparers = row.getRow(PREPARERS);
                }

            catch (WCBufferException e)
                 {
                 throw new WCProfileException(this, "updatePreparers", formType, 1356);
                 }
            catch (WCProfileException e)
                {
                if (e.getResultCode() != 1354)
                    throw e;

                // Not found, so lets initialize the object.
                row = new GRow();
                myPreparers = new GRow();
                row.addRow(myPreparers);
                }

            applyChanges(formType, myPreparers, changes);

            // Save the updated rows to the store.
            store_.save(formType, row.toStream().toBytes());
            }
        }


    /**
     * Applies the add/delete changes to the given preparer/preparee list.
     */
     private void applyChanges(String formType, GRow prepList, GRow changes)
         throws WCProfileException
         {
          for (int i=0;i<changes.count();i++)
             {
             GRow row = changes.getRow(i);
             // ADD and DELETE match on userid case-insensitively and on PREPTYPE exactly. An
             // unknown name throws 1357, leaving earlier changes applied in memory.
             if (row.getName().equalsIgnoreCase(ADD))
                {
                // Make sure it really doesn't exist before adding.
                boolean found = false;
                for (int j=prepList.count()-1;j>=0;j--)
                    if (prepList.getRow(j).getText(USERID).equalsIgnoreCase(row.getText(USERID)) &&
                        prepList.getRow(j).getText(PREPTYPE).equals(row.getText(PREPTYPE)))
                        {
                         found = true;
                         break;
                         }
                if (!found)
                    {
                    // Don't allow user to service themself.
                    if(!row.getText(USERID).equalsIgnoreCase(userid_))
                        {
                        // The change code is cleared so stored rows never carry A or D. A user is
                        // never added as their own preparer.
                        row.setName("");
                        prepList.addRow(row);
                        }
                   }
                }
            else if (row.getName().equalsIgnoreCase(DELETE))
                 {
                 // The loop runs backwards so that deleting every matching row does not skip any.
                 for (int j=prepList.count()-1;j>=0;j--)
                     if (prepList.getRow(j).getText(USERID).equalsIgnoreCase(row.getText(USERID)) &&
                         prepList.getRow(j).getText(PREPTYPE).equals(row.getText(PREPTYPE)))
                         prepList.delete(j);
                }
            else
                 throw new WCProfileException(this, "applyChanges", row.getName(), 1357);
            }
         }


    /**
     * Applies the changes to the preparee lists of each of the users affected,
     * adding or removing this user.
     */
     private void processPreparees(String formType, GRow changes)
         throws WCServerException
         { // First we need to read the entry for the current user.
       WCDirectory dir = null;
       try {
             // Read my directory entry, then create a minimal set of changes.
             dir = WCDirectoryFactory.create();
             dir.connect();
             WCDirEntry entry = dir.read(userid_);
             // The preparee row and myChange are reused for every change; only the name and
             // PREPTYPE are rewritten. Each target is saved before the next change.
             GRow preparee = new GRow();
             preparee.setText(USERID, userid_);
             preparee.setText(FIRST,  entry.getValue("firstname").trim());
             preparee.setText(MIDDLE, entry.getValue("middleinit").trim());
             preparee.setText(LAST,   entry.getValue("lastname").trim());
             GRow myChange = new GRow();
             myChange.addRow(preparee);

             // Now perform the changes.
             for (int i=0;i<changes.count();i++)
                 {
                 GRow row = changes.getRow(i);
                 preparee.setText(PREPTYPE, row.getText(PREPTYPE));
                 WCProfile profile = null;
                 try {
                     String userid = row.getText(USERID);
                     
                     // Call the directory to insure that the userid exists first.
                     entry = dir.read(userid);
                     // The directory read above makes sure the user exists. Result code 1115 from
                     // it, which deleteRows treats as a removed user, is skipped.
                     profile = new WCProfile(userid);
                     // Each target profile is locked on its own store, not this one. Its store is
                     // opened here and closed in the finally below.
                     synchronized (profile.store_.getLockObject())
                        {
                        GRow prep = profile.getPrep(formType);

                        GRow prepareeList = prep.getRow(PREPAREES);
                        // Any change name other than ADD is mirrored as a DELETE here.
                        // applyChanges rejects unknown names only for this user's own list.
                        if (row.getName().equalsIgnoreCase(ADD))
                           preparee.setName(ADD);
                        else
                           preparee.setName(DELETE);

                        profile.applyChanges(formType, prepareeList, myChange);
                        profile.store_.save(formType,prep.toStream().toBytes());
                        }
                     }
                 catch (WCDirException e)
                     {
                     if (e.getResultCode() != 1115)
                        throw new WCProfileException(this, "processPreparees", e.getMessage(), e.getResultCode());
                     }
                 finally
                     {
                     if (profile != null)
                         profile.store_.close();
                     }
                 }
             }
         catch(WCDirException e)
             {
             throw new WCProfileException(this, "processPreparees", userid_, e.getResultCode());
             }
         finally
            {
            if (dir != null)
                dir.disconnect();
            }
         }


    /**
     * Loads the shared profile of information for this user.
     */
     protected byte [] loadProfile ()
         throws WCProfileException
         {
         byte[] profile;
         try
             {
             profile = store_.read(PROFILE);
             }
         catch (WCProfileException e)
             {
             if (e.getResultCode() != 1354)
                 throw e;
             // Not found.
             profile = null;
             }
         return profile;
         }


    /**
     * Loads the prefill data from the store.
     */
     protected GRow loadPrefill()
         throws WCProfileException
     	 {
     	   GRow pf = null;
     	   try {
                 byte[] prefill = store_.read(PREFILL);
                 WCBufferedStream stream = new WCBufferedStream();
                 stream.setBuffer(prefill);
                 pf = new GRow();
                 pf.fromStream(stream);
                 }
     	   catch (WCBufferException e)
     	   		{
                throw new WCProfileException(this, "loadPrefill", PREFILL, 1356);
     	   		}
     	   catch(WCProfileException e)
     	   		{
     	   		// A missing PREFILL gives null. Callers decide whether that is empty or an error.
     	   		if (e.getResultCode() != 1354)
     	   			throw e;
     	   		pf = null;
     	   		}
     	   catch(RuntimeException e)
     	   		{
     	   		// Runtime failures while reading or parsing are logged and turned into result code
     	   		// 1352.
     	   		WCLogger.stackTraceLog(this, e);
     	   		throw new WCProfileException(this, "loadPrefill", e.getMessage(), 1352);
     	   		}
     	   
     	  return pf;
     	}

    /**
     * Retrieves the prefill information without the applied expenses.
     */
     public GRow getPF(  )
         throws WCProfileException
     	 {
     	   GRow pf = null;
     	   synchronized (store_.getLockObject())
     	   		{
                pf = loadPrefill();
                if (pf == null)
                    {
                    pf = new GRow();
                    }
                else
                    {
                    // Applied rows are dropped only from this loaded copy; the store keeps them.
                    pf.delete(PF_USED);
                    }
     	   		}
     	  return pf;
     	}

    /**
     * Once the report has been deleted, it must unapply the prefill for that report.
     * Any changes will be updated in the prefill store.
     */
     public void unapplyPF(String rptKey)
         throws WCProfileException
     	 {
     	 GRow pf = null;
     	 synchronized (store_.getLockObject())
     	 		{
                pf = loadPrefill();
                if (pf != null)
                    {
                    // Lets move rows from used to the unused bucket.
                    GRow exp = pf.getRow(PF_EXP);
                    GRow used = pf.getRow(PF_USED);
                    // Every used row carrying this rptKey in field 76 goes back to exp with the
                    // report key cleared.
                    GRow usedRows = used.findRows(EXP_PF_USED_RPTKEY, rptKey);
                    GRow row = null;
                    GRow expRow = null;
                    for (int i=0; i < usedRows.count(); i++)
                        {
                        row = usedRows.getRow(i);
                        row.setText(EXP_PF_USED_RPTKEY,"");
                        if(row.getText(0).trim().equals(WCProfile.ADVANCE_EXPCODE)) // See if we need to reset an unapplied advance
                            {
                        	// Counted before the current row is removed from used, so a count of 1
                        	// means this report held the only applied share of the advance.
                        	GRow usedThisPF = used.findRows(15, row.getText(15));
                        	expRow = exp.findRow(15, row.getText(15));
                                                        
                            if(expRow != null)
                            	{
                            	// reset the remaining amounts on the advance
	                        	double allocAmtExp = WCDBUtil.round(row.getNumber(3),2);
		                		double allocAmtUSD = WCDBUtil.round(row.getNumber(4),2);
	                    		double availAmtExp = WCDBUtil.round(expRow.getNumber(3),2);
	                    		double availAmtUSD = WCDBUtil.round(expRow.getNumber(4),2);
	                    		// Adds the returned share back onto what is left of the advance.
	                    		// For example, 40.00 left plus 60.00 applied to the deleted report
	                    		// gives 100.00, in both the expense amount (3) and the USD amount
	                    		// (4).
	                    		double newAmtExp = WCDBUtil.round((availAmtExp + allocAmtExp),2);
	                    		double newAmtUSD = WCDBUtil.round((availAmtUSD + allocAmtUSD),2);
	                    		expRow.setNumber(3, newAmtExp);
	                    		expRow.setNumber(4, newAmtUSD);
                            	
	                    		// reset itemization of the advance if there were no other reports
	                    		// applied to the same advance, so it gets back to the original state.
	                    		GRow itemized = row.getRow(46);
	          			    	// The saved itemization is put back only when no other report
	          			    	// still uses this advance; otherwise the split itemization on the
	          			    	// unapplied row stays.
	          			    	if(itemized != null && itemized.count() > 0)
	          			    		{
	          			    		// only do this if there were no other reports using it.
	          			    		if(usedThisPF!= null && usedThisPF.count() == 1)
	          			    			expRow.setRow(46, (GRow)itemized.copy());
	          			    		}
	          			    	// Field 47 is blank when the advance is whole again and "Y" while
	          			    	// other reports still hold a share of it.
	          			    	if(usedThisPF.count() == 1)
	          			    		{
	          			    		expRow.setText(47, " ");
	         			    		} 
	          			    	else
	          			    		{
			                        // flag itemized expense
	          			    		expRow.setText(47, "Y");
	          			    		}
                            	}
                            else
                            	{
                            	if(usedThisPF.count() == 1)
	           			    		{
                            		row.setText(47, " ");
	           			    		} 
	           	          	    else
		           			    	{
	                                // flag itemized expense
		           			    	row.setText(47, "Y");
		           			    	}
                                // No unapplied remainder exists for this advance, so the applied
                                // row itself becomes the unapplied advance again.
                                exp.addRow(row);
                            	}
                            }
                        else
                        	exp.addRow(row);
                        // Indexes in usedRows do not match positions in used, so the row's
                        // position in used is found again before it is deleted.
                        used.delete(used.find(usedRows.getRow(i)));
                        }
                    // The prefill is saved before PRE_USED is cleaned up, so a failure in
                    // deleteFromPreUsed leaves the store already updated.
                    store_.save(PREFILL, pf.toStream().toBytes());
                    
                    deleteFromPreUsed(rptKey);
                    }
     	 		}
     	}
    
    /**
	 * Inserts entries into PRE_USED for the prefill keys that were applied
	 * and deletes the entries for the prefill keys that were unapplied,
	 * when late prefill is enabled.
	 */
	private void updatePreUsed(GRow puAdd, GRow puDel)
		throws WCProfileException
	{
		// PRE_USED is kept only when the LATE_PREFILL setting is on; otherwise nothing is written.
		if (!WC.isSettingEnabled("LATE_PREFILL"))
			return;
		
		if (puAdd.count() == 0 && puDel.count() == 0) {
			return;
		}

		WCDBConnection conn = null;
		WCPreUsed preUsed = null;
		try
		{
			conn = WCDBConnFactory.getConnection("db");

			preUsed = new WCPreUsed(conn);
			if (puAdd.count() > 0)
				preUsed.add(puAdd);
			if (puDel.count() > 0)
				preUsed.delete(puDel);
		}

		catch (WCDBException ex)
		{
			throw new WCProfileException(ex);
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}
    
    /**
	 * Deletes all entries from PRE_USED for the given rptKey.
	*/
	private void deleteFromPreUsed(String rptKey) throws WCProfileException
	{
		if (!WC.isSettingEnabled("LATE_PREFILL"))
			return;

		WCDBConnection conn = null;
		try
		{
			// The connection is taken for the report key, not the default "db" connection.
			conn = WCWorkFlowService.getDBConn(rptKey);

			WCPreUsed pu = new WCPreUsed(conn);
			pu.deleteByRptKey(rptKey);
		}
		catch (WCServerException ex)
		{
			throw new WCProfileException(ex);
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}

    /**
     * Allows the client to apply, delete, and unapply exactly as needed,
     * including storing and applying advances.
     */
     public GRow updatePF(String rptKey, GRow updates)
         throws WCProfileException
     	 {
      		// Access the fields of the update row.
      		String[] add    = updates.getArray(0);
      		String[] del    = updates.getArray(1);
            String[] unapply    = updates.getArray(2);
      		GRow adv        = updates.getRow(3);
            GRow pf         = null;
            GRow retErr     = new GRow();
            GRow err        = null;
 

      		
      		// adv is dereferenced here, so updates must always carry a row at index 3. Past this
      		// point add, del and unapply are read without null checks, so callers must pass
      		// arrays, which may be empty.
      		if ((add == null  || add.length == 0) &&
      			(del == null  || del.length == 0) &&
                (unapply == null  || unapply.length == 0) &&
                adv.count() == 0)
      			{
                return new GRow();
      			}

      		
            synchronized (store_.getLockObject())
     			{
                pf = loadPrefill();
                // Nothing can be applied without a stored prefill, so a missing record is reported
                // with the not-found code instead of being created.
                if (pf == null)
                    throw new WCProfileException(this, "updatePF", PREFILL, 1354);

                GRow exp = pf.getRow(PF_EXP);
                GRow used = pf.getRow(PF_USED);
                GRow act = pf.getRow(PF_ACT);
                GRow row = null;
                int indexPF = 0;

                //Loop through rows that can be applied and then add them to the
                //used PF. Rows that are not prepaid are added to the puAdd GRow
                //which, once the loop is complete, will update the PRE_USED.
                GRow puAdd = new GRow();
                GRow puDel = new GRow();
                
                WCPrePaidExpense prePaidExpense = new WCPrePaidExpense();

                // Each applied key moves from exp to used and gets this rptKey in field 76. Keys
                // that are not prepaid are also queued for PRE_USED.
                for (int i=0; i<add.length; i++)
                    {
                    // See if we can find it.
                    row = exp.findRow(15, add[i]);
                    if (row != null)
                        {
                        indexPF = exp.find(row);
                        row.setText( EXP_PF_USED_RPTKEY, rptKey);

                        // Add it to our used row.
                        used.addRow(row);

                        // Remove it from the originals.
                        exp.delete(indexPF);
                        
                        //Add to pre_used if it is not prePaid
                        if (!prePaidExpense.isPrePaid(add[i]))
                        {
	                        GRow gr = new GRow();
	                        gr.addText(add[i]); // prefillKey
	                        gr.addText(rptKey);               
	                        puAdd.addRow(gr);
                        }
                        
                        } /* end of if row != null */

                    else
                        {
                        // Add error information.
                        // check if prefill already applied to same report
                        row = used.findRow(15,add[i]);
                        // Re-applying a key that is already on this same report is not an error.
                        // Only a key that is missing, or that is applied to another report, is
                        // reported.
                        if(row == null || !row.getText(EXP_PF_USED_RPTKEY).trim().equals(rptKey.trim()))
                            {
                            err = new GRow();
                            retErr.addRow(err);
                            err.setText(0, add[i]);
                            err.setText(1, WCMessage.getMessage(3501, add[i]));
                            }
                        }


                    } /* end of for loop that adds new selected rows */                    
                
                // now we will apply any Advances
                for(int i = 0; i < adv.count(); i++)
                	{
                						
                	boolean alreadyApplied = false;
                	GRow advRow = adv.getRow(i);

                	// first check if the Advance was already applied to this report
                	GRow aRows = used.findRows(15, advRow.getText(ADV_PREFILLKEY));
                	for(int x=0; x < aRows.count(); x++)
                		{
                        row = aRows.getRow(x);
                        if(row.getText(EXP_PF_USED_RPTKEY).trim().equals(rptKey.trim()))
                        	{
                        	alreadyApplied = true;
                        	break;
                        	}
                		}

                	if(!alreadyApplied)
                		{
                		// Then check from the unused PREFILL
	                	row = exp.findRow(15, advRow.getText(ADV_PREFILLKEY));
	                	if (row != null)
		                    {
		                	// now lets get the values to see if there is enough to apply and money left over
		                	double allocAmtExp = WCDBUtil.round(advRow.getNumber(ADV_AMTEXP),2);
		                	double allocAmtUSD = WCDBUtil.round(advRow.getNumber(ADV_AMTEXPUSD),2);
	                		double availAmtExp = WCDBUtil.round(row.getNumber(3),2);
	                		double availAmtUSD = WCDBUtil.round(row.getNumber(4),2);
	                		// The remainder is what stays on the advance. For example, 100.00
	                		// available minus 60.00 allocated leaves 40.00, while 100.00 minus
	                		// 120.00 gives -20.00 and is reported as an error.
	                		double diffAmtExp = WCDBUtil.round((availAmtExp - allocAmtExp), 2);
	                		double diffAmtUSD = WCDBUtil.round((availAmtUSD - allocAmtUSD), 2);
	                   		
	                		// if ran out of money then error when all is done
	                		if(diffAmtExp < 0 || diffAmtUSD < 0)
	                			{
                                // The error is only recorded and the loop goes on. The early
                                // return below then skips the save, so every change made in memory
                                // during this call is dropped.
                                err = new GRow();
                                retErr.addRow(err);
                                err.setText(0, advRow.getText(ADV_PREFILLKEY));
                                err.setText(1, WCMessage.getMessage(3501, advRow.getText(ADV_PREFILLKEY)));
	                			}
	                   		else
	                   			{
	                   			// if there is money left over then leave the advance, otherwise put it in the used list
	                   			if(!WCDBUtil.dollarsEqual(diffAmtUSD, 0.0))
	                   				{
		                            // separate the used portion of advance, store it in used, and leave the remaining amount
	                   				// in the unused list
		                            GRow newApplied = (GRow)row.copy();
		                            // Only the USD remainder decides between a split and a full
		                            // move. A zero USD remainder moves the whole row even if the
		                            // expense-currency remainder is not zero.
		                            newApplied.setText(EXP_PF_USED_RPTKEY, rptKey);
		                            // now set the amount USED instead of what remains on advance
		                            newApplied.setNumber(3, allocAmtExp);
		                            newApplied.setNumber(4, allocAmtUSD);
		                            // put the APPLIED advance in the GRow
		                            used.addRow(newApplied);
		                            // now set the amount REMAINING in the unapplied advance
		                            row.setNumber(3, diffAmtExp);
		                            // The row left in exp keeps only the remainder, is flagged "Y"
		                            // in field 47, and loses its itemization (46). unapplyPF and
		                            // the unapply loop restore these once the last share comes
		                            // back.
		                            row.setNumber(4, diffAmtUSD);
                                    // flag itemized expense
		                            row.setText(47, "Y");
		                            row.setRow(46, null);
	                   				}
	                   			else
	                   				{
		                            // An exact application consumes the whole advance. ADV_APPLIED
		                            // in the caller's updates row is set to "Y" in place to mark
		                            // this.
		                            indexPF = exp.find(row);
		                            // set the report key to show it was applied
		                            row.setText( EXP_PF_USED_RPTKEY, rptKey);

	                   				row.setText(47, " ");
	                   				
		                            // Add it to our used row.
		                            used.addRow(row);
		                            // Remove it from the originals.
		                            exp.delete(indexPF);

		                            //Add to pre_used if it is not prePaid
		                            if (!prePaidExpense.isPrePaid(advRow.getText(ADV_PREFILLKEY)))
		                            {
			                            GRow gr = new GRow();
			                            gr.addText(advRow.getText(ADV_PREFILLKEY)); // prefillKey
			                            gr.addText(rptKey);
			                            puAdd.addRow(gr);
		                            }

		                            // passing back Y indicates the advance was applied exactly
		                            advRow.setText(ADV_APPLIED,"Y");
	                   				}
	                			}
		                    } /* end of if row != null */
		                else
		                    {
		                    // Add error information.
	                        err = new GRow();
		                    retErr.addRow(err);
		                    err.setText(0, advRow.getText(ADV_PREFILLKEY));
		                    err.setText(1, WCMessage.getMessage(3501, advRow.getText(ADV_PREFILLKEY)));
		                    }
	                	} /* end of if !alreadyApplied */
                	
                	} /* end of for loop that applies advances */                    


                // something failed already so lets exit here
                if(retErr.count() > 0)
                	return retErr;
                
                // Reached only when every add and advance succeeded. Unapplying and deleting
                // happen after the adds, so a key in both add and unapply ends up unapplied.
                for (int i=0; i < unapply.length; i++)
                    {
                    GRow usedRows = used.findRows (15, unapply[i]);
                    // usedRows holds the rows of every report for this key. Rows belonging to
                    // other reports are left applied.
                    if ( usedRows != null )
	                    for(int k = 0; k < usedRows.count(); k++)
	                        {
	                        row = usedRows.getRow(k);
	                        // Check to see if the PREFILL is applied to the rptKey that is unapplying it.
	                        // If it is not then it is from another report and should not be removed
	                        if ( row.getText(EXP_PF_USED_RPTKEY).trim().equals(rptKey.trim()) )
                                {
	                            indexPF = used.find (row);
	                            row.setText(EXP_PF_USED_RPTKEY, "");
		                        
		                        // for an advance the amount used goes back on the unapplied advance
	                            if(row.getText(0).trim().equals(WCProfile.ADVANCE_EXPCODE))
		                        	{
		                        	// Locate the Prefill row in the unapplied prefill rows
		                        	GRow expRow = exp.findRow(15, row.getText(15));
		                            if(expRow != null)
		                            	{
		                            	// reset the remaining amounts on the advance
		            		        	double allocAmtExp = WCDBUtil.round(row.getNumber(3),2);
		            		        	double allocAmtUSD = WCDBUtil.round(row.getNumber(4),2);
		                        		double availAmtExp = WCDBUtil.round(expRow.getNumber(3),2);
		                        		double availAmtUSD = WCDBUtil.round(expRow.getNumber(4),2);
		                        		double newAmtExp = WCDBUtil.round((availAmtExp + allocAmtExp), 2);
		                        		double newAmtUSD = WCDBUtil.round((availAmtUSD + allocAmtUSD), 2);
		                        		expRow.setNumber(3, newAmtExp);
		                        		expRow.setNumber(4, newAmtUSD);
		                        		
		                        		// reset itemization of the advance if there were no other reports
		                        		// applied to the same advance
		                        		GRow itemized = row.getRow(46);
		              			    	// usedRows was collected once, before any row was removed,
		              			    	// so a count of 1 means this report held the only share of
		              			    	// the advance.
		              			    	if(itemized != null && itemized.count() > 0)
		              			    		{
		              			    		// only do this if there were no other reports using it.
		              			    		if(usedRows.count() == 1)
		              			    			expRow.setRow(46, (GRow)itemized.copy());
		              			    		}
		              			    	if(usedRows.count() == 1)
		              			    		{
	                                        expRow.setText(47, " ");
	              			    			} 
		              			    	else
		              			    		{
	                                        // flag itemized expense
	                                        expRow.setText(47, "Y");
		              			    		}
		                            	}
		                            else
		                            	{
	              			    		if(usedRows.count() == 1)
	              			    			{
	                                        row.setText(47, " ");
	              			    			} 
		              			    	else
		              			    		{
	                                        // flag itemized expense
	                                        row.setText(47, "Y");
		              			    		}
		                            	
				                        exp.addRow (row);
		                            	}
		                        	}
		                        else
		                        	{
			                        exp.addRow (row);
			                        }
                                used.delete (indexPF);

	                        // update PRE_USED
	                        if (!prePaidExpense.isPrePaid(unapply[i]))
	                        {
		                        // Queued for removal from PRE_USED only when a row for this report
		                        // was actually unapplied, and never for prepaid keys.
		                        GRow gr = new GRow();
		                        gr.addText(unapply[i]); // prefillKey
		                        gr.addText(rptKey);               
		                        puDel.addRow(gr);
	                        }
                            }
                        }
                    } 
                

                // Mark the prefills that have been deleted as deleted in the PRE table.
                if(del.length > 0)
                { //start of if there were prefill records marked for Delete
                    // Only keys still unapplied in exp can be deleted. A failed update for one key
                    // is logged and the rest go on, with that row kept in exp.
                    WCDBConnection conn = null;
                    try {
                        conn = WCDBConnFactory.getConnection ("db");
                                // Now perform the updates to the DB for the prefill rows marked for deletion
                        for (int i=0;i<del.length ; i++)
                            {
                            // Fetch the ROW for the prefill key.
                            row = exp.findRow(15, del[i]);
                            if (row != null)
                            {
                            // Rows already in status C or E keep their status; the update then
                            // changes no rows, but the row is still dropped from exp.
                            String updStmt = new StringBuffer("update PRE")
                                .append(" set STATUS = ").append(WCDBFormat.textToDB("D"))
									.append(" ,STATUS_UPDATED = ").append(WCDBFormat.dateToDB(WCDate.today()))
									.append(" ,RPTKEY = ").append(WCDBFormat.textToDB(rptKey))
									.append(" where PREFILLKEY = ").append(WCDBFormat.textToDB(del[i]))
                            		.append(" and STATUS <> ").append(WCDBFormat.textToDB("C"))
                                .append(" and STATUS <> ").append(WCDBFormat.textToDB("E")).toString();
                            // The row leaves exp only after the PRE update succeeds. Its
                            // activities are then dropped unless another unapplied expense still
                            // names them.
                            try {
				                    WCDBUtil.executeUpdate(conn,updStmt, false);
					                indexPF = exp.find(row);
                                    exp.delete(indexPF);
                                    processActforExp(row,act,exp,DELETE);
                                }// end of try
                            catch(WCDBException e)
                                {
                                // Log the error and continue execution.
                                WCLogger.errorLog(this, WCMessage.getMessage(3502, rptKey, del[i], e.getSqlFmtMessage()));
                                }// end of catch 	                
                            } // end of if row ! null
                        } // end of for loop going through del.length
                    }// end of try connecting to DB
                    
                    catch(WCServerException e1){
                        // Log the error and continue execution.
                        WCLogger.errorLog(this, WCMessage.getMessage(3508, rptKey));
                        } //end of catch connecting to DB
                    finally {
                        WCDBConnFactory.disconnect(conn);
                        }
                } // end of if there was 1 or more prefills marked to delete



                // Then update the store with the current picture.
                 store_.save(PREFILL, pf.toStream().toBytes());

                // update applied prefill information in DB
                updatePreUsed(puAdd, puDel);

                return retErr;
     			} /* end of synch */
             }

    /**
	 * Will convert prefill keys stored in prefillKeys Vector 
	 * to advances by updating the PRE table.
	 */
	public void convertToAdvances(Vector prefillKeys)
		throws WCServerException
	{
		// An empty or null list returns before any connection is opened.
		if (prefillKeys == null || prefillKeys.size() <= 0)
		{
			return;
		}

		WCDBConnection conn = WCDBConnFactory.getConnection("db");
		try
		{

		synchronized (store_.getLockObject())
		{

			GRow pf = loadPrefill();
			if (pf == null)
			{
				throw new WCProfileException(this, "updatePF", PREFILL, 1354);
			}

			int indexPF;
			GRow row;
			GRow exp = pf.getRow(PF_EXP);
			GRow used = pf.getRow(PF_USED);
			boolean fUpdatePRE;
			
			for (int i = 0; i < prefillKeys.size(); i++)
			{
				// PRE is marked V only when the key was found in exp or used; keys in neither list
				// are skipped without an error.
				fUpdatePRE = false;
				String prefillKey = (String)prefillKeys.elementAt(i);
				
				// Delete the expense from the unbound expenses list
				row = exp.findRow(15, prefillKey);
				if (row != null)
				{
					indexPF = exp.find(row);
					// A row that findRow returns but find cannot place means the lists disagree,
					// so the conversion stops before the prefill is saved.
					if (indexPF < 0)
					{
						throw new WCServerException("Unexpected error.  Prefill key=" + prefillKey + " was found but could not be deleted.");
					}
					fUpdatePRE = true;
					exp.delete(indexPF);
				}
				
				// Delete the expense from the bound expenses list
				row = used.findRow(15, prefillKey);
				if (row != null)
				{
					indexPF = used.find(row);
					if (indexPF < 0)
					{
						throw new WCServerException("Unexpected error.  Prefill key=" + prefillKey + " was found but could not be deleted.");
					}
					fUpdatePRE = true;
					used.delete(indexPF);
				}
				
				if (fUpdatePRE)
				{
					// Expenses totals have changed; reflect the change in the PRE table 
					// by indicating the pre-expense record has been converted to an advance.

					  String updStmt = new
						    StringBuffer("update PRE")
									.append(" set STATUS = ")
									.append(WCDBFormat.textToDB("V"))
									.append(" ,STATUS_UPDATED = ")
									.append(WCDBFormat.dateToDB(WCDate.today()))
									.append(" where PREFILLKEY = ")
									.append(WCDBFormat.textToDB(prefillKey)).toString();
									
						WCDBUtil.executeUpdate(conn, updStmt, false);									
				}
			}
			//Update the profile.
			store_.save("PREFILL", pf.toStream().toBytes());		
		}
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}

    /**
    * Merges the prefill information with the unapplied expenses.
    * New rows will be added while rows that already exist are left untouched.
    * CLEARED and EXPIRED rows get auto deleted.
    */
    public void mergePF(WCDBConnection conn, GRow sendPF)
        	throws WCServerException
    {
    	mergePF(conn, sendPF, /*fAdvanceModule*/ false);	
    }
    
    /**
     * Merges the prefill information with the unapplied expenses.
     * New rows will be added while rows that already exist are left untouched.
     * CLEARED and EXPIRED rows get auto deleted.
     */
     public void mergePF(WCDBConnection conn, GRow sendPF, boolean fAdvanceModule)
         throws WCServerException
     {
     	GRow exp = null;
     	GRow act = null;
     	GRow used = null;
     	GRow pf = null;
     	WCPrePaidExpense prePaidExpense = new WCPrePaidExpense();

     	synchronized (store_.getLockObject())
     	{
			// Must run before the merge: it removes advance rows from sendPF, so they go to the
			// work accumulator instead of into exp.
			if (fAdvanceModule)
				processAdvances(sendPF);

     		pf = loadPrefill();
     		if (pf == null)
     		{
     			// With no stored prefill the incoming data becomes the prefill as it is, minus any
     			// applied rows. used then stays null, so the status cleanup below is skipped.
     			pf = (GRow)sendPF.copy();
     			pf.setRow(PF_USED, null);
     		}
     		else
     		{
     			// Access the exp, act, and used rows.
     			
     			exp = pf.getRow(PF_EXP);
     			act = pf.getRow(PF_ACT);
     			used = pf.getRow(PF_USED);

     			// Add new prefills to our PF GRow that did not exists yet.
     			GRow addExp = sendPF.getRow(PF_EXP);
     			GRow addAct = sendPF.getRow(PF_ACT);
     			GRow agedTrans = sendPF.getRow(2);
     			GRow replaceTrans = sendPF.getRow(PF_REPLACE);
     			GRow result = null;
     			GRow item = null;
     			GRow row = null; 
     			String pfKey = "";
     			String actName = "";
     			int actIndex = 0;

     			for (int i = 0; i < addExp.count(); i++)
     			{
     				row = addExp.getRow(i);
     				pfKey = row.getText(15);  // Prefill key
     				result = exp.findRow(15, pfKey);

     				// A key already in exp or used is left untouched, so a resend never duplicates
     				// a row or resets an applied one.
     				if (result == null)
     				{
     					result = used.findRow(15, pfKey);
     				}
     				if (result == null)
     				{
     					exp.addRow(row);
     					// Throws if the expense names an activity missing from addAct, which
     					// aborts the merge before anything is saved.
     					processActforExp(row,addAct,act,ADD);
     				} // end of if (result == null)
     			} // end of for (int i = 0; i < addExp.count(); i++)

     			// Look for aged transactions and remove them from the prefills
     			for (int i = 0; i < agedTrans.count(); i++)
     			{
     				row = agedTrans.getRow(i);
     				// Aged rows carry the prefill key in field 0, not in field 15 as expense rows
     				// do.
     				pfKey = row.getText(0);
     				result = exp.findRow(15, pfKey);
     				if (result != null)
     				{
     					exp.delete(exp.find(result));
     				}
     				else
     				{
     					WCLogger.infoLog("Unable to age transaction: " + pfKey);
     				}
     			}

     			// Process the replacement transactions
     			for (int i = 0; i < replaceTrans.count(); i++)
     			{
     				row = replaceTrans.getRow(i);
     				pfKey = row.getText(15);
     				result = exp.findRow(15, pfKey);
     				if (result != null)
     				{
     					result.setText(90, "C");
     					result.setRow(46, row.getRow(46)); // Itemized transactions
     					// Put the replacement expense in the unapplied list.
     					exp.setRow (exp.find (result), result);
     				}
     			}
     		}

     		// Now loop through the expenses already applied to a report.
     		// You must loop backwards because you may delete a row as you go along.

     		if (used != null)
     		{
     			String pfKey = "";
     			String status = "";
     			GRow curExp = null;
     			for (int i = used.count()-1; i >= 0; i--)
     			{
     				curExp = used.getRow(i);
     				pfKey = curExp.getText(15);

     				try
     				{
     					// Non-prepaid rows are checked against PRE and dropped with their
     					// activities when their status is C or E; prepaid rows are dropped when
     					// isCleared reports them cleared. A failure on one row is logged and the
     					// loop goes on.
     					if (!prePaidExpense.isPrePaid(pfKey))
     					{
	     					status = getPrefillDBStatus(conn, pfKey);
	     					if (status.equals("C"))
	     					{
	     						// Deleting used cleared prefill
	     						processActforExp(curExp, act, exp, DELETE);
	     						used.delete(i);
	     					}
	     					else if (status.equals("E"))
	     					{
	     						// Deleting used expired prefill
	     						processActforExp(curExp, act, exp, DELETE);
	     						used.delete(i);
	     					}
     					}
     					else if (prePaidExpense.isCleared(conn, pfKey))
     					{
     							//Delete it from used if it is prePaid & cleared
     							used.delete(i);
     					}
     				}
     				catch (WCServerException e1)
     				{
     					//Log the error and continue execution.
     					WCLogger.errorLog(this, WCMessage.getMessage(3509, pfKey));
     				}
     			}
     		}

			// Write out the updated prefill information.
			store_.save(PREFILL, pf.toStream().toBytes());
     	}
     }
     
    /**
	 * Prefill processing for advances.
	 * Extracts expense rows with the advance expense code from sendPF and stores
	 * them as advance work accumulator rows.
	 * Also updates the PRE table status of each advance to 'V'.
	 * @param sendPF
	 * @throws WCServerException
	 */
	protected void processAdvances(GRow sendPF)
		throws WCServerException
	{

		WCDBConnection conn = null;
		try
		{
			GRow accumRows = new GRow();
			GRow exp;
			GRow addExp = sendPF.getRow(PF_EXP);

			// Loop backwards through the Prefill items
			for (int i = addExp.count() - 1; i >= 0; i--)
			{
				// The loop runs backwards because matching rows are deleted from addExp as it
				// goes.
				exp = addExp.getRow(i);
				if (exp.getText(0).equals(WCProfile.ADVANCE_EXPCODE))
				{
					GRow accum;
					accum = new GRow();
					//	Add row to indicate this was unloaded from PREFILL
					accum.setText(WCWorkAccumSet.ACCUMTYPE, "ADVPOST");
					// Format the prefill key for an advance.

						accum.setText(WCWorkAccumSet.ACCUMID, formatAdvanceKey(exp));
					accum.setDate(WCWorkAccumSet.ACCUMDATE, exp.getDate(2));

					// Copy over the amounts
					GXDNumber number = (GXDNumber)exp.field(3);
					// Fields 3, 4 and 27 must hold GXDNumber values, or the cast throws
					// ClassCastException. Both value and decimals are copied.
					accum.defineNumber(WCWorkAccumSet.OPENNUM1, number.getNumber(), number.getDecimal());
					number = (GXDNumber)exp.field(4);
					accum.defineNumber(WCWorkAccumSet.OPENNUM2, number.getNumber(), number.getDecimal());
					number = (GXDNumber)exp.field(27);
					accum.defineNumber(WCWorkAccumSet.OPENNUM4, number.getNumber(), number.getDecimal());

						if (exp.getText(21).equals("CPAID"))
					accum.setText(WCWorkAccumSet.OPENTEXT, "PADV");
						else
							accum.setText(WCWorkAccumSet.OPENTEXT, "CADV");
					
					
					accum.setText(WCWorkAccumSet.OPENTEXT2, exp.getText(25));
					accum.setText(WCWorkAccumSet.OPENTEXT3, exp.getText(26));
					
					// Renamed only after the accumulator row is built, so the expense stored
					// inside it carries ADVMOD instead of the advance code.
					exp.setText(0, "ADVMOD"); // Differentiate

					// Store the expense as a GRow wrapped in a GRow.
					GRow expWrapper = new GRow();
					expWrapper.setRow(0, exp);
					accum.setRow(WCWorkAccumSet.DATA, expWrapper);

					accumRows.addRow(accum);

					// Remove from addExp row so it is not stored in the prefill accumulator
					addExp.delete(i);

					// Update the status of the PRE row
					if (conn == null)
						conn = WCDBConnFactory.getConnection("db");

						// The connection is opened only once the first advance is found. COMPID
						// limits the status change to this store's company.
						WCDBUtil.executeUpdate(conn,new StringBuffer("UPDATE PRE SET STATUS=")
								.append(WCDBFormat.textToDB("V"))
								.append(" WHERE PREFILLKEY=")
								.append(WCDBFormat.textToDB(exp.getText(15)))
								.append(" AND COMPID=")
								.append(store_.getCompanyId()).toString(),
								false);

				}
			}
			// If we found advance rows, create a work set for them.
			if (accumRows.count() > 0)
			{
					WCLogger.debugLog(this, new StringBuffer("processAdvances: adding ")
						.append(accumRows.count()).append(" rows to the work accum for ")
						.append(userid_).toString());
				
				WCWorkAccumSet accumSet = new WCWorkAccumSet(userid_);
				accumSet.addAccumRows("START", accumRows, "PFUNLOAD");
			}
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}
	

	/**
	 * Builds the advance key by replacing the first three characters of the
	 * prefill key with the prefix for the payment type.
	 */
	private String formatAdvanceKey(GRow exp)
	{
		String advKey = exp.getText(15);
		if (exp.getText(21).equals("CPAID"))
		{
			// Needs a key of at least three characters, or substring throws. For example, "ABC123"
			// becomes "PADV123" for CPAID and "CADV123" for anything else.
			advKey = "PADV" + advKey.substring(3);
		}
		else
			advKey = "CADV" + advKey.substring(3);
		
		return advKey;		
	}	
    /**
	 * Retrieve the current status of this prefill key in the DB.
	 */
	private String getPrefillDBStatus(WCDBConnection conn, String pfKey)
		throws WCDBException
	{
		String selStmt = 
			"select STATUS from PRE where PREFILLKEY = " + 
			WCDBFormat.textToDB(pfKey);

			GRow sel = WCDBUtil.executeSelect(conn, selStmt);
			// Expects at least one PRE row for the key and returns the first row's STATUS.
			return	sel.getRow(0).getText(0);
	}     
     /**
     * Removes all information for this user.
     */
     public void remove()
         throws WCProfileException
         {
         deletePrep();
         store_.remove();
         }

    /**
     * Removes all deleted preparers/preparees
     */
     public void cleanupDeletedPrepUserids(String formType, GRow prep)
         {
         // Remove deleted preparers.
		 if (prep.getDate(CLEANUP) == 0)
            {
			// Runs only while the CLEANUP date is 0. The date is then set to today, so later calls
			// skip the directory checks.
			WCDirectory dir = null;
			try
				{
                dir = WCDirectoryFactory.create();
				dir.connect();
				int count = deleteRows(dir, prep.getRow(PREPARERS), null);
	            count += deleteRows(dir, prep.getRow(PREPAREES), null);
				WCLogger.infoLog("Deleted " + count + " deleted preparers/preparees for userid=" + userid_);
                prep.setDate(CLEANUP, WCDate.today());
			    store_.save(formType, prep.toStream().toBytes());
				// The cache is cleared so the next getPrep reads the cleaned record.
				prepTable_.clear();
				}
			catch (WCServerException e)
				{
				WCLogger.errorLog(this, "cleanupDeletedUserids: error for userid=" + userid_ + ". Message=" + e.getMessage());
				}
			finally
				{
				if (dir != null)
					dir.disconnect();
				}
			}
    	}

    /**
     * Removes all deleted preparers/preparees and those that aren't on
     * HR passed to this method.
     */
     public void cleanupDeletedFromHRPrepUserids(String formType, GRow prep, WCPrepareForValidateHR validateHR)
        {
        // Remove deleted preparers.
		if (validateHR != null)
            {
			WCDirectory dir = null;
            try
                {
			    dir = WCDirectoryFactory.create();
				dir.connect();
			    int count = deleteRows(dir, prep.getRow(PREPARERS), validateHR);
			    count += deleteRows(dir, prep.getRow(PREPAREES), validateHR);
				// The record is saved only when at least one row was removed.
				if (count > 0)
                    {
				    WCLogger.infoLog("Deleted " + count + " deleted preparers/preparees for userid=" + userid_);
			        store_.save(formType, prep.toStream().toBytes());
				    prepTable_.clear();
					}
				}
			catch (WCServerException e)
				{
				WCLogger.errorLog(this, "cleanupDeletedUserids: error for userid=" + userid_ + ". Message=" + e.getMessage());
				}
			finally
				{
				if (dir != null)
					dir.disconnect();
				}
			}
     	}


    /**
     * Removes the rows that are not needed.
     */
     protected int deleteRows(WCDirectory dir, GRow process, WCPrepareForValidateHR validateHR)
        throws WCServerException
        {
        int count = 0;
        // The loop runs backwards because rows are deleted as it goes.
        for (int i=process.count()-1;i>=0;i--)
             {
             try {
                 WCDirEntry entry = dir.read(process.getRow(i).getText(USERID));
	             if (validateHR != null)
	                 {
			         // Remove the ones no longer on HR.
			         if (!validateHR.isOnHR(entry))
			            {
			            count++;
			            process.delete(i);
			         	}
			         }
			 	}
			catch (WCDirException e)
				{
				// Remove the deleted ones.
				if (e.getResultCode() == 1115)
					{
					// Result code 1115 from the directory read removes the row. Other directory
					// errors keep it.
					count++;
					process.delete(i);
					}
				}
			}
        return count;
        }


    /**
     * Removes all preparer and preparees for this user.
     */
     protected void deletePrep()
         throws WCProfileException
         {
         // Form type "XXX" is used for both reading and updating here.
         GRow allRows = getPrep("XXX");

         // Remove my preparers first.
         GRow myPreparers = allRows.getRow(PREPARERS);
         // Marking each stored preparer row DELETE turns the list into a change list.
         // updatePreparers then also removes this user from each preparer's preparee list.
         for (int i=0;i<myPreparers.count();i++)
             myPreparers.getRow(i).setName(DELETE);
         try
            {
            updatePreparers("XXX", myPreparers);
            }
         catch (WCServerException e)
            {
            WCLogger.errorLog(this, e.getMessage());
            throw new WCProfileException(e.getMessage());
            }

         // Now remove myself from all preparees I'm servicing.
         GRow prepareForOther = allRows.getRow(PREPAREES);

         GRow changes = new GRow();
         GRow delete = new GRow(DELETE);
         delete.setText(USERID,userid_);
         changes.addRow(delete);
         for (int i=0;i<prepareForOther.count();i++)
              {
              // One change row is reused, and only PREPTYPE is rewritten for each preparee. A
              // failure for one user is logged and the rest are still processed.
              delete.setText(PREPTYPE, prepareForOther.getRow(i).getText(PREPTYPE));

              try {
                  WCProfile profile = new WCProfile(prepareForOther.getRow(i).getText(USERID));
                  try {
                      profile.updatePreparers("XXX", changes);
                      }
                  finally
                      {
                      profile.close();
                      }
                  }
              catch (WCServerException e)
              	  {
                  WCLogger.errorLog(this, "Error deleting prepare for link. Message=" + e.getMessage() + " - Processing continues.");
              	  }
              }
        }


    /**
     * Adds or removes the activities referenced by the expense and its itemized rows.
     */
    private void processActforExp( GRow exp, GRow searchAct, GRow addToAct, String type)
		throws WCProfileException
        {
		GRow result = null;
		GRow existing = null;
		String actName = exp.getText(24);
		String prefillkey=exp.getText(15);
		// A blank activity name means the expense has no activity to add or remove.
		if (!actName.trim().equals(""))
			{
		        result = searchAct.findRow(1, actName); 
	            if (result != null)
		            {
		            if (type.equals(ADD))
		                {
		                // On ADD, an activity missing from the target is copied in. An activity
		                // with the same name but different fields is copied under a new name, and
		                // the expense is pointed at it. For example, key "K1" gives "Act - K1".
		                existing = addToAct.findRow(1, actName);
			            if (existing == null)     	 
			                {
		                    addToAct.addRow(result);
			                }
                        // An activity with the same name but different fields gets its own name.
	                    else if (!result.isEqualRange(existing, 1, 1, 21))
	        	            {
	                        actName = "Act - "+prefillkey;
	  	                    exp.setText(24, actName);	

	                        GRow copyAct = (GRow)result.copy();
	                        copyAct.setText(1, actName);
	                        
	  			            addToAct.addRow(copyAct);
	                        }
		              	}
	                else
	                    {
	                    // On DELETE, addToAct is the expense list. The activity is removed only
	                    // when no remaining expense names it in field 24.
	                    existing = addToAct.findRow(24, actName);
	                    if (existing == null)     	 
	    	                {
	                        // Remove the activity row.
	                        searchAct.delete(searchAct.find(result));
	    	                }
	                    }
	                
	      		    }  /* end of if row != null */
	            else
	                {
	                // On ADD a missing activity throws 3503. On DELETE it is ignored, since there
	                // is nothing to remove.
	                if (type.equals(ADD))
	                    {
                        // Missing activity: abort so nothing is left half completed.
                        throw new WCProfileException(this, "processActforExp", "PREFILL", 3503);
    	                }
                    }

                } // end of If activityName != ""
    	 	
	 	    /* Get the itemized expenses */
	 	    GRow itemExp = (GRow)exp.field(46);
	 	    GRow item = null;
	 	    if (itemExp != null)
	 	    	{
                for (int j=0;j<itemExp.count();j++)
     	            {
   	                item =itemExp.getRow(j);
		            actName = item.getText(24);
		            if (!actName.trim().equals(""))
			            {
		                result = searchAct.findRow(1, actName); 

	                    if (result != null)
		                    {
			                if (type.equals(ADD))
			                    {
			                    // Search for previously added activity.
	                            existing = addToAct.findRow(1, actName);
			                    if (existing == null)
			                        {
                                    addToAct.addRow(result);
			                        }
			                    else
			                        {
	                             	// Itemized rows keep their own name plus the key. For example,
	                             	// "Meals" on key "K1" becomes "Meals - K1".
	                             	if (!result.isEqualRange(existing, 1, 1, 21))
			        	                {
	      								// Take the existing name and append the prefill key
	      								actName = actName.trim() + " - " + prefillkey;
	      								item.setText(24, actName);

	                                    GRow copyAct = (GRow)result.copy();
	                                    copyAct.setText(1, actName);
	                                    
	      					            addToAct.addRow(copyAct);
			                            }
	                        	    }
		                        }
			                else
			                    {
	                            existing = addToAct.findRow(24, actName);
			                    if (existing == null)
			                        {
			                        // Remove the activity row.
	                                searchAct.delete (searchAct.find (result));
			                        }
			                    }
				 	            
		                    }  
    	                else
    	                    {
                            if (type.equals(ADD))
    	                        {
                                // Missing activity: abort so nothing is left half completed.
                                throw new WCProfileException(this, "processActforExp", "PREFILL", 3503);
    	                        }
    	                    }
		                } /* end of if item actName != "" */
                    } /* end of items for loop */
                                
	 	    	} /* end of if itemExp != null */
	 	    
        } // end of processActforExp        
	
	
	/**
     * Clears out the cached data and forces it to reload from the store.
     */
     private final void clearCachedData()
     	{
     	profile_ = null;
     	prepTable_.clear();
     	}

    }
