/*
 * Stand-in for the host platform's AbstractTask: the base of a scheduled task, forwarding its
 * reports and stop checks to the MessageHandler that the scheduler sets.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    private MessageHandler messageHandle;

    public void setMessageHandle(MessageHandler messageHandle) {
        this.messageHandle = messageHandle;
    }

    public MessageHandler getMessageHandle() {
        return messageHandle;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        messageHandle.feedbackProgress(progress, desc, data);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        messageHandle.feedbackCustomdata(data);
    }

    public boolean isStop() {
        return messageHandle.isStop();
    }

    /**
     * Ends the run: the exception leaves the task's work at the point where the stop was seen.
     */
    public void stop() {
        throw new KDException("The task was stopped on request.");
    }

    public boolean isSupportReSchedule() {
        return false;
    }
}
