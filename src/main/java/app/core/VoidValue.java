package app.core;

public final class VoidValue {
    public static final VoidValue INSTANCE = new VoidValue();
}
