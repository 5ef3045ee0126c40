package exs.serv;

import exs.io.WCFile;
import exs.io.WCIOException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Creates and manages sequence objects. This class provides functions that
 * create and hold WCSequence objects. The most important function of this
 * class is to ensure that the maximum sequence number for a
 * given sequence object is consistent.
 * @see WCSequence
 * @see WCSequenceOnDB
 * @see WCSequenceOnFile
 */
public class WCSequenceFactory
{
  private static final String SEQ_PATH = "seq";
  private static String seqPath_ = "";

// Contains sequence objects.
  private static Hashtable factoryHash_ = new Hashtable();

  public static void init()
    throws WCSequenceException
  {
    if(!WC.isDBConfig())
    {
      seqPath_ = WC.getServicePath(SEQ_PATH);
      try
      {
        WCFile.makeDir(seqPath_);
      }
      catch(WCIOException e)
      {
        throw new WCSequenceException("WCSequence "
          + e.getMessage(), e.getResultCode());
      }
    }
  }

/**
 * Create a sequence object.
 * @param seqName Name of the sequence, e.g., "PUR0001".
 * @param maxSeq Maximum sequence.
 * @return A WCSequence object.
 * @exception WCSequenceException
 */
  public static WCSequence create(String seqName, int maxSeq)
    throws WCSequenceException
  {
    return create(seqName, 0, maxSeq);
  }

/**
 * Create a sequence object.
 * @param seqName Name of the sequence, e.g., "PUR0001".
 * @param minSeq Minimum sequence.
 * @param maxSeq Maximum sequence.
 * @return A WCSequence object.
 * @exception WCSequenceException
 */
  public static WCSequence create(String seqName, int minSeq, int maxSeq)
    throws WCSequenceException
  {
// Check if this sequence has already been instantiated.
    WCSequence sequence = null;
    synchronized(factoryHash_)
    {
      sequence = (WCSequence)factoryHash_.get(seqName);
      if(sequence != null)
      {
// If so, check if the maximum is valid.
        if(sequence.getMaxSeq() != maxSeq)
        {
          throw new WCSequenceException("Invalid max seq.");
        }
      }
      else
      {
        if(!WC.isDBConfig())
        {
          sequence = new WCSequenceOnFile(seqName, minSeq, maxSeq);
        }
        else
        {
          sequence = new WCSequenceOnDB(seqName, minSeq, maxSeq);
        }
        factoryHash_.put(seqName, sequence);
      }
    }
    return sequence;
  }

// Closes all sequence objects.
  protected static void shutdown()
  {
    Enumeration enumeration = factoryHash_.elements();
    while(enumeration.hasMoreElements())
    {
      WCSequence seq = (WCSequence)enumeration.nextElement();
      try
      {
        seq.close();
      }
      catch(WCSequenceException e)
      {
        WCLogger.errorLog("WCSequenceFactory shutdown:"
          + e.getMessage());
      }
    }
  }

  protected static String getSeqPath()
  {
    return seqPath_;
  }

}
