/*
 * Defines four severity levels as fixed instances, each pairing an upper-case name with a rank
 * from 0 for CRITICAL to 3 for INFORMATION, and maps configuration text back to those instances.
 */
package logging;

public final class Severity {
    
    public static final Severity CRITICAL = new Severity(STRINGS._CRITICAL, 0);
    public static final Severity ERROR = new Severity(STRINGS._ERROR, 1);
    public static final Severity WARNING = new Severity(STRINGS._WARNING, 2);
    public static final Severity INFORMATION =
        new Severity(STRINGS._INFORMATION, 3);
    
    // Returns the severity object from a specified String level; null means
    // an unknown level is passed.
    public static final Severity getSeverity(String level){
        
        if (level == null)
            throw new IllegalArgumentException("null severity requested");

        level = level.toUpperCase();
        
        if (STRINGS._ERROR.equals(level)) return ERROR;
        if (STRINGS._CRITICAL.equals(level)) return CRITICAL;
        if (STRINGS._WARNING.equals(level)) return WARNING;
        if (STRINGS._INFORMATION.equals(level)) return INFORMATION;
        
        return null;
        
    } // public final static Severity getSeverity (String)
    
    protected String getLevelString(){ return _level; }
    protected int getValue(){ return _value; }
    
    public String toString(){ 
        return new StringBuffer("Severity.").append(_level).toString(); 
    }
    
    /**
     * These fields are compile-time constants, so the Severity fields above can use them before
     * this class appears in the source.
     */
    private static final class STRINGS{
        public static final String _CRITICAL = "CRITICAL";
        public static final String _ERROR = "ERROR";
        public static final String _WARNING = "WARNING";
        public static final String _INFORMATION = "INFORMATION";
    }
        
    /**
     * Private, so the four static fields are the only instances, and getSeverity hands back those
     * same objects.
     */
    private Severity(String level, int value){
        _level = level;
        _value = value;
    } // private Severity(String, int)
    
    private String _level;
    private int _value;    
    
} // public final class Severity
