package com.wellaza.barcodexpress;

/**
 * The BarcodeXpress library.  Loading this class loads the native engine
 * (libbarcodexpress, found on java.library.path), and getReader hands out
 * the readers that scan images with it.
 */
public final class BarcodeXpress
{
    static
    {
        System.loadLibrary("barcodexpress");
    }

    /**
     * Creates a BarcodeReader with the default scan settings.
     *
     * @return A new BarcodeReader
     * @see BarcodeReader
     */
    public BarcodeReader getReader()
    {
        return new BarcodeReader();
    }
}
