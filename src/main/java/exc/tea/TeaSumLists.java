/*
 * GPanel subclass with a setList method that takes a GVector.
 */
package exc.tea;

import exc.com.GVector;
import exc.gx.GPanel;


public class TeaSumLists
    extends GPanel
{
    public void setList(GVector list) {
    }
}
