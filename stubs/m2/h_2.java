package m2;

/** Stand-in for the engine's stream handler of an events channel. */
public interface h_2 {
    /** The Dart side listens. */
    void a(g_2 sink);

    /** The Dart side cancels. */
    void t();
}
