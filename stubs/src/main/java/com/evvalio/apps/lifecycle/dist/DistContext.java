// Stand-in for the platform: what an app's distribution (packaging) step is given.
package com.evvalio.apps.lifecycle.dist;

public class DistContext {
}
