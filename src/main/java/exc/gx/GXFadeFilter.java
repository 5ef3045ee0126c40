package exc.gx;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.RGBImageFilter;

/**
** GXFadeFilter - WARNING: this will only work on an RGB.
*/
class GXFadeFilter extends RGBImageFilter
{
	private final static double		percent = 0.6;
	// for any color to fade toward
	private final static Color		fadeto_ = Color.white;
	private final static int			tor_ = fadeto_.getRed();	// to red
	private final static int			tog_ = fadeto_.getGreen();
	private final static int			tob_ = fadeto_.getBlue();
	// standard defaults to modify
	private final static DirectColorModel
		cm_ = (DirectColorModel)ColorModel.getRGBdefault();

	/**
	**	filterRGB
	**		moves each color component toward the fade color
	*/
	public int filterRGB(int x, int y, int rgb)
	{
		int a = cm_.getAlpha(rgb);	// alpha
		int fromr = cm_.getRed(rgb);
		int fromg = cm_.getGreen(rgb);
		int fromb = cm_.getBlue(rgb);
		int r,g,b;

		// red
		if (fromr > tor_) {
			// Each channel keeps 40% of its distance from the fade colour, moving 60% of the way
			// toward it. For example, 55 toward 255 becomes 255 - (int)(200*0.4) = 175.
			r = tor_ + (int)((fromr-tor_)*(1.0-percent));
		} else {
			r = tor_ - (int)((tor_-fromr)*(1.0-percent));
		}

		// green
		if (fromg > tog_) {
			g = tog_ + (int)((fromg-tog_)*(1.0-percent));
		} else {
			g = tog_ - (int)((tog_-fromg)*(1.0-percent));
		}

		// blue
		if (fromb > tob_) {
			b = tob_ + (int)((fromb-tob_)*(1.0-percent));
		} else {
			b = tob_ - (int)((tob_-fromb)*(1.0-percent));
		}

		// Alpha passes through unchanged. Each result lies between its source and target, so it
		// stays within 0..255 and the ARGB packing does not overflow.
		a <<= 24; r <<= 16; g <<= 8;
		return(a | r | g | b);
	}
}
