package device.rules;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NullElem;
import core.ObjectElem;
import core.OperationElem;
import core.Task;

import java.util.Timer;
import java.util.TimerTask;

import util.Parameter;

/**
 * Rules that run global rules on a schedule, picked by the constructor argument.
 * ["schedule"]: args rule name, interval in seconds; starts a Task of the rule every interval and
 * returns the handle. ["unschedule"]: args the handle; stops it. ["interval", parameter, units,
 * default]: the parameter's interval (kept in units: seconds, minutes or hours) in seconds.
 */
public class Scheduler extends OperationElem
{
    private static final Timer _timer = new Timer("Scheduler", true);
    private final ListElem _args;

    public Element eval(final Element thiz, final ListElem args)
    {
        String op = _args.getChild(0).stringValue();
        if ("schedule".equals(op))
        {
            final String rule = args.getChild(0).stringValue();
            long period = args.getChild(1).intValue() * 1000L;
            TimerTask run = new TimerTask()
            {
                public void run()
                {
                    new Task(rule, new ListElem()).start();
                }
            };
            _timer.schedule(run, period, period);
            return new ObjectElem(run);
        }
        if ("unschedule".equals(op))
        {
            ((TimerTask) args.getChild(0).objectValue()).cancel();
            return NullElem.getInstance();
        }
        int interval = Parameter.get(_args.getChild(1).stringValue(), _args.getChild(3).intValue());
        String units = _args.getChild(2).stringValue().toLowerCase();
        return new IntegerElem(interval * ("hours".equals(units) ? 3600 : "minutes".equals(units) ? 60 : 1));
    }

    public Scheduler(final ListElem args)
    {
        _args = args;
    }
}
