/*
 * Draws barcodes with ZXing into BufferedImages and checks what BarcodeReader finds in them. The
 * tests cover all three codes in one scene, filtering by type, a search area, scan orientation and
 * the accepted pixel formats. Most tests compare the type-to-value map from read against the
 * contents that were drawn.
 */
package com.wellaza.barcodexpress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

class BarcodeReaderTest {

    /**
     * The contents scene draws, keyed by the type the reader should report for each.
     */
    private static final Map<BarcodeType, String> ALL_THREE = Map.of(
            BarcodeType.EAN13, "4006381333931",
            BarcodeType.CODE128, "WELLAZA-128",
            BarcodeType.QRCODE, "wellaza qr");

    /**
     * Under JUnit's default per-method lifecycle each test gets a fresh reader, so area, type and
     * orientation settings do not carry over between tests.
     */
    private final BarcodeReader reader = new BarcodeXpress().getReader();

    BarcodeReaderTest() {
        // zbar's QR finder misses codes at its default spacing of 5 lines.
        reader.setScanDistance(1);
    }

    /** An EAN-13 and a Code 128 on the left, one above the other, and a QR code on the right. */
    private static BufferedImage scene(int type) throws WriterException {
        // Requested boxes: EAN-13 at x 20..380, y 20..140; Code 128 at x 20..380, y 200..320; QR
        // at x 420..620, y 20..220, with white space between them.
        BufferedImage image = blank(640, 360, type);
        draw(image, BarcodeFormat.EAN_13, "4006381333931", 20, 20, 360, 120, false);
        draw(image, BarcodeFormat.CODE_128, "WELLAZA-128", 20, 200, 360, 120, false);
        draw(image, BarcodeFormat.QR_CODE, "wellaza qr", 420, 20, 200, 200, false);
        return image;
    }

    private static BufferedImage blank(int width, int height, int type) {
        // A new image starts with every sample zero, which is black in these formats, so each
        // pixel is set to white before drawing.
        BufferedImage image = new BufferedImage(width, height, type);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0xFFFFFFFF);
            }
        }
        return image;
    }

    private static void draw(BufferedImage image, BarcodeFormat format, String contents,
            int left, int top, int width, int height, boolean turned) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        for (int i = 0; i < matrix.getWidth(); i++) {
            for (int j = 0; j < matrix.getHeight(); j++) {
                // Each set matrix cell becomes a black pixel and every clear cell a white one.
                int rgb = matrix.get(i, j) ? 0xFF000000 : 0xFFFFFFFF;
                // turned swaps the axes, so the matrix width runs down the image and vertical bars
                // become horizontal stripes.
                image.setRGB(left + (turned ? j : i), top + (turned ? i : j), rgb);
            }
        }
    }

    private Map<BarcodeType, String> read(BufferedImage image) throws BarcodeException {
        Map<BarcodeType, String> found = new HashMap<>();
        // A second result of the same type would overwrite the first, so the map holds one value
        // per type.
        for (Result result : reader.analyze(image)) {
            found.put(result.getType(), result.getValue());
        }
        return found;
    }

    @Test
    void readsEveryBarcodeInOneImage() throws Exception {
        Result[] results = reader.analyze(scene(BufferedImage.TYPE_BYTE_GRAY));

        Map<BarcodeType, String> found = new HashMap<>();
        for (Result result : results) {
            found.put(result.getType(), result.getValue());
            // The raw data must decode as UTF-8 to the same text as getValue, and the area's
            // top-left corner must equal point 1.
            assertEquals(result.getValue(), new String(result.getData(), "UTF-8"));
            assertEquals(result.getArea().getLocation(), result.getPoint1());
        }
        assertEquals(ALL_THREE, found);
    }

    @Test
    void readsOnlyTheRequestedTypes() throws Exception {
        BufferedImage image = scene(BufferedImage.TYPE_BYTE_GRAY);

        reader.setBarcodeTypes(new BarcodeType[] { BarcodeType.CODE128 });
        assertEquals(Map.of(BarcodeType.CODE128, "WELLAZA-128"), read(image));
        // ALL1D must give both linear codes and ALL2D only the QR code; the same reader is reused,
        // so each setting must replace the last.
        reader.setBarcodeTypes(new BarcodeType[] { BarcodeType.ALL1D });
        assertEquals(Map.of(BarcodeType.EAN13, "4006381333931",
                BarcodeType.CODE128, "WELLAZA-128"), read(image));
        reader.setBarcodeTypes(new BarcodeType[] { BarcodeType.ALL2D });
        assertEquals(Map.of(BarcodeType.QRCODE, "wellaza qr"), read(image));
    }

    @Test
    void searchesOnlyTheAreaAndReportsImageCoordinates() throws Exception {
        // The area x 400..640, y 0..240 covers the QR box at 420..620, 20..220, but none of the
        // linear codes, which end at x 380.
        reader.setArea(new Rectangle(400, 0, 240, 240));

        Result[] results = reader.analyze(scene(BufferedImage.TYPE_BYTE_GRAY));

        assertEquals(1, results.length);
        assertEquals(BarcodeType.QRCODE, results[0].getType());
        // An area reported relative to the search area would start near x 20 and fail this check,
        // so areas must be in image coordinates.
        assertTrue(new Rectangle(420, 20, 200, 200).contains(results[0].getArea()),
                results[0].getArea().toString());
    }

    @Test
    void scansOnlyTheLinesTheOrientationAsksFor() throws Exception {
        // Turned, the Code 128 box spans x 20..140 and y 20..380, which fits inside 160 by 400.
        BufferedImage image = blank(160, 400, BufferedImage.TYPE_BYTE_GRAY);
        draw(image, BarcodeFormat.CODE_128, "WELLAZA-128", 20, 20, 360, 120, true);

        // Its stripes are horizontal, so only vertical scan lines cross the bars; horizontal lines
        // run along them and find nothing.
        reader.setOrientation(Orientation.VERTICAL);
        assertEquals(Map.of(BarcodeType.CODE128, "WELLAZA-128"), read(image));
        reader.setOrientation(Orientation.HORIZONTAL);
        assertEquals(Map.of(), read(image));
    }

    @Test
    void readsEveryImageTypeDibTakes() throws Exception {
        // TYPE_BYTE_GRAY, the fifth, is what the other tests read.
        int[] types = { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_3BYTE_BGR,
                BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_BYTE_BINARY };
        for (int type : types) {
            // The message names the type constant, since the loop stops at the first mismatch.
            assertEquals(ALL_THREE, read(scene(type)), "image type " + type);
        }
    }

    @Test
    void refusesOtherImageTypesInJava() throws Exception {
        BarcodeException e = assertThrows(BarcodeException.class,
                () -> reader.analyze(scene(BufferedImage.TYPE_4BYTE_ABGR)));
        // The status must be -1 for TYPE_4BYTE_ABGR, a type outside the five the other tests read.
        assertEquals(-1, e.getStatus());
    }
}
