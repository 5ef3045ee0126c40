/*
 * Shows pre-rendered page images in a modal preview dialog with first, previous, next and last
 * navigation and a print button. A caller stores its state through set, then calls pop directly or
 * through run on a thread. pop asks the browser VM for window privileges, builds a scroll pane
 * holding a canvas plus a row of buttons in a dialog, disables the owning frame and shows the
 * dialog. actionPerformed moves curPage_ and keeps the previous and next buttons in step, while
 * the nested canvas paints the image at curPage_. Closing by button or window frees print
 * resources and re-enables the frame only if it was enabled before.
 */
package exc.prt;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import exc.com.GUtil;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GPanel;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import netscape.security.PrivilegeManager;

public class GPrintPreview extends Frame implements Runnable, ActionListener, WindowListener
{

    private GPanel parent_;
    private Frame frame_;
    private GPrint print_;
    private ScrollPane sp_;
    private PrintCanvas pc_;
    /**
     * Records whether frame_ was enabled when pop ran, so close restores that state instead of
     * always enabling it.
     */
    private boolean reEnable_ = false;
    private Dialog pD;

    private Button closeButton_;
    private Button firstButton_;
    private Button lastButton_;
    private Button nextButton_;
    private Button prevButton_;
    private Button printButton_;

    /**
     * Zero-based index into pageImages_; navigation keeps it between 0 and viewPageNumber_ - 1.
     */
    private int curPage_;
    private int viewPageNumber_;
    private int orientation_; //0 for portrait mode, otherwise landscape mode


    private String prevText; //Prev page in portrait and Prev Page Landscape
    private String nextText; //As above
    private GVector pageImages_;

    public void GPrintPreview()
    {
    }

    public void run()
    {
        pop();
    }

    /**
     * Must run before pop, which dereferences frame_, parent_ and print_ without null checks.
     */
    public void set(GPanel parent, Frame frame, GPrint print, int vp, GVector pi, int orientation)
    {
        parent_ = parent;
        frame_ = frame;
        print_ = print;
        viewPageNumber_ = vp;
        pageImages_ = pi;
        orientation_ = orientation;
    }

