/*
 * Loads a smile icon sheet and its text patterns once, then draws chat text with matching
 * character runs replaced by icons. The first line of smiles.txt gives the icon size for splitting
 * smiles.png. parseSmileList turns the remaining lines into smile entries (frame id, text, group)
 * and search patterns (text, frame id). drawWithSmiles repeatedly finds the earliest pattern hit
 * and draws the plain text before it, then the icon, using the shared patternActive flags to skip
 * exhausted patterns. If loading fails, isLoaded is false and drawing falls back to plain text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SmileTable {
	private static SmileImage smileSheet;
	private static Vector matches = new Vector();
	private static int[] smileIndexes;
	private static String[] smileTexts;
	private static String[] smileGroups;
	private static int[] patternIndexes;
	private static String[] patterns;
	private static boolean[] patternActive;
	private static SmileTable instance = new SmileTable();
	private static SmileRenderer renderer;

	/**
	 * {@code SmileTable} is a singleton class.
	 */
	public static SmileTable getInstance() {
		return instance;
	}

	/**
	 * Parses the list with a per-character state machine, and each line gets the next frame id
	 * counting from 0. A leading number is checked and then followed by a group name, quoted or
	 * not; a leading non-number becomes the group itself. The first non-empty text of a line is
	 * the smile text, and the rest are only patterns. For 1 happy :),:-) it yields smile {0, ":)",
	 * "happy"} and patterns ":)" and ":-)" for frame 0.
	 */
	private static void parseSmileList(String input, Vector patternList,
			Vector smileList) {
		Integer smileId = new Integer(0);
		String smileGroup = "";
		String smileEntry = null;
		int start = 0;
		int state = 0;

		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);

			switch (state) {
			case 0: // skipping whitespace
				if (ch == '"') {
					state = 4;
					start = i + 1;

					break;
				}

				if (ch == ' ') {
					continue;
				} else {
					state = 1;
					start = i;
				}

				break;
			case 1: // smile id
				if (ch == ' ') {
					state = 2;
					smileGroup = input.substring(start, i).trim();
					start = i + 1;

					try {
						Integer.parseInt(smileGroup);
					} catch (Exception e) {
						state = 5;
					}
				}

				break;
			case 2: // skipping whitespace
				if (ch == '"') {
					state = 4;
					start = i + 1;

					break;
				} else if (ch == ' ') {
					continue;
				} else {
					state = 3;
					start = i;
				}

				break;
			case 3: // unquoted group
				if (ch == ' ') {
					state = 5;
					smileGroup = input.substring(start, i).trim();
					start = i + 1;
				} else {
					continue;
				}

				break;
			case 4: // quoted group
				if (ch == '"') {
					state = 5;
					smileGroup = input.substring(start, i).trim();
					start = i + 1;
				} else {
					continue;
				}

				break;
			case 5: // text/pattern
				switch (ch) {
				case ',':
					String smileText = input.substring(start, i).trim();

					// skip empty text
					if (smileText.length() != 0) {
						state = 6; // pattern
						smileList.addElement(new Object[] { smileId, smileText,
								smileGroup });
						patternList.addElement(new Object[] { smileText, smileId });

						// An empty quoted group takes the first text as its group name.
						if (smileGroup.length() == 0) {
							smileGroup = smileText;
						}
					}

					start = i + 1;

					break;
				case '\n':
					state = 0; // skipping whitespace

					smileText = input.substring(start, i).trim();

					if (smileText.length() != 0) {
						smileList.addElement(new Object[] { smileId, smileText,
								smileGroup });
						patternList.addElement(new Object[] { smileText, smileId });

						if (smileGroup.length() == 0) {
							smileGroup = smileText;
						}
					}

					// The id advances on every line, even one that yields no entry, so frame
					// numbers stay in step with the file's lines.
					smileId = new Integer(smileId.intValue() + 1);

					break;
				default:
					continue;
				}

				break;
			case 6: // patterns
				switch (ch) {
				case '\n':
					state = 0; // skipping whitespace
					smileEntry = input.substring(start, i).trim();

					if (smileEntry.length() != 0) {
						patternList.addElement(new Object[] { smileEntry, smileId });
					}

					smileId = new Integer(smileId.intValue() + 1);

					break;
				case ',':
					smileEntry = input.substring(start, i).trim();

					if (smileEntry.length() != 0) {
						patternList.addElement(new Object[] { smileEntry, smileId });
					}

					start = i + 1;

					break;
				default:
					continue;
				}

				break;
			}
		}
	}

	private SmileTable() {
		Vector patternList = new Vector();
		Vector smileList = new Vector();
		InputStream input;
		DataInputStream stream;

		// Without the list file the table stays unloaded and every draw falls back to plain text.
		if ((input = getClass().getResourceAsStream("/smiles.txt")) == null) {
			return;
		}

		// load smiles.txt
		try {
			int smileSize;
			String content;

			// read the number in the first line
			smileSize = readNumber(stream = new DataInputStream(input));

			smileSheet = new SmileImage();

			// load smiles.png
			smileSheet.load("/smiles.png", smileSize, smileSize);

			if (smileSheet.getFrameCount() == 0)
				throw new Exception();

			// read smiles.txt to its end: available() and a single read may give less than the file
			ByteUtil text = new ByteUtil();
			int c;
			while ((c = stream.read()) != -1)
				text.writeByte(c);
			byte[] chars = text.toByteArray();

			// decode the content
			content = Codec.fromBytes(chars);
			// The trailing newline lets the parser's newline branches flush the last line's
			// entries.
			content = content.trim() + '\n';
			content = Codec.decode(content);

			// create the list of replacement patterns
			parseSmileList(content, patternList, smileList);
			stream.close();
		} catch (Exception e) {
			// Clearing the sheet is what marks the table unloaded, so the unset arrays are never
			// reached.
			smileSheet = null; // invalid smiles.txt or smiles.png
			try {
				input.close();
			} catch (Exception e2) {
			}
			return;
		}

		try {
			input.close();
		} catch (Exception e) {
		}

		int count;
		smileIndexes = new int[count = smileList.size()];
		smileTexts = new String[count];
		smileGroups = new String[count];

		for (int i = 0; i < count; i++) {
			Object[] smileEntry = (Object[]) smileList.elementAt(i);
			smileIndexes[i] = ((Integer) smileEntry[0]).intValue();
			smileTexts[i] = (String) smileEntry[1];
			smileGroups[i] = (String) smileEntry[2];
		}

		patterns = new String[count = patternList.size()];
		patternIndexes = new int[count];
		patternActive = new boolean[count];

		for (int i = 0; i < count; i++) {
			Object[] patternEntry = (Object[]) patternList.elementAt(i);
			patterns[i] = (String) patternEntry[0];
			patternIndexes[i] = ((Integer) patternEntry[1]).intValue();
		}

		System.gc();
	}

	/**
	 * Checks if SmileTable is operational.
	 */
	public static boolean isLoaded() {
		return !(smileSheet == null);
	}

	/**
	 * Reads the leading decimal digits and skips the rest of the line up to its newline, so "16
	 * px" gives 16 and a line starting with a non-digit gives 0. A stream that ends before the
	 * newline throws EOFException, which fails the load.
	 */
	private static int readNumber(DataInputStream stream) throws IOException,
			EOFException {
		byte b;
		int value = 0;

		for (b = stream.readByte(); b >= '0' && b <= '9'; b = stream.readByte()) {
			value = 10 * value + (b - '0');
		}

		while (b != '\n') {
			b = stream.readByte();
		}

		return value;
	}

	/**
	 * Records the first occurrence of a pattern at or after offset as {position, length, frame
	 * id}. A pattern with no occurrence is disabled for the rest of this draw, since later
	 * searches start further right and cannot find it either.
	 */
	private static void findPattern(String haystack, String needle, int smileId, int offset, int index) {
		// if no more matches exist for this pattern
		if (!patternActive[index])
			return;

		int position = haystack.indexOf(needle, offset);
		int length = needle.length();

		if (position == -1) {
			patternActive[index] = false; // dont search this pattern anymore
			return;
		}

		// add a pointer to the smile entry
		matches.addElement(new int[] { position, length, smileId });
	}

	/**
	 * Draw a message with smiles.
	 */
	public static void drawWithSmiles(TextRenderer renderer, String input,
			byte effect, int effect2, int colors) {
		// When the preference flag is off or the table failed to load, the whole input is drawn as
		// plain text.
		if (!Preferences.getBoolean(141) || !isLoaded()) {
			renderer.draw(input, effect, effect2, colors);
			return;
		}

		// reset active pattern table
		for (int i = patternActive.length - 1; i >= 0; i--)
			patternActive[i] = true;

		int matchStart, textStart = 0;
		int length, count;
		int[] result; // result={startPos,length,entryId}
		int[] match;

		// find first match
		while (true) {
			// Each active pattern is searched again from textStart, so a pattern whose earlier hit
			// now lies behind textStart finds its next one.
			matches.removeAllElements();

			// search for all patterns at once
			length = patterns.length;

			for (int i = 0; i < length; i++) {
				findPattern(input, patterns[i], patternIndexes[i], textStart, i);
			}

			// if no more matches exist
			if (matches.isEmpty()) {
				if ((length = input.length()) != textStart) {
					renderer.draw(input.substring(textStart, length), effect, effect2, colors);
				}
				return;
			}

			count = matches.size();
			matchStart = 100000;
			match = null;

			for (int i = 0; i < count; i++) {
				// find the first match in matches (only one pair per pattern)
				result = (int[]) matches.elementAt(i);

				// The strict comparison keeps the earliest-listed pattern when two begin at the
				// same position.
				if (result[0] < matchStart) {
					matchStart = result[0];
					match = result;
				}
			}

			result = match;
			// render non-rendered text chunk (new text or non-match)
			if (textStart != matchStart) {
				// For "hi :) ok" with pattern ":)", this draws "hi " and then the icon; the next
				// pass finds nothing after position 5 and draws " ok".
				renderer.draw(input.substring(textStart, matchStart), effect, effect2, colors);
			}
			// render icon
			SmileEntry smile = smileSheet.getSmile(result[2]);
			renderer.drawSmile(smile, input.substring(matchStart, matchStart + result[1]),
					smile.offsetX, smile.offsetY, colors);
			// move to next unrendered position
			textStart = matchStart + result[1];
		}
	}

	/**
	 * Attaches a smile drawing renderer for the given listener.
	 */
	public static void attachListener(SmileListener listener) {
		// The renderer is created once and shared, and each call replaces its single listener
		// before refreshing it.
		if (!isLoaded())
			return;

		if (renderer == null) {
			renderer = new SmileRenderer(smileSheet, smileGroups, smileTexts);
		}

		renderer.listener = listener;
		renderer.update();
	}
}
