/*
 * Stand-in for the host platform's TempFileCache: a url is the path of a file on this machine.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TempFileCache {
    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(Paths.get(url));
    }
}
