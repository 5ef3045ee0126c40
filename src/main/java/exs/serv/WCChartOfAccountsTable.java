package exs.serv;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCUtil;

import exs.util.WCStringQuickSort;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Caches, for each chart-of-accounts name in the company's TEAACT table, the ordered field labels
 * and the field lengths taken from their format masks.
 */
public class WCChartOfAccountsTable {
  // Constants
  private static final int ACT_FIELD_NAME  = 3;  // Name field pos for CostType
  /**
   * A row needs more than this many '~' tokens, so that field 0, ACT_FIELD_NAME and this field all
   * exist.
   */
  private static final int ACT_FIELD_MASK  = 6;  // Mask field pos for CostType

  private long     lastModified_ = 0 ;
  private Hashtable coa_         = new Hashtable();

  public WCChartOfAccountsTable(WCCompanyData companyData) throws WCServerException {
    refresh(companyData);
  }

  /**
   * <method>
   * <summary>Refresh the COA in Company Profile TEAACT if modified.</summary>
   * <param name="companyData">[IN] Company Profile Object.</param>
   * </method>
   */
  protected void refresh(WCCompanyData companyData) throws WCServerException {
    WCTableData coaTable = (WCTableData) companyData.getProfileData("CMP", 1, 'P').get("TEAACT", "TABLE");

    // Parsing runs only when the table exists and its timestamp differs from lastModified_. A
    // missing table leaves coa_ as it was.
    if (coaTable != null && lastModified_ != coaTable.lastModified()) {
      WCLogger.infoLog(this, "refreshing TEAACT table.");

      String[] records = coaTable.toStringArray("en_US");
      if (records != null) {
        // The loop below closes a group whenever the name in field 0 changes, so all rows of one
        // chart must be adjacent after sorting. If a name shows up again later, its group replaces
        // the earlier entry in coa_.
        records = sortRecords(records);
        String coa        = "";
        Vector          labels     = new Vector();  // i.e.: "Facility"   "Production"
        Vector          lengths    = new Vector();  // i.e.: "999"        "999"

        for (int i = 0; i < records.length; i ++) {
          // Skip past 'coa_key' string and get the columns
          int index = records[i].indexOf('=');
          // A row with no '=' or with an empty key before it is skipped.
          if (index > 0 && index < records[i].length()) {
            records[i] = records[i].substring(index + 1);
            String[] fields = GUtil.getTokens(records[i], '~');

            // Verify there are enough fields and the COA name is not empty
            if (fields.length > ACT_FIELD_MASK && fields[0].trim().length() > 0) {
              // The name is compared untrimmed, while the emptiness check above trims it.
              if (!coa.equals(fields[0])) {
                if (coa.length() > 0) {
                  // The COA changed
                  COAFields coaVals =
                    new COAFields(convertLabelsToStringArray(labels), convertMasksToIntArray(lengths));
                  coa_.put(coa, coaVals);
                }
                // Reset lists
                coa       = fields[0];
                // COAFields received arrays copied out of these vectors, so clearing the vectors
                // does not change the stored group.
                labels.setSize(0);
                lengths.setSize(0);
              }
              // Add the field to the lists
              labels.addElement(fields[ACT_FIELD_NAME]);
              lengths.addElement(fields[ACT_FIELD_MASK]);
            }
          }
        }

        // The last group has no following name change to flush it.
        if (coa.length() > 0) {
          // Store the last coa
          COAFields coaVals =
            new COAFields(convertLabelsToStringArray(labels), convertMasksToIntArray(lengths));
          coa_.put(coa, coaVals);
        }
      }
    }
  }

  /**
   * getCOA throws WCServerException 5100 for an unknown key, so these accessors raise that
   * exception rather than return -1 or null.
   */
  public int count(String key) throws WCServerException {
    COAFields fields = getCOA(key);
    return (fields == null ? -1 : fields.count());
  }

  public int[] getLengths(String key) throws WCServerException {
    COAFields fields = getCOA(key);
    return (fields == null ? null : fields.getLengths());
  }

  public String[] getLabels(String key) throws WCServerException {
    COAFields fields = getCOA(key);
    return (fields == null ? null : fields.getLabels());
  }

  public int getTotalLength(String key) throws WCServerException {
    COAFields fields = getCOA(key);
    return (fields == null ? -1 : fields.getTotalLength());
  }

