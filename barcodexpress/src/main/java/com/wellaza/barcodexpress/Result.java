package com.wellaza.barcodexpress;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * No constructor or setter is declared, and nothing in this class assigns the fields, so any field
 * left unset reads as null or 0.
 */
public final class Result {

    /**
     * The Area property set by the BarcodeXpress library after the
     * analysis.  If we have a positive hit on our barcodes, then this
     * property will be set.  The area is a rectangle object provided
     * by the AWT (abstract window toolkit) API in the java library.
     * 
     * @return A rectangle defining the location of the barcode in the image
     */
    public Rectangle getArea(){
        // Returns the stored Rectangle, not a copy. Changes to it alter this result.
        return this.area;
    }
    
    /**
     * A confidence level of the decode operation.
     * 
     * @return A confidence in the results of the analysis
     */          
    public int getConfidence(){
        return this.confidence;
    }
    
    /**
     * The first point of a set of four points, indicating a barcode's location 
     * in the source image. The points are organized as follows:
     * <p>
     * <pre>
     *       Point1     Point4
     *       
     *       Point2     Point3
     * </pre>
     * 
     * @return The first point of a barcode within an image.
     * @see Point
     */
    public Point getPoint1(){
        return this.point1;
    }
    
    /**
     * The second point of a set of four points, indicating a barcode's location 
     * in the source image. The points are organized as follows:
     * <p>
     * <pre>
     *       Point1     Point4
     *       
     *       Point2     Point3
     * </pre>
     * 
     * @return The second point of a barcode within an image.
     * @see Point
     */
    public Point getPoint2(){
        return this.point2;
    }
    
    /**
     * The third point of a set of four points, indicating a barcode's location 
     * in the source image. The points are organized as follows:
     * <p>
     * <pre>
     *       Point1     Point4
     *       
     *       Point2     Point3
     * </pre>
     * 
     * @return The third point of a barcode within an image.
     * @see Point
     */
    public Point getPoint3(){
        return this.point3;
    }

    /**
     * The fourth point of a set of four points, indicating a barcode's location 
     * in the source image. The points are organized as follows:
     * <p>
     * <pre>
     *       Point1     Point4
     *       
     *       Point2     Point3
     * </pre>
     * 
     * @return The fourth point of a barcode within an image.
     * @see Point
     */
    public Point getPoint4(){
        return this.point4;
    }

    /**
     * Returns the four corners of a rectangular area of the
     * the barcode detected, in the form of an array of Points.
     * The position of the points retain this structure:
     * <pre>
     *       Point1     Point4
     *       
     *       Point2     Point3
     * </pre>
     * 
     * @return An array of four points, representing a rectangular region defining the area where a barcode is located.
     */
    public Point[] getPoints()
    {
        // A new array on every call, but holding the same Point objects that getPoint1 to
        // getPoint4 return. As in the diagram, the order runs counter-clockwise from Point1.
        return new Point[]{point1, point2, point3, point4};
    }

    /**
     * A degree measure of the rotation applied to the source,
     * measured in degrees.
     * 
     * @return The degree of skewing detected in the barcode within the image.
     */
    public int getSkew(){
        return this.skew;
    }

    /**
     * A String representation of the data packed in the barcode.
     * Using the BarcodeType enum will help determine how this
     * data is to be interpreted.
     * 
     * @return String representation of the contents of the barcode.
     * @see BarcodeType
     */
    public String getValue(){
        // value and valueAsByte are separate fields, and nothing here keeps them in step.
        return this.value;
    }

    /**
     * A byte array representation of the barcode data.
     * 
     * @return Byte array representation of the contents of the barcode.
     * @see BarcodeType
     */
    public byte[] getData(){
        // Returns the stored array itself. Writing into it changes what later calls return.
        return this.valueAsByte;
    }

    /**
     * Returns the type of these results as a BarcodeType enum.
     * 
     * @return the type of the results represented
     * @see BarcodeType
     */
    public BarcodeType getType(){
        return this.type;
    }
  
    private Rectangle area;
    // A rectangular area representing the barcode
    
    private int confidence;
    // confidence level
    
    private Point point1, point2, point3, point4;
    // the four corner points of a barcode in the image
    
    private int skew;
    // a measure of the rotation applied to the source
    
    private String value;
    // the decoded barcode data as a string
    
    private byte[] valueAsByte;
    // the binary data of the barcode
    
    private BarcodeType type;
    // the type of barcode that was detected and decoded

}
