/*
 * Records what SmileTable.drawWithSmiles hands back, smiles as <text> and plain runs as [text], so
 * one string shows how a message was split. With preference 141 off, the whole message comes back
 * as one plain run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * smiles.txt as SmileTable reads it, and text drawn with smiles.
 */
public class SmileTableTest implements TextRenderer {
	private String drawn = "";

	public void draw(String text, byte effect, int effect2, int colors) {
		drawn += "[" + text + "]";
	}

	public void drawSmile(SmileEntry smile, String text, int offsetX, int offsetY, int colors) {
		drawn += "<" + text + ">";
	}

	@Test
	public void smilesDrawnWhenOn() throws Exception {
		Phone.start();
		SmileTable.getInstance();
		SmileTable.drawWithSmiles(this, ":) hi :-) ;)", (byte) 22, 0, 0);
		assertEquals("<:)>[ hi ]<:-)>[ ]<;)>", drawn);
		Preferences.setValue(141, false);
		drawn = "";
		SmileTable.drawWithSmiles(this, ":) hi", (byte) 22, 0, 0);
		// The preference is restored before asserting, so a failed assert does not leave it off
		// for later tests.
		Preferences.setValue(141, true);
		assertEquals("[:) hi]", drawn);
	}
}
