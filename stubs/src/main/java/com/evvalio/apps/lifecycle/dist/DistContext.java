// Stand-in for the platform: what an app's distribution (packaging) is handed; the host does not package apps.
package com.evvalio.apps.lifecycle.dist;

public class DistContext {
}
