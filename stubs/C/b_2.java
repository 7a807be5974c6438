package C;

import G0.j_2;
import m2.h_2;
import m2.m_2;

/**
 * Stand-in for the engine's channel (kind 21 carries method calls, 20 events): it registers its
 * handler on the messenger under its name.
 */
public class b_2 {
    private final j_2 messenger;
    private final String name;

    public b_2(j_2 messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the method-call handler. */
    public void T(m_2 handler) {
        messenger.setHandler(name, handler);
    }

    /** Sets the stream handler. */
    public void U(h_2 handler) {
        messenger.setHandler(name, handler);
    }
}
