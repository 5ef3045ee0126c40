package exc.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding with the standard alphabet and '=' padding, without
 * line breaks.  Decoding skips white space.
 */
public class WCBase64
{
  
  private WCBase64()
  {
  }
  
  
  /** Encode bytes. */
  public static byte[] encode(byte[] data)
  {
    return Base64.getEncoder().encode(data);
  }
  
  
  /** Encode the bytes of text. */
  public static byte[] encode(String text)
  {
    return encode(text.getBytes());
  }
  
  
  /** Decode text. */
  public static byte[] decode(String text) throws WCBase64Exception
  {
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (!Character.isWhitespace(c))
        sb.append(c);
    }
    try
    {
      return Base64.getDecoder().decode(sb.toString());
    }
    catch (IllegalArgumentException e)
    {
      throw new WCBase64Exception("Invalid base64 data: " + e.getMessage());
    }
  }
  
  
  /** Decode text given as bytes. */
  public static byte[] decode(byte[] data) throws WCBase64Exception
  {
    return decode(new String(data, StandardCharsets.ISO_8859_1));
  }
  
}
