package exc.tea;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.GRow;
import exc.com.WCDate;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GCombo;
import exc.gx.GEntry;
import exc.gx.GPanel;
import exc.gx.GXCList;
import exc.gx.GXCoreBase;
import exc.gx.GXPanelCanvas;
import exc.gx.GXPop;
import exc.gx.GuiSetup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The buttons of the expense form: a click on Itemize pops the itemization of the expense, one click
 * on the arrow of its code list opens the list, and the Close button of its item form closes it; '+'
 * in the expense field asks for each category list once; a mileage expense prices the miles of the car
 * chosen, and the submit's accumulation has them. A card charge applied on the card page is an
 * expense of the expense page shown again. The amount field is drawn once the focus left the form.
 * The expense list closes after a mouse pick, Escape closes it keeping the expense (and keeps it on
 * the closed list, and keeps a category's expense picked again), and a click on the city gives the
 * form the focus it lacked.
 */
class TccExpenseTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        FormSetup.load();
    }

    /** The showing dialog whose title starts with title, or null. */
    static GXPop dialog(String title)
    {
        for (Window w : Window.getWindows())
            if (w instanceof GXPop && w.isShowing() && ((GXPop) w).getTitle().startsWith(title)) return (GXPop) w;
        return null;
    }

    /** The expense form a child canvas of c shows, or null. */
    static TccExpense child(Container c)
    {
        for (Component k : c.getComponents())
        {
            if (k instanceof GXPanelCanvas && ((GXPanelCanvas) k).control_ instanceof TccExpense)
                return (TccExpense) ((GXPanelCanvas) k).control_;
            TccExpense e = k instanceof Container ? child((Container) k) : null;
            if (e != null) return e;
        }
        return null;
    }

    @Test
    void itemizeOpensAndCloses() throws Exception
    {
        FormSetup.open();
        TccExpense e = FormSetup.form();
        GuiSetup.onEdt(() -> {
            e.setCellData(null, "TAXI", "Taxi", WCDate.getDate(2026, 3, 10), true);
            e.fAdd.setVisible(true); // as buildPanel shows it on a report open for editing
            e.fAmt.setText("150");
            e.fPurpose.setText("Visit");
            e.fCity.setText("MA,Boston");
            e.fPay.setText("CASH");
            return null;
        });
        Exception[] failed = new Exception[1];
        Thread t = new Thread(() -> {
            try
            {
                GuiSetup.click(e.getPanel(), e.fAdd.x + 5, e.fAdd.y + 5, 1);
            }
            catch (Exception x)
            {
                failed[0] = x;
            }
        });
        t.start();
        GuiSetup.waitFor(() -> failed[0] != null || dialog("Itemize") != null, "the itemization");
        assertNull(failed[0]);
        TccExpense item = GuiSetup.onEdt(() -> child(dialog("Itemize")));
        // the focus elsewhere in the item form, then one click on the code list's arrow
        GuiSetup.onEdt(() -> item.setCursor(item.fEnter, false));
        GButton b = item.fExp.getButton();
        GuiSetup.click(item.getPanel(), b.x + 3, b.y + 3, 1);
        GXCList list = ((GXPanelCanvas) item.getTopPanel()).control_.list_;
        assertTrue(GuiSetup.onEdt(() -> list.isVisible() && list.control_ == item.fExp), "the code list opens");
        GuiSetup.click(item.getPanel(), item.fAdd.x + 5, item.fAdd.y + 5, 1);
        assertNull(dialog("Itemize"), "the item form's " + item.fAdd.getText() + " closes the itemization");
        t.join(5000);
        assertFalse(t.isAlive(), "the pop returned");
    }

    /** The shared list of the form's combos. */
    static GXCList list(TccExpense e)
    {
        return ((GXPanelCanvas) e.getTopPanel()).control_.list_;
    }

    /** The list of c open: a click on its arrow unless it opened as c got the focus. */
    static void openList(TccExpense e, GCombo c) throws Exception
    {
        if (!GuiSetup.onEdt(() -> list(e).isVisible() && list(e).control_ == c))
            GuiSetup.click(e.getPanel(), c.getButton().x + 3, c.getButton().y + 3, 1);
        GuiSetup.waitFor(() -> list(e).isVisible() && list(e).control_ == c, "the list");
    }

    @Test
    void pickedExpenseClosesTheList() throws Exception
    {
        // a new form (the first pick of each expense) with calculator amounts, laid out as when its
        // window is sized
        G.clearObjects("exc.tea.TccExpense");
        G.vars.setVar("NUMCALC", "Y");
        FormSetup.open();
        G.vars.setVar("NUMCALC", "");
        TccExpense e = FormSetup.form();
        GuiSetup.onEdt(() -> {
            e.layoutItem(e.cx, e.cy, e.cx, e.cy);
            return null;
        });
        openList(e, e.fExp);
        Component c = list(e).getList();
        int i = java.util.Arrays.asList(e.fExp.getChoices()).indexOf("Taxi"), h = c.getFontMetrics(c.getFont()).getHeight();
        GuiSetup.click(c, 5, 3 + i * h + h / 2, 1);
        Thread.sleep(300);
        assertEquals("Taxi", GuiSetup.onEdt(e.fExp::getText));
        assertFalse(GuiSetup.onEdt(() -> list(e).isVisible()), "the list closed after the pick");
        assertEquals(e.fExp.y, (int) GuiSetup.onEdt(() -> e.fExp.getInput().getY()), "the text box on the expense");
    }

    @Test
    void escapeKeepsTheExpense() throws Exception
    {
        FormSetup.open();
        TccExpense e = FormSetup.form();
        GuiSetup.onEdt(() -> {
            e.setCellData(null, "TAXI", "Taxi", WCDate.getDate(2026, 3, 10), true);
            e.setCursor(e.fExp);
            return null;
        });
        openList(e, e.fExp);
        GuiSetup.onEdt(() -> {
            key(e.fExp.getInput(), KeyEvent.VK_ESCAPE, (char) 27);
            return null;
        });
        assertEquals("Taxi", GuiSetup.onEdt(e.fExp::getText));
        assertFalse(GuiSetup.onEdt(() -> list(e).isVisible()), "Escape closed the list");
        // Escape again, on the closed list
        GuiSetup.onEdt(() -> {
            key(e.fExp.getInput(), KeyEvent.VK_ESCAPE, (char) 27);
            return null;
        });
        assertEquals("Taxi", GuiSetup.onEdt(e.fExp::getText));
    }

    @Test
    void clickOnTheCityOfAFormWithoutTheFocus() throws Exception
    {
        FormSetup.open();
        TccExpense e = FormSetup.form();
        GEntry other = new GEntry();
        GPanel w = e.thePan_;
        GuiSetup.onEdt(() -> {
            e.setCellData(null, "TAXI", "Taxi", WCDate.getDate(2026, 3, 10), true);
            e.setCursor(e.fCity);
            w.add(-100, -100, other); // the focus goes elsewhere (as to the grid of the expense page)
            w.setCursor(other);
            return null;
        });
        GuiSetup.click(e.getPanel(), e.fCity.x + 5, e.fCity.y + 5, 1);
        assertSame(e, GuiSetup.onEdt(w::getFocusItem), "the form has the focus");
        assertTrue(GuiSetup.onEdt(() -> e.fCity.getInput().isVisible()), "the keys go to the city");
    }

    /** The native list of a showing dialog whose title starts with title, or null. */
    static Component coreList(String title)
    {
        GXPop d = dialog(title);
        return d == null ? null : find(d);
    }

    static Component find(Container c)
    {
        for (Component k : c.getComponents())
        {
            Component l = k instanceof GXCoreBase ? k : k instanceof Container ? find((Container) k) : null;
            if (l != null) return l;
        }
        return null;
    }

    /** The key pressed, then its character typed, on c. */
    static void key(Component c, int code, char ch)
    {
        long now = System.currentTimeMillis();
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, code, ch));
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch));
    }

    /**
     * '+' typed on the open expense list offers the category expenses, Enter picks Ground, whose own
     * list offers Parking, picked with Enter too: each list is asked once.
     */
    @Test
    void plusOffersTheCategoriesOnce() throws Exception
    {
        FormSetup.open();
        TccExpense e = FormSetup.form();
        GuiSetup.onEdt(() -> {
            e.setCursor(e.fExp);
            return null;
        });
        openList(e, e.fExp);
        Component in = e.fExp.getInput();
        Thread t = new Thread(() -> {
            try
            {
                GuiSetup.onEdt(() -> {
                    key(in, KeyEvent.VK_PLUS, '+');
                    return null;
                });
            }
            catch (Exception x)
            {
            }
        });
        t.start();
        GuiSetup.waitFor(() -> coreList("") != null, "the category list");
        GuiSetup.onEdt(() -> {
            key(coreList(""), KeyEvent.VK_ENTER, '\n');
            return null;
        });
        GuiSetup.waitFor(() -> coreList("Ground") != null, "the list of Ground");
        GuiSetup.onEdt(() -> {
            key(coreList("Ground"), KeyEvent.VK_ENTER, '\n');
            return null;
        });
        t.join(5000);
        Thread.sleep(300);
        GXPop again = GuiSetup.onEdt(() -> dialog(""));
        if (again != null) GuiSetup.onEdt(() -> {
            again.close(GPanel.CANCEL);
            return null;
        });
        assertNull(again, "a list asked again");
        assertFalse(t.isAlive());
        assertEquals("Parking", GuiSetup.onEdt(e.fExp::getText));
        GuiSetup.onEdt(() -> {
            key(in, KeyEvent.VK_TAB, '\t'); // on to the next field: the next test's key is no '+'
            return null;
        });
    }

    /** "+Ground ..." clicked in the open expense list, then Enter on the list of Ground (Parking). */
    static void pickGround(TccExpense e) throws Exception
    {
        openList(e, e.fExp);
        Component c = list(e).getList();
        int i = java.util.Arrays.asList(e.fExp.getChoices()).indexOf("+Ground ..."), h = c.getFontMetrics(c.getFont()).getHeight();
        Thread t = new Thread(() -> {
            try
            {
                GuiSetup.click(c, 5, 3 + i * h + h / 2, 1);
            }
            catch (Exception x)
            {
            }
        });
        t.start();
        GuiSetup.waitFor(() -> coreList("Ground") != null, "the list of Ground");
        GuiSetup.onEdt(() -> {
            key(coreList("Ground"), KeyEvent.VK_ENTER, '\n');
            return null;
        });
        t.join(5000);
    }

    /**
     * Parking picked through "+Ground ..." a second time, its fields laid out already: the expense
     * list stays open, Escape keeps Parking, and itemized it is stored as Parking.
     */
    @Test
    void categoryExpensePickedAgainKeepsItsName() throws Exception
    {
        G.data.setRow("EXP", new GRow());
        GRow reim = new GRow();
        reim.getRow(0).setText(0, "REIM");
        reim.getRow(0).setText(1, "REIM");
        G.setList(reim, "SYS_REIM");
        exc.com.GUtil.setWho(1); // the owner of a new report, who may itemize
        FormSetup.open();
        TccExpense e = FormSetup.form();
        GuiSetup.onEdt(() -> {
            e.setCursor(e.fExp);
            return null;
        });
        for (int i = 0; i < 2; i++)
        {
            pickGround(e);
            GuiSetup.onEdt(() -> {
                e.fAmt.setText("10");
                e.fPurpose.setText("Visit");
                e.fCity.setText("MA,Boston");
                e.fPay.setText("CASH");
                return null;
            });
            if (i == 0) GuiSetup.onEdt(() -> e.onChange(11000, null, null, null));
        }
        assertTrue(GuiSetup.onEdt(() -> list(e).isVisible()), "the list stays open");
        GuiSetup.onEdt(() -> {
            key(e.fExp.getInput(), KeyEvent.VK_ESCAPE, (char) 27);
            e.fAdd.setVisible(true); // as buildPanel shows it on a report open for editing
            return null;
        });
        assertEquals("Parking", GuiSetup.onEdt(e.fExp::getText));
        Thread t = new Thread(() -> {
            try
            {
                GuiSetup.click(e.getPanel(), e.fAdd.x + 5, e.fAdd.y + 5, 1);
            }
            catch (Exception x)
            {
            }
        });
        t.start();
        GuiSetup.waitFor(() -> dialog("Itemize") != null, "the itemization");
        TccExpense item = GuiSetup.onEdt(() -> child(dialog("Itemize")));
        GuiSetup.onEdt(() -> {
            item.setCellData(null, "TAXI", "Taxi", G.today(), true);
            item.fAmt.setText("10");
            item.fReim.setText("REIM");
            item.onChange(11000, null, null, null);
            return null;
        });
        GuiSetup.click(item.getPanel(), item.fAdd.x + 5, item.fAdd.y + 5, 1);
        GuiSetup.waitFor(() -> dialog("Applied") != null, "the expense applied");
        GuiSetup.onEdt(() -> {
            dialog("Applied").close(GPanel.OK);
            return null;
        });
        GRow exp = G.data.getRow("EXP");
        assertEquals(2, exp.count());
        assertEquals(1, exp.getRow(1).getRow(46).count(), "the item");
        assertEquals("Parking", exp.getRow(1).getText(1));
    }

    @Test
    void mileageIsPricedAndAccumulated() throws Exception
    {
        GRow profile = new GRow(), car = new GRow();
        car.setText(TeaCarMon.CAR_ID, "PC");
        car.setText(TeaCarMon.CAR_DESC, "Private car");
        car.setText(TeaCarMon.CAR_PLATE, "ABC123");
        car.setText(TeaCarMon.CAR_TRACK, "Y"); // as the profile's cars page sets it from TEACARID
        FeProfile.getPart(profile, FeProfile.APPCOM).getRow("CARS").addRow(car);
        G.data.setRow("PROFILE", profile);
        G.data.setRow("EXP", new GRow());
        FormSetup.open();
        TccExpense e = FormSetup.form();
        double amount = GuiSetup.onEdt(() -> {
            e.setCellData(null, "MLG", "Mileage", G.today(), true);
            TeaExpMileage m = (TeaExpMileage) e.getInstance();
            m.fCar.setTextEx("ABC123");
            m.fMiles.setTextEx("100");
            e.fPurpose.setText("Visit");
            e.fCity.setText("MA,Boston");
            e.fPay.setText("CASH");
            double d = e.fAmt.getNumber();
            e.onChange(11000, null, null, null);
            return d;
        });
        assertEquals(65.0, amount, 0.001);
        assertEquals(1, G.data.getRow("EXP").count(), "the expense entered");
        GRow accum = Tea.getAccum();
        assertEquals(1, accum.count());
        assertEquals("CAR", accum.getRow(0).getText(0));
        assertEquals("ABC123", accum.getRow(0).getText(1));
        assertEquals(100.0, accum.getRow(0).getNumber(3), 0.001);
    }

    @Test
    void appliedCardChargeJoinsTheExpensePage() throws Exception
    {
        // a new expense form on the report's rows; the form's page switch as TeaStart makes it:
        // its menu item and status line
        G.clearObjects("exc.tea.TccExpense");
        java.lang.reflect.Field f = TeaStart.class.getDeclaredField("meCompress_");
        f.setAccessible(true);
        f.set(null, new java.awt.MenuItem());
        f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        G.registerObject("exc.tea.TeaStart",
            (GPanel) ((sun.misc.Unsafe) f.get(null)).allocateInstance(TeaPanelsTest.NoStatus.class));
        exc.pd.TccPerDiem.set(false);
        // the reimbursement list of the card charge (LIST.REIM of the shipped configuration)
        GRow reim = new GRow();
        reim.getRow(0).setText(0, "REIM");
        reim.getRow(0).setText(1, "REIM");
        G.setList(reim, "SYS_REIM");
        // an expense entered before (so no date prompt), the card page then visited
        GRow exp = G.data.getRow("EXP"), meal = new GRow();
        exp.deleteAll();
        meal.setText(0, "MEALS");
        meal.setDate(2, WCDate.today());
        meal.setNumber(3, 40);
        meal.setNumber(4, 40);
        exp.addRow(meal);
        TccSpread sp = new TccSpread();
        GPanel form = new GPanel(false)
        {
            public void onStart()
            {
                setSize(700, 500);
                add(0, 0, 700, 500, sp);
                showPanel(sp, true);
            }
        };
        GuiSetup.open(form);
        // the charge as TccCard's Apply hands it over, then the expense page shown again
        GRow card = new GRow();
        card.setText(0, "TAXI");
        card.setDate(2, WCDate.today() - 2);
        card.setNumber(3, 45);
        card.setNumber(4, 45);
        card.setText(12, "REIM");
        card.setText(15, "CARD1");
        card.setText(21, "CARD");
        card.setText(32, "840");
        assertNull(FormSetup.form().addExpenseFromCard(card));
        GuiSetup.onEdt(() -> {
            form.showPanel(sp, false);
            form.showPanel(sp, true);
            return null;
        });
        assertEquals(2, exp.count(), "the charge is an expense of the report");
        assertNotNull(exp.findRow(15, "CARD1"));
    }

    /**
     * The amount keeps its field once the page of the form was left (the card page, from the
     * expense page, shows its charge's amount again).
     */
    @Test
    void amountDrawnAfterThePageWasLeft() throws Exception
    {
        FormSetup.open();
        TccExpense e = FormSetup.form();
        java.awt.image.BufferedImage img = GuiSetup.onEdt(() -> {
            e.setCellData(null, "TAXI", "Taxi", WCDate.getDate(2026, 3, 10), true);
            e.setCursor(e.fAmt);
            e.getGPanel().switchFocus(null); // as TeaStart takes the focus from a page it hides
            e.setCursor(e.fAmt);
            java.awt.image.BufferedImage i = new java.awt.image.BufferedImage(e.cx, e.cy, java.awt.image.BufferedImage.TYPE_INT_RGB);
            e.getPanel().paint(i.getGraphics());
            return i;
        });
        assertEquals(java.awt.Color.black.getRGB(), img.getRGB(e.fAmt.x + 5, e.fAmt.y + 1), "the amount field's frame");
    }
}
