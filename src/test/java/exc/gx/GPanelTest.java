/*
 * Opens one Form in a frame for all four tests and checks it through item sizes, synthetic mouse
 * clicks and a key event, with Form.onChange recording each message the panel passes on. Each test
 * clears the recorded changes first because the form is shared. The dialog test blocks a separate
 * thread in pop until the dialog's button is clicked.
 */
package exc.gx;

import static exc.gx.GuiSetup.*;
import static org.junit.jupiter.api.Assertions.*;

import exc.com.GVector;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A panel in a GXFrame: automatic item sizes, a button click, Enter on the default button of items
 * laid out again and a popped dialog's close code.
 */
class GPanelTest
{
    /** A small form: a label, an entry and a button, all added with size 0. */
    static class Form extends GPanel
    {
        final GText label = new GText("Amount");
        final GEntry entry = new GEntry();
        final GButton send = new GButton("Send the expense claim now");
        final List<Object[]> changes = new Vector<>();

        Form()
        {
            super(false);
            setSize(360, 240);
        }

        public void onStart()
        {
            add(10, 10, label);
            add(80, 10, entry);
            send.setMessage(10);
            send.setObject("send");
            add(10, 60, send);
        }

        public boolean onChange(int msg, Object o1, Object o2, Object o3)
        {
            changes.add(new Object[] {msg, o1, o2, o3});
            return true;
        }
    }

    static Form form;
    static GXFrame frame;

    @BeforeAll
    static void openForm() throws Exception
    {
        init();
        form = new Form();
        frame = open(form);
        waitFor(() -> form.getPanel().isShowing(), "the form");
    }

    @AfterAll
    static void closeForm() throws Exception
    {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    @Test
    void itemsAddedWithSizeZeroGetAutomaticSizes() throws Exception
    {
        assertTrue(form.isStarted());
        FontMetrics fm = onEdt(() -> form.getPanel().getFontMetrics(G.DEFAULT_FONT));
        // The width must exceed both 75 and the caption's width in the default font, so a long
        // caption gets a button wider than its text.
        assertTrue(form.send.cx > Math.max(75, fm.stringWidth(form.send.getText())),
            "button fits its caption: " + form.send.cx);
        assertTrue(form.send.cy >= 20, "button at least 20 high: " + form.send.cy);
        assertEquals(79, form.entry.cx, "an entry with a short text is 79 wide");
        assertEquals(19, form.entry.cy);
        assertEquals(fm.stringWidth("Amount"), form.label.cx, 2, "text as wide as its words");
        assertTrue(form.label.cy >= 19);
    }

    @Test
    void buttonClickOnTheCanvasReachesOnChange() throws Exception
    {
        form.changes.clear();
        // Clicks 5 pixels inside the button's top-left corner in panel coordinates; the message
        // carries 10, the caption, null and the button's object name.
        click(form.getPanel(), form.send.x + 5, form.send.y + 5, 1);
        assertEquals(1, form.changes.size());
        assertArrayEquals(new Object[] {10, form.send.getText(), null, "send"}, form.changes.get(0));

        form.changes.clear();
        click(form.getPanel(), form.send.x + form.send.cx + 20, form.send.y + 5, 1);
        assertEquals(0, form.changes.size(), "a click beside the button sends nothing");
    }

    @Test
    void enterFiresTheDefaultButtonOfItemsLaidOutAgain() throws Exception
    {
        form.changes.clear();
        onEdt(() -> {
            // The button is grouped and made the default before the relayout, so the test shows
            // the default survives removeAll(false) and the re-adding.
            GButtonGroup bg = new GButtonGroup();
            form.add(bg);
            bg.add(form.send);
            bg.setDefault(form.send);
            // The items are copied first so the same objects, the group included, can be added
            // back after removeAll.
            GVector items = (GVector) form.getItems().clone();
            form.removeAll(false); // as the expense form lays out the fields of an expense
            form.add(items);
            form.setCursor(form.entry);
            Component in = form.entry.getInput();
            // The Enter press goes straight to the entry's input component, which holds the
            // cursor; one change with message 10 means it reached the default button.
            in.dispatchEvent(new KeyEvent(in, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        assertEquals(1, form.changes.size(), "Enter sent the default button's message");
        assertEquals(10, form.changes.get(0)[0]);
    }

    @Test
    void poppedDialogClosesWithItsCode() throws Exception
    {
        form.changes.clear();
        GMessage m = new GMessage("Send the claim?", GMessage.OKAYCANCEL);
        // pop runs on its own thread because, as the join after the click checks, it returns only
        // after the dialog is closed.
        Thread t = new Thread(() -> form.pop(m, "Confirm", 20));
        t.start();
        // Waits until the dialog's panel exists, shows and has started, so its items, the OK
        // button among them, are in place to search.
        waitFor(() -> m.getPanel() != null && m.getPanel().isShowing() && m.isStarted(), "the dialog");
        assertTrue(m.isPop());
        GButton ok = onEdt(() -> {
            for (Object o : m.getItems())
                if (o instanceof GButton && ((GButton) o).getText().equals(GPanel.OK)) return (GButton) o;
            return null;
        });
        assertNotNull(ok, "an " + GPanel.OK + " button");
        click(m.getPanel(), ok.x + 5, ok.y + 5, 1);
        t.join(5000);
        assertFalse(t.isAlive(), "pop returned");
        assertFalse(m.getPanel().isShowing());
        assertEquals("Ok", GPanel.OK);
        assertEquals(GPanel.OK, form.getClose());
        assertEquals(1, form.changes.size());
        // The form receives the message 20 given to pop, the close code and the GMessage itself as
        // the last argument.
        assertArrayEquals(new Object[] {20, GPanel.OK, null, m}, form.changes.get(0));
    }
}
