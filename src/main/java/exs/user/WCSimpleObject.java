/*
 * Keeps a record's fields as text in a table keyed by lower-cased attribute name, filled from a
 * result row whose columns line up by position with the map's select columns.
 */
package exs.user;

import exc.com.GRow;
import exc.com.WCDate;

import java.util.Hashtable;

public class WCSimpleObject 
{
  protected Hashtable attributes_ = new Hashtable();


  	// ****************************************************************
	// ******************** *BEGIN PUBLIC INTERFACE* ********************
	// ****************************************************************
  
	public String getValue(String attribute) 
	{
		// Lower-casing here and in fromGRow makes lookups case-insensitive, so "EMPNO" finds
		// "empno"; a missing attribute reads as "".
		String value = (String) attributes_.get(attribute.toLowerCase());
		if (value == null)
		{
      value = "";
    }
		return value;
	}
  
	// ****************************************************************
	// ********************* *END PUBLIC INTERFACE* *******************
	// ****************************************************************

	// Date fields are stored as formatted text, all others as their text value.
	protected void fromGRow(GRow row, WCSimpleObjectMap map)
	{ 
    String[] names = map.getSelectColumns();
    for (int i = 0; i < names.length; i++)
    {
			String value;
      if (row.field(i) != null && row.field(i).getType() == 3)
      {
  			value = WCDate.format(row.getDate(i), 0, '\0');
      }
      else
      {
        value = row.getText(i);
      }
			// A later column whose lower-cased name equals an earlier one overwrites it.
			attributes_.put(names[i].toLowerCase(), value);
		}
	}
}
