/*
 * Holds one ValidShapeCell and forwards each execute call's parameter to its validTableCell
 * method.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid;

public class ValidShape {

    private ValidShapeCell valid;

    public ValidShape(ValidShapeCell valid) {
        this.valid = valid;
    }

    public Object execute(Object param) {
        return this.valid.validTableCell(param);
    }
}
