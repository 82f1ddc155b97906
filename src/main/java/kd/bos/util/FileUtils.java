/*
 * Checks file paths before they are opened, rejecting any whose parts between slashes or
 * backslashes include a whole "..".
 */
package kd.bos.util;

import java.util.Arrays;

public class FileUtils {
    /**
     * Returns the path of a file to open. A path with a ".." part, which could climb out of the
     * folder it names, is refused.
     */
    public static String checkFileUrl(String path) {
        // Only a whole part matches, so a name such as "a..b" passes.
        if (Arrays.asList(path.split("[/\\\\]")).contains("..")) {
            throw new IllegalArgumentException("file path must not contain '..': " + path);
        }
        return path;
    }
}
