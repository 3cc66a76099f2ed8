/*
 * The points of the OpenAPI that open trace records.
 */
package kd.bos.openapi.common.trace;

public enum OpenTracePoint {
    API_IMPORT
}
