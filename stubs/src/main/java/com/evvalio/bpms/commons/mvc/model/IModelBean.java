// Stand-in for the platform: marks a model of an app.
package com.evvalio.bpms.commons.mvc.model;

public interface IModelBean {
}
