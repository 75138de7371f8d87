package com.wellaza.barcodexpress;

/**
 * An Exception thrown by the BarcodeXpress library methods.
 * <p>
 * Exceptions raised by the Java layer carry a status of -1; exceptions
 * raised by the native library carry the status it returned.
 * 
 */
public final class BarcodeException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /**
     * -1 marks an error raised in Java. Any other value is the status the native library returned,
     * and toString picks its format from the sign.
     */
    private int status;
    /**
     * Both constructors start the chain at null. getNextException returns whatever this field
     * holds.
     */
    BarcodeException nextException ; // for C++ exceptions
      
    /**
     * The construtor for the Java layer
     * 
     * @param s The detail message for the exception.
     */
    BarcodeException(String s)  {
       super(s);
       // Must stay negative, because toString treats any negative status as a Java-layer error and
       // leaves the error number out.
       this.status = -1;
       this.nextException = null;
    }
                   
    /**
     * The construtor for the C++ barcode exceptions
     * 
     * @param status The status returned from the BarcodeXpress library
     * @param s The detail message for the exception.
     */
    private BarcodeException(int status, String s)  {
        // 9011: the license failed validation
        super ((status == 9011  ? 
                "The License failed validation: " + s : s));
        this.status = status;
        this.nextException = null;
    } 

    /**
     * Returns the status code of the exception. The status code helps to
     * identify a specific error condition.
     * 
     * @return The status of the error condition, -1 for Java layer errors.
     */  
    public int getStatus() {
       return this.status;
    }
    

    /** 
     * Allows for linked exceptions, keeping the diagnostic information
     * of further exceptions in the chain.
     *
     * @return The next exception in the chain, null if there is no next exception
     */  
    public BarcodeException getNextException() {
       return nextException ;
    }
        
    /**
     * Returns the string description of the exception as an error
     * code and the detail message.
     *  
     * @return A description of the exception.
     */  
    @Override
    public String toString() {
        if (this.status < 0){
            return super.toString();
        }
        // For example: "com.wellaza.barcodexpress.BarcodeException: Error #9011 The License
        // failed validation: ...".
        return getClass().getName() + ": Error #" + this.status + " " + getMessage();
    }


}
