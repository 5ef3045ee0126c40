/*
 * Shows every note of G.data "CMT" in a list and, on a writable form, appends new ones straight to
 * those rows. The subject set by setSubject prefills the subject field on each open. On a
 * read-only form the entry fields are hidden, and selecting a note shows its text, protected, in
 * the text area.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GEntry;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GTextArea;

import java.awt.Color;

/**
 * Notes panel of a form: lists the G.data "CMT" rows [0 subject, 1 author, 2 text] and, unless the
 * form is read only, adds a new note with the given subject.
 */
public class TccComments extends GPanel
{
  private GList lst1 = null;
  private GEntry fSubject = null;
  private GTextArea fText = null;
  private GButton fAdd = null;
  private String subject_ = "";

  public TccComments()
  {
    setSize(500, 260);
  }

  public void onStart()
  {
    lst1 = new GList();
    lst1.setBorder(Color.black);
    lst1.setMessage(800);
    lst1.addColumn(120, G.gs_q("SBJ", "Subject"));
    lst1.addColumn(120, G.gs_q("AUT", "Author"));
    lst1.addColumn(240, G.gs("CMT"));
    add(5, 5, cx - 10, 120, lst1);
    fSubject = new GEntry();
    fSubject.setMaxLength(80);
    add(5, lst1.bottom() + 5, cx - 10, 19, fSubject);
    fText = new GTextArea(1);
    add(5, fSubject.bottom() + 5, cx - 10, 76, fText);
    fText.setProtectPanel(false);
    fSubject.setProtectPanel(false);

    GButtonGroup bg = new GButtonGroup();
    add(bg);
    fAdd = new GButton(ADD);
    fAdd.setMessage(100);
    add(5, cy - 24, 75, 20, fAdd);
    bg.add(fAdd);
    GButton b = new GButton(CLOSE);
    b.setMessage(200);
    add(fAdd.right() + 15, cy - 24, 75, 20, b);
    bg.add(b);
    bg.setDefault(b);
  }

  /** Subject proposed for the next note, taken from the current page. */
  public void setSubject(String s)
  {
    // Null becomes "", so onOpen never puts null into the subject field.
    subject_ = s == null ? "" : s;
  }

  public boolean onOpen()
  {
    // On a read-only form (GUtil.isRead) only the list stays visible, and the cursor goes to it
    // instead of the text area.
    boolean w = !GUtil.isRead();
    fSubject.setVisible(w);
    fText.setVisible(w);
    fAdd.setVisible(w);
    fSubject.setText(subject_);
    // The note text is cleared on every open, while the subject is refilled from subject_.
    fText.setText("");
    load();
    if (w) setCursor(fText);
    else setCursor(lst1);
    return true;
  }

  private void load()
  {
    lst1.removeAll();
    GRow cmt = G.data.getRow("CMT");
    int count = cmt.count();
    for (int i = 0; i < count; i++)
    {
      GRow gr = cmt.getRow(i);
      lst1.add(new String[] {gr.getText(0), gr.getText(1), gr.getText(2)}, gr);
    }
  }

  public boolean onChange(int msg, Object o1, Object o2, Object o3)
  {
    switch (msg)
    {
      case 100:
        // Only the note text is required. An empty subject is accepted.
        if (fText.isBlank())
        {
          error(fText, REQUIRED);
          break;
        }
        GRow gr = new GRow();
        gr.setText(0, fSubject.getText());
        gr.setText(1, FeProfile.getFullName(G.data.getRow("USER")));
        gr.setText(2, fText.getText());
        // The note goes straight into the form's live CMT rows, with no separate save step. The
        // list is then reloaded from those rows.
        G.data.getRow("CMT").addRow(gr);
        fText.setText("");
        load();
        setCursor(fText);
        break;
      // fAdd is visible only on a writable form, so this viewing mode runs only when onOpen has
      // hidden fText.
      case 800:
        // A selected note is shown in full in the text area while nothing new is being typed.
        if (o3 instanceof GRow && !fAdd.isVisible())
        {
          fText.setVisible(true);
          fText.setText(((GRow)o3).getText(2));
          fText.setProtect(true);
        }
        break;
      case 200:
        close(CLOSE);
        break;
    }
    return true;
  }
}
