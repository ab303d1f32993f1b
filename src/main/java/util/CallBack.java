package util;

/** Called back when a piece of work finishes. */
public interface CallBack {
    void callBack(Object o);
}
