/*
 * Contract for checking one table cell value and returning a result object.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid;

public interface ValidShapeCell {

    Object validTableCell(Object param);

}
