package app.album;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last-modified date, newest first.
 */
public class FileDateComparator implements Comparator<File> {

    /**
     * Arguments are swapped so larger timestamps sort first, and Long.compare avoids subtraction
     * overflow.
     */
    @Override
    public int compare(File lhs, File rhs) {
        return Long.compare(rhs.lastModified(), lhs.lastModified());
    }
}
