/*
 * Mutable data holder for one shape processed in a repository batch. It carries the repository,
 * method and shape identity, the ExcelShapeModel the shape is tied to, and the outcome of checking
 * it. Setters store values as given and perform no validation or copying.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.model;

import com.alibaba.fastjson.JSONArray;

public class RepositoryShapeInfoModel {

    private String repositoryId;

    private String repositoryName;

    private String methodId;

    private String methodName;

    private String shapeId;

    private String shapeName;

    private String shapeMethodId;

    private String shapeType;

    private String shapeBranch;

    private String shapeNo;

    /**
     * The boolean accessors follow the JavaBean pattern, so isPalShape and setPalShape expose this
     * field as the property "palShape".
     */
    private boolean isPalShape;

    /**
     * Stores the reference the caller passes in, so later changes to that ExcelShapeModel are
     * visible through this holder.
     */
    private ExcelShapeModel excelShapeModel;

    /**
     * Check messages are held as a JSONArray reference. The field stays null until setCheckResult
     * is called, so readers must allow for null.
     */
    private JSONArray checkResult;

    private String result;

    /**
     * Starts false, so a row counts as not OK until setRowOk(true) is called.
     */
    private boolean isRowOk;

    /**
     * Row-level message stored alongside isRowOk. Nothing here keeps the two consistent, so
     * callers set both.
     */
    private String rowMsg;

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getMethodId() {
        return methodId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getShapeId() {
        return shapeId;
    }

    public void setShapeId(String shapeId) {
        this.shapeId = shapeId;
    }

    public String getShapeName() {
        return shapeName;
    }

    public void setShapeName(String shapeName) {
        this.shapeName = shapeName;
    }

    public String getShapeMethodId() {
        return shapeMethodId;
    }

    public void setShapeMethodId(String shapeMethodId) {
        this.shapeMethodId = shapeMethodId;
    }

    public boolean isPalShape() {
        return isPalShape;
    }

    public void setPalShape(boolean palShape) {
        isPalShape = palShape;
    }

    public ExcelShapeModel getExcelShapeModel() {
        return excelShapeModel;
    }

    public void setExcelShapeModel(ExcelShapeModel excelShapeModel) {
        this.excelShapeModel = excelShapeModel;
    }

    public JSONArray getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(JSONArray checkResult) {
        this.checkResult = checkResult;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Read as property "rowOk" under the JavaBean convention, paired with setRowOk.
     */
    public boolean isRowOk() {
        return isRowOk;
    }

    public void setRowOk(boolean rowOk) {
        isRowOk = rowOk;
    }

    public String getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(String rowMsg) {
        this.rowMsg = rowMsg;
    }

    public String getShapeType() {
        return shapeType;
    }

    public void setShapeType(String shapeType) {
        this.shapeType = shapeType;
    }

    public String getShapeBranch() {
        return shapeBranch;
    }

    public void setShapeBranch(String shapeBranch) {
        this.shapeBranch = shapeBranch;
    }

    public String getShapeNo() {
        return shapeNo;
    }

    public void setShapeNo(String shapeNo) {
        this.shapeNo = shapeNo;
    }
}