  /**
   * Create an ACT row for the given chart of accounts.
   *
   * @param key chart of accounts key
   * @param segments list of segments to build into a ACT row.
   */
  public GRow createACT(String key, String segments) throws WCServerException {
    GRow toReturn = null;

    COAFields coa = (COAFields)coa_.get(key);
    if (coa == null) {
      throw new WCServerException(key, 5100);
    }

    // Pad the segments with blanks if needed
    segments = WCUtil.padRight(segments, coa.getTotalLength(), ' ');

    toReturn = new GRow();

    // Padding to the total length makes every substring fit. Example: lengths {3, 4} and segments
    // "1234" become "1234   ", giving "123" in column 2 and "4   " in column 3.
    int[] lengths = coa.getLengths();
    int   pos     = 0;
    for (int i = 0; i < lengths.length; i++) {
      // start index 2 because ACT does not have a keyword
      toReturn.setText(i + 2, segments.substring(pos, pos + lengths[i]));
      pos += lengths[i];
    }

    return toReturn;
  }  // End createACT

  /**
   * Sort the TEAACT records.
   *
   * @param records TEAACT records
   * @return sorted array of strings
   */
  private String[] sortRecords(String[] records) {
    // Sort the records
    if (records != null) {
      // Cut the junk comment rows
      Vector v = new Vector();
      for (int i = 0; i < records.length; i++) {
        if (!records[i].startsWith("#")) {
          v.addElement(records[i]);
        }
      }

      records = new String[v.size()];
      v.copyInto(records);

      // The sort order decides which rows end up adjacent and the order of each chart's fields.
      WCStringQuickSort sorter = new WCStringQuickSort();
      sorter.sort(records);
    }
    return records;
  }  // end sortRecords


  /**
   * Converts the vector of labels into a string array
   *
   * @param v The vector of labels.
   * @return The string array of labels
   */
  private String[] convertLabelsToStringArray(Vector v) {
    String[] sa = new String[v.size()];
    v.copyInto(sa);

    return sa;
  }  // End of convertLabelsToStringArray


  /**
   * Converts the vector of masks into a int array of mask lengths.
   *
   * @param v The vector of masks.
   * @return The int array of mask lengths
   */
  private int[] convertMasksToIntArray(Vector v) {
    int[] lens = new int[v.size()];
    for (int i = 0; i < v.size(); i++) {
      String s = (String)v.elementAt(i);
      lens[i] = getMaskLength(s);
    }

    return lens;
  }  // End of convertMasksToIntArray


  /**
   * Determines the correct field length from a format mask.
   */
  public static int getMaskLength(String s) {
    // Only placeholder letters are counted; literals and spaces add nothing, and null gives 0.
    // Example: "NNN-AA" gives 5. Case matters: 'd', 'l' and 'e' count only in lower case, and 'U'
    // only in upper case.
    int cnt = 0;
    if (s != null) {
      char[] szMask = s.toCharArray();

      for (int i = 0; i < szMask.length; i++) {
        switch (szMask[i]) {
          case 'N':  // numeric
          case 'n':
          case 'C':  // currency
          case 'c':
          case 'M':  // percentage
          case 'm':
          case 'A':  // account code
          case 'a':
          case 'B':  // batch
          case 'b':
          case 'd':  // date
          case 'l':  // cost type
          case 'U':  // month
          case 'e':  // econ dev code
            cnt++;
            break;
          default: // literal characters and " " are not counted
            break;
        } // switch
      } // for
    } // if

    return cnt;
  }  // End of function getMaskLength


  /**
   * Returns the chart of accounts fields.
   * This is a private because no one should really be calling this
   * outside of this class
   */
  private COAFields getCOA(String coa) throws WCServerException {
    COAFields fields = (COAFields)coa_.get(coa);
    if (fields == null) {
      throw new WCServerException(coa, 5100);
    }

    return fields;
  }


  /**
   * This is a container class for the chart of accounts fields.
   */
  public class COAFields {
    /**
     * labels_ and lengths_ are parallel, with one entry per field in table order. totalLen_ is the
     * sum of the lengths.
     */
    int[]     lengths_;
    String[]  labels_;
    int       totalLen_;

    public COAFields(String[] labels, int[] lengths) {
      labels_ = labels;
      lengths_ = lengths;

      // Total up the lengths
			for (int i = 0; i < lengths_.length; i++) {
        totalLen_ += lengths[i];
      }
    }

    /**
     * Returns the number of fields in this chart of accounts.
     */
    public int count() {
      return lengths_.length;
    }

    /**
     * The length of each field in the COA.
     */
    public int[] getLengths() {
      // This returns the stored array itself, and changing it does not update totalLen_.
      return lengths_;
    }

    /**
     * The labels associated with the COA fields.
     */
    public String[] getLabels() {
      return labels_;
    }

    /**
     * The total length of all the fields in this COA.
     */
    public int getTotalLength() {
      return totalLen_;
    }
  }  // end of COAFields
}
