package exc.client;

import exc.com.GRow;

/** Interface for users to implement as a notification callback. */
public interface GNotifyInt
{
  /** Notification category code for errors. */
  public static final int ERROR = 0;
  
  /** Notification category code for broadcast messages. */
  public static final int BROADCAST = 1;
  
  /**
   * User implements this method to receive notifications.
   *
   * @param category Notification category.
   * @param notification Notification information.
   */
  public void notify(int category, GRow notification);
}
