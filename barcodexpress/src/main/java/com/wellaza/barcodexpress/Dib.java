package com.wellaza.barcodexpress;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Output is a 40-byte BITMAPINFOHEADER, then the palette, then bottom-up rows padded to 4 bytes.
 * There is no file header.
 */
final class Dib {
    private static class DibInfo {
        public byte[] pixelData; /* Data in top-bottom, left-right order, fully *UNPADDED* */
        public int[] paletteData; /* 0xAARRGGBB 32-bit entries, in unsigned integer form */
        public int width;
        public int height;
        public int bpp; /* 1, 8, 24 or 32 */
    }
   
    /**
     * "+" binds tighter than ">>" and "&", so this reads (((width+7)>>3)+3) & ~3. For width 10: 1
     * bpp gives 2 bytes, padded to 4; 24 bpp gives 30 bytes, padded to 32.
     */
    private static int getStridePadded(int width, int bpp) {
        if (bpp == 1)
            return((width+7>>3)+3&~3);
        else
            return(((bpp>>3)*width)+3&~3);
    }

    /**
     * The same row size without the 4-byte rounding, which is the layout pixelData is read in.
     */
    private static int getStrideUnpadded(int width, int bpp) {
        if (bpp == 1)
            return(width+7>>3);
        else
            return((bpp>>3)*width);
    }
   
    /**
     * Collects the pixel data, palette and dimensions of the input
     * image.
     * 
     * @param image The image for which get the DibInfo from the input
     *              buffered image.
     */
    private static DibInfo getDibInfo(BufferedImage image)
        throws BarcodeException {
        
    Raster data = image.getData();
    final int type = image.getType();
    int bpp;
    // Only these five types are accepted; any other throws with status -1. TYPE_BYTE_GRAY gets no
    // palette here, so the grey ramp is written for it.
    switch (type) {
    case BufferedImage.TYPE_INT_RGB:
        bpp = 32;
        break;
    case BufferedImage.TYPE_BYTE_INDEXED:
        bpp = 8;
        break;
    case BufferedImage.TYPE_3BYTE_BGR:
        bpp = 24;
        break;
    case BufferedImage.TYPE_BYTE_BINARY:
        bpp = 1;
        break;
    case BufferedImage.TYPE_BYTE_GRAY:
        bpp = 8;
            break;
    default:
            throw new BarcodeException(
                  "Unsupported image format: " +
                      "BufferedImage type of " + type + " is unsupported");
        }
    
    /* Compile the DibInfo data */
    byte[] pixelData;
    int[] paletteData = new int[0];
    if (32 == bpp) {
      // Each 0x00RRGGBB int, written little-endian, becomes the bytes BB GG RR 00. That is the
      // byte order 32-bit DIBs use.
      int[] rawBuffer = ((DataBufferInt) data.getDataBuffer()).getData();
      ByteBuffer byteBuffer = ByteBuffer.allocate(rawBuffer.length * 4);
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      IntBuffer intBuffer = byteBuffer.asIntBuffer();
      intBuffer.put(rawBuffer);
      pixelData = byteBuffer.array();
    } else {
      pixelData = ((DataBufferByte) data.getDataBuffer()).getData();
      if (type == BufferedImage.TYPE_BYTE_INDEXED) {
        /* Get the palette data from the ColorModel */
        ColorModel cm = image.getColorModel();
        if (cm instanceof IndexColorModel) {
          IndexColorModel icm = (IndexColorModel) cm;
          paletteData = new int[icm.getMapSize()];
          icm.getRGBs(paletteData);
        }
      } else if (type == BufferedImage.TYPE_BYTE_BINARY) {
        /* Get the palette data from the ColorModel */
        ColorModel cm = image.getColorModel();
        // BYTE_BINARY can also pack 2 or 4 bits per pixel. The stride helpers treat every depth
        // other than 1 as whole bytes, so those depths are rejected.
        if (cm.getPixelSize() != 1) {
          throw new BarcodeException("Unsupported image format: BufferedImage type of BYTE_BINARY " +
              "depth of " + cm.getPixelSize() + " bpp unsupported");
        }
        if (cm instanceof IndexColorModel) {
          IndexColorModel icm = (IndexColorModel) cm;
          paletteData = new int[icm.getMapSize()];
          icm.getRGBs(paletteData);
        }
      }
    }
    
    DibInfo info = new DibInfo();
    info.pixelData = pixelData;
    info.paletteData = paletteData;
    info.width = data.getWidth();
    info.height = data.getHeight();
    info.bpp = bpp;
    return info;
  }
   
