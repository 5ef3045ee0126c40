package exc.com;

/**
   Interface for objects that can be buffered to and from WCBufferedStreams.
*/
public interface WCObjectStream
{

   /**
      Initializes the receiver object from data buffered in
      the in_bufferedStream object.
      @param in_bufferedStream The WCBufferedStream containing the
             buffered object data.
      */
   void fromStream(WCBufferedStream in_bufferedStream) throws WCBufferException;

   /**
      Returns a new WCBufferedStream containing the
      byte stream representation of the receiver object.
      @return WCBufferedStream object containing the buffered
              version of the receiver.
      */
   WCBufferedStream toStream();

}
