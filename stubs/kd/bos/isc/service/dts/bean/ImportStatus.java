/*
 * Stand-in for the host platform's ImportStatus: the outcome of importing one resource.
 */
package kd.bos.isc.service.dts.bean;

public enum ImportStatus {
    SUCCESS, FAILED, IGNORED
}