    public final void pop()
    {
        Panel p = null;
        int xx, yy;
        curPage_ = 0;

        // If either privilege request throws, pop returns quietly and no window is built.
        try
        {
            if (GUtil.ie)
            {
                PolicyEngine.assertPermission(PermissionID.UI);
            }
            else if (GUtil.ns)
            {
                PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
            }
        }
        catch (Throwable e)
        {
            return;
        }

        sp_ = new ScrollPane();
        sp_.setBackground(Color.lightGray);
        pc_ = new PrintCanvas(this);
        Dimension scxcy = GUtil.getScreenSize();
        xx = scxcy.width;
        yy = scxcy.height;

        // A 1024x768 screen gives a portrait scroll pane of 790 by 655, since 768 - 113 = 655; the
        // canvas is fixed at 620 by 800.
        if (orientation_ == GTable.PORTRAIT) //Portrait
        { //Set the canvas
            sp_.setSize(Math.min(790, xx - 10), Math.min(655, yy - 113));
            // xx holds the screen width, so this places the frame at x 0.
            setLocation((scxcy.width - xx) / 2, 0);
            pc_.setSize(620, 800);
        }
        else
        {
            sp_.setSize(Math.min(xx, 870), Math.min(yy - 53, 715));
            pc_.setSize(815, 5540);
        }

        // The scroll pane is later added to the dialog too; AWT moves a component to its newest
        // container, so it ends up shown in the dialog.
        sp_.add(pc_);
        add(sp_, "Center");

        sp_.getParent().validate();

        // Modal, so the setVisible(true) call at the end of pop blocks until close disposes the
        // dialog.
        pD = new Dialog(frame_, G.gs_("PPV"), true);
        pD.addWindowListener(this);
        pD.setLayout(new FlowLayout());

        if (orientation_ == GTable.PORTRAIT) //Portrait
        {
            pD.setSize(Math.min(800, xx), Math.min(715, yy - 53));
            pD.setLocation( (scxcy.width - Math.min(800, xx)) / 2, 0);
            nextText = G.gs_("NPG");
            prevText = G.gs_("PPG");
        }
        else //Landscape
        {
            pD.setSize(Math.min(xx, 870), Math.min(yy - 53, 715));
            nextText = G.gs_("NPGL");
            prevText = G.gs_("PPGL");
        }

        // Each button's label is its action command, and actionPerformed matches on these same
        // strings, so labels must stay distinct; nextText and prevText differ by orientation.
        printButton_ = new Button(G.gs_("PRT") + "...");
        printButton_.setSize(60,40);
        pD.add(printButton_);
        firstButton_ = new Button(G.gs_("FPG"));
        pD.add(firstButton_);
        firstButton_.addActionListener(this);
        printButton_.addActionListener(this);

        prevButton_ = new Button(prevText);
        prevButton_.setSize(60,40);
        pD.add(prevButton_);
        prevButton_.addActionListener(this);
        nextButton_ = new Button(nextText);
        nextButton_.setSize(60,40);
        pD.add(nextButton_);
        nextButton_.addActionListener(this);
        lastButton_ = new Button(G.gs_("LPG"));
        pD.add(lastButton_);
        lastButton_.addActionListener(this);

        closeButton_ = new Button(GUtil.CLOSE);
        closeButton_.setSize(60, 40);
        pD.add(closeButton_);
        closeButton_.addActionListener(this);

        pD.add(sp_);

        //Disable "Prev Page" since we are showing first page only
        prevButton_.setEnabled(false);

        // With a single page both navigation directions stay disabled.
        if (viewPageNumber_ == 1)
        { //Only one page
            nextButton_.setEnabled(false);
        }

        if (frame_.isEnabled())
        {
            reEnable_ = true;
        }
        else
        {
            reEnable_ = false;
        }

        frame_.setEnabled(false);
        setTitle(" ");
        parent_.onChange(203);
        pD.setVisible(true);
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowClosed(WindowEvent e)
    {
    }

    public void windowClosing(WindowEvent e)
    {
        close();
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowOpened(WindowEvent e)
    {
    }

    /**
     * Drops the scroll pane and canvas, releases print resources and restores the frame before
     * disposal lets the blocked pop return.
     */
    private void close()
    {
        sp_ = null;
        pc_ = null;
        print_.freeRes();
        if (reEnable_)
        {
            frame_.setEnabled(true);
        }
        pD.dispose();
    }

    public void actionPerformed(ActionEvent e)
    {
        String arg = e.getActionCommand();
        if (arg.equals(GUtil.CLOSE))
        {
            close();
        }
        else if (arg.equals(G.gs_("PRT") + "..."))
        {
            // Repaints the canvas once play returns.
            print_.play();
            pc_.repaint();
        }
        else if (arg.equals(nextText))
        {
            // With three pages, moving from index 1 to 2 reaches viewPageNumber_ - 1 and disables
            // next.
            curPage_++;
            if (curPage_ == viewPageNumber_ - 1)
            {
                nextButton_.setEnabled(false);
            }
            prevButton_.setEnabled(true); //Not the first page
            sp_.setScrollPosition(0, 0);
            pc_.repaint();
        }
        else if (arg.equals(prevText))
        {
            curPage_--;
            if (curPage_ == 0)
            {
                prevButton_.setEnabled(false);
            }
            nextButton_.setEnabled(true);
            sp_.setScrollPosition(0, 0);
            pc_.repaint();
        }
        else if (arg.equals(G.gs_("LPG")))
        {
            curPage_ = viewPageNumber_ - 1;
            nextButton_.setEnabled(false);
            // Leaves previous disabled when there is only one page.
            prevButton_.setEnabled(curPage_ >= 1);
            sp_.setScrollPosition(0, 0);
            pc_.repaint();
        }
        else if (arg.equals(G.gs_("FPG")))
        {
            curPage_ = 0;
            // Next stays disabled when there is only one page.
            nextButton_.setEnabled(viewPageNumber_ > 1);
            prevButton_.setEnabled(false);
            sp_.setScrollPosition(0, 0);
            pc_.repaint();
        }
    }
    static class PrintCanvas extends Canvas
    {
        private final GPrintPreview preview;

        PrintCanvas(final GPrintPreview preview)
        {
            this.preview = preview;
        }

        /**
         * Skips the default clear-then-paint, so the canvas is not blanked before each redraw.
         */
        public void update(Graphics g)
        {
            paint(g);
        }

        public void paint(Graphics g)
        {
            Dimension frameDim = preview.sp_.getViewportSize();

            // A null entry returns early and draws nothing for that page.
            Image pImage = (Image) preview.pageImages_.elementAt(preview.curPage_);
            if (pImage == null)
            {
                return;
            }

            // getWidth and getHeight return -1 while the image size is still unknown; passing this
            // as observer repaints the canvas once it loads.
            int imageWidth = pImage.getWidth(this);;
            int imageHeight = pImage.getHeight(this);

            int x = 5;
            int y = 10;

            // A 780-wide viewport and a 600-wide image give x = 90; an image wider than the
            // viewport keeps x at 5.
            if (frameDim.width > imageWidth)
            {
                x = ( (frameDim.width - imageWidth) / 2);
            }

            setBackground(Color.lightGray);

            g.drawImage(pImage, x, y, imageWidth, imageHeight, null);

            g.setColor(Color.black);
            // Two nested black rectangles one pixel apart form a two-pixel border just outside the
            // image.
            g.drawRect(x - 1, y - 1, imageWidth + 1 + 1, imageHeight + 1 + 1);
            g.drawRect(x - 2, y - 2, imageWidth + 1 + 3, imageHeight + 1 + 3);
        }
    }
}
