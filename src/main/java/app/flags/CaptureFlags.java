/*
 * Renders a bit mask as names joined by '|', in the fixed order IMAGE_CAPTURE (4), PREVIEW (1),
 * VIDEO_CAPTURE (2); other bits are ignored.
 */
package app.flags;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CaptureFlags {
    public static String flagsToString(int flags) {
        ArrayList list = new ArrayList();
        if ((flags & 4) != 0) {
            list.add("IMAGE_CAPTURE");
        }
        if ((flags & 1) != 0) {
            list.add("PREVIEW");
        }
        if ((flags & 2) != 0) {
            list.add("VIDEO_CAPTURE");
        }
        StringBuilder builder = new StringBuilder();
        Iterator iterator = list.iterator();
        // Example: flags 5 yields "IMAGE_CAPTURE|PREVIEW". Flags 0 yields "", since the separator
        // is appended only between entries.
        if (iterator.hasNext()) {
            while (true) {
                builder.append(iterator.next());
                if (!iterator.hasNext()) {
                    break;
                }
                builder.append('|');
            }
        }
        return builder.toString();
    }
}
