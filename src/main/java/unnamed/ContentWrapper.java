/*
 * Paints a wrapped SmileEntry while reporting its own fixed width and height; passing null to
 * setContent keeps the previous content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ContentWrapper extends SmileEntry{
	private SmileEntry content;
	
	public ContentWrapper(SmileEntry content, int w, int h){
		super(null, 0, 0, w, h);
		setContent(content);
	}

	public final void paint(Graphics g, int x, int y){
		if(null!=content)
			content.paint(g, x, y);
	}

	public final void setContent(SmileEntry newEntry){
		if(null!=newEntry)
			this.content = newEntry;
	}
}
