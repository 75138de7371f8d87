package com.wellaza.barcodexpress;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A BarcodeReader class which has BarcodeXpress scanning properties and a method, Analyze,
 * which is used to scan the image.
 * <p>
 * The properties of this object allow you to control features relevant to the scanning of
 * barcodes.  For e.g. which type of barcode we're looking for, as well as which areas of
 * the image we're looking at and the orientations.  Orientation is of particular importance
 * here, because as we scan we can be as specific as we wish and it may have performance
 * advantages as such.
 *   
 */
public final class BarcodeReader 
{
    
/**
 * An array to hold the BarcodeType enum, as they are selected
 */
    private BarcodeType[] _barcodeTypes = { BarcodeType.ALL };

/**
 * A Rectangle object to hold the rectangle boundaries of the search area.
 */
    private Rectangle _area;
        
/**
 * The orientation for the BarcodeReader to search.
 */
    private Orientation _orientation = Orientation.HORIZONTALVERTICAL;

/**
 * The current scan distance.
 */
    private int _scanDistance = 5;
        
/**
 * Boolean variable to note the AdditionalReadingPass
 */
    private boolean _additionalReadingPass;

/**
 * Boolean variable to note the Code39StartStopPatterns
 */
    private boolean _code39StartStopPatternsAreMandatory;

/**
 * Boolean variable to note the RoyalMailVariableLengthDecoding
 */
    private boolean _royalMailVariableLengthDecoding;
        

/**
 * Default Contructor
 */
    BarcodeReader()
    {
        // An empty rectangle is the default and means the whole image is searched. It is not an
        // error value.
        _area = new Rectangle(0, 0, 0, 0);
        _additionalReadingPass = false;
        // Start/stop patterns default to mandatory, while the other two options default to off.
        _code39StartStopPatternsAreMandatory = true;
        _royalMailVariableLengthDecoding = false;
    }
   
    
/**
 * Native barcode analysis of an image given as a DIB byte array.
 */
    private native Result[] _analyze(byte[] dib);
    /**
     * The Analyze method within the BarcodeReader passes the image to the
     * native BarcodeXpress library, which will detect the barcodes on the image.
     * 
     * @param image The image to be used
     * @return An array of Results objects
     * @see Result
     */
    public Result[] analyze(BufferedImage image)
        throws BarcodeException
    {
        //
        // Uses the Dib class to move from BufferedImages to a
        // Device Independent Bitmap, and hence to a byte array.
        // The DIB and byte array conversion is necessary as the
        // JNI layer can't access BufferedImage object data
        //
        byte [] dib = Dib.fromBufferedImage(image);
        // Unsupported image types have already thrown from the conversion with status -1. The
        // native call therefore only receives a 1, 8, 24 or 32 bpp DIB.
        return _analyze(dib);
    }

    
    /**
     * An array of values of type BarcodeType that represent the types of barcode symbology
     * you want to search for.  If the symbology is present in the barcode, then 
     * the barcode will be decoded and reported as type BarcodeType(S).
     * <p>
     * If more than one type of symbology is requested, and two symbologies are found in 
     * one area, then both results will be returned.
     * <p>
     * Refer to the BarcodeTypes page for the complete set of symbologies.
     * 
     * @return An array of barcode types
     * @see BarcodeType
     */
    public BarcodeType[] getBarcodeTypes() { 
        // Returns the stored array itself, not a copy. Changing its elements changes this reader's
        // settings.
        return _barcodeTypes ;
    }
    
    /**
     * This sets the BarcodeType property.  This property represents an array of 
     * BarcodeType enumerations that are to be used in the BarcodeXpress search.
     * <p>
     * Enumerations can be symbologies or a generic enumerator such as All1D.  
     * This indicates that all the 1D symbologies will be used in the search.
     * 
     * @param types An array of barcode types
     * @see BarcodeType
     */
    public void setBarcodeTypes(BarcodeType[] types) {
        // Stores the caller's array as given, with no copy and no null or empty check. Later edits
        // the caller makes to the array show up here.
        _barcodeTypes = types;
    }
            
 

    /**
     * The Area property represents a rectangular region, in pixels, that restricts 
     * the area of the image where BarcodeXpress will search for barcodes.
     * <p>
     * By default, all BarcodeReader objects have their Area property set to 
     * an empty rectangle (0, 0, 0, 0). This indicates to BarcodeXpress that the entire 
     * image should be searched. 
     * 
     * @return Rectangular boundaries of search area
     */
    public Rectangle getArea() { 
        // Returns the stored Rectangle, not a copy. Moving or resizing it changes the search area.
        return _area ;
    }
   
    /**
     * This sets the Area property.  The Area property represents a rectangle to restrict
     * the search area.  For example, the Area property can be used to restrict the search
     * to 150x20 pixels at the bottom corner of an image.
     * <p>
     * Using the Area property may not necessarily speed the translation, particularly if
     * the area size is huge.  The purpose of using the Area property is to discard from 
     * the analysis the areas that are known or suspected to not contain barcodes.
     * 
     * @param area Rectangular boundaries of search area
     */
    public void setArea(Rectangle area) {
        // Kept by reference and not checked. A null or (0, 0, 0, 0) value is stored as is.
        _area = area;
    }
        
