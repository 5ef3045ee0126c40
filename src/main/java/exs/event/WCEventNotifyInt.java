package exs.event;

/**
 * Interface class for WCEvent Tasks, compliant with exs.event contract
 *
 */
public interface WCEventNotifyInt
{
   /**
    * Execute a task after an event notification
    *
    * @param message the notification message
    * @param code the notification code
    * @param params the notification parameters
    */
   public void notify(String message, int code, String params);
}
