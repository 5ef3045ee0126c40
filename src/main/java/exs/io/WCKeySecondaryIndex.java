package exs.io;

import exs.util.WCForEach;
import exs.util.WCLinkedList;

import java.io.IOException;
import java.util.Enumeration;

/**
 * This class presents the implementation of a secondary index.
 * The index is kept in memory only. There is no guarantee of
 * uniqueness within a secondary index, so entries are matched
 * by key and by the file offset of the record.
 *
 * Exception Conditions
 * --------------------
 * 1. In WCKeySecondaryIndex.check() method when the
 *    length of data passed to this method is <
 *    the key offset plus the key length (code 1058).
 *
 * 2. In WCKeySecondaryIndex.delete() method when no entry
 *    matches the key and offset of the record (code 1051).
 */
public class WCKeySecondaryIndex implements WCKeyIndex, WCForEach {
    private static final boolean debug = false;
    private static final boolean DELETE = true;
    private static final boolean SEARCH = false;

    private String keyFileName_;
    private String idxName_;
    private int keyOffset_;
    private int keyLength_;
    private int findCount_;
    private int maxListSize_;
    private boolean forEachMode_;
    private boolean fDeleted_;
    private WCVirtualTree idxTree_;
    private char[] searchKey_;
    private int fileOffset_;
    private WCLinkedList findMultList_;


    /**
     * Nothing is written to disk. keyFileName_ is only kept.
     */
    WCKeySecondaryIndex(String keyFileName, WCKeyIndexDef keyDef) throws WCIOException  {
        keyFileName_ = keyFileName;
        idxName_ = keyDef.getName();
        keyOffset_ = keyDef.getKeyOffset();
        keyLength_ = keyDef.getKeyLength();
        idxTree_ =  new WCVirtualTree(keyOffset_, keyLength_);
    }


    public String getName() {
        return idxName_;
    }


    /**
     * The key is read from the start of data, not from keyOffset_ as in add and delete. There is
     * no length check.
     */
    public WCKeyItem find(byte[] data) throws WCIOException {
        WCKeyItem keyItem = idxTree_.find(
            WCKeyItem.getTreeKey(data,0,keyLength_));
        return keyItem;
    }


    public final void check(byte[] data) throws WCIOException {
        if (data.length < (keyOffset_ + keyLength_)) {
            throw new WCIOException("check", 1058);
        }
    }


    /**
     * synchronized because the scan state in the fields below is shared with forEach. Throws 1051
     * unless a node matches both the key and the file offset.
     */
    public synchronized void delete(WCDataBlock dataBlock) throws WCIOException {
        fDeleted_ = false;
        forEachMode_ = DELETE;
        fileOffset_ = dataBlock.getPosition();
        searchKey_ = WCKeyItem.getTreeKey(dataBlock.getData(), keyOffset_, keyLength_);
        idxTree_.iterateSeq(this, searchKey_);
        if (!fDeleted_) {
            throw new WCIOException(new String(searchKey_), 1051);
        }
    }


    /**
     * The whole array becomes the search key. At most maxListSize items are returned, and 0 gives
     * an empty list. Each call returns a new list.
     */
    public synchronized WCLinkedList findMult(byte[] key, int maxListSize) {
        forEachMode_ = SEARCH;
        findMultList_ = new WCLinkedList();
        searchKey_ = WCKeyItem.getTreeKey(key,0,key.length);
        maxListSize_ = maxListSize;
        findCount_ = 0;
        idxTree_.iterateSeq(this, searchKey_);
        return findMultList_;
    }


    /**
     * Callback for a 'forEach' scan of the tree. In SEARCH mode,
     * a new WCKeyItem is built for each matching node and appended
     * to the result list until the maximum list size is reached.
     * In DELETE mode, the node whose file offset matches is removed,
     * the deletion flag is set and the scan stops.
     *
     * @param node iteration node in the WCVirtualTree
     * @return true to continue the scan
     */
    public boolean forEach(int node) {
        boolean keepGoing;
        keepGoing = false;

        // A node whose key differs ends the scan, so only the run of equal keys reached from
        // searchKey_ is visited.
        if (idxTree_.isEqualTo(searchKey_, node)) {
            if (forEachMode_ == SEARCH) {
                // Once the limit is reached the scan stops without adding the node.
                if (findCount_ < maxListSize_) {
                    //SEARCH mode: collect every matching entry into the output list
                    findMultList_.insertLast(new WCKeyItem(idxTree_.getValue(node),
                        idxTree_.getIndexNum(node), idxTree_.getOffset(node),
                        idxTree_.getPage(node)));
                    findCount_++;
                    keepGoing = true;
                }
                else {
                    keepGoing = false;
                }
            }
            else {

                // Duplicate keys are told apart by file offset. A node with the same key but
                // another offset is passed over.
                if (fileOffset_ == idxTree_.getOffset(node)) {
                    // Exactly one node is removed, and then the scan stops.
                    idxTree_.removeItem(searchKey_, node);
                    fDeleted_ = true;
                    keepGoing = false;
                }
                else {
                    keepGoing = true;
                }
            }
        }
        else {
            keepGoing = false;
        }

        return keepGoing;
    }

    /**
     * The Object form is not used for this tree and always stops the scan.
     */
    public boolean forEach(Object obj) {
        return false;
    }


    /**
     * Nothing to load, because entries exist only in memory and are filled by add.
     */
    public void load(WCKeyFile keyFile) {
    }


    public boolean isPrimary() {
        return idxName_.equals("primary");
    }


    public void add(WCDataBlock dataBlock) throws WCIOException {
        // The key index is 0 because there are no index-file rows to point to.
        idxTree_.addItem(WCKeyItem.getTreeKey(dataBlock.getData(), keyOffset_, keyLength_),
            0, dataBlock.getPosition());
    }


    public void print() {
        Enumeration list;
        list = idxTree_.elements();
        while(list.hasMoreElements()) {
            WCKeyItem key = (WCKeyItem) list.nextElement();
        }
    }


    public void output(String msg) {
        System.out.println(Thread.currentThread() + " " +  msg);
    }



    public static void main(String[] args) throws IOException {



    }



}
