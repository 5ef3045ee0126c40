package netscape.security;

/**
 * Stand-in for the Netscape browser's security API (netscape.security), which cannot be had.
 * enablePrivilege does nothing: a modern JVM has no such privilege manager.
 */
public class PrivilegeManager
{
	public static void enablePrivilege(String s)
	{
	}
}
