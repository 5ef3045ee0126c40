package exc.prt;

import java.awt.Font;

//////////////////////////////////////////////////////////////////////////
//
//   Class       :   PFont
//
//   Description :   Font entry holding a font with its name, style and size.
//
//   Instance data    -
//
//         private Font          font_          Selected font
//
//         private String        name_          Selected font name
//         private int           style_         Selected font style
//         private int           size_          Selected font size
//
//   Methods     -
//
//         public                PFont()        Initialize
//         protected        boolean  equals     Compare font name, style and size
//         protected        Font getFont        Get font object
//
//////////////////////////////////////////////////////////////////////////

class PFont {

  /////////////////////////////////
  // Class definitions

  String name_;
  int style_;
  int size_;
  Font font_;


  ///////////////////////////////////////////
  //  Constructor

  public PFont(String name, int style, int size) {

    // name must not be null: new String(null) throws NullPointerException.
    name_ = new String(name);
    style_ = style;
    size_ = size;
    // The Font is built once here and returned on every getFont call.
    font_ = new Font(name, style, size);

  }

  ///////////////////////////////////////////
  //  Compare font name, style and size

  protected boolean equals(String name, int style, int size) {

    // This overloads equals rather than overriding equals(Object), so collections and other
    // callers of equals(Object) never use it.
    if ( (style_ == style) &&
       (size_  == size) &&
       (name_.equals(name)) )
      return true;
    else
      return false;

  }

  ///////////////////////////////////////////
  //  Get font object

  protected Font getFont() {

    return font_;

  }

}
