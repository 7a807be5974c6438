package app.functions;

/** A call with no arguments that returns its value. */
public interface BooleanProbe {
    Object run() throws ClassNotFoundException, NoSuchMethodException;
}
