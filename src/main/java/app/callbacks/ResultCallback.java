package app.callbacks;

public interface ResultCallback {
    void complete(Object value);
}
