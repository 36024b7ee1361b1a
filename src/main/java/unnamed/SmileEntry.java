/*
 * Holds one rectangle of a shared image and draws only that rectangle, untransformed, at the point
 * the caller gives.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One frame of an image sheet.
 */
public class SmileEntry {
	public int offsetX, offsetY, width, height;
	private final Image image;
	private final int x, y;

	public SmileEntry(Image image, int x, int y, int width, int height) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void paint(Graphics g, int x, int y) {
		if (image != null) {
			// this.x and this.y are the corner of the source region in the sheet, while x and y
			// are the screen target.
			g.drawRegion(image, this.x, this.y, width, height, Sprite.TRANS_NONE,
					x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
