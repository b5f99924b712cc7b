/*
 * The ways a BoolFilter can join its child filters.
 */
package kd.ai.vdb;

public enum BoolOperator {
    AND, OR
}
