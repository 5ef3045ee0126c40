package exc.gx;

import exc.com.GUtil;
import exc.com.GVector;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuBar;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A screen of items. A panel is itself an item: it can be added to another panel, and it shows
 * on its own canvas (GXPanelCanvas), created on the first show. The life cycle is onStart (once,
 * on the first show), onOpen (every show) and onClose (a veto). Messages from the items arrive
 * in onChange.
 */
public class GPanel extends GXItem
{
	/** Data codes of a yes/no answer (GUtil.YES and GUtil.NO). */
	public static final String YES = "Y";
	public static final String NO = "N";
	/** Localized labels, also used as close codes; filled by setVars. */
	public static String OK, CANCEL, CLOSE, DELETE, ENTER, UPDATE, ADD, REQUIRED, REJECT, OMP, PRQ;
	/** The natural frame panel height and the frame's extra height. */
	public static int CYMAX = 450;
	public static int CYDELTA = 30;
	/** The mouse position over the panel under the mouse, in its canvas coordinates. */
	public static Point mouseCurrent_ = new Point(-1, -1);

	public GXItem focusItem_ = null;
	/** The panel that popped this one (set by GXPop): a popped panel's getGPanel(). */
	GPanel popParent_ = null;
	public GXCList list_ = new GXCList();	// the combos' shared drop-down (used on top panels)
	public int layoutCount_ = 0;
	public GXTextField input_ = null;

	GXPanelCanvas canvas_ = null;
	private GVector items_ = new GVector();
	private GXTipster tipster_ = new GXTipster();
	private boolean started_ = false;
	private boolean reg_ = false;
	private String close_ = "";
	private Object closeArg_ = Boolean.FALSE;
	private GXItem default_ = null;
	private boolean freeze_ = false;
	private boolean prompt_ = true;
	private boolean popClose_ = true;
	private boolean captureKeys_ = false;
	private char key_ = 0;
	private String title_ = null;
	private Object saveValue_ = null;

	/**
	 * A panel with one instance: it registers with G under its class name.
	 */
	public GPanel()
	{
		this(true);
	}

	/**
	 * @param fRegister false for panels with several instances.
	 */
	public GPanel(boolean fRegister)
	{
		super(G.ITEM_PANEL);
		setResize(3);
		setTabable(false);
		reg_ = fRegister;
		if (fRegister) G.registerObject(this);
	}

	/**
	 * Loads the localized labels. OK and CANCEL equal GMessage's button texts.
	 */
	public static void setVars()
	{
		OK = G.gs_q("OKX", "Ok");
		CANCEL = G.gs_q("CAN", "Cancel");
		CLOSE = GUtil.CLOSE != null ? GUtil.CLOSE : G.gs_q("CLO", "Close");
		DELETE = G.gs_q("DEL", "Delete");
		ENTER = G.gs_q("ENT", "Enter");
		UPDATE = G.gs_q("UPD", "Update");
		ADD = G.gs_q("ADD", "Add");
		REQUIRED = G.gs_q("REQ", "Required");
		REJECT = GUtil.REJTXT != null ? GUtil.REJTXT : G.gs_q("REJ", "Reject");
		OMP = G.gs_q("OMP");
		PRQ = G.gs_q("PRQ");
	}

	// LIFE CYCLE //////////////////////////////////////////////////////////////////////
	/**
	 * Runs once, on the first show, when the canvas can give a Graphics.
	 */
	public void onStart()
	{
	}

	/**
	 * Runs on every show.
	 */
	public boolean onOpen()
	{
		return true;
	}

	/**
	 * Shows the panel: onStart if needed, then onOpen, then the focus goes to the first item (of
	 * a top panel; a panel added to another one gets the focus when the parent gives it).
	 */
	public void onOpenP()
	{
		createPanel();
		if (!started_)
		{
			onStart();
			started_ = true;
		}
		onOpen();
		if (title_ != null) setTitle(title_);
		if (!isChild())
		{
			if (focusItem_ == null || !(focusItem_.isTabable() || focusItem_ instanceof GPanel)) setCursorFirst();
			else switchFocus(focusItem_);
		}
		repaint();
	}

