/*
 * Changes how often a named global rule runs. eval takes the new interval from its first argument,
 * saves it under a configured parameter and converts it to seconds using the configured units. It
 * then takes any existing entry out of the _scheduledGlobalRules object and hands it to
 * Scheduler.unschedule. If the interval in seconds is positive, it calls Scheduler.schedule and
 * stores the returned element back under the rule name, so the next change can unschedule it. The
 * constructor fixes the rule name, parameter name and units for the life of the instance.
 */
package device.rules;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import util.Parameter;

public class ChangeScheduledRuleInterval extends OperationElem
{
    public Element eval(final Element thiz, final ListElem args)
    {
        // This is set to 0 only because the real assignment sits inside the try and Java requires
        // the variable to be definitely assigned.
        int newIntervalValue = 0;

        try
        {
            newIntervalValue = args.getChild(0).intValue();
        }
        catch ( final NoSuchElementException exception )
        {
            // A missing first argument becomes an ObjectStoreException that names the rule.
            throw new ObjectStoreException(
                    "Unable to determine the new " + _ruleName + " interval." );
        }

        // The parameter keeps the value in the configured units, not in seconds, and it is written
        // before the units are checked.
        Parameter.set( _parameterName, newIntervalValue );
        
        int newIntervalInSeconds = convertToSeconds( newIntervalValue, _units );

        try
        {
            final Element scheduledRule =
                    ObjectStore.getObject( "_scheduledGlobalRules" );

            // The entry is removed from the map before unschedule is called with it.
            final Element unscheduleMe = scheduledRule.getChild( _ruleName );
            scheduledRule.removeChild( _ruleName );

            ObjectStore.callRule( "Scheduler.unschedule", new ListElem().
                    add( unscheduleMe ) );
        }
        catch ( final NoSuchElementException expected )
        {
            // Nothing was scheduled for this rule yet.
        }

        // Zero or a negative interval leaves the rule unscheduled, because the old entry was
        // already removed above.
        if ( newIntervalInSeconds > 0 )
        {
            final Element newScheduledRule = ObjectStore.callRule(
                    "Scheduler.schedule", new ListElem().add( _ruleName ).add(
                            newIntervalInSeconds ) );

            // Recording the handle lets the next call find it and unschedule it.
            ObjectStore.setAttribute( "_scheduledGlobalRules", _ruleName,
                    newScheduledRule );
        }

        return NullElem.getInstance();
    }
    
    /**
     * Units are matched case-insensitively. Example: 2 with "Hours" gives 2*60*60 = 7200, 5 with
     * "minutes" gives 300, and "seconds" returns the value unchanged. Any other unit throws
     * IllegalArgumentException.
     */
    private int convertToSeconds( final int interval, final String units )
    {
        int intervalInSeconds = interval;
        final String unitsLowerCase = units.toLowerCase();
        
        if ( "hours".equals( unitsLowerCase ) )
        {
            int secondsInMinute = 60;
            int minutesInHour = 60;
            
            intervalInSeconds *= secondsInMinute;
            intervalInSeconds *= minutesInHour;
        }
        else if ( "minutes".equals( unitsLowerCase ) )
        {
            int secondsInMinute = 60;
            
            intervalInSeconds *= secondsInMinute;
        }
        else if ( ! "seconds".equals( unitsLowerCase ) )
        {
            throw new IllegalArgumentException( "Unknown units: " + units );
        }
        
        return intervalInSeconds;
    }

    /**
     * The arguments are read positionally as rule name, parameter name, then units.
     */
    public ChangeScheduledRuleInterval( final ListElem args )
    {
        _ruleName = args.getChild( 0 ).stringValue();
        _parameterName = args.getChild( 1 ).stringValue();
        _units = args.getChild( 2 ).stringValue();
    }
    
    private final String _ruleName;
    private final String _parameterName;
    private final String _units;
}
