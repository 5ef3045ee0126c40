/*
 * Keeps a bounded list of recent file names, oldest first and newest last, with a dirty flag so
 * that save writes only after a change. The list is stored as a GRow of text fields and can be
 * shown as an AWT menu.
 */
package exc.xml;

import exc.com.GRow;

import java.awt.Menu;
import java.awt.MenuItem;
import java.util.Iterator;
import java.util.LinkedList;

public class MRUList {
    private static final String DEFAULT_FILENAME = "MRU.pro";

    private LinkedList lMRU;
    private int maxSize;
    /**
     * Starts true, so saving a fresh list does nothing until add or clear marks it changed.
     */
    private boolean isSaved = true;

    public MRUList() {
        this(5);
    }

    public MRUList(int size) {
        lMRU = new LinkedList();
        setSize(size);
    }

    /**
     * A smaller size does not trim the list here; it takes effect at the next add.
     */
    public void setSize(int size) {
        maxSize = size;
    }

    public int getSize() {
        return maxSize;
    }

    /**
     * Duplicates are removed first, so a reopened name moves to the end instead of appearing
     * twice, and then the oldest names are dropped until the size fits. For example, with size 3,
     * [a,b,c] plus "b" gives [a,c,b], and then "d" gives [c,b,d].
     */
    public void add(String s) {
        //prune any duplicate entries
        String entry;
        for(Iterator i = lMRU.iterator(); i.hasNext(); ) {
            entry = (String)i.next();
            if(entry.equals(s)) {
                i.remove();
            }
        }

        //append new entry
        lMRU.addLast(s);

        //prune list
        while(lMRU.size() > getSize()) {
            lMRU.removeFirst();
        }

        isSaved = false;
    }

    public void clear() {
        lMRU.clear();
        isSaved = false;
    }

    public void save() {
        save(DEFAULT_FILENAME);
    }

    public Iterator iterator() {
        return lMRU.iterator();
    }

    public void save(String filename) {
        if(isSaved) return;

        GRow grMRU = new GRow();
        for(Iterator i = lMRU.iterator(); i.hasNext(); ) {
            grMRU.addText((String)i.next());
        }
        grMRU.saveFile(filename);
        isSaved = true;
    }

    public void load() {
        load(DEFAULT_FILENAME);
    }

    /**
     * Loaded names are appended to the current contents without pruning to maxSize; a null row
     * from loadFile clears the list instead.
     */
    public void load(String filename) {
        GRow grMRU = GRow.loadFile(filename);
        if(grMRU == null) {
            clear();
            return;
        }
        for(int i = 0; i < grMRU.count(); i++) {
            lMRU.add(grMRU.getText(i));
        }
        isSaved = true;
    }

    /**
     * Menu items follow list order, oldest first; an empty list shows a single disabled
     * placeholder.
     */
    public void rebuildMenu(Menu m) {
        m.removeAll();
        for(Iterator i = lMRU.iterator(); i.hasNext(); ) {
            m.add((String)i.next());
        }
        if(m.getItemCount() == 0) {
            MenuItem mi = new MenuItem("(no recent files)");
            mi.setEnabled(false);
            m.add(mi);
        }
    }
}
