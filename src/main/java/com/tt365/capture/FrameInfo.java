/*
 * Holds one frame's name, source file, loaded image, size, offset and hit box, with no logic of
 * its own.
 */
package com.tt365.capture;

import com.tt365.util.AnimatedImage;
import com.tt365.util.HitBox;

import java.io.File;

public final class FrameInfo
{
	public String name = "";
	public File file = null;
	public AnimatedImage image = null;
	public int width=0;
	public int height=0;
	public int offsetX=0;
	public int offsetY=0;
	public HitBox state = new HitBox();
}
