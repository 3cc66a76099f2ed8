/*
 * Stand-in for the host platform's RequestContext; the tasks take it but read nothing from it.
 */
package kd.bos.context;

public class RequestContext {
}
