/*
 * Stand-in for the host platform's scheduler: starts one task by its class name with the params
 * given as JSON, prints its progress reports and custom data to standard output, and answers a
 * stop request once a line "stop" is waiting on standard input.
 * Usage: TaskRunner <task class name> <params JSON>
 */
package kd.bos.schedule.executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.MessageHandler;

public class TaskRunner {
    public static void main(String[] args) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new ObjectMapper().readValue(args[1], Map.class);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        task.setMessageHandle(new MessageHandler() {
            private boolean stop;

            @Override
            public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
                System.out.println("progress " + progress + "% " + desc);
            }

            @Override
            public void feedbackCustomdata(Map<String, Object> data) {
                data.forEach((key, value) -> System.out.println(key + ": " + value));
            }

            @Override
            public boolean isStop() {
                try {
                    // ready() reads nothing unless System.in has bytes available, so no check blocks.
                    while (!stop && stdin.ready()) {
                        stop = "stop".equals(stdin.readLine());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return stop;
            }
        });
        task.execute(new RequestContext(), params);
    }
}
