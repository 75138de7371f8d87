/*
 * Checks Dib.fromBufferedImage on a 4-by-2 image whose palette has only 16 gray entries.
 */
package com.wellaza.barcodexpress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import org.junit.jupiter.api.Test;

class DibTest {

    @Test
    void shortPaletteKeepsRowsWhereTheHeaderSays() throws BarcodeException {
        byte[] ramp = new byte[16];
        for (int i = 0; i < 16; i++) {
            ramp[i] = (byte) (i * 17);
        }
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(4, 16, ramp, ramp, ramp));
        image.getRaster().setSample(0, 0, 0, 15);

        byte[] dib = Dib.fromBufferedImage(image);

        // A 40-byte header, a palette padded to 256 four-byte entries, and two 4-byte rows: 1072
        // bytes.
        assertEquals(40 + 1024 + 8, dib.length);
        // The top row comes last: it starts one 4-byte row after the palette.
        assertEquals(15, dib[40 + 1024 + 4]);
        // Palette entry 15 is gray 15 × 17 = 255, so its first byte is 0xFF.
        assertEquals((byte) 0xFF, dib[40 + 4 * 15]);
    }
}
