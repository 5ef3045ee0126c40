package exc.gx;

import exc.com.GField;

import java.awt.Color;
import java.awt.Font;

/**
 * Item that shows or edits a data field (GField). Without a field the text is kept in the item.
 * Adds justification, font, colours and border.
 */
public class GXBaseInput extends GXItem {

	private GField df_;

	public GXBaseInput(int type, GField df) {
		super(type);
		df_ = df;
	}

	public GField getConnect() {
		return df_;
	}

	public String getText_() {
		return df_ != null ? df_.getText() : super.getText_();
	}

	public void setText(String s) {
		if (df_ != null) df_.setText(s == null ? "" : s);
		else super.setText(s);
	}

	/**
	 * 2 left, 3 right, otherwise centred.
	 */
	public void setJustify(int just) {
		justify_ = just;
		repaint();
	}

	public void setFont(Font f) {
		font_ = f;
		repaint();
	}

	public void setForeground(Color c) {
		frontColor_ = c;
		repaint();
	}

	public void setBackground(Color c) {
		backColor_ = c;
		repaint();
	}

	public void setBorder(Color c) {
		colorBorder_ = c;
		repaint();
	}
}
