/*
 * Connects one user session to the BPMN modeler for reading, saving and versioning process
 * definitions. The user context given to the constructor is passed to the designer-web object and
 * to every BPMNIO call. Definitions are read either as designer JSON or by parsing a stored
 * history version into JSON. Drawings are read from .draw files in the definition's BPMN
 * directory. Restoring a history version and creating a new version both parse the stored
 * definition, give it a fresh object id and save it as a new version under the source's version
 * id.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.adapter;

import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.dao.ProcessDesignDaoFactory;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessBPMNDesignerWeb;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.BPMNErrorUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSONObject;

public class CoeDesginerAdapter
{
  private UserContext me;
  
  public CoeDesginerAdapter(UserContext uc)
  {
    this.me = uc;
  }
  
  public ProcessBPMNDesignerWeb createBPMNDesignerWebObj()
  {
    return new ProcessBPMNDesignerWeb(this.me);
  }
  
  /**
   * Copies uuid and versionId to the top level of define, taken from coeProperties when type is 0
   * or from processProperties when type is 1; any other type leaves define unchanged.
   */
  public static void switchDefineProperties(int type, JSONObject define)
  {
    JSONObject coeProps = define.getJSONObject("coeProperties");
    JSONObject procProps = define.getJSONObject("processProperties");
    switch (type)
    {
    case 0: 
      define.put("uuid", coeProps.get("uuid"));
      define.put("versionId", coeProps.get("versionId"));
      break;
    case 1: 
      define.put("uuid", procProps.get("uuid"));
      define.put("versionId", procProps.get("versionId"));
    }
  }
  
  public JSONObject readDefinition(String appId, String processDefId)
  {
    return BPMNIO.getBPMNDesignerJSONObject2(this.me, appId, processDefId);
  }
  
  /**
   * Returns a ResponseObject error string carrying the parse-error JSON on failure, or else the
   * plain definition JSON, so callers receive two different shapes.
   */
  public String readDefinition(String appId, String processDefId, int historyNo)
  {
    ResponseObject ro = ResponseObject.newOkResponse().msg("");
    ProcessDefinition model = 
      (ProcessDefinition)ProcessDefCache.getInstance().getModel(processDefId);
    BPMNFile bpmnFile = BPMNFile.getInstance(appId, processDefId);
    // For version id V and historyNo 2, the op is restoreversion|V|2.
    String op = "restoreversion|" + model.getVersionId() + "|" + historyNo;
    Definitions definitions = null;
    try
    {
      definitions = bpmnFile.parseBPMN(op, historyNo);
    }
    catch (BPMNDefException e)
    {
      e.printStackTrace();
      ro.err();
      ro.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
      return ro.toString();
    }
    return new BpmnToJson().getJsonString(definitions);
  }
  
  public String readDesignerHistory(String appId, String processDefId)
  {
    return createBPMNDesignerWebObj().historyVersions(appId, processDefId);
  }
  
  public String readDraw(String appId, String processDefId, int historyNo)
  {
    String draw = "";
    String ver = "";
    // historyNo 0 reads the file with no suffix; historyNo 3 passes _3 as the version part of the
    // file name.
    if (0 != historyNo) {
      ver = "_" + historyNo;
    }
    String path = CoeDesignerUtil.getBpmnRealFilePath(appId, processDefId) + 
      CoeDesignerUtil.getRealFilename(processDefId, ver, ".draw");
    UtilFile realFile = new UtilFile(path);
    draw = realFile.readStrUTF8();
    
    return draw;
  }
  
  public String storeDefinition(String appId, String processDefId, String op, String definition, String draw)
    throws BPMNDefException
  {
    // Any op containing newversion drops the given id before saving.
    if (op.indexOf("newversion") != -1) {
      processDefId = "";
    }
    return BPMNIO.saveJsonToBPMNFile(this.me, appId, processDefId, op, definition, false, draw);
  }
  
  public int getMaxPorcessVer(String appId, String processVersionId)
  {
    return ProcessDesignDaoFactory.createProcessDef()
      .getLatestVersion(appId, processVersionId);
  }
  
  public String restoreDefinitionOfHistory(String appId, String processDefId, int historyNo)
    throws BPMNDefException
  {
    String result = "";
    ProcessDefinition model = (ProcessDefinition)ProcessDefCache.getInstance().getModel(processDefId);
    // If the history read fails, BPMNDefException is thrown and nothing is saved below.
    Definitions definitions = BPMNFile.getInstance(appId, processDefId)
      .parseBPMN("restoreversion|" + model.getVersionId() + "|" + historyNo, historyNo);
    String define = new BpmnToJson().getJsonString(definitions);
    // The fresh object id serves both as the save key and as the uuid inside the JSON, so the
    // saved copy gets an id distinct from processDefId.
    String newPorcessDefId = UUIDGener.getObjectId();
    JSONObject defineJson = JSONObject.parseObject(define);
    defineJson.put("uuid", newPorcessDefId);
    
    // Names the source version id and its latest version number, e.g. newversion|V|4 when the
    // latest version of V is 4.
    String op = "newversion|" + model.getVersionId() + "|" + getMaxPorcessVer(appId, model.getVersionId());
    result = BPMNIO.saveJsonToBPMNFile(this.me, appId, newPorcessDefId, op, defineJson.toJSONString(), true, "");
    
    return result;
  }
  
  public String createNewVersion(String appId, String srcProcessDefId)
    throws BPMNDefException
  {
    // Passes historyNo 0, the same value that readDraw treats as the unsuffixed file.
    return restoreDefinitionOfHistory(appId, srcProcessDefId, 0);
  }
}
