package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image sheet cut into frames of equal size, left to right, top to bottom.
 */
public final class SmileImage {
	private SmileEntry[] frames = new SmileEntry[0];

	public SmileImage() {
	}

	/**
	 * Frames run row by row, and partial frames at the right and bottom edges are dropped. A
	 * 100x40 sheet with 16x16 frames gives 6 columns and 2 rows, so 12 frames, and frame 7 starts
	 * at (16, 16).
	 */
	public final void load(String resource, int frameWidth, int frameHeight) throws IOException {
		// A zero size would divide by zero below. If loading fails, the previous frames are kept.
		if (frameWidth <= 0 || frameHeight <= 0)
			throw new IOException();

		Image image = Image.createImage(resource);
		int columns = image.getWidth() / frameWidth;
		int rows = image.getHeight() / frameHeight;

		frames = new SmileEntry[columns * rows];

		for (int i = 0; i < frames.length; i++) {
			frames[i] = new SmileEntry(image, (i % columns) * frameWidth,
					(i / columns) * frameHeight, frameWidth, frameHeight);
		}
	}

	public final int getFrameCount() {
		return frames.length;
	}

	/**
	 * Returns null for an index outside the sheet.
	 */
	public final SmileEntry getSmile(int index) {
		return index >= 0 && index < frames.length ? frames[index] : null;
	}
}
