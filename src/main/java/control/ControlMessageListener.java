package control;

public interface ControlMessageListener {
    void onControlMessage(String message);
}
