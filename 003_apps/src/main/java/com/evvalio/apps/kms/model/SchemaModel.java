/*
 * Holds one schema entry as a mutable bean: a string key per field, each valued as its constant
 * name, and getters and setters that store each value unchanged. Its keys and fields match
 * MetaSchemaModel in this document, except that it has no ordering field. Unset fields stay null
 * or 0.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

public class SchemaModel extends ModelBean implements IModelBean {
  private static final long serialVersionUID = 1L;

  public static final String ID = "ID";
  public static final String SCHEMATITLE = "SCHEMATITLE";

  /**
   * SCHEMASHOWTYPE keys the property schemaShowtype; the lower-case t in the accessor names does
   * not change the upper-cased key.
   */
  public static final String SCHEMASHOWTYPE = "SCHEMASHOWTYPE";

  public static final String SCHEMADESC = "SCHEMADESC";

  public static final String CREATETIME = "CREATETIME";

  public static final String LASTUPDATE = "LASTUPDATE";

  public static final String CREATEUSER = "CREATEUSER";

  public static final String ISNULLABLE = "ISNULLABLE";

  public static final String ISSEARCH = "ISSEARCH";

  /**
   * id is a String, so an entry whose id was never set reports null.
   */
  private String id;
  private String schemaTitle;
  private int schemaShowtype;
  private String schemaDesc;
  private Timestamp createTime;
  private Timestamp lastUpdate;
  private String createUser;

  /**
   * isNullable and isSearch are ints rather than booleans, and their setters accept any int.
   */
  private int isNullable;
  private int isSearch;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSchemaTitle() {
    return schemaTitle;
  }

  public void setSchemaTitle(String schemaTitle) {
    this.schemaTitle = schemaTitle;
  }

  public int getSchemaShowtype() {
    return schemaShowtype;
  }

  public void setSchemaShowtype(int schemaShowtype) {
    this.schemaShowtype = schemaShowtype;
  }

  public String getSchemaDesc() {
    return schemaDesc;
  }

  public void setSchemaDesc(String schemaDesc) {
    this.schemaDesc = schemaDesc;
  }

  public Timestamp getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Timestamp createTime) {
    this.createTime = createTime;
  }

  public Timestamp getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(Timestamp lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public String getCreateUser() {
    return createUser;
  }

  public void setCreateUser(String createUser) {
    this.createUser = createUser;
  }

  public int getIsNullable() {
    return isNullable;
  }

  public void setIsNullable(int isNullable) {
    this.isNullable = isNullable;
  }

  public int getIsSearch() {
    return isSearch;
  }

  public void setIsSearch(int isSearch) {
    this.isSearch = isSearch;
  }

}
