package exs.serv;

public class WCVersion {

	/**
	 * Not final, so callers read it at run time instead of inlining it.
	 */
	public static String VERSION = "EXSG1.4-551"; // Version number of this release
}
