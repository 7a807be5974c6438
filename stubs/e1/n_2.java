package e1;

import java.util.Map;

/** Stand-in for the engine's method call: the method's name and its map of arguments. */
public class n_2 {
    public final String L;
    public final Map<String, Object> arguments;

    public n_2(String method, Map<String, Object> arguments) {
        this.L = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there is none. */
    public Object w(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
