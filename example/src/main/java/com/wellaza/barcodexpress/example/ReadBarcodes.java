package com.wellaza.barcodexpress.example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.wellaza.barcodexpress.BarcodeException;
import com.wellaza.barcodexpress.BarcodeReader;
import com.wellaza.barcodexpress.BarcodeXpress;
import com.wellaza.barcodexpress.Result;

/**
 * Prints the type, value and area of every barcode in the image file named
 * on the command line.
 */
public final class ReadBarcodes
{
    public static void main(String[] args) throws IOException
    {
        BufferedImage image = ImageIO.read(new File(args[0]));
        BarcodeReader reader = new BarcodeXpress().getReader();
        // Scan every line: slow, but exhaustive.
        reader.setScanDistance(1);
        try
        {
            for (Result result : reader.analyze(image))
            {
                System.out.println(result.getType() + " " + result.getValue() + " " + result.getArea());
            }
        }
        catch (BarcodeException e)
        {
            System.out.println(e);
        }
    }
}
