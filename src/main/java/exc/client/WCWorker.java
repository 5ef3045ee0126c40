package exc.client;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;

/**
 * A worker on a form's route: user id, routing role and the directory
 * details (name, employee number, queue id, email).  Two workers are
 * equal when their user ids match, ignoring case.
 */
public class WCWorker implements WCObjectStream
{
  private String userId_ = "";
  private int role_ = 0;
  private String firstName_ = "";
  private String middleInitial_ = "";
  private String lastName_ = "";
  private String empNo_ = "";
  private String uid_ = "";
  private String emailAddress_ = "";
  
  
  /** Initialize an empty worker. */
  public WCWorker()
  {
  }
  
  
  /** Initialize a worker with a user id and role. */
  public WCWorker(String userId, int role)
  {
    userId_ = text(userId);
    role_ = role;
  }
  
  
  /** Initialize a worker with all its details. */
  public WCWorker(String userId, int role, String firstName, String middleInitial, String lastName,
    String empNo, String uid, String emailAddress)
  {
    this(userId, role);
    firstName_ = text(firstName);
    middleInitial_ = text(middleInitial);
    lastName_ = text(lastName);
    empNo_ = text(empNo);
    uid_ = text(uid);
    emailAddress_ = text(emailAddress);
  }
  
  
  /** Initialize a worker from a stream, reading exactly the bytes toStream wrote. */
  public WCWorker(WCBufferedStream stream) throws WCBufferException
  {
    fromStream(stream);
  }
  
  
  private static String text(String s)
  {
    return (s == null) ? "" : s;
  }
  
  
  public String getUserId()
  {
    return userId_;
  }
  
  
  public int getRole()
  {
    return role_;
  }
  
  
  public String getFirstName()
  {
    return firstName_;
  }
  
  
  public void setFirstName(String firstName)
  {
    firstName_ = text(firstName);
  }
  
  
  public String getMiddleInitial()
  {
    return middleInitial_;
  }
  
  
  public void setMiddleInitial(String middleInitial)
  {
    middleInitial_ = text(middleInitial);
  }
  
  
  public String getLastName()
  {
    return lastName_;
  }
  
  
  public void setLastName(String lastName)
  {
    lastName_ = text(lastName);
  }
  
  
  public String getEmpNo()
  {
    return empNo_;
  }
  
  
  public void setEmpNo(String empNo)
  {
    empNo_ = text(empNo);
  }
  
  
  /** Get the queue id. */
  public String getUID()
  {
    return uid_;
  }
  
  
  public void setUID(String uid)
  {
    uid_ = text(uid);
  }
  
  
  public String getEmailAddress()
  {
    return emailAddress_;
  }
  
  
  public void setEmailAddress(String emailAddress)
  {
    emailAddress_ = text(emailAddress);
  }
  
  
  /** Get "first middle last". */
  public String getFullName()
  {
    return firstName_ + ' ' + middleInitial_ + ' ' + lastName_;
  }
  
  
  /** True when the directory details are filled in (the queue id is known). */
  public boolean isResolved()
  {
    return uid_.length() > 0;
  }
  
  
  /** Workers are equal when their user ids match, ignoring case. */
  public boolean equals(Object o)
  {
    return (o instanceof WCWorker) && userId_.equalsIgnoreCase(((WCWorker)o).userId_);
  }
  
  
  public int hashCode()
  {
    return userId_.toUpperCase().hashCode();
  }
  
  
  public void fromStream(WCBufferedStream stream) throws WCBufferException
  {
    stream.unbufferClassName();
    userId_ = stream.unbufferString();
    role_ = stream.unbufferInt();
    firstName_ = stream.unbufferString();
    middleInitial_ = stream.unbufferString();
    lastName_ = stream.unbufferString();
    empNo_ = stream.unbufferString();
    uid_ = stream.unbufferString();
    emailAddress_ = stream.unbufferString();
  }
  
  
  public WCBufferedStream toStream()
  {
    WCBufferedStream stream = new WCBufferedStream(128);
    stream.bufferClassName(this);
    stream.bufferString(userId_);
    stream.bufferInt(role_);
    stream.bufferString(firstName_);
    stream.bufferString(middleInitial_);
    stream.bufferString(lastName_);
    stream.bufferString(empNo_);
    stream.bufferString(uid_);
    stream.bufferString(emailAddress_);
    return stream;
  }
  
}
