package exc.client;

/** A named value carried by a proclet request or response. */
public class WCNameValue
{
  private String name_;
  private Object value_;
  
  
  /** Initialize the pair.
   * @param name Value name.
   * @param value The value.
   */
  public WCNameValue(String name, Object value)
  {
    name_ = name;
    value_ = value;
  }
  
  
  /** Get the name. */
  public String getName()
  {
    return name_;
  }
  
  
  /** Get the value. */
  public Object getValue()
  {
    return value_;
  }
  
}
