/*
 * Holds one mapping row from an ARIS object definition, identified by its type and symbol, to a
 * PAL shape type and the method that owns it. The row also says whether the shape is matched by
 * symbol ("shape") or by an attribute value ("attr"), and for the "attr" case which attribute ID
 * to use.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.model;

public class ObjDefMappingModel {

    private String typeNum;     //type:   ARIS元模型类型

    private String symbolNum;    //symbol:   ARIS模型下的图形Num

    private String shapeType;    //shape_type:   PALText-图形类型

    private String shapeMethod;   //shape_method:   图形所属建模方法(如:process.epc)

    private String mappingAttrId;  //mapping_attr_id:   mapping_type为attr时对应的属性ID

    private String mappingType;   //mapping_type:   shape-按图形映射  attr-根据属性值匹配图形

    /**
     * Arguments come in field order; ModelMappingAPIManager always passes null for mappingAttrId.
     */
    public ObjDefMappingModel(String typeNum, String symbolNum, String shapeType, String shapeMethod,
                              String mappingAttrId, String mappingType) {
        this.typeNum = typeNum;
        this.symbolNum = symbolNum;
        this.shapeType = shapeType;
        this.shapeMethod = shapeMethod;
        this.mappingAttrId = mappingAttrId;
        this.mappingType = mappingType;
    }

    public String getTypeNum() {
        return typeNum;
    }

    public void setTypeNum(String typeNum) {
        this.typeNum = typeNum;
    }

    public String getSymbolNum() {
        return symbolNum;
    }

    public void setSymbolNum(String symbolNum) {
        this.symbolNum = symbolNum;
    }

    public String getShapeType() {
        return shapeType;
    }

    public void setShapeType(String shapeType) {
        this.shapeType = shapeType;
    }

    public String getShapeMethod() {
        return shapeMethod;
    }

    public void setShapeMethod(String shapeMethod) {
        this.shapeMethod = shapeMethod;
    }

    public String getMappingAttrId() {
        return mappingAttrId;
    }

    public void setMappingAttrId(String mappingAttrId) {
        this.mappingAttrId = mappingAttrId;
    }

    public String getMappingType() {
        return mappingType;
    }

    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }
}
