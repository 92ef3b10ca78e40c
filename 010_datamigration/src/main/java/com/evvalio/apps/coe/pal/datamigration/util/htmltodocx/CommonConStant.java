/*
 * Holds one shared constant, the name of the data-class attribute.
 */
package com.evvalio.apps.coe.pal.datamigration.util.htmltodocx;

public class CommonConStant {
	
	public static final String COMMONATTR = "data-class";

}
