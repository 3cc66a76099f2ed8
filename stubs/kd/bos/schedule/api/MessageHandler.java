/*
 * Stand-in for the host platform's MessageHandler: the scheduler's channel for a task's progress,
 * custom data and stop requests.
 */
package kd.bos.schedule.api;

import java.util.Map;

public interface MessageHandler {
    void feedbackProgress(int progress, String desc, Map<String, Object> data);

    void feedbackCustomdata(Map<String, Object> data);

    boolean isStop();
}
