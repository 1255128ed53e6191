/*
 * Expands ${name} references in text from a Properties table and copies everything else through
 * unchanged; a reference with no matching property is left in place as written.
 */
package com.sun.jme.toolkit.bootstrap;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyExpansionHelper {
    
    static final Pattern PATTERN = Pattern.compile( "([^\\$]*)(\\$\\{([^$\\}]*)\\})?" );

    static String expandProperties( CharSequence cs, Properties properties ) {
        StringBuilder sb = new StringBuilder();
        Matcher m = PATTERN.matcher( cs );
        int idx = 0;
        // Each match is a run of non-'$' text plus an optional reference. For example, "a${x}b"
        // with x=1 first matches "a${x}", giving "a1", then matches "b", whose match hits the end,
        // so the result is "a1b".
        while( m.find( idx ) ) {
            sb.append( m.group( 1 ) );
            if( m.group( 3 ) != null ) {
                String value = properties.getProperty( m.group( 3 ) );
                if( value != null ) {
                    sb.append( value );
                } else {
                    sb.append( m.group( 2 ) );
                }
            }

            idx = m.end();
            if( m.hitEnd() ) {
                if( idx < cs.length() ) {
                    sb.append( cs.subSequence( idx, cs.length() ) );
                }
                break;
            }
            if( m.end() == m.start() ) {
                // a '$' that does not start a property reference is copied as is
                sb.append( cs.charAt( idx ) );
                idx++;
            }
        }
        return sb.toString();
    }
}
