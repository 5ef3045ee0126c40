package exs.event;

/**
 * Interface class for WCEvent Tasks, compliant with exs.event contract.
 * A task implements this interface to do cleanup after it has been run.
 */
public interface WCEventIntCleanup
{
  /**
   * Declares no checked exceptions, so it cannot throw WCEventException.
   */
  public void cleanup();
}
