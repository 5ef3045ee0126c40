package exc.prt;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Draws a Code 39 barcode on the print surface. Characters outside the Code 39 set are skipped,
 * and the text is framed by the '*' start and stop characters.
 */
public class GBarcode
{
	private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
	/** Nine elements per character, bar first and alternating with spaces; '1' is a wide element. */
	private static final String[] PATTERNS = {
		"000110100", "100100001", "001100001", "101100000", "000110001", "100110000", "001110000",
		"000100101", "100100100", "001100100", "100001001", "001001001", "101001000", "000011001",
		"100011000", "001011000", "000001101", "100001100", "001001100", "000011100", "100000011",
		"001000011", "101000010", "000010011", "100010010", "001010010", "000000111", "100000110",
		"001000110", "000010110", "110000001", "011000001", "111000000", "010010001", "110010000",
		"011010000", "010000101", "110000100", "011000100", "010010100", "010101000", "010100010",
		"010001010", "000101010" };

/**
 * @param pp the print job; its print graphics must be set
 * @param x left edge, unzoomed
 * @param y top edge, unzoomed
 * @param height bar height in print lines
 * @param narrow narrow element width in pixels (at least one pixel once zoomed); wide is three times it
 * @param text the data
 * @param zoom the table zoom
 * @param showText whether the text is printed under the bars
 */
public void drawBarcode(GPrint pp, int x, int y, double height, double narrow, String text, double zoom, boolean showText)
{
	Graphics g = pp.getPrintGraphics();
	if (g == null || text == null)
		return;
	int n = Math.max(1, (int) Math.round(narrow * zoom));
	int cy = Math.max(1, (int) (height * pp.getLineSpace() * zoom));
	int xx = (int) (x * zoom);
	int yy = (int) (y * zoom);
	String s = "*" + text.toUpperCase() + "*";
	int bx = xx;
	for (int i = 0; i < s.length(); i++)
	{
		int k = CHARS.indexOf(s.charAt(i));
		// '*' is only valid as the frame, so inner ones are skipped like unknown characters.
		if (k == -1 || (s.charAt(i) == '*' && i > 0 && i < s.length() - 1))
			continue;
		String p = PATTERNS[k];
		for (int j = 0; j < 9; j++)
		{
			int w = p.charAt(j) == '1' ? 3 * n : n;
			if (j % 2 == 0)
				pp.fillRect(g, Color.black, bx, yy, w, cy, true);
			bx += w;
		}
		bx += n;	// gap between characters
	}
	if (showText)
	{
		g.setColor(Color.black);
		FontMetrics fm = g.getFontMetrics();
		int tx = xx + Math.max(0, (bx - xx - fm.stringWidth(text)) / 2);
		g.drawString(text, tx, yy + cy + fm.getAscent());
	}
}
}
