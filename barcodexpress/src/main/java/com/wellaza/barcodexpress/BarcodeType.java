package com.wellaza.barcodexpress;

/**
 * The enumerator for barcode symbology that is to be searched and 
 * read by BarcodeXpress.
 * <p>
 * The barcode symbology that the BarcodeXpress library can search
 * and parse is represented by the values in this enum.
 * 
 */
public enum BarcodeType  {

/**
 * The Industry 2 of 5 specification allows coding alphanumeric characters. 
 * Three different specifications exist:
 * - Industry 2 of 5
 * - Interleaved 2 of 5
 * - Matrix 2 of 5
 * <p>
 * The characters are represented by bars of different widths. 
 * The different specifications employ different schemes for 
 * the representation of bars and spaces.
 */
 INDUSTRY2OF5, //= 0;
    
/**
 * The Industry 2 of 5 specification allows coding alphanumeric characters. 
 * Three different specifications exist:
 * - Industry 2 of 5
 * - Interleaved 2 of 5
 * - Matrix 2 of 5
 * <p>
 * The characters are represented by bars of different widths. 
 * The different specifications employ different schemes for 
 * the representation of bars and spaces.
 */
 INTERLEAVED2OF5,//= 1;
 
 /**
  * The IATA (International Air Transport Association) 2 of 5 symbology.
  */
 IATA2OF5, //= 2;
     
/**
 * The Datalogic 2 of 5 symbology.
 */
 DATALOGIC2OF5,//= 3;
     
/**
 * The Inverted 2 of 5 symbology.
 */
 INVERTED2OF5,//= 4;
 
 /**
  * BCD Matrix is a numeric encoding symbology. It is designed to 
  * handle 1, 2, or 3 digit membership codes with a Modulus 10 
  * check digit. Any check digit failure will be interpreted as 
  * an identifier for a department.
  */
 BCDMATRIX,//= 5;
 
 /**
  * The Code 2 of 5 specification allows coding alphanumeric characters. 
  * Three different specifications exist:
  * - Industry 2 of 5
  * - Interleaved 2 of 5
  * - Matrix 2 of 5
  * 
  * The characters are represented by bars of different widths. 
  * The different specifications employ different schemes for 
  * the representation of bars and spaces.
  */
 MATRIX2OF5,//= 6;
     
/**
 * Code 32 is a variant of Code 39.
 * <p>Code 32 always contains a check digit, some start and stop character.
 */
 CODE32,//= 7;
    
/**
 * Code 39 is not an encrypted symbology; it works like Code 2 of 5. 
 * The character set is: characters A to Z and digits 0-9. 
 * Space and some additional symbols are also supported.
 */
 CODE39,//= 8;
     
/**
 * Codabar is a symbology used for money amounts in cheques, and also
 * for library and blood banks. It is a bar-space 
 * symbology where a character is represented by exactly four bars and four 
 * spaces. It can represent the following characters:
 * <p>
 * -digits 0 to 9;
 * <br>-delimiters A, B, C, and D (start); and T, N, *, and E (end)
 * <br>-punctuations $, /, +, -, radix point .
 * <p> The character width is 7 modules.
 */
 CODABAR,//= 9;
 
 /**
  * Code 93 is a more secure and robust variant of Code 39. 
  * The base character set is: the 10 digits (0-9), the letters 
  * A-Z, and seven special characters:
  * <p>
  * -, ., $, /, +, %, and SPACE (Note the SPACE char)
  * <p>
  * The character width is 9 modules.
  */
 CODE93,// =10;
     
 /**
  * Code-128 is an encoding method able to encode the complete 128-character 
  * ASCII set, and can include special function symbols (Function Characters 
  * 1, 2, 3, 4) in the data. Because of its capabilities, it is widely used 
  * in many industries.
  * <p>Code 128 contains a check digit, which makes the device less vulnerable to 
  * missing characters or misprints. The GS1-128 system is a subset of Code 128.
  * <p> ASCII characters not on keyboard can be encoded on the label, by using special 
  * characters.
  */
 CODE128,//= 11;
    
/**
 * EAN-13 supports an additional pair of 2 or 5 digits and is always printed on the right. 
 * It has 13 digits. The background data must have a 13 digit length.
 */
 EAN13,//= 12;
      
/**
 * EAN-8 has the same structure as EAN-13 but it is smaller. 
 * It has 8 digits. The background data must have a 8 digit length.
 */
 EAN8,//= 13;

/**
 * UPC- A includes additional pairs of 2 or 5 digits; it is always printed to the right.
 */
 UPCA,//= 14;

/**
 * UPC-E - It is valid for small size labels.
 */
 UPCE,//= 15;

/**
 * EAN 5 - 5 digit additional code for EAN / UPC symbologies.
 */
 ADD5,//= 16;

/**
 * EAN 2 - 2 digit additional code for EAN / UPC symbologies.
 */
 ADD2,//= 17;
 
 /**
  * EAN 128 symbology.
  */
 EAN128,//= 18;
 
/**
 * PatchCode is a fixed 4-bar code used to separate documents in a batch.
 */
 PATCHCODE,//= 19;

/**
 * POSTNET is a barcode used by the US postal service.
 * POSTNET only encodes zip code digits.
 */
 POSTNET,//= 20;

/**
 * PDF417 is two dimensional multi-row symbolism. Each series is made of a 
 * Start, Left Row Indicator, data symbol characters, Right Row Indicator, 
 * and Stop. Each row functions regardless the others. The symbology can be 
 * scanned by CCDs or lasers in any inclination.
 */
 PDF417,//= 21;

/**
 * The DataMatrix symbology.
 */
 DATAMATRIX,//= 22;
 
