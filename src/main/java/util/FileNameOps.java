package util;

import java.io.File;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Util;

/** File name helpers. */
public class FileNameOps {
    /** Replaces every '/' and '\' in path by the platform's file separator. */
    public static String substitutePathSep(String path) throws MalformedPatternException {
        return Util.substitute(new Perl5Matcher(), new Perl5Compiler().compile("[/\\\\]"),
            new StringSubstitution(File.separator), path, Util.SUBSTITUTE_ALL);
    }
}
