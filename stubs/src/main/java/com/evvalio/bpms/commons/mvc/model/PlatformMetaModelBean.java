// Stand-in for the platform: the base of an app's meta model classes (a row of one of its tables).
package com.evvalio.bpms.commons.mvc.model;

import java.io.Serializable;

public abstract class PlatformMetaModelBean extends ModelBean implements Serializable {
}
