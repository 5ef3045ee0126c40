/*
 * Declares mouseCheck, the one method its implementers must provide.
 */
package exc.gx;

interface GXTipInt {
	void mouseCheck();
}
