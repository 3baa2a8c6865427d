/*
 * Loads an encoded sprite-sheet resource and rebuilds every frame as a separate PNG byte array for
 * Image.createImage, with optional palette replacement, horizontal or vertical flipping, and a
 * cache kept in GameMidlet keyed by path and flags. Header fields are read through
 * readHeaderValue, and the call with a value above 128 reads the sheet size and allocates the
 * per-frame arrays, so it must come before the frame loop. A frame that is empty or fails to build
 * stays null and drawFrame skips it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

	public byte frameCount;
	public int frameWidth;
	public int frameHeight;
	/**
	 * Per-frame drawing offsets added to the position in drawFrame.
	 */
	public byte[] offsetX;
	public byte[] offsetY;
	public Image[] frames;
	public static final String[] PALETTE_PATHS = { "/k17.hex", "/r01.hex", "/r02.hex" };

	public static final SpriteSheet load(String path) {
		return loadWithFlags(path, 0);
	}

	public static final SpriteSheet loadWithFlags(String path, int flags) {
		// Linear scan of the cache; a miss loads the sheet and appends it.
		for (int i = 0; i < GameMidlet.cacheKeys.length; i++) {
			SpriteSheet cached = GameMidlet.findCached(path, flags, i);
			if (cached != null) {
				return cached;
			}
		}
		return loadAndCache(path, flags);
	}

	public static final void releaseCache() {
		GameMidlet.clearCache();
		System.gc();
	}

	public static final byte[] readGreyPalette(String path) {
		byte[] data = readSheetPalette(path);
		for (int i = 0; i < data.length / 3; i++) {
			// Weights sum to 127 and the result keeps bits 16 and up, so white (255) becomes 65280
			// * 127 >> 16 = 126 on every channel.
			int base = ((data[i * 3 + 0] & 0xFF) << 8) * 38;
			base += ((data[i * 3 + 1] & 0xFF) << 8) * 75;
			base += ((data[i * 3 + 2] & 0xFF) << 8) * 14;
			data[i * 3 + 0] = (byte) (base >> 16);
			data[i * 3 + 1] = (byte) (base >> 16);
			data[i * 3 + 2] = (byte) (base >> 16);
		}
		return data;
	}

	public static final byte[] readTintedPalette(String path) {
		byte[] data = readSheetPalette(path);
		for (int i = 0; i < data.length / 3; i++) {
			// Scales each channel by 102/256 and adds fixed offsets: black becomes 151, 0, 124 and
			// white 253, 101, 225.
			int val0 = ((data[i * 3 + 0] & 0xFF) << 8) * 102 + 9948364;
			int val1 = ((data[i * 3 + 1] & 0xFF) << 8) * 102 + 0;
			int val2 = ((data[i * 3 + 2] & 0xFF) << 8) * 102 + 8139571;
			data[i * 3 + 0] = (byte) (val0 >> 16);
			data[i * 3 + 1] = (byte) (val1 >> 16);
			data[i * 3 + 2] = (byte) (val2 >> 16);
		}
		return data;
	}

	public static final byte[] readSheetPalette(String path) {
		byte[] data = null;
		try {
			InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
			// Skips the header flag byte; the next byte gives the entry count through
			// paletteLength.
			in.skip(1L);
			int size = GameMidlet.paletteLength(in.read());
			data = new byte[size];
			in.read(data);
			in.close();
		} catch (Exception e) {
		}
		return data;
	}

	public static final SpriteSheet loadAndCache(String path, int flags) {
		// Grows all three cache arrays by one and stores the new sheet at index size, the slot the
		// return reads.
		int size = GameMidlet.cacheKeys.length;
		int[] newFlags = new int[size + 1];
		SpriteSheet[] newImages = new SpriteSheet[size + 1];
		String[] newKeys = new String[size + 1];
		try {
			System.arraycopy(GameMidlet.cacheImages, 0, newImages, 0, size);
			System.arraycopy(GameMidlet.cacheFlags, 0, newFlags, 0, size);
			GameMidlet.cacheFlags = newFlags;
			System.arraycopy(GameMidlet.cacheKeys, 0, newKeys, 0, size);
			GameMidlet.cacheFlags[size] = flags;
			GameMidlet.cacheImages = newImages;
			GameMidlet.cacheKeys = newKeys;
			GameMidlet.cacheImages[size] = new SpriteSheet(path, flags);
			GameMidlet.cacheKeys[size] = path.toUpperCase().trim();
		} catch (Exception e) {
		}
		System.gc();
		return GameMidlet.cacheImages[size];
	}

	// Rebuilds each frame as a standalone PNG image from the encoded resource.
	public SpriteSheet(String path, int flags) {
		try {
			InputStream in = GameMidlet.instance.getClass().getResourceAsStream(path);
			boolean hasFlipH = false;
			boolean hasFlipV = false;
			int flipTrailerSize = 0;
			// Bit 0 and bit 1 of this value tell whether the resource carries extra 8-byte
			// trailers per frame for horizontal and vertical flipping.
			byte headerFlag = (byte) (readHeaderValue(in, 0));
			byte[] palette = GameMidlet.loadPalette(path, flags);
			boolean paletteReplaced = palette != null;
			if (!paletteReplaced) {
				// Without a replacement the resource's own palette is read: three bytes per
				// counted entry.
				palette = new byte[3 * readHeaderValue(in, 8)];
				in.read(palette);
			}
			// Palette block: 4-byte length, 4 template bytes, the palette, then a 4-byte CRC,
			// hence 12 extra bytes.
			byte[] buffer = new byte[12 + palette.length];
			GameMidlet.writeIntBigEndian(buffer, 0, palette.length);
			System.arraycopy(GameMidlet.pngData, 0, buffer, 4, 4);
			System.arraycopy(palette, 0, buffer, 8, palette.length);
			if (paletteReplaced) {
				// A replaced palette needs a new CRC over the type bytes and palette, and the
				// resource's own palette and its 4-byte CRC are skipped.
				GameMidlet.writeCrc(buffer, 4, 8 + palette.length);
				in.skip(3 * readHeaderValue(in, 8) + 4);
			} else {
				readFully(in, buffer, 8 + palette.length, 4);
			}
			if ((headerFlag & 1) == 1) {
				hasFlipH = true;
				flipTrailerSize += 8;
			}
			// Values above 128 read the sheet dimensions and allocate the frame arrays.
			readHeaderValue(in, 176);
			if ((headerFlag & 2) == 2) {
				hasFlipV = true;
				flipTrailerSize += 8;
			}
			for (int i = 0; i < frameCount; i++) {
				offsetX[i] = (byte) readHeaderValue(in, 1);
				offsetY[i] = (byte) readHeaderValue(in, 2);
				int rawWidth = readHeaderValue(in, 3);
				if ((flags & 0x10) != 0 && hasFlipH) {
					// Mirrors the offset inside the sheet: frameWidth 32, rawWidth 10 and offsetX
					// 4 give 18.
					offsetX[i] = (byte) (frameWidth - rawWidth - offsetX[i]);
				}
				int rawHeight = readHeaderValue(in, 4);
				if ((flags & 0x20) != 0 && hasFlipV) {
					offsetY[i] = (byte) (frameHeight - rawHeight - offsetY[i]);
				}
				if (rawWidth > 0 && rawHeight > 0) {
					// Each row carries one leading byte before its pixels, so the size is height *
					// (width + 1).
					int dataSize = rawHeight * rawWidth + rawHeight;
					try {
						// buildChunkHeader fills bytes 0..32, and the palette block follows at 33.
						int bufEnd = 33 + buffer.length;
						byte[] frameBuf = new byte[68 + buffer.length + dataSize + ((flags & 0x40) == 0 ? 13 : 0)];
						buildChunkHeader(frameBuf, buffer, rawWidth, rawHeight);
						if ((flags & 0x40) == 0) {
							System.arraycopy(GameMidlet.pngData, 25, frameBuf, bufEnd, 13);
							bufEnd += 13;
						}
						// A length of 11 + dataSize, 7 template bytes, then dataSize and its
						// 16-bit complement, low byte first, precede the pixel data.
						GameMidlet.writeIntBigEndian(frameBuf, bufEnd, 11 + dataSize);
						bufEnd += 4;
						System.arraycopy(GameMidlet.pngData, 38, frameBuf, bufEnd, 7);
						bufEnd += 7;
						frameBuf[bufEnd++] = (byte) (dataSize & 0xFF);
						frameBuf[bufEnd++] = (byte) ((dataSize >> 8) & 0xFF);
						frameBuf[bufEnd++] = (byte) ((65535 - dataSize) & 0xFF);
						frameBuf[bufEnd++] = (byte) (((65535 - dataSize) >> 8) & 0xFF);
						in.read(frameBuf, bufEnd, dataSize);
						// Each applied flip returns 8, counting trailer bytes to skip before the
						// 8-byte trailer that matches the flipped pixels; with only the horizontal
						// bit and flag, 8 bytes are skipped, the second trailer is read and
						// nothing is left to skip.
						int skipSize = 0;
						if (hasFlipH && (flags & 0x10) != 0) {
							skipSize += flipHorizontal(frameBuf, bufEnd, rawWidth, rawHeight);
						}
						if (hasFlipV && (flags & 0x20) != 0) {
							skipSize += flipVertical(frameBuf, bufEnd, rawWidth, rawHeight) + (hasFlipH ? 8 : 0);
						}
						int endPos = bufEnd + dataSize;
						in.skip(skipSize);
						in.read(frameBuf, endPos, 8);
						endPos += 8;
						in.skip(flipTrailerSize - skipSize);
						System.arraycopy(GameMidlet.pngData, 45, frameBuf, endPos, 12);
						frames[i] = Image.createImage(frameBuf, 0, frameBuf.length);
					} catch (Exception e) {
						// The frame stays null and the remaining frames are still read.
						System.out.println("POTNIA");
					}
				}
			}
			in.close();
		} catch (Exception e) {
		}
		System.gc();
	}

	public final int flipHorizontal(byte[] data, int start, int width, int height) {
		// Reverses the pixel bytes of each row, stepping past the leading byte of every row; the
		// return value is the trailer size the constructor skips.
		int halfWidth = width / 2;
		int pos0 = start + 1;
		int y = height - 1;
		while (y >= 0) {
			int left = pos0;
			int right = pos0 + width - 1;
			int x = halfWidth - 1;
			while (x >= 0) {
				byte tmp = data[left];
				data[left++] = data[right];
				data[right--] = tmp;
				x--;
			}
			pos0 += width + 1;
			y--;
		}
		return 8;
	}

	public final int flipVertical(byte[] data, int start, int width, int height) {
		// Swaps whole rows from the outside in, leaving each row's leading byte in place; with an
		// odd height the middle row stays.
		int halfHeight = height / 2;
		int top = start + 1;
		int bottom = start + 1 + (height - 1) * (width + 1);
		int y = halfHeight - 1;
		while (y >= 0) {
			int p1 = top;
			int p2 = bottom;
			int x = width - 1;
			while (x >= 0) {
				byte tmp = data[p1];
				data[p1++] = data[p2];
				data[p2++] = tmp;
				x--;
			}
			top += width + 1;
			bottom -= width + 1;
			y--;
		}
		return 8;
	}

	public final void drawFrame(Graphics g, int frameIdx, int x, int y) {
		if (frames[frameIdx] != null && frameIdx < frames.length) {
			// Drawn anchored top-left at the position plus the frame's stored offsets.
			g.drawImage(frames[frameIdx], x + offsetX[frameIdx], y + offsetY[frameIdx], Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int readHeaderValue(InputStream in, int fieldOffset) throws IOException {
		if (fieldOffset > 128) {
			frameWidth = readHeaderValue(in, 5);
			frameHeight = readHeaderValue(in, 6);
			frameCount = (byte) readHeaderValue(in, 7);
			offsetX = new byte[frameCount];
			offsetY = new byte[frameCount];
			frames = new Image[frameCount];
			return 0;
		}
		// Each field is one stream byte plus a key byte from pngData chosen by the field index,
		// kept in 0..255.
		return GameMidlet.pngData[57 + fieldOffset] + in.read() & 0xFF;
	}

	public final void buildChunkHeader(byte[] dst, byte[] imgData, int rawWidth, int rawHeight) {
		// Writes bytes 0..28 from template bytes plus big-endian width and height, then the CRC of
		// bytes 12..28 into 29..32.
		System.arraycopy(GameMidlet.pngData, 4, dst, 0, 8);
		System.arraycopy(GameMidlet.pngData, 12, dst, 8, 8);
		GameMidlet.writeIntBigEndian(dst, 16, rawWidth);
		GameMidlet.writeIntBigEndian(dst, 20, rawHeight);
		System.arraycopy(GameMidlet.pngData, 20, dst, 24, 5);
		GameMidlet.writeCrc(dst, 12, 29);
		System.arraycopy(imgData, 0, dst, 33, imgData.length);
	}

	public static final void readFully(InputStream in, byte[] buf, int offset, int remaining) {
		try {
			int n;
			do {
				// Repeats reads until the requested count is filled or the stream returns -1;
				// errors end the loop silently.
				n = in.read(buf, offset, remaining);
				offset += n;
				remaining -= n;
			} while (n != -1 && remaining > 0);
		} catch (Exception e) {
		}
	}

	public static final void readAll(InputStream in, byte[] buf) {
		readFully(in, buf, 0, buf.length);
	}
}