  /**
   * Converts a buffered image to a Windows device independent bitmap (DIB)
   * that is stored in a byte stream.
   * 
   * @param image The image to be converted into a DIB.
   */
  public static byte[] fromBufferedImage(BufferedImage image)
      throws BarcodeException {
        
    /* Obtain device independent bitmap information */
    DibInfo dibInfo = getDibInfo(image);

    /* Create the DIB buffer.  Note that the stream returned is in bottom->top scanline order. */
    byte[] dibBytes;
        
    switch(dibInfo.bpp) {
    case 1:
    case 8: case 24: case 32:
        int outBpp = dibInfo.bpp;
        int stride = getStridePadded(dibInfo.width, outBpp);
        // Only 1 and 8 bpp carry a palette, of 2 or 256 entries. With 0 entries the grey loop
        // below never runs, so paletteColors-1 = -1 is never used as a divisor.
        int paletteColors = (outBpp < 24 ? (1 << outBpp) : 0);
        // Example: width 10 and height 2 at 8 bpp gives 40 + 1024 + 12*2 = 1088 bytes.
        ByteBuffer outBuffer =
            ByteBuffer.allocate(40+4*paletteColors+stride*dibInfo.height);
        outBuffer.order(ByteOrder.LITTLE_ENDIAN);

        /* Write the DIB header into the byte stream */
        outBuffer.putInt(40); // fixed header size
        outBuffer.putInt(dibInfo.width);
        // A positive height marks the rows as stored bottom to top, which is why
        // convertToPaddedDIB flips them.
        outBuffer.putInt(dibInfo.height);
        outBuffer.putShort((short) 1);
        outBuffer.putShort((short) outBpp);
        outBuffer.putInt(0); // biCompression: uncompressed
        outBuffer.putInt(stride*dibInfo.height);
        outBuffer.putInt(0);
        outBuffer.putInt(0);
        outBuffer.putInt(paletteColors);
        outBuffer.putInt(0);

        /* Write the palette colors */
        if (dibInfo.paletteData.length > 0) {
            // Each 0xAARRGGBB entry, written little-endian, becomes B, G, R, A, which is the DIB
            // palette entry order.
            for (int i=0; i<dibInfo.paletteData.length; i++) {
                outBuffer.putInt(dibInfo.paletteData[i]); // 0xAARRGGBB format
            }
        } else {
            /* Default to a grayscale palette */
            for (int i=0; i<paletteColors; i++) {
                // Even ramp from 0 to 255: 2 colours give black and white, and at 256 colours
                // entry 128 gives 0x808080.
                int c = (255*i)/(paletteColors-1);
                c = (c<<16)|(c<<8)|c;
                outBuffer.putInt(c);
            }
        }

        /* Write the pixel data into the output byte array */
        /* Pad if necessary */
        // A shorter palette leaves its unused entries zero: the rows start where the header says.
        outBuffer.position(40+4*paletteColors);
        outBuffer.put(convertToPaddedDIB(dibInfo));

        /* Convert the ByteBuffer to a byte array */
        dibBytes = outBuffer.array();

        break;

    // Not reached, because getDibInfo only yields 1, 8, 24 or 32.
    default:
        throw new BarcodeException("Unexpected DIB bpp: " + dibInfo.bpp);
    }

    return dibBytes;
  }

  /**
   * Flips the rows to bottom-top order and pads each row to a 4 byte boundary.
   */
  private static byte[] convertToPaddedDIB(DibInfo info) {
      int width  = info.width;
      int height = info.height;
      int inBpp  = info.bpp;
      final int strideIn  = getStrideUnpadded(width, inBpp);
      final int strideOut = getStridePadded(width, inBpp);
      
      byte[] outBuffer = new byte[strideOut*height];
      // At 1 bpp one byte holds 8 pixels. Every depth copies exactly strideIn bytes per row, and
      // the padding bytes stay 0.
      int xInc           = (inBpp != 1 ? 1 : 8);
      int bytesPerPixel  = (inBpp+7)/8;

      for (int y=0; y<height; y++) {
          // Output row y takes input row height-1-y, so the top input row is written last.
          int inOffset  = (height-1-y)*strideIn;
          int outOffset = y*strideOut;
          for (int x=0; x<width; x+=xInc) {
              for (int b=0; b<bytesPerPixel; b++) {
                  outBuffer[outOffset++] = info.pixelData[inOffset++];
              }
          }
      }
      return outBuffer;
  }
}
