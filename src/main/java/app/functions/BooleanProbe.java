package app.functions;

/** A call with no arguments that returns its value. */
public interface BooleanProbe {
    Object evaluate() throws ClassNotFoundException, NoSuchMethodException;
}
