package util;

import java.util.HashMap;
import java.util.Map;

import core.Element;

/**
 * The work ApplyMethod does on one target. evaluate marks the target successful, failed (tried
 * again up to the number of retries) or failed without retries.
 */
public abstract class ApplyMethodAdapter {
    static final Object FAILED = "failed";
    private final Map _states = new HashMap();
    private int _retries = 0;

    public abstract Element evaluate(Element arg);

    protected void setSuccessful(Element arg) {
        mark(arg, "successful");
    }

    protected void setFailed(Element arg) {
        mark(arg, FAILED);
    }

    protected void setFailedNoRetries(Element arg) {
        mark(arg, "failedNoRetries");
    }

    protected void setNumberOfRetries(int retries) {
        _retries = retries;
    }

    int getNumberOfRetries() {
        return _retries;
    }

    synchronized boolean hasFailed(Element arg) {
        return _states.get(arg.stringValue()) == FAILED;
    }

    private synchronized void mark(Element arg, Object state) {
        _states.put(arg.stringValue(), state);
    }
}
