package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {
    /** UTF-8, as the Kotlin side's toByteArray writes. */
    public static final Charset charset = StandardCharsets.UTF_8;
}