    /**
     * The Orientation property represents the orientation of the barcodes you're
     * looking for.  This is very important if you know that the symbols will be 
     * oriented in a particular direction.
     * <p>
     * If the symbols are going to be oriented in a particular direction, then 
     * using this property can significantly speed reading.
     * <p>
     * Orientation specifies whether to restrict barcodes detection to a 
     * certain orientation. For instance, if barcodes are
     * known to be oriented from the bottom to the top of image,
     * then this could be a valuable way to swing efficacy into gear.
     * VERTICAL will prevent horizontal orientations from being read.
     */
    public Orientation getOrientation() { 
        return _orientation;
    }
   
    /**
     * This sets the Orientation property.  The Orientation property indicates the orientations
     * of the symbols you will be searching for.
     * <p>
     * If the symbols are known to be half vertical and half horizontal, even in the same
     * image, then using the Orientation property will greatly speed translation.  Every
     * type of Orientation is represented in the Orientation enumeration.
     * 
     * @param orientation The orientation to search for
     */
    public void setOrientation(Orientation orientation) {
        // No null check: whatever is passed is stored.
        _orientation = orientation;
    }
        

    /**
     * int indicating the sampling interval in pixels used during a barcode search.
     * <p>
     * By default this property is set to 5.
     * <p>
     * You can set ScanDistance to higher numbers to increase performance. A higher ScanDistance also increase the chances of missing some symbols, though. A low value gives better results, but takes longer to complete the search.
     * <p>
     * ScanDistance is a crucial property in terms of symbol detection and 
     * performance.  If the symbols are known to be only text oriented, then 
     * ScanDistance can be set to a relatively high interval and the symbols will be
     * found quickly and easily.
     * <p>
     * If the image has more complicated backgrounds and patterning, then it will be 
     * advantageous to set ScanDistance to a low value in the range of 2 or 3 -- relatively
     * slow, but you're guaranteed to find any symbols that are there.
     * <p>
     * Consider a ScanDistance of 1 as slow, but exhaustive.
     */
    public int getScanDistance() { 
        // Returns 5 until setScanDistance is called.
        return _scanDistance;
    }
    
    /**
     * This sets the ScanDistance property. ScanDistance defines how many lines
     * of pixels BarcodeXpress must skip after reading a single row of pixels in search of
     * a barcode. The ScanDistance property takes an integer representing the 
     * number of lines to skip,
     * or 1 if no pixel lines are to be skipped.
     */
    public void setScanDistance(int scanDistance) {
        // Stored without a range check, so zero or negative values are kept as given.
        _scanDistance = scanDistance;
    }
    

    /**
     * The Royal Mail 4 State symbology has two formats which differ in the number of 
     * characters to be decoded:
     * <p>
     * - The Customer information section has between 1 and 4 characters. 
     * <br>- The Delivery information section has 8 characters of length.
     * <p>
     * If the application knows the expected combination of section lengths, 
     * setting RoyalMailVariableLengthDecoding to False will speed up the decoding process.
     * Setting RoyalMailVariableLengthDecoding to True will make the decoder aware of more 
     * combinations of possible sections.
     * <p>The RoyalMailVariableLengthDecoding property value is False by default.
     */
    public boolean getRoyalMailVariableLengthDecoding() {
        return _royalMailVariableLengthDecoding ;
    }
    
    /**
     * This sets the RoyalMailVariableLengthDecoding property.  
     * @param royalMailVariableLengthDecoding Whether or not to use Variable Length Decoding.
     */
    public void setRoyalMailVariableLengthDecoding(boolean royalMailVariableLengthDecoding) {
        _royalMailVariableLengthDecoding = royalMailVariableLengthDecoding;
    }
        
    /**
     *  The situation may arise in which you need to optimise the barcodes 
     *  recognition rate by performing two-pass analysis. This mode can be 
     *  set through the property AdditionalReadingPass. During the two-pass 
     *  analysis, the barcode string is first identified and its confidence 
     *  level is evaluated; if this is below the standard threshold, a second 
     *  reading pass is then carried out using a recognition 
     *  algorithm different from the one used for previous recognition.
     *  <p> 
     *  If AdditionalReadingPass is False (default) the single-pass 
     *  analysis is carried out.
     */
    public boolean getAdditionalReadingPass() {
        return _additionalReadingPass;
    }
    
    /**
     * This sets the AdditionalReadingPass property
     * @param useAdditionalReadingPass Whether or not to use the additional reading pass
     */
    public void setAdditionalReadingPass(boolean useAdditionalReadingPass)  { 
        _additionalReadingPass = useAdditionalReadingPass;
    }
            

    /**
     * The Code39StartStopPatternsAreMandatory property sets or returns a value that determines whether to 
     * check for the existence of the start and stop patterns when decoding the 
     * String value returned by Code 39.
     * <p>
     * It can be set to TRUE (default) or FALSE. When set to FALSE, the Code 39 
     * symbology decoder does not consider '*' characters to be the start and stop of the String to be 
     * decoded, and does not test for their existence.
     * <p>
     * When set to TRUE, the Code 39 decoder can decode individual '*' characters.
     */
    public boolean getCode39StartStopPatternsAreMandatory() {
        return _code39StartStopPatternsAreMandatory;
    }

    /**
     * This sets the Code39StartStopPatternsAreMandatory property.  
     * @param areMandatory Whether or not to use Start/Stop patterns
     */
    public void setCode39StartStopPatternsAreMandatory(boolean areMandatory)  { 
        _code39StartStopPatternsAreMandatory = areMandatory ;
    }
     
}
