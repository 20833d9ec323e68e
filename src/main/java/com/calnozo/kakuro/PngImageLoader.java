package com.calnozo.kakuro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads a PNG image from a jar resource and optionally substitutes its palette
 * colors before creating a MIDP Image.
 */
class PngImageLoader {
	private byte[] pngData, buffer;
	private int dataLength, position, crcTable[];
	private static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26,
			10 };

	/**
	 * Copies the bytes of the given PNG resource to the internal buffer.
	 * 
	 * @return if the attempt was successful.
	 */
	public boolean selectResource(String resName) {
		return null != (pngData = readResourceBytes("/com/calnozo/xnx/rsrc/"+resName+ ".png"));
	}

	public Image loadImage(String name) {
		return loadRecoloredImage(name, null);
	}
		
	/**
	 * Creates an image from the named resource, or from the current one if the
	 * name is null, with palette colors replaced. Returns null if the resource
	 * cannot be read or the PNG signature is not valid.
	 * 
	 * @param remap
	 *            a set of {oldColor, newColor} pairs to be rendered.
	 * @param name
	 *            file name; can be null (current image will then be used).
	 */
	public Image loadRecoloredImage(String name, int[][] remap) {
		if (null != name && !selectResource(name))
			return null;
		// With a null name, pngData comes from the last successful selectResource, which must have
		// happened first.
		dataLength = pngData.length;
		Image retval = null;
		if (null != remap) {
			// Recoloring works on a copy, so pngData stays unchanged and can be recolored again
			// with a different map.
			buffer = new byte[dataLength];
			System.arraycopy(pngData, 0, buffer, 0, dataLength);
			if (!recolorPixels(remap))
				return null;
			retval = Image.createImage(buffer, 0, dataLength);
			buffer = null;
		} else
			retval = Image.createImage(pngData, 0, dataLength);
		return retval;
	}
	
	/**
	 * If buffer contains a png image, replaces colors as specified in
	 * remappings array. The sequence of png palette colors is modified.
	 * @param remap
	 *            A set of {oldColor, newColor} pairs to be rendered.
	 * @return Whether the file has a valid png signature.
	 */
	private boolean recolorPixels(int[][] remap) {
		// check the header
		if (!checkPngSignature())
			return false;
		// begin reading
		int chunkLength, chunkEnd;
		String chunkType;
		// Position 8 skips the signature that checkPngSignature just read.
		for (position = 8, buildCrcTable(); // next chunk
				position < dataLength;) {
			chunkLength = readChunkInt(); // length of current chunk
			chunkEnd = position;
			chunkType = new String(buffer, position, 4);
			position += 4; // type followed by data
			if (chunkType.equals("PLTE")) { // it's a palette
				replaceColors(chunkLength, remap);
				// The CRC covers the chunk type and data, starts at -1 and is inverted at the end.
				// replaceColors leaves position just past the palette, which is where the CRC
				// field sits.
				writeChunkInt(~computeCrc(-1, buffer, chunkEnd, chunkLength+4));
			}
			// The next chunk starts after the 4 type bytes, the data and the 4 CRC bytes. For a
			// 13-byte chunk that is chunkEnd + 21.
			position = chunkEnd + chunkLength + 8; // data chksum
		}
		return true;
	}
	
  private byte[] readResourceBytes(String resName) {
	InputStream in = getClass().getResourceAsStream(resName);
	if (null == in)
	  return null;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	try {
	  for (int b; (b = in.read()) != -1;)
		out.write(b);
	} catch (IOException ex) {
	  return null;
	} finally {
	  try {
		in.close();
	  } catch (IOException ex) {
	  }
	}
	return out.toByteArray();
  }
  /** Checks whether the buffer contains a valid png file header. */
  private boolean checkPngSignature() {
	int sz = PNG_SIGNATURE.length;
	for (position = 0; position < sz; position++)
	  if (buffer[position] != PNG_SIGNATURE[position])
		return false;
	return true;
  }
  private void buildCrcTable() {
	crcTable = new int[256];
	int c, k;
	for (int i = 0; i < 256; i++) {
	  for (c = i, k = 0; k < 8; k++)
		if ((c & 1) != 0)
		  c = 0xedb88320 ^ ((c>>>1));
		else
		  c >>>= 1;
	  crcTable[i] = c;
	}
  }
  /** Computes CRC.*/
  private int computeCrc(int crc, byte[] buf, int pos, int len) {
	int c = crc, n;
	for (n = 0; n < len; n++)
	  c = crcTable[(c ^ buf[pos + n]) & 0xff] ^ (c >>> 8);
	return c;
  }
  /** Reads an integer from 4 bytes, big-endian num */
  private int readChunkInt() {
	int res = 0;
	for (int i = 0; i < 4; i++, position++)
	  res = (res<< 8) | (255 & buffer[position]);
	return res;
  }
  private void writeChunkInt(int num) {
	for (int i = 0, shift = 32; i < 4; i++)
	  buffer[position++] = (byte) (num>>> (shift -= 8));
  }
	
  /**
   * Replaces colors as specified in remap. Palette color sequence is modified.
   * 
   * @param paletteLength
   * @param remap
   *            a set of {oldColor, newColor} pairs to be rendered.
   */
  public void replaceColors(int paletteLength, int[][] remap) {
	int r;
	for (int i = 0, sz = paletteLength / 3, val, remapLen = (null == remap) ? 0
	  : remap.length; i < sz; i++) {
	  val = ((0xFF&buffer[this.position])<<16)|((0xFF&buffer[this.position+1])<<8)|(0xFF&buffer[this.position+2]);
	  for (r = 0;	// integer {RGB triplet}
	    r < remapLen && val != remap[r][0]; r++); // find it in remap
	  if (r < remapLen) { // replace it
		val = remap[r][1];
		// The byte casts drop everything above the low 24 bits of the new color.
		buffer[this.position] = (byte) (val>>16); // triplets sequence
		buffer[this.position+1] = (byte) (val>>8); // also modified
		buffer[this.position+2] = (byte) val;
	  }
	  this.position += 3;
	}
  }
  
}
