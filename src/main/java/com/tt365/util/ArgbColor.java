package com.tt365.util;

/**
 * Opaque RGB colour stored as a packed ARGB int.
 */
public final class ArgbColor
{

	public static int PALETTE_0 = 0;
	public static int PALETTE_1 = 1;
	public static int PALETTE_2 = 2;
	public static int PALETTE_3 = 3;
	public static int PALETTE_4 = 4;
	public static int PALETTE_5 = 5;
	public static int PALETTE_6 = 6;
	public static int PALETTE_7 = 7;
	public static int PALETTE_8 = 8;
	public static int PALETTE_9 = 9;
	public static int PALETTE_10 = 10;
	public static int PALETTE_11 = 11;
	public static int PALETTE_12 = 12;
	public static int PALETTE_13 = 13;
	public static int PALETTE_14 = 14;
	public static int PALETTE_15 = 15;
	public static int PALETTE_16 = 16;
	public static int PALETTE_17 = 17;
	public static int PALETTE_18 = 18;
	public static int PALETTE_19 = 19;
	public static int PALETTE_20 = 20;
	public static int PALETTE_21 = 21;
	public static int PALETTE_22 = 22;
	public static int PALETTE_23 = 23;
	public static int PALETTE_24 = 24;
	public static int PALETTE_25 = 25;
	public static int PALETTE_26 = 26;
	public static int PALETTE_27 = 27;


	/**
	 * Entries line up with PALETTE_0 to PALETTE_27; any index above 27 throws.
	 */
	private static int[] PALETTE = new int[]
	{
		-16753572, -16777088, -1, -4144960, -8355712, -4144960, -4144960, -1, -16777216,
		-16777216, -4144960, -16777216, -4144960, -16777216, -16777088, -1, -8355712, -4144960, -16777216, -1,
		-2039584, -8355712, -16777216, -2039584, -2039808, -16777216, -20561, -65281
	};

	public int argb;

	/**
	 * Channels are not masked, so values outside 0..255 spill into the neighbouring channel or
	 * into alpha. Alpha is always forced opaque.
	 */
	public ArgbColor(final int red, final int green, final int blue)
	{
		this.argb = 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	/**
	 * A background index picks a palette entry. Any other index is used directly as 24-bit RGB
	 * with opaque alpha.
	 */
	public ArgbColor(final int index, final boolean isBackgroundColor)
	{
		if (isBackgroundColor)
		{
			this.argb = PALETTE[index];
		}
		else
		{
			this.argb = 0xFF000000 | index;
		}
	}

	// Given color, darken it by 30%
	public final ArgbColor darken()
	{
		// Truncates each channel: 201 becomes 140.
		final double d = 0.70;
		return new ArgbColor((int) ((double) getRed() * d), (int) ((double) getGreen() * d), (int) ((double) getBlue() * d));
	}

	// Inverse of darken(); non-zero channels below 3 are raised to 3
	public final ArgbColor lighten()
	{
		// Divides each channel by 0.7, truncating and capping at 255; 100 becomes 142 and 200
		// becomes 255. Channels of 1 or 2 become 3, a 0 channel stays 0 unless all three are 0,
		// and the result is always opaque. Because of truncation, darken followed by lighten need
		// not restore the original colour.
		final double d = 0.70;
		final int MIN_VAL = 0x03;
		ArgbColor result;
		int r = getRed();
		int b = getBlue();
		int g = getGreen();
		int hack = 0;
		if(b == 0 && g == 0 && r == 0) {
			result = new ArgbColor(MIN_VAL, MIN_VAL, MIN_VAL);
		}
		else {
			if(r < MIN_VAL && r != 0){
				r = MIN_VAL;
			}else {
				hack = (int) (r/d);
				r = hack > 0xFF ? 0xFF : hack;
			}
			if(b < MIN_VAL && b != 0){
				b = MIN_VAL;
			}else {
				hack = (int) (b/d);
				b = hack > 0xFF ? 0xFF : hack;
			}
			if(g < MIN_VAL && g != 0){
				g = MIN_VAL;
			}else {
				hack = (int) (g/d);
				g = hack > 0xFF ? 0xFF : hack;
			}
			result = new ArgbColor(r, g, b);
		}
		return result;
	}

	/**
	 * Return the Red Component of this color (0-255)
	 *
	 * @return the red component of this color in the range 0..255
	 */
	public final int getRed()
	{
		return (argb >> 16) & 0xFF;
	}

	public final int getArgb()
	{
		return argb;
	}

	/**
	 * Return the Green Component of this color (0-255)
	 *
	 * @return the green component of this color in the range 0..255
	 */
	public final int getGreen()
	{
		return (argb >> 8) & 0xFF;
	}

	/**
	 * Return the Blue Component of this color (0-255)
	 *
	 * @return the blue component of this color in the range 0..255
	 */
	public final int getBlue()
	{
		return (argb) & 0xFF;
	}

	/**
	 * Return the Alpha Component of this color (0-255)
	 *
	 * @return the alpha component of this color in the range 0..255
	 */
	public final int getAlpha()
	{
		return (argb >> 24) & 0xFF;
	}
}
