/*
 * Holds the modelconvert app id and the ASLP addresses of its single and batch conversion services
 * as string constants.
 */
package com.evvalio.apps.coe.pal.pal.modelconvert.constant;

public class ModelConvertConst {
	public static final String APP_ID = "com.evvalio.apps.coe.pal.modelconvert";
	public static final String ASLP_SINGLE_CONVERT = "aslp://com.evvalio.apps.coe.pal.modelconvert/modelConvert";
	public static final String ASLP_BATCH_CONVERT = "aslp://com.evvalio.apps.coe.pal.modelconvert/modelConvertBatch";

}
