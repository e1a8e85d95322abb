package com.norvevo.commons.codec;

import java.util.Comparator;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;

/**
 *
 * Compares Strings using a specified StringEncoder.
 */
public class StringEncoderComparator implements Comparator {
    
    /** The instance of StringEncoder that will be used */
    private final StringEncoder stringEncoder;
    
    /**
     * Construct a new StringEncoderComparator using the 
     * <code>null</code> StringEncoder.
     */
    public StringEncoderComparator() {
        super();
        this.stringEncoder = null;
    }
    
    /**
     * Construct a new StringEncoderComparator using the specified
     * StringEncoder
     * 
     * @param stringEncoder a StringEncoder to compare Strings with
     */
    public StringEncoderComparator(StringEncoder stringEncoder) {
        super();
        this.stringEncoder = stringEncoder;
    }
    
    /**
     * Compares two Strings using this comparator's StringEncoder.
     * 
     * @param  o1 the String to be compared
     * @param  o2 the String to be compared to o1
     * @return a negative Integer, zero, or a positive Integer as o1 is less than, 
     *         equal to, or greater than o2
     */
    @Override
    public int compare(Object o1, Object o2) {
        // This stays 0 if either encode throws EncoderException, so an input that cannot be
        // encoded compares as equal to anything.
        int compareCode = 0;
        try {
            // The encoder's result is cast to Comparable, so a non-Comparable result throws
            // ClassCastException, which is not caught. With the no-arg constructor the encoder is
            // null, so this call throws NullPointerException.
            Comparable s1 = (Comparable) this.stringEncoder.encode(o1);
            Comparable s2 = (Comparable) this.stringEncoder.encode(o2);
            // Order follows the encoded forms, so different strings that encode alike compare as
            // 0.
            compareCode = s1.compareTo(s2);
        } catch(EncoderException ee) {
        }
        return compareCode;
    }
}
