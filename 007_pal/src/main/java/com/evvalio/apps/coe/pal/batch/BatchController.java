package com.evvalio.apps.coe.pal.batch;

import com.evvalio.apps.coe.pal.batch.web.BatchWeb;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * Each mapped method is reached by its command string, not by Java name, so overloaded methods
 * with the same name stay distinct as long as their mapping strings differ.
 */
@Controller
public class BatchController {

  /**
   * 获得批量页面内容
   * @param uc 用户上下文
   * @param mainPage 主页面id
   * @return String html代码
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_main_page")
  public String getMainPage(UserContext uc, String mainPage, String wsId, String teamId, String methodCategory, String palId) {
    // A fresh BatchWeb is built per request around the caller's context, so no per-user state is
    // shared between requests.
    BatchWeb web = new BatchWeb(uc);
    return web.getMainPage(mainPage, wsId, teamId, methodCategory, palId);
  }

  /**
   * 获取下载模板链接
   * @param uc 用户上下文
   * @param type 通用模板: processList; 形状模板: shapeList
   * @return 下载模板url
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_download_template")
  public String getDownloadTemplateUrl(UserContext uc, String type, String wsId, String versionIds, String methodCategory) {
    // Template type is expected to be processList or shapeList, matching the constants in
    // BatchConst.
    BatchWeb web = new BatchWeb(uc);
    return web.getDownloadTemplateUrl(type, wsId, versionIds, methodCategory);
  }

  /**
   * 获取父ID为pid下的节点信息
   * @param uc
   * @param wsId 工作空间
   * @param teamId 当前团队
   * @param pid 父节点ID
   * @param categorys 节点类型
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_repository_tree_data")
  public String getRepositoryTreeData(UserContext uc, String wsId, String teamId, String pid, String categorys) {
    BatchWeb web = new BatchWeb(uc);
    return web.getRepositoryTreeData(wsId, teamId, pid, categorys);
  }

  /**
   * 查询当前节点下的所有子节点下的流程资源库数据
   * @param uc 用户信息
   * @param wsId 工作空间
   * @param teamId 当前团队
   * @param pid 父节点ID
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_repository_all_child_data_query")
  public String getRepositoryAllChildData(UserContext uc, String wsId, String teamId, String pid) {
    BatchWeb web = new BatchWeb(uc);
    return web.getRepositoryAllChildData(wsId, teamId, pid);
  }

  /**
   * 下载用户已上传文件
   * @param uc 用户上下文
   * @param fileValue 当前导入文件
   * @param fileName 导入文件名称
   * @return 已导入文件下载url
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_uploaded_file_download")
  public String getDownLoadUploadedFileUrl(UserContext uc, String fileValue, String fileName) {
    BatchWeb web = new BatchWeb(uc);
    return web.getDownLoadUploadedFileUrl(fileValue, fileName);
  }

  /**
   * 删除用户已上传文件
   * @param uc 用户上下文
   * @param fileValue 当前导入文件
   * @param fileName 导入文件名
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_uploaded_file_delete")
  public String deleteUploadedFileUrl(UserContext uc, String fileValue, String fileName) {
    BatchWeb web = new BatchWeb(uc);
    return web.deleteUploadedFileUrl(fileValue, fileName);
  }

  /**
   * 导入资源数据校验
   * @param uc
   * @param wsId 工作空间
   * @param teamId 团队ID
   * @param type 导入文件类型
   * @param fileValue 当前导入文件
   * @param fileName 导入文件名
   * @param methodCategory 建模方法分类
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_process_data_check")
  public String checkProcessData(UserContext uc, String wsId, String teamId, String type, String fileValue, String fileName, String methodCategory) {
    BatchWeb web = new BatchWeb(uc);
    return web.checkProcessData(wsId, teamId, type, fileValue, fileName, methodCategory);
  }

  /**
   * 保存用户修复数据后的批量导入数据
   * @param uc
   * @param param
   * @param methodCategory
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_data_save")
  public String saveBatchCreateData(UserContext uc, String param, String methodCategory) {
    // param carries the rows the user corrected after the check step, so this call is meant to
    // follow checkProcessData.
    BatchWeb web = new BatchWeb(uc);
    return web.saveBatchCreateData(param, methodCategory);
  }

  /**
   * 获取批量创建日志内容
   * @param uc 用户信息
   * @param type 当前任务类型
   * @param logId 日志ID
   * @param path 日志路径
   * @param timer 任务号
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_log_query")
  public String queryBatchCreateLog(UserContext uc, String type, String logId, String path, String timer) {
    BatchWeb web = new BatchWeb(uc);
    return web.queryBatchCreateLog(type, logId, path, timer);
  }

  /**
   * 获取文件导入错误文件 或 查询文件导入的日志
   * @param uc 用户信息
   * @param path 错误文件或日志存储url
   * @param type 错误文件或日志
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_create_log_download")
  public String queryBatchCreateLog(UserContext uc, String path, String type) {
    // Same Java name as the five-argument log query above; this overload serves downloads of the
    // error file or the log chosen by type, and its two arguments are forwarded in the order path
    // then type.
    BatchWeb web = new BatchWeb(uc);
    return web.queryBatchCreateLog(path, type);
  }

  /**
  * 获取批量替换页面的替换活动信息
  * @param uc  用户信息
  * @param type  类型
  * @param palId  pal文件id
  * @return String
  */
  @Mapping("com.evvalio.apps.coe.pal.batch_replace_active_method_query")
  public String getBatchReplaceActiveMethod(UserContext uc, String type, String palId) {
    return new BatchWeb(uc).getBatchReplaceActiveMethod(type, palId);
  }

