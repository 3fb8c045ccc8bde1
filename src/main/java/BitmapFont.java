/*
 * Loads a bitmap font from a resource and draws text with it pixel by pixel through MIDP Graphics,
 * each set bit becoming a 1x1 fillRect in the current colour. load reads a little-endian header,
 * 128 ASCII widths and offsets, and the ASCII bitmap block. When the charset type is TYPE_CHARSET
 * it also reads a table of fixed-size glyphs indexed by GB2312 code. stringWidth and charWidth
 * measure by the rule drawString uses to advance: ASCII by its own width, anything above 0x7F by
 * maxWidth. drawString sends each character to drawChar or, through its GB2312 bytes, to
 * drawGlyph.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font loaded from a resource: ASCII glyphs plus an optional GB2312 glyph table.
 */
public class BitmapFont {
	static final int TYPE_HEADER = 0;
	static final int TYPE_CHARSET = 1;
	static final int TYPE_GLYPH = 2;
	/**
	 * The value is read as a little-endian int, so the file's first four bytes must be the
	 * characters F, O, N, T in that order.
	 */
	static final int MAGIC = 'F' + ('O' << 8) + ('N' << 16) + ('T' << 24);
	static final byte[] BIT_MASKS = new byte[] { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
	int version;
	int ascent;
	int descent;
	int height;
	int magic;
	int fileLength;
	int charSetType;
	int[] charWidths;
	int[] charOffsets;
	int dataSize;
	int maskSize;
	byte[] bitmapData;
	byte[] extraData;
	int maxWidth;

	private BitmapFont() {
	}

	/**
	 * Returns null for a null name, a missing resource, a wrong magic, a short data block or an
	 * IOException; once the stream is open, the finally block closes it on each of these paths.
	 */
	public static BitmapFont load(String name) {
		if (name == null) {
			return null;
		}
		InputStream stream = "".getClass().getResourceAsStream(name);
		if (stream == null) {
			return null;
		}
		try {
			BitmapFont bmf = new BitmapFont();
			//Read magic
			bmf.magic = readInt(stream);
			if (bmf.magic != MAGIC) {
				return null;
			}
			// Fields follow in file order: length, 16-bit version and charset type, two 32-bit
			// block sizes, then four 16-bit metrics, 28 header bytes in all before the 128 widths
			// and 128 offsets.
			bmf.fileLength = readInt(stream);
			bmf.version = readShort(stream);
			bmf.charSetType = readShort(stream);
			bmf.dataSize = readInt(stream);
			bmf.maskSize = readInt(stream);
			bmf.ascent = readShort(stream);
			bmf.maxWidth = readShort(stream);
			bmf.height = readShort(stream);
			bmf.descent = readShort(stream);
			bmf.charWidths = new int[0x80];
			bmf.charOffsets = new int[0x80];
			for (int i = 0; i <= 0x7F; ++i) {
				bmf.charWidths[i] = readShort(stream);
			}
			for (int i = 0; i <= 0x7F; ++i) {
				bmf.charOffsets[i] = readInt(stream);
			}
			//Read bitmap data
			bmf.bitmapData = new byte[bmf.dataSize];
			// The stream may deliver the data in several reads; fewer bytes in all reject the font.
			if (readFully(stream, bmf.bitmapData) != bmf.dataSize) {
				return null;
			}
			if (bmf.charSetType == TYPE_CHARSET) {
				bmf.extraData = new byte[bmf.maskSize];
				if (readFully(stream, bmf.extraData) != bmf.maskSize) {
					return null;
				}
			}
			return bmf;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	public int charWidth(char c) {
		if (c <= 0x7F) {
			return charWidths[c];
		}
		return maxWidth;
	}

	public int getHeight() {
		return height;
	}

	public int stringWidth(String s) {
		if (s == null) {
			return 0;
		}
		int w = 0;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c <= 0x7F) {
				w += charWidths[c];	
			} else {
				w += maxWidth;
			}
		}
		return w;
	}

	/**
	 * Returns the pixels advanced, the same total stringWidth reports. RIGHT or HCENTER shift x
	 * left by all or half the width, BOTTOM shifts y up by the height, and VCENTER and BASELINE
	 * both shift it up by half the height; for HCENTER|TOP and a 40-pixel string at x 100, drawing
	 * starts at x 80.
	 */
	public int drawString(Graphics g, String s, int x, int y, int anchor) {
		if (g == null || s == null) {
			return 0;
		}
		if (anchor != 0) {
			int stringWidth = stringWidth(s);
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= stringWidth;
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= height;
			}
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= stringWidth / 2;
			}
			if ((anchor & Graphics.VCENTER) != 0
					|| (anchor & Graphics.BASELINE) != 0) {
				y -= height / 2;
			}
		}
		int tmpX = x;
		for(int i=0; i<s.length(); ++i) {
			char c = s.charAt(i);
			if (c <= 0x7F) {
				tmpX += drawChar(g, c, tmpX, y);
			} else {
				tmpX += drawGlyph(g, toGb2312Bytes(c), tmpX, y);
			}
		}
		return tmpX - x;
	}

	/**
	 * Rows run top to bottom, each padded to whole bytes with the leftmost pixel in the high bit:
	 * width 10 gives 2 bytes per row, and pixel 9 tests byte 1 with mask 0x40.
	 */
	private int drawChar(Graphics g, char c, int x, int y) {
		c &= 0x7F;
		int width = charWidths[c];
		int bytesPerRow = (width + 7) / 8;
		int tmpX = x;
		int tmpY = y;
		int offset = charOffsets[c];
		for (int i=0; i<height; ++i) {
			for (int j=0; j<width; ++j) {
				if ((bitmapData[offset + (j / 8)] & BIT_MASKS[j % 8]) != 0) {
					g.fillRect(tmpX, tmpY, 1, 1);
				}
				++tmpX;
			}
			offset += bytesPerRow;
			tmpX = x;
			++tmpY;
		}
		return width;
	}

	private int drawGlyph(Graphics g, byte[] b, int x, int y) {
		// Without the GB2312 table, or for a character GB2312 cannot encode, the cell stays blank.
		if (extraData == null || b == null || b.length < 2) {
			return maxWidth;
		}
		if ((b[0] & 0xFF) >= 0xAA) {
			b[0] -= 6;
		}
		// Each GB2312 row holds 94 glyphs. Bytes 0xB0 0xA1 become 0xAA 0xA1, row 9, index 846;
		// with maxWidth 16 and height 16 a glyph takes 32 bytes, so it starts at byte 27072.
		int index = ((b[0] & 0xFF) - 0xA1) * 94 + ((b[1] & 0xFF) - 0xA1);
		int bytesPerRow = (maxWidth + 7) / 8;
		int tmpX = x;
		int tmpY = y;
		int offset = index * bytesPerRow * height;
		for (int i=0; i<height; ++i) {
			for (int j=0; j<maxWidth; ++j) {
				if ((extraData[offset + (j / 8)] & BIT_MASKS[j % 8]) != 0) {
					g.fillRect(tmpX, tmpY, 1, 1);
				}
				++tmpX;
			}
			offset += bytesPerRow;
			tmpX = x;
			++tmpY;
		}
		return maxWidth;
	}

	private static byte[] toGb2312Bytes(char c) {
		try {
			return ("" + c).getBytes("GB2312");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private static int readFully(InputStream in, byte[] b) throws IOException {
		int n = 0;
		int r;
		while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) {
			n += r;
		}
		return n;
	}

	/**
	 * Unsigned little-endian 16-bit value, 0 to 65535. read returns -1 at end of stream, and only
	 * then is the OR of the two bytes negative, so a truncated header becomes an IOException.
	 */
	private static int readShort(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0) {
			throw new IOException();
		}
		return (ch2 << 8) | ch1;
	}

	private static int readInt(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new IOException();
		}
		return (ch4 << 24) | (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
	}
}