	public boolean isStarted()
	{
		return started_;
	}

	/**
	 * A veto: false keeps the panel open. code is the close code, a String or a Boolean.
	 */
	public boolean onClose(Object code)
	{
		return true;
	}

	/**
	 * Asks onClose without closing.
	 */
	public boolean sendonClose()
	{
		return onClose(closeArg_);
	}

	public boolean sendonClose(Object o)
	{
		closeArg_ = o;
		boolean rc = sendonClose();
		closeArg_ = Boolean.FALSE;
		return rc;
	}

	/**
	 * Closes a popped panel (or the pop a child panel sits in) with code, if onClose agrees; a
	 * framed panel closes its frame.
	 */
	public void close(String code)
	{
		for (GPanel p = this; p != null; p = p.thePan_)
			if (GXPop.closePop(p, code)) return;
		if (!isChild()) closeFrame();
	}

	/**
	 * A pop closes without the OK result; a frame closes without asking onClose.
	 */
	public void close()
	{
		close(CANCEL);
	}

	/**
	 * Disposes the frame holding the panel (a child's too) without asking onClose.
	 */
	public void closeFrame()
	{
		Window w = getPanel() == null ? null : G.getWindow(getPanel());
		if (w instanceof Frame) w.dispose();
	}

	/**
	 * The close code of the last panel popped from this one.
	 */
	public String getClose()
	{
		return close_;
	}

	public void setClose(String code)
	{
		close_ = code;
	}

	/**
	 * False: the user cannot close the dialog from its window.
	 */
	public void setPopClose(boolean b)
	{
		popClose_ = b;
	}

	public boolean getPopClose()
	{
		return popClose_;
	}

	/**
	 * Releases the items; G.clearObjects calls it before dropping the panel.
	 */
	protected void freeRes()
	{
		removeAll(true);
	}

	// CANVAS //////////////////////////////////////////////////////////////////////////
	/**
	 * The canvas; null until the panel is first shown.
	 */
	public Panel getPanel()
	{
		return canvas_;
	}

	/**
	 * The canvas, created on first need.
	 */
	public Panel createPanel()
	{
		if (canvas_ == null)
		{
			new GXPanelCanvas(this);
			// A registered panel that G.clearObjects dropped before its first show (FeList clears
			// FeForms in its constructor) registers again.
			if (reg_ && G.getObject(getClass().getName()) == null) G.registerObject(this);
		}
		return canvas_;
	}

	/**
	 * The canvas of the outermost panel, which holds the shared drop-down list.
	 */
	public Panel getTopPanel()
	{
		GPanel p = this;
		while (p.thePan_ != null) p = p.thePan_;
		return p.getPanel();
	}

	public GPanel getGPanel()
	{
		return thePan_ != null ? thePan_ : popParent_;
	}

	public boolean isChild()
	{
		return thePan_ != null;
	}

	public boolean isPop()
	{
		Panel p = getTopPanel();
		return p != null && G.getWindow(p) instanceof Dialog;
	}

	/**
	 * Added to another panel: the canvas goes on the parent's canvas.
	 */
	public void itemAdded(GPanel p)
	{
		super.itemAdded(p);
		createPanel();
		canvas_.setVisible(false);
		p.createPanel().add(canvas_);
		canvas_.setBounds(x, y, cx, cy);
		canvas_.setVisible(visible_ && started_);
	}

	public void setSize(int cx, int cy)
	{
		this.cx = cx;
		this.cy = cy;
		saveOrig();
		if (canvas_ != null && isChild()) canvas_.setSize(cx, cy);
	}

