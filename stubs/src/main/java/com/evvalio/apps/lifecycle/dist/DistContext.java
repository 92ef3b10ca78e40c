// Stand-in for the platform: what an app's distribution action is handed.
package com.evvalio.apps.lifecycle.dist;

public class DistContext {
}
