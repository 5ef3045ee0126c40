/*
 * Implements the cipher interface as a pass-through stub: init and crypt do nothing, so crypt
 * leaves the destination buffer untouched. The block helpers treat any length as already aligned,
 * and getCipher reports 0.
 */
package exc.enc.CLNone;

import exc.enc.WCCipher;

/**
 * class:   WCCL<br>
 * purpose: Cipher Library None (stub)
 */
public class WCCL implements WCCipher
{
//-----------------------------------------------------------------------------
public WCCL(){}
//-----------------------------------------------------------------------------
public int getCipher()
{
  return 0;
}
//-----------------------------------------------------------------------------
public void init(boolean fEncrypt, byte[] Key) throws Exception
{}
//-----------------------------------------------------------------------------
public void crypt(byte[] SrcBuf, int inx, int len
                  , byte[] DestBuf, int outx)
{}
//-----------------------------------------------------------------------------
public boolean fulfillDataCriteria(int len)
{
  // Any length is accepted because no block size constrains the data.
  return true;
}
//-----------------------------------------------------------------------------
public int getValidBytesInLastBlock(int len)
{
  return 0;
}
//-----------------------------------------------------------------------------
public int getNextFullBlock(int len)
{
  // With no block size a length is its own full block, so 13 stays 13 here and in
  // getPreviousFullBlock.
  return len;
}
//-----------------------------------------------------------------------------
public int getPreviousFullBlock(int len)
{
  return len;
}
//-----------------------------------------------------------------------------
}