	public void setBounds(int x, int y, int cx, int cy)
	{
		super.setBounds(x, y, cx, cy);
		if (canvas_ != null && isChild()) canvas_.setSize(cx, cy);
	}

	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
		if (canvas_ != null && isChild()) canvas_.setLocation(x, y);
	}

	public void setVisible(boolean b)
	{
		visible_ = b;
		if (canvas_ != null) canvas_.setVisible(b && (started_ || !isChild()));
		if (!b && gotFocus_ && thePan_ != null) thePan_.switchFocus(null);
	}

	/** A child panel shows only once showPanel has started it. */
	public boolean isVisible()
	{
		return visible_ && (started_ || !isChild());
	}

	/**
	 * Shows (and opens) or hides a panel added to this one.
	 */
	public void showPanel(GPanel p, boolean b)
	{
		if (b)
		{
			p.visible_ = true;
			p.onOpenP();
			p.canvas_.setVisible(true);
		}
		else p.setVisible(false);
	}

	/**
	 * Brings a panel added to this one in front of the other components.
	 */
	public void toFront(GPanel p)
	{
		if (p.canvas_ != null && canvas_ != null)
		{
			canvas_.remove(p.canvas_);
			canvas_.add(p.canvas_, 0);
		}
	}

	public void setTitle(String s)
	{
		title_ = s;
		Window w = getPanel() == null ? null : G.getWindow(getPanel());
		if (w instanceof Frame) ((Frame) w).setTitle(s);
		else if (w instanceof Dialog) ((Dialog) w).setTitle(s);
	}

	public void setBackground(Color c)
	{
		backColor_ = c;
		if (canvas_ != null) canvas_.setBackground(c);
		repaint();
	}

	public Color getBackground()
	{
		return backColor_ != null ? backColor_ : G.COLOR_PANEL_BACKGROUND;
	}

	public void setBorder(Color c)
	{
		colorBorder_ = c;
		repaint();
	}

	/**
	 * Draws the panel's own background parts, before the items.
	 */
	public void drawIt(Graphics g, boolean fFocus)
	{
		if (colorBorder_ != null)
		{
			g.setColor(colorBorder_);
			g.drawRect(0, 0, cx - 1, cy - 1);
		}
	}

	public void repaint()
	{
		if (canvas_ != null) canvas_.repaint();
	}

	public void repaint(int x, int y, int cx, int cy)
	{
		if (canvas_ != null) canvas_.repaint(x, y, cx, cy);
	}

	/**
	 * A Graphics of the canvas with the panel font, for measuring.
	 */
	public Graphics getGraphicsSpace()
	{
		Graphics g = createPanel().getGraphics();
		if (g != null && font_ != null) g.setFont(font_);
		return g;
	}

	public int stringWidth(GXItem it, String s)
	{
		return G.getFontMetrics(it).stringWidth(s);
	}

	// LAYOUT //////////////////////////////////////////////////////////////////////////
	public void add(int x, int y, GXItem it)
	{
		add(x, y, 0, 0, it);
	}

	/**
	 * Places the item; a size of 0 lets the item size itself, a negative position hides it.
	 */
	public void add(int x, int y, int cx, int cy, GXItem it)
	{
		insert(x, y, cx, cy, it, items_.size());
	}

	public void insert(int x, int y, int cx, int cy, GXItem it, int index)
	{
		it.thePan_ = this;
		it.setBounds(x, y, cx, cy);
		it.saveOrig();
		items_.insertElementAt(it, Math.min(index, items_.size()));
		it.itemAdded(this);
		it.saveOrig();
		repaint();
	}

	/**
	 * Adds an item without a position, such as a button group.
	 */
	public void add(GXItem it)
	{
		add(0, 0, 0, 0, it);
	}

	/**
	 * Adds again items that were placed before and taken off with removeAll(false); null adds
	 * nothing (an expense handler may leave its middle blocks unset).
	 */
	public void add(GVector v)
	{
		if (v == null) return;
		for (int i = 0; i < v.size(); i++) attach((GXItem) v.elementAt(i));
		repaint();
	}

	private void attach(GXItem it)
	{
		it.thePan_ = this;
		items_.addElement(it);
		it.setPeerVisible(it.visible_);
		if (it instanceof GPanel && ((GPanel) it).canvas_ != null)
			((GPanel) it).canvas_.setVisible(it.visible_ && ((GPanel) it).started_);
	}

	private void detach(GXItem it, boolean fFree)
	{
		if (it == focusItem_)
		{
			it.setFocus(false);
			focusItem_ = null;
		}
		if (it == default_) default_ = null;
		it.hideControls();
		it.setPeerVisible(false);
		if (it instanceof GPanel && ((GPanel) it).canvas_ != null)
		{
			((GPanel) it).canvas_.setVisible(false);
			if (fFree) canvas_.remove(((GPanel) it).canvas_);
		}
		if (fFree) tipster_.removeTipItem(it);
	}

	public void remove(GXItem it)
	{
		if (items_.removeElement(it)) detach(it, true);
		if (it.label_ != null && items_.removeElement(it.label_)) it.label_.thePan_ = null;
		repaint();
	}

	public void removeAll()
	{
		removeAll(true);
	}

	/**
	 * false takes the items off the panel but keeps them ready for add(GVector) or setItems, and
	 * keeps the focus and the default button where they are: a caller that leaves an item out takes
	 * its focus off first (focusOff, as TccExpense.delete does).
	 */
	public void removeAll(boolean fFree)
	{
		GXItem f = focusItem_, d = default_;
		if (!fFree) focusItem_ = null;
		for (int i = items_.size() - 1; i >= 0; i--) detach((GXItem) items_.elementAt(i), fFree);
		if (!fFree)
		{
			focusItem_ = f;
			default_ = d;
		}
		items_ = new GVector();
		repaint();
	}

	/**
	 * The items in tab order (the live list).
	 */
	public GVector getItems()
	{
		return items_;
	}

	public void setItems(GVector v)
	{
		for (int i = items_.size() - 1; i >= 0; i--)
		{
			GXItem it = (GXItem) items_.elementAt(i);
			if (!v.contains(it)) detach(it, false);
		}
		items_ = new GVector();
		add(v);
	}

	public int findItem(GXItem it)
	{
		return items_.indexOf(it);
	}

	public int getOrigCX()
	{
		return ocx_;
	}

	public int getOrigCY()
	{
		return ocy_;
	}

	/**
	 * Takes the current size as the original size that resizing works from.
	 */
	public void saveOrigSize()
	{
		saveOrig();
	}

	/**
	 * False keeps the frame at its size.
	 */
	public boolean getResizable()
	{
		return true;
	}

	/**
	 * Sizes the panel for a parent that went from ocx,ocy to ncx,ncy, then lays out the items.
	 */
	protected void layoutItem(int ncx, int ncy, int ocx, int ocy)
	{
		super.layoutItem(ncx, ncy, ocx, ocy);
		for (int i = 0; i < items_.size(); i++)
			((GXItem) items_.elementAt(i)).layoutItem(cx, cy, ocx_, ocy_);
		// The shared input goes over the focus item again (an item laid out may have moved it,
		// as GNumCalc.setBounds does).
		if (focusItem_ != null && focusItem_.gotFocus_ && getPanel() != null)
		{
			focusItem_.moveCursorExit();
			focusItem_.resetCursorExit();
		}
		layoutCount_++;
		repaint();
	}

	// MESSAGES ////////////////////////////////////////////////////////////////////////
	/**
	 * The single message dispatch; false vetoes the change that sent it.
	 */
	public boolean onChange(int msg, Object o1, Object o2, Object o3)
	{
		return true;
	}

	public boolean onChange(int msg)
	{
		return onChange(msg, null, null, null);
	}

	/**
	 * Sends msg to onChange from a new thread, after 100 ms.
	 */
	public Thread postMessage(int msg)
	{
		return postMessage(msg, null, null, null);
	}

	public Thread postMessage(int msg, Object o1, Object o2, Object o3)
	{
		return G.postMessage(this, msg, o1, o2, o3);
	}

	/**
	 * The text of a message argument: "" for null, the text of an item, else toString.
	 */
	public static String getText(Object o)
	{
		if (o == null) return "";
		if (o instanceof GXItem) return ((GXItem) o).getText();
		return o.toString();
	}

	/**
	 * Keeps a value for undo (GNumCalc).
	 */
	public void saveValue(Object o)
	{
		saveValue_ = o;
	}

	public boolean sortList(GList l, GVector v, int index, boolean fAsc)
	{
		return sortList(v, index, fAsc);
	}

	/**
	 * Sorts a list's rows itself; false lets the list sort them.
	 */
	public boolean sortList(GVector v, int index, boolean fAsc)
	{
		return false;
	}

	/**
	 * Row colours of a list that uses this panel for its colours; null keeps the defaults.
	 */
	public Color[] getListColor(String[] text)
	{
		return null;
	}

	public void setFreeze(boolean b)
	{
		freeze_ = b;
		if (!b) repaint();
	}

	public boolean getFreeze()
	{
		return freeze_;
	}

	/**
	 * Whether combos open their list on entry.
	 */
	public void setPrompt(boolean b)
	{
		prompt_ = b;
	}

	public boolean getPrompt()
	{
		return prompt_;
	}

	/**
	 * Protects (temporarily) every item of the panel.
	 */
	public void setProtect(boolean b)
	{
		setEditableTemp(!b);
		for (int i = 0; i < items_.size(); i++)
		{
			GXItem it = (GXItem) items_.elementAt(i);
			if (it instanceof GPanel) it.setProtect(b);
			else it.setEditableTemp(!b);
		}
		repaint();
	}

	// FOCUS ///////////////////////////////////////////////////////////////////////////
	public GXItem getFocusItem()
	{
		return focusItem_;
	}

	public void setCursor(GXItem it)
	{
		setCursor(it, false);
	}

	/**
	 * Moves the focus to it. fMouse: a click, refused by items with setTabClick(false). False
	 * when the focus did not move.
	 */
	public boolean setCursor(GXItem it, boolean fMouse)
	{
		if (it == null || it == focusItem_) return it != null;
		if (fMouse && !it.isTabClick()) return false;
		if (it.thePan_ != this && it.thePan_ != null) return it.thePan_.setCursor(it, fMouse);
		GXItem old = focusItem_;
		if (old != null && !old.setFocus(false)) return false;
		if (!it.setFocus(true))
		{
			if (old != null) old.setFocus(true);
			return false;
		}
		focusItem_ = it;
		if (thePan_ != null && thePan_.focusItem_ != this && !gotFocus_) thePan_.setCursor(this, false);
		G.setPanelFocus(this);
		if (getPanel() != null)
		{
			it.moveCursorExit();
			it.resetCursorExit();
		}
		repaint();
		return true;
	}

	/**
	 * The focus goes to the item at index i, or to it.
	 */
	public void moveFocus(GXItem it, int i)
	{
		setCursor(i >= 0 && i < items_.size() ? (GXItem) items_.elementAt(i) : it, true);
	}

	/**
	 * Sets the focus again, even on the focus item (after a dialog); null takes it away.
	 */
	public void switchFocus(GXItem it)
	{
		if (it == null || it == focusItem_)
		{
			GXItem old = focusItem_;
			if (it == null && old != null)
			{
				focusItem_ = null;
				old.setFocus(false);
			}
			else if (it != null && it.setFocus(true) && getPanel() != null)
			{
				it.moveCursorExit();
				it.resetCursorExit();
			}
			repaint();
		}
		else setCursor(it);
	}

	/**
	 * Called by an item that takes the focus on its own.
	 */
	protected void setCursorIndex(GXItem it)
	{
		if (it != null) focusItem_ = it;
	}

	public void setCursorFirst()
	{
		for (int i = 0; i < items_.size(); i++)
		{
			GXItem it = (GXItem) items_.elementAt(i);
			if (isTabStop(it) && setCursor(it, false)) return;
		}
	}

	/**
	 * Tab: the focus goes to the next (or previous) tabable item; past the last item of a panel
	 * added to another one it goes on in the parent.
	 */
	protected boolean moveTab(boolean fForward)
	{
		int n = items_.size();
		int i = findItem(focusItem_);
		for (int k = 0; k < n; k++)
		{
			i = fForward ? i + 1 : (i < 0 ? n - 1 : i - 1);
			if ((i >= n || i < 0) && thePan_ != null) return thePan_.moveTab(fForward);
			i = (i + n) % n;
			GXItem it = (GXItem) items_.elementAt(i);
			if (it == focusItem_) return false;
			if (isTabStop(it) && setCursor(it, false)) return true;
		}
		return false;
	}

	/**
	 * Tabable items that are not placed off the panel (negative positions hide items).
	 */
	private boolean isTabStop(GXItem it)
	{
		return it.isTabable() && it.x + it.cx >= 0 && it.y + it.cy >= 0;
	}

	/**
	 * Focus of the panel as an item: its focus item gets or loses the focus too.
	 */
	public boolean setFocus(boolean b)
	{
		return setFocus(b, true);
	}

	public boolean setFocus(boolean b, boolean fItem)
	{
		gotFocus_ = b;
		if (b) G.setPanelFocus(this);
		if (fItem && focusItem_ != null) focusItem_.setFocus(b);
		else if (fItem && b) setCursorFirst();
		return true;
	}

	protected void resetCursorExit()
	{
		if (focusItem_ != null)
		{
			focusItem_.moveCursorExit();
			focusItem_.resetCursorExit();
		}
		else if (canvas_ != null) canvas_.requestFocus();
	}

	/**
	 * The item that the Enter key fires.
	 */
	public void setDefaultObject(GXItem it)
	{
		default_ = it;
	}

	// KEYS AND MOUSE //////////////////////////////////////////////////////////////////
	/**
	 * A key that the focus item passed on: Tab moves the focus, Enter fires the default object,
	 * Escape closes a popped panel as its Cancel, other keys go to onKey. True when handled.
	 */
	public boolean handleKeyEvent(KeyEvent e)
	{
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_ESCAPE && popClose_ && GXPop.closePop(this, CANCEL)) return true;
		if (code == KeyEvent.VK_TAB)
		{
			boolean fForward = !e.isShiftDown();
			if (focusItem_ == null || focusItem_.isTabKeyAllowed(fForward)) moveTab(fForward);
			return true;
		}
		if (code == KeyEvent.VK_ENTER && default_ != null && default_.isVisible() && default_.isEnabled())
			return default_.handleKeyEvent(e);
		return onKey(e.getKeyChar());
	}

	/**
	 * A key for the panel's own actions; true when handled.
	 */
	public boolean onKey(int key)
	{
		return false;
	}

	/**
	 * The last key pressed on the panel.
	 */
	public char getKey()
	{
		return key_;
	}

	void setKey(char c)
	{
		key_ = c;
	}

	/**
	 * True: every key goes to handleKeyEvent, not to the focus item.
	 */
	public void setCaptureKeys(boolean b)
	{
		captureKeys_ = b;
	}

	public boolean getCaptureKeys()
	{
		return captureKeys_;
	}

	/**
	 * The key listener for native components on the panel: it routes keys like the canvas.
	 */
	public KeyListener getKeyListener()
	{
		return (KeyListener) createPanel();
	}

	public MouseListener getMouseListener()
	{
		return (MouseListener) createPanel();
	}

	/**
	 * The mouse moved to x,y (canvas coordinates) over a native component.
	 */
	public void setMousePos(int x, int y)
	{
		mouseCurrent_.setLocation(x, y);
		G.setTipWatcher(this);
		G.startTip(true);
	}

	public Point getMousePosition()
	{
		return new Point(mouseCurrent_);
	}

	/**
	 * A popup trigger on a list of the panel.
	 */
	public void handlePop(MouseEvent e)
	{
	}

	// TIPS ////////////////////////////////////////////////////////////////////////////
	public GXTipster getTipster()
	{
		return tipster_;
	}

	/**
	 * A tip area: msg is sent to onChange (with obj) when the mouse rests there.
	 */
	public void addTip(int x, int y, int cx, int cy, int msg, Object obj)
	{
		tipster_.addTip(x, y, cx, cy, msg, obj);
	}

	public void removeTip(Rectangle r)
	{
		tipster_.remove(r);
	}

	public void showTipText(String s)
	{
		if (getPanel() != null)
			G.displayFly(getPanel(), mouseCurrent_.x, mouseCurrent_.y, 16, 10, s, Color.blue.darker(), false, true);
	}

	// DIALOGS /////////////////////////////////////////////////////////////////////////
	public void pop(GPanel p)
	{
		pop(p, null, -1, 0, 0);
	}

	public void pop(GPanel p, String title)
	{
		pop(p, title, -1, 0, 0);
	}

	public void pop(GPanel p, String title, int msg)
	{
		pop(p, title, msg, 0, 0);
	}

	/**
	 * Shows p as a modal dialog and returns when it closes. msg (if not -1) brings the close code
	 * to onChange; x,y place it from this panel's window (0,0 centres it).
	 */
	public void pop(GPanel p, String title, int msg, int x, int y)
	{
		G.pop(this, p, title, msg, x, y);
	}

	/**
	 * Pops p from another thread and posts msg at once (a progress message).
	 */
	public void apop(GPanel p, String title, int msg)
	{
		G.apop(this, p, title, msg, 0, 0);
	}

	public void messageBox(String title, String text, int style, int msg)
	{
		messageBox(title, text, style, msg, 0, 0, null);
	}

	public void messageBox(String title, String text, int style, int msg, String gif)
	{
		messageBox(title, text, style, msg, 0, 0, gif);
	}

	public void messageBox(String title, String text, int style, int msg, int x, int y)
	{
		messageBox(title, text, style, msg, x, y, null);
	}

	/**
	 * A GMessage with style bits (GMessage.YESNO, BEEP, ICON...).
	 */
	public void messageBox(String title, String text, int style, int msg, int x, int y, String gif)
	{
		pop(new GMessage(text, style, gif), title, msg, x, y);
	}

	public void yesNoBox(String title, String text, int msg)
	{
		yesNoBox(title, text, msg, 0);
	}

	/**
	 * Asks yes or no; the answer is GUtil.YES or GUtil.NO. defBtn is a GMessage button bit.
	 */
	public void yesNoBox(String title, String text, int msg, int defBtn)
	{
		pop(new GMessage(text, GMessage.YESNO | GMessage.BEEP | GMessage.ICONQUESTION, null, defBtn),
			title, msg, 0, 0);
	}

	public void infoBox(String title, String text)
	{
		messageBox(title, text, GMessage.OKAY | GMessage.ICONINFORMATION, -1);
	}

	public void errorBox(String text)
	{
		errorBox(G.gs_q("ERR", "Error"), text);
	}

	public void errorBox(String title, String text)
	{
		messageBox(title, text, GMessage.OKAY | GMessage.ICONSTOP | GMessage.BEEP, -1);
	}

	/**
	 * Shows text in red under the item, beeps and puts the focus there. Returns false.
	 */
	public boolean error(GXItem it, String text)
	{
		GPanel p = it.thePan_ != null ? it.thePan_ : this;
		p.setCursor(it);
		if (p.getPanel() != null) G.error(p.getPanel(), it, 0, text);
		return false;
	}

	// FRAMES //////////////////////////////////////////////////////////////////////////
	/**
	 * Opens the named panel in a new frame.
	 */
	public Frame open(String cls)
	{
		return new GXFrame(G.createObject(cls));
	}

	/**
	 * The menu bar of the panel's frame; none by default.
	 */
	public MenuBar getMenuBar(GXFrame frame)
	{
		return null;
	}

	/**
	 * A menu item of the frame was chosen.
	 */
	public void handleAction(ActionEvent e)
	{
	}

	/**
	 * A checkbox menu item of the frame changed.
	 */
	public void handleItemChanged(ItemEvent e)
	{
	}

	// UTILITY /////////////////////////////////////////////////////////////////////////
	public void beep()
	{
		GUtil.beep();
	}

	public String cl(String s)
	{
		return G.cl(s);
	}

	public String f(int n)
	{
		return GUtil.f(n);
	}

	public String f(double d)
	{
		return GUtil.f(d);
	}
}