  /**
   * 获取批量替换中属性Tree Data
   * @param uc  用户信息
   * @param wsId  工作空间Id
   * @param type  类型
   * @param methodId  建模方法Id
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_replace_attribute_tree_data_query")
  public String getBatchReplaceAttributeTreeData(UserContext uc, String wsId, String type, String methodId) {
    return new BatchWeb(uc).getBatchReplaceAttributeTreeData(wsId, type, methodId);
  }

  /**
  * 获取批量替换中所需要的Process信息
  * @param uc
  * @param wsId
  * @param teamId
  * @param pid
  * @return String
  */
  @Mapping("com.evvalio.apps.coe.pal.batch_replace_process_tree_query")
  public String getBatchReplaceProcessTree(UserContext uc, String wsId, String teamId, String pid) {
    return new BatchWeb(uc).getBatchReplaceProcessTree(wsId, teamId, pid);
  }

  /**
   * 获取批量替换中的属性值
   * @param uc
   * @param wsId
   * @param methodId
   * @param type
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_replace_process_attr_tree_query")
  public String getBatchReplaceProcessAttrTree(UserContext uc, String wsId, String methodId, String type) {
    // This endpoint alone skips BatchWeb and answers directly with an ok response wrapping the
    // repository attribute config; the trailing null argument is passed through as given.
    ResponseObject ro = ResponseObject.newOkResponse();
    ro.put("data", PALRepositoryQueryAPIManager.getInstance().getPalRepositoryMoreAttrConfig(wsId, methodId, type, null));
    return ro.toString();
  }

  /**
   * 批量替换中Process节点查询所有满足条件的processData和shapeName
   * @param uc
   * @param conditionData
   * @return String
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_replace_process_condition_result_query")
  public String queryBatchReplaceCodintionResultData(UserContext uc, String conditionData) {
    // conditionData is forwarded unchanged; any parsing happens in BatchWeb.
    return new BatchWeb(uc).queryBatchReplaceCodintionResultData(conditionData);
  }
  
  
  /**
   * Saves the replace request; param is handed to BatchWeb unparsed.
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_replace_data_save")
  public String saveBatchReplaceData(UserContext uc, String param) {
    return new BatchWeb(uc).saveBatchReplaceData(param);
  }
  
  
  /**
   * Replace-side counterpart of the create log download, taking path then type.
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_replace_log_download")
  public String queryBatchReplaceLog(UserContext uc, String path, String type) {
    return new BatchWeb(uc).queryBatchReplaceLog(path, type);
  }
  
  
  /**
   * Overload of the replace log download above; which one runs depends only on the mapping string,
   * and here the arguments go on in the order type, logId, path, timer.
   */
  @Mapping("com.evvalio.apps.coe.pal.batch_replace_log_query")
  public String queryBatchReplaceLog(UserContext uc, String type, String logId, String path, String timer) {
    return new BatchWeb(uc).queryBatchReplaceLog(type, logId, path, timer);
  }

}
