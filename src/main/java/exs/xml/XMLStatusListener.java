package exs.xml;

import java.io.IOException;

/**
<p>Interface: XMLStatusListener</p>
<p>Description: Interface defintion for a class capable of accepting status notifications during XML processing.</p>

@see XMLStatusWriter
*/
public interface XMLStatusListener {
  /** handle a status message coming from a status writer. */
  public void printStatusMessage(String message) throws IOException;
} // XMLStatusListener
