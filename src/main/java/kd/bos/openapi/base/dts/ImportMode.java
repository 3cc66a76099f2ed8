/*
 * What an import does with a resource that is already stored: overwrite it or leave it.
 */
package kd.bos.openapi.base.dts;

public enum ImportMode {
    OVERWRITE, IGNORED
}
