package m2;

import V1.h_2;
import e1.n_2;

/** Stand-in for the engine's method-call handler. */
public interface m_2 {
    void s(n_2 call, h_2 result);
}
