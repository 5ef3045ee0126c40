/*
 * Lets callers ask whether a directory member entry is on HR.
 */
package exs.serv;

import exs.dir.WCDirEntry;

public interface WCPrepareForValidateHR
{
	public boolean isOnHR( WCDirEntry memberEntry )
		throws WCServerException;
}