 /**
  * Code 39 Extended, a variant of Code 39 that encodes the full
  * ASCII character set.
  */
 CODE39EXTENDED,//= 23;

/**
 * Code 93 Extended, a variant of Code 93 that encodes the full
 * ASCII character set.
 */
 CODE93EXTENDED,//= 24;
 /**
  * QRCodes are bar codes in which data is stored as 2D dot matrices. 
  * Their format is that of a square symbol that contains black modules 
  * arranged in a grid on a white background.
  */
 QRCODE,//= 25;

 /**
  * The Intelligent Mail barcode is a one-dimensional code used by the 
  * USPS for domestic mail.
  */
 INTELLIGENTMAIL,// = 26;

 /**
  * Symbology used by the Royal Post.
  */
 ROYALPOST4STATE,// = 27;

 /**
  * Symbology used by the Australia Post.
  */
 AUSTRALIANPOST4STATE,// = 28;
        
 /**
  * Aztec is a 2-D matrix symbology that can be scanned in any orientation.
  */
 AZTEC,// = 29;

 /**
  * GS1 DataBar, known previously as Reduced Space Symbology (RSS). 
  * It is commonly used for marking fresh produce.
  */
 GS1DATABAR,// = 30;

 /**
  * Symbology used by the UPU (post services).
  */
 UPU4STATE,// = 31;

 /**
  * Micro-PDF417 is a smaller variant of the PDF417 stacked barcode
  * symbology, using a subset of the PDF417 features.
  */
 MICROPDF417,// = 32;

 /**
  * PLANET (Postal Alpha Numeric Encoding Technique) is similar to 
  * POSTNET.
  */
 PLANET,// = 33;

 /**
  * Micro QR codes are smaller variants of QR codes.
  */
 MICROQRCODE,// = 34;

 /**
  * If BarcodeXpress is unable to correctly identify the type of the 
  * symbology, the UNKNOWN value is returned.
  */
 UNKNOWN, //= 35;

 /**
  * These values represent groups of two or more std symbologies: 
  * 1D, 2D or All.
  */
 ALL1D,
 /**
  * Like ALL1D and ALL, this constant never reaches the ordinal shift in getMask. It is always
  * expanded into its member bits, so ordinals 36 to 38 never become bits.
  */
 ALL2D,
 ALL;
        
 /**
  * Converts from a BarcodeType enum value to its corresponding barcode_t
  * bitmask value.  This method handles both the single barcode values and the 
  * composites
  * 
  * @param in BarcodeType barcode to convert
  * @return A bit mask long value
  */
 static long getMask (BarcodeType in) {
     // UNKNOWN maps to no bit, so it adds nothing when masks are combined. A null argument passes
     // these comparisons and fails with NullPointerException at ordinal() below.
     if (in == UNKNOWN) { 
         return 0; 
     }
     else if (in == ALL1D) {
         // Every single 1D constant is listed explicitly. A new 1D symbology must be added here,
         // or neither ALL1D nor ALL will select it.
         return getMask(ADD2 ) |
                getMask(ADD5 ) |
                getMask(AUSTRALIANPOST4STATE ) |
                getMask(BCDMATRIX ) |
                getMask(CODABAR ) |
                getMask(CODE32 ) |
                getMask(CODE39 ) |
                getMask(CODE39EXTENDED ) |
                getMask(CODE93 ) |
                getMask(CODE93EXTENDED ) |
                getMask(CODE128 ) |
                getMask(DATALOGIC2OF5 ) |
                getMask(EAN8 ) |
                getMask(EAN13 ) |
                getMask(EAN128 ) |
                getMask(GS1DATABAR ) |
                getMask(IATA2OF5 ) |
                getMask(INDUSTRY2OF5 ) |
                getMask(INTELLIGENTMAIL ) |
                getMask(INTERLEAVED2OF5 ) |
                getMask(INVERTED2OF5 ) |
                getMask(MATRIX2OF5 ) |
                getMask(PATCHCODE ) |
                getMask(POSTNET ) |
                getMask(ROYALPOST4STATE ) |
                getMask(UPCA ) |
                getMask(UPCE ) |
                getMask(PLANET ) |
                getMask(UPU4STATE );
     }
     else if (in == ALL2D) {
         // Together with the 1D list, this covers ordinals 0 to 34 exactly once. The result is
         // bits 21, 22, 25, 29, 32 and 34, i.e. 0x522600000.
         return getMask(AZTEC ) |
                getMask(DATAMATRIX ) |
                getMask(PDF417 ) |
                getMask(QRCODE ) |
                getMask(MICROPDF417 ) |
                getMask(MICROQRCODE );
     }
     else if (in == ALL) {
         // Covers every single symbology except UNKNOWN: bits 0 to 34, i.e. (1L << 35) - 1 =
         // 0x7FFFFFFFF. Groups only refer to single types or to other groups, so the recursion
         // always ends.
         return getMask(ALL1D) | 
                getMask(ALL2D) ; 
     }
     else {
         // The bit position is the declaration ordinal, so the trailing "= n" notes must match the
         // order. Inserting or reordering constants changes every mask. Ordinals must stay below
         // 64 to fit in the long. Example: CODE39, ordinal 8, gives 0x100. The 1L matters because
         // an int shift by 33 would wrap to 1 << 1.
         return 1L << in.ordinal() ;
     }
 }
}
