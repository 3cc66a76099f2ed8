/*
 * Trace records: one is opened per run and, when it closes, logs its point, name, labels as they
 * are then, data count and elapsed milliseconds on one line.
 */
package kd.bos.openapi.common.trace;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenTraceHelper {
    private static final Log log = LogFactory.getLog(OpenTraceHelper.class);

    public static TraceRecord startRecord(OpenTracePoint point, String name, Map<String, String> labels) {
        return new TraceRecord(point, name, labels);
    }

    public static class TraceRecord implements AutoCloseable {
        private final OpenTracePoint point;
        private final String name;
        private final Map<String, String> labels;
        private final long start = System.currentTimeMillis();
        private long dataCount;

        TraceRecord(OpenTracePoint point, String name, Map<String, String> labels) {
            this.point = point;
            this.name = name;
            this.labels = labels;
        }

        public void setDataCount(long dataCount) {
            this.dataCount = dataCount;
        }

        @Override
        public void close() {
            log.info(String.format("trace %s name=%s labels=%s dataCount=%s elapsed=%sms",
                    point, name, labels, dataCount, System.currentTimeMillis() - start));
        }
    }
}
