package exs.serv;

/**
 * Interface that defines the unique behavior of creating
 * various different mail formats.
 */
public interface WCMailFormat {
    /**
     * Call mail formatter to add encoded file to 
     * mail note.
     */
    boolean sendAttachment(WCMailAttachment attach); 
}
