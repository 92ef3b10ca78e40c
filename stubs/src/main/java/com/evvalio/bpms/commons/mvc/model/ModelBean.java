// Stand-in for the platform: the base of an app's model classes.
package com.evvalio.bpms.commons.mvc.model;

public abstract class ModelBean implements IModelBean {
}
