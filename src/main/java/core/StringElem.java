package core;

/**
 * Ensures that any value that was explicitly delimited by quotes will be
 * stored and retrieved as a <code>String</code>.
 */
public final class StringElem extends DataElem {
    /**
     * For serialization purposes.
     */
    static final long serialVersionUID = 1342802280353763594L;


    public StringElem(String value) {
        _value = value;
    }

    /**
     * @return whether the numeric value of this element is non-zero;
     *   false if the value cannot be converted to a number.
     */
    public boolean booleanValue() {
    	// Goes through intValue, so "yes" and "0x10" give true, while "0.5" truncates to 0 and
    	// gives false. Text that is not a number gives false.
    	try {
    		return (0 != intValue());
    	}
    	catch (Exception ex) {
    		return false;
    	}
    }

    /**
     * Let the visitor pattern work its magic.
     */
    public void accept(CoreVisitor visitor, String name) {
        visitor.atStringElem(this, name);
    }

    /**
     * Drops each unpaired backslash and keeps the following character literally. `a\"b` becomes
     * `a"b`, `\\` becomes `\`, and `\n` becomes "n". A trailing lone backslash is dropped.
     */
    public static String fixEscapeChars(String str) {
    	if (str.indexOf("\\") == -1) {
    		// Try to avoid allocating an extra string unless necessary.
        	return str;	
    	}
    	StringBuffer result = new StringBuffer(str.length());

    	boolean foundBackslash = false;
    	for (int i=0; i<str.length(); i++) {
    		char currentChar = str.charAt(i);
    		if (	currentChar == '\\'
    			&&	!foundBackslash) {
    			foundBackslash=true;
    		}
    		else {
    			// current character is not an escape character.
    			result.append(currentChar);
    			// reset the escape status.
    			foundBackslash=false;
    		}
    	}

    	return result.toString();
    }

    
    /**
     * Self-check that prints only the failing cases to standard error.
     */
    public static void main(String argv[]) {
    	String tests[] = {"Hello World",
    						"Hello \\\"World",
    						"Hello \\\\World"};
    	String results[] = {"Hello World",
    						"Hello \"World",
    						"Hello \\World"};
    	
    	for (int i =0; i<tests.length; i++) {
    		String fixed = StringElem.fixEscapeChars(tests[i]);
    		if (!fixed.equals(results[i])) {
    			System.err.println("Test "+i+" failed");
    		}
    	}

    }


    /**
     * Two <code>StringElem</code> objects are equal if their <code>String</code>
     * values are equal.
     */
    public boolean equals(Object obj) {
        // Non-StringElem arguments are compared by the superclass.
        return (obj instanceof StringElem) ? _value.equals(((StringElem)obj)._value) : super.equals(obj);
    }

    public String getRepresentation() {
        StringBuffer sb = new StringBuffer();
        sb.append("\"").append(stringValue()).append("\"");
        return sb.toString();
    }
    
    /**
     * @return the hash code of the underlying String representation offset
     * by 629.
     */
    public int hashCode() {
        // Zero means "not yet computed", so a value whose hash plus 629 is 0 is recomputed on each
        // call. Caching is valid because _value is final.
        if (hashCode == 0) {
            hashCode = _value.hashCode() + 629;
        }
        return hashCode;
    }


    /**
     * @return the <code>int</code> value of the number returned by
     *   <code>numberValue()</code>.
     */
    public int intValue() throws ValueConversionException {
        // Doubles truncate, so "2.9" gives 2. A hex value over the int range wraps around.
        return numberValue().intValue();
    }


    /**
     * Converts the value contained in this String to either a Long or a
     * Double.  Boolean words are converted to 1 or 0.
     */
    public Number numberValue() throws ValueConversionException {
        // Hex values start with "0x..." or "#...."
        // Octal values start with "0..." but have more than one digit
        // Decimal values are otherwise identified with a simple toDouble
        try {
        	// Only the lowercase "0x" prefix counts as hex. "0X1F" falls into the octal branch and
        	// fails there.
        	if (_value.startsWith("0x")) {
        		return Long.valueOf(_value.substring(2), 16);
        	}
        	else if (_value.startsWith("#")) {
        		return Long.valueOf(_value.substring(1), 16);
        	}
        	else if ( _value.startsWith("0") && (_value.length() > 1) && (_value.indexOf('.') == -1) )
        	{
        		return Long.valueOf(_value.substring(1), 8);
        	}
        	else {
        		// Hex and octal values come back as Long, everything else as Double.
        		return Double.valueOf(_value);
        	}
        }
        catch (NumberFormatException nfex) {
            // If the string can't be converted to a number, then check to
            // see if some of the other commonly used boolean strings were used.
            // We don't do case-sensitive compares.  We do allow for the shorter
            // versually equivalent variants.
            String lc = _value.toLowerCase();
            if (lc.equals("true") || lc.equals("y") || lc.equals("yes")) {
                return new Double(1);
            }
            else if (lc.equals("false") || lc.equals("n") || lc.equals("no")) {
                return new Double(0);
            }
            else {
                throw new ValueConversionException(
                    "Cannot convert to an Number: " + _value
                );
            }
        }
    }


    /**
     * @return the <code>String</code> value of this element.
     */    
    public Object objectValue() {
        return _value;
    }



    public String stringValue() {
        return _value;
    }
    
    /**
     * Returns the superclass representation followed by ": " and the value.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString())
         .append(": ")
         .append(_value);
        return sb.toString();
    }


    private final String _value;
    private volatile int hashCode = 0;
}
