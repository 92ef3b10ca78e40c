/*
 * Declares an empty public class with no fields or methods.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph.util;

public class GraphNodeCloseUtil {
}
