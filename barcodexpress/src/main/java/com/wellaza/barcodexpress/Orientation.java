package com.wellaza.barcodexpress;

/**
 * enum constants for the orientation selection for the BarcodeXpress
 * scanning.
 * 
 */
public enum Orientation  {
   
    /**
     * Search for HORIZONTALVERTICAL oriented barcodes.
     */
    HORIZONTALVERTICAL,
             
    /**
     * Search for HORIZONTAL oriented barcodes only.
     */
    HORIZONTAL,
             
    /**
     * Search for VERTICAL oriented barcodes only (with
     * an orientation of 90 degrees).
     */
    VERTICAL,
             
    /**
     * Search for HORIZONTALVERTICALDIAGONAL oriented barcodes.
     * Has 0, 45 and 90 degree orientations.
     */
    HORIZONTALVERTICALDIAGONAL;

}
