/*
 * Passes a stream through until more than limit bytes have been read, then fails with an
 * IOException that names the limit.
 */
package kd.bos.openapi.base.task.importTask;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;

public class SizeLimitedInputStream extends FilterInputStream {
    private final long limit;
    /**
     * A running total of bytes returned by both read methods, checked against limit after each
     * read.
     */
    private long count;

    public SizeLimitedInputStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
    }

    @Override
    public int read() throws IOException {
        // A result of -1 marks the end of the stream and adds nothing to the count.
        int b = super.read();
        if (b != -1) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Only positive counts are added, so -1 at the end and 0 for a zero-length request leave
        // the total unchanged.
        int n = super.read(b, off, len);
        if (n > 0) {
            count(n);
        }
        return n;
    }

    private void count(int n) throws IOException {
        count += n;
        // The test is strictly greater, so exactly limit bytes pass. With limit 20971520, a
        // 20971521-byte file throws on the read that crosses the limit, and that read returns no
        // count.
        if (count > limit) {
            throw new IOException(String.format(ResManager.loadKDString("文件大小超过限制 %1$s 字节。", "SizeLimitedInputStream_0", "bos-open-base"), limit));
        }
    }
}
