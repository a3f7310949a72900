package com.selmetia.util;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder {

	// read status codes
	private static final int STATUS_OK = 0;
	private static final int STATUS_FORMAT_ERROR = 1;
	private static final int STATUS_OPEN_ERROR = 2;

	protected InputStream input;
	protected int status;

	protected int width; // full image width
	protected int height; // full image height

	protected boolean hasGlobalColorTable; // global color table used
	protected int globalColorTableSize;
	protected int[] globalColorTable; // RGB palette
	protected int[] activeColorTable;

	protected int bgIndex; // background color index
	protected int bgColor; // background color
	protected int lastBgColor; // previous bg color
	protected int pixelAspect; // pixel aspect ratio

	protected boolean hasLocalColorTable; // local color table flag
	protected int localColorTableSize;
	protected int[] localColorTable;
	protected boolean interlace; // interlace flag

	protected int transparentIndex; // transparent color index
	protected int disposal = 0; // disposal method

	protected Vector<GifFrame> frames; // frames read from current file
	protected int frameCount; // frame count
	protected int frameX; // frame x location in a BitMap
	protected int frameY; // frame y location in a BitMap
	protected int frameWidth; // frame width
	protected int frameHeight; // frame height
	
	/**
	 * Loop count read from the NETSCAPE2.0 application
	 * extension; defaults to 1.
	 */
	protected int loopCount = 1;
	protected Bitmap frameImage; // current reconstructed frame
	protected Bitmap previousFrame; // previous reconstructed frame
	protected int lastDisposal = 0;
	protected int lastFrameX; // previous frame x size
	protected int lastFrameY; // previous frame y size
	protected int lastFrameWidth; // previous frame width size
	protected int lastFrameHeight; // previous frame height size
	protected boolean transparency = false; // use transparent color
	protected int delay = 0; // delay in milliseconds

	protected byte[] block = new byte[256]; // current data block
	protected int blockSize = 0; // block size

	// LZW decoder working arrays
	protected short[] prefixTable;
	protected byte[] suffixTable;
	protected byte[] pixelStack;
	protected byte[] pixels;

	/**
	 * Gets display duration for specified frame.
	 * 
	 * @param n
	 *            int index of frame, starting from 0
	 * @return delay in milliseconds
	 */
	public int getDelay(int n) {
		delay = -1;
		if ((n >= 0) && (n < frameCount)) {
			delay = frames.elementAt(n).delay;
		}
		return delay;
	}

	/**
	 * Gets the number of frames read from file.
	 * 
	 * @return frame count
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Gets the number of loops for the GIF. Returns 1 if no NETSCAPE loop
	 * extension.
	 * 
	 * @return loop count
	 */
	public int getLoopCount() {
		return loopCount;
	}

	/**
	 * Creates new frame image from current data (and previous frames as
	 * specified by their disposition codes).
	 */
	protected void composeFrame() {
		int[] dest = new int[width * height];
		// fill in starting image contents based on last image's dispose code

		if (lastDisposal > 0) {
			if (lastDisposal == 3) {
				// use image before last
				int n = frameCount - 2;
				if (n > 0) {
					previousFrame = getFrame(n - 1);
				} else {
					previousFrame = null;
				}
			}

			if (previousFrame != null) {
				previousFrame.getPixels(dest, 0, width, 0, 0, width, height);

				if (lastDisposal == 0x2) {
					// Fill last image rect area with background color
					int c = 0;
					if (!transparency) {
						c = lastBgColor;
					}
					for (int i = 0; i < lastFrameHeight; i++) {
						int n1 = (lastFrameY + i) * width + lastFrameX;
						int n2 = n1 + lastFrameWidth;
						for (int k = n1; k < n2; k++) {
							dest[k] = c;
						}
					}
				}
			}
		}

		// copy each source line to the appropriate place in the destination

		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i = 0; i < frameHeight; i++) {
			int line = i;
			if (interlace) {
				if (iline >= frameHeight) {
					pass++;
					switch (pass) {
					case 2:
						iline = 4;
						break;
					case 3:
						iline = 2;
						inc = 4;
						break;
					case 4:
						iline = 1;
						inc = 2;
					default:
						break;
					}
				}
				line = iline;
				iline += inc;
			}
			line += frameY;
			if (line < height) {
				int k = line * width;
				int dx = k + frameX; // start of line in dest
				int dlim = dx + frameWidth; // end of dest line
				if ((k + width) < dlim) {
					dlim = k + width; // past dest edge
				}
				int sx = i * frameWidth; // start of line in source
				while (dx < dlim) {
					// map color and insert in destination
					int index = ((int) pixels[sx++]) & 0xff;
					int c = activeColorTable[index];
					if (c != 0) {
						dest[dx] = c;
					}
					dx++;
				}
			}
		}
		frameImage = Bitmap
				.createBitmap(dest, width, height, Bitmap.Config.ARGB_4444);
	}

	/**
	 * Gets the GIF frame at the specified index.
	 * 
	 * @param n
	 *            int index of frame
	 * @return Bitmap representation of frame, or null if there are no frames.
	 */
	public Bitmap getFrame(int n) {
		Bitmap frame = null;

		if (frameCount <= 0) {
			frame = null;
		} else {
			n = n % frameCount;
			frame = frames.elementAt(n).image;
		}

		return frame;
	}

	/**
	 * Reads GIF image from stream
	 * 
	 * @param inputStream
	 *            input.
	 * @return read status code (0 = no errors).
	 */
	public int read(InputStream inputStream) {
		int result = 0;

		resetState();

		if (inputStream != null) {
			input = inputStream;

			do {
				readHeader();
				/*
				 * Read only if the header is successfully read. Incase the
				 * header is not sucessfully read then skip reading the GIF
				 * content and return the failed result
				 */
				if (!hasError()) {
					readContents();
					if (frameCount < 0) {
						status = STATUS_FORMAT_ERROR;
					}
				}
				break;
			} while (true);

			try {
				inputStream.close();
			} catch (final Exception e) {
			}

			result = status;
		} else {
			status = STATUS_OPEN_ERROR;
			result = status;
		}

		return result;
	}

	/**
	 * Decodes LZW image data into pixel array.
	 */
	protected void decodeImageData() {
		int NullCode = -1;
		int npix = frameWidth * frameHeight;
		int available, clear, code_mask, code_size, end_of_information, in_code, old_code, bits, code, count, i, datum, data_size, first, top, bi, pi;

		if ((pixels == null) || (pixels.length < npix)) {
			pixels = new byte[npix]; // allocate new pixel array
		}
		if (prefixTable == null) {
			prefixTable = new short[4096];
		}
		if (suffixTable == null) {
			suffixTable = new byte[4096];
		}
		if (pixelStack == null) {
			pixelStack = new byte[4097];
		}

		// Initialize GIF data stream decoder.

		data_size = readByte();
		clear = 1 << data_size;
		end_of_information = clear + 1;
		available = clear + 2;
		old_code = NullCode;
		code_size = data_size + 1;
		code_mask = (1 << code_size) - 1;
		for (code = 0; code < clear; code++) {
			prefixTable[code] = 0; // XXX ArrayIndexOutOfboundsException
			suffixTable[code] = (byte) code;
		}

		// Decode GIF pixel stream.

		datum = bits = count = first = top = pi = bi = 0;
		for (i = 0; i < npix;) {
			if (top == 0) {
				if (bits < code_size) {
					// Load bytes until there are enough bits for a code.
					if (count == 0) {
						// Read a new data block.
						count = readBlock();
						if (count <= 0) {
							break;
						}
						bi = 0;
					}
					datum += (((int) block[bi]) & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				// Get the next code.
				code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;
				// Interpret the code
				if ((code > available) || (code == end_of_information)) {
					break;
				}
				if (code == clear) {
					// Reset decoder.
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available = clear + 2;
					old_code = NullCode;
					continue;
				}
				if (old_code == NullCode) {
					pixelStack[top++] = suffixTable[code];
					old_code = code;
					first = code;
					continue;
				}
				in_code = code;
				if (code == available) {
					pixelStack[top++] = (byte) first;
					code = old_code;
				}
				while (code > clear) {
					pixelStack[top++] = suffixTable[code];
					code = prefixTable[code];
				}
				first = ((int) suffixTable[code]) & 0xff;

				// Add a new string to the string table,
				if (available >= 4096) {
					break;
				}
				pixelStack[top++] = (byte) first;
				prefixTable[available] = (short) old_code;
				suffixTable[available] = (byte) first;
				available++;
				if (((available & code_mask) == 0) && (available < 4096)) {
					code_size++;
					code_mask += available;
				}
				old_code = in_code;
			}
			// Pop a pixel off the pixel stack.
			top--;
			pixels[pi] = pixelStack[top];
			i++;
			pi++;
		}
		for (i = pi; i < npix; i++) {
			pixels[i] = 0;
		}
		// clear missing pixels
	}

	/**
	 * Returns true if an error was encountered during reading/decoding
	 */
	protected boolean hasError() {
		boolean result = true;
		if (status == STATUS_OK) {
			result = false;
		}
		return result;
	}

	/**
	 * Initializes or re-initializes reader
	 */
	protected void resetState() {
		status = STATUS_OK;
		frameCount = 0;
		frames = new Vector<GifFrame>();
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * Reads a single byte from the input stream.
	 */
	protected int readByte() {
		int curByte = 0;
		try {
			curByte = input.read();
		} catch (final Exception e) {
			status = STATUS_FORMAT_ERROR;
		}
		return curByte;
	}

	/**
	 * Reads next variable length block from input.
	 * 
	 * @return number of bytes stored in "buffer"
	 */
	protected int readBlock() {
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0) {
			try {
				int count = 0;
				while (n < blockSize) {
					count = input.read(block, n, blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			if (n < blockSize) {
				status = STATUS_FORMAT_ERROR;
			}
		}
		return n;
	}

	/**
	 * Reads color table as 256 RGB integer values
	 * 
	 * @param ncolors
	 *            int number of colors to read
	 * @return int array containing 256 colors (packed ARGB with full alpha)
	 */
	protected int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			// a stream may hand over fewer bytes per read than asked for
			int count = 0;
			while (n < nbytes && (count = input.read(c, n, nbytes - n)) != -1) {
				n += count;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (n < nbytes) {
			status = STATUS_FORMAT_ERROR;
		} else {
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = ((int) c[j++]) & 0xff;
				int g = ((int) c[j++]) & 0xff;
				int b = ((int) c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Main file parser. Reads GIF content blocks.
	 */
	protected void readContents() {
		// read GIF file content blocks
		boolean done = false;
		while (!(done || hasError())) {
			int code = readByte();
			switch (code) {
			case 0x2C: // image separator
				readFrame();
				break;

			case 0x21: // extension
				code = readByte();
				switch (code) {
				case 0xf9: // graphics control extension
					readGraphicControl();
					break;

				case 0xff: // application extension
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++) {
						app += (char) block[i];
					}
					if (app.equals("NETSCAPE2.0")) {
						readLoopExtension();
					} else {
						skipBlocks(); // don't care
					}
					break;

				case 0xfe:// comment extension
					skipBlocks();
					break;

				case 0x01:// plain text extension
					skipBlocks();
					break;

				default: // uninteresting extension
					skipBlocks();
				}
				break;

			case 0x3b: // terminator
				done = true;
				break;

			default:
				status = STATUS_FORMAT_ERROR;
			}
		}
	}

	/**
	 * Reads Graphics Control Extension values
	 */
	protected void readGraphicControl() {
		readByte(); // block size
		int packed = readByte(); // packed fields
		disposal = (packed & 0x1c) >> 2; // disposal method
		if (disposal == 0) {
			disposal = 1; // elect to keep old image if discretionary
		}
		transparency = (packed & 1) != 0;
		delay = readShort() * 10; // delay in milliseconds
		transparentIndex = readByte(); // transparent color index
		readByte(); // block terminator
	}

	/**
	 * Reads GIF file header information.
	 */
	protected void readHeader() {
		String id = "";
		int n = 0;
		while (n < 6) {
			id += (char) readByte();
			n++;
		}

		if (!id.startsWith("GIF")) {
			status = STATUS_FORMAT_ERROR;
		} else {
			readLogicalScreen();
			if (hasGlobalColorTable && !hasError()) {
				globalColorTable = readColorTable(globalColorTableSize);
				if (globalColorTable != null) {
					bgColor = globalColorTable[bgIndex];
				}
			}
		}
	}

	/**
	 * Reads next frame image
	 */
	protected void readFrame() {
		frameX = readShort(); // (sub)image position & size
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		int packed = readByte();
		hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table
													// flag interlace
		localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
		interlace = (packed & 0x40) != 0; // 2 - interlace flag 3 - sort flag 4-5 -
										// reserved 6-8 - size of color table
		if (hasLocalColorTable) { // read table
			localColorTable = readColorTable(localColorTableSize);
			activeColorTable = localColorTable;
		} else {
			activeColorTable = globalColorTable; // make local desc the current
												// one
			if (bgIndex == transparentIndex) {
				bgColor = 0;
			}
		}
		int save = 0;
		if (transparency && activeColorTable != null) {
			save = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0; // set transparent color if
													// specified
		}
		if (activeColorTable == null) {
			status = STATUS_FORMAT_ERROR; // no color
										// table
										// defined
		}
		if (hasError()) {
			return;
		}
		decodeImageData(); // decode pixel data
		skipBlocks();
		if (hasError()) {
			return;
		}
		frameCount++;
		// create new image to receive frame data
		frameImage = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		composeFrame(); // update image contents
		// create delayed frame
		frames.addElement(new GifFrame(frameImage, delay));
		
		// restore original transparent value
		if (transparency) {
			activeColorTable[transparentIndex] = save;
		}
		resetFrame();
	}

	/**
	 * Reads Logical Screen Descriptor
	 */
	protected void readLogicalScreen() {
		// logical screen size
		width = readShort();
		height = readShort();
		// packed fields
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table
													// flag
		globalColorTableSize = 2 << (packed & 7);
		bgIndex = readByte(); // background color index
		pixelAspect = readByte(); // pixel aspect ratio
	}

	/**
	 * Reads Netscape extension to obtain iteration count
	 */
	protected void readLoopExtension() {
		do {
			readBlock();
			if (block[0] == 1) {
				// loop count sub-block
				loopCount = ((int) block[1]) & 0xff | ((((int) block[2]) & 0xff) << 8);
			}
		} while ((blockSize > 0) && !hasError());
	}

	/**
	 * Reads next 16-bit value, LSB first
	 */
	protected int readShort() {
		// read 16-bit value, LSB first
		return readByte() | (readByte() << 8);
	}

	/**
	 * Resets frame state for reading next image.
	 */
	protected void resetFrame() {
		lastDisposal = disposal;
		lastFrameX = frameX;
		lastFrameY = frameY;
		lastFrameWidth = frameWidth;
		lastFrameHeight = frameHeight;
		previousFrame = frameImage;
		lastBgColor = bgColor;
		disposal = 0;
		transparency = false;
		delay = 0;
		localColorTable = null;
	}

	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	protected void skipBlocks() {
		do {
			readBlock();
		} while ((blockSize > 0) && !hasError());
	}
}
