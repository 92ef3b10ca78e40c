package com.evvalio.apps.coe.pal.processlist;

import com.evvalio.apps.coe.pal.processlist.web.PALRepositoryListWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * Every endpoint builds a fresh PALRepositoryListWeb from the caller's context, so no state is
 * kept between requests and each call runs as the requesting user.
 */
@Controller
public class CoEProcessListController {

     /**
      * 打开流程库列表首页
      * 
      * @Mapping("com.evvalio.apps.coe.pal.processlist_home")
      * @param me
      * @return
      */
     @Mapping("com.evvalio.apps.coe.pal.processlist_home")
     public String processlistHome(UserContext me, String wsId, String teamId){
          // The same user context goes to the constructor and to mainPage; both must stay the
          // current user's.
          PALRepositoryListWeb proc = new PALRepositoryListWeb(me);
          return proc.mainPage(me, wsId, teamId);
     }
     
     /**
      * 获取流程库列表表头
      * 
      * @Mapping("com.evvalio.apps.coe.pal.processlist_header_query")
      * 
      * @param me
      * @param wsId
      * @param teamId
      * @param searchInput
      * @param levelValue
      * @param tableFilter
      * @param customFilter
      * @return
      */
     @Mapping("com.evvalio.apps.coe.pal.processlist_header_query")
     public String getProcessListHeader(UserContext me, String wsId, String teamId, String searchInput, String levelValue, String tableFilter, String customFilter){
        
        PALRepositoryListWeb web = new PALRepositoryListWeb(me);
        // The filter arguments are passed through unchanged; the web layer parses them, so their
        // JSON shape is set by the page, not here.
        return web.getProcessListHeader(wsId, teamId, searchInput, levelValue, tableFilter, customFilter);
        
     }
     
     /**
      * 获取流程库列表表格数据
      * 
      * @Mapping("com.evvalio.apps.coe.pal.processlist_data_query")
      * 
      * @param me
      * @param wsId
      * @param teamId
      * @param searchInput
      * @param levelValue
      * @param currentPage
      * @param pageStep
      * @param tableHead
      * @param tableFilter
      * @param customFilter
      * @return 
      */
     @Mapping("com.evvalio.apps.coe.pal.processlist_data_query")
     public String getProcessListTableData(UserContext me, String wsId, String teamId, String searchInput, String levelValue, int currentPage, int pageStep, String tableHead, String tableFilter, String customFilter){
         
         PALRepositoryListWeb web = new PALRepositoryListWeb(me);
         // currentPage and pageStep are bound as ints, so a missing or non-numeric value fails at
         // binding before this method runs.
         return web.getProcessListTableData(wsId,teamId,searchInput, levelValue, currentPage, pageStep, tableHead, tableFilter, customFilter);
      }
     
     /**
      * 保存流程库列表表格配置
      * @Mapping("com.evvalio.apps.coe.pal.processlist_config_save")
      * 
      * @param me
      * @param wsId
      * @param customTableCheckedData
      * @return
      */
     @Mapping("com.evvalio.apps.coe.pal.processlist_config_save")
     public String saveProcessListConfig(UserContext me, String wsId, String customTableCheckedData){
         
         PALRepositoryListWeb web = new PALRepositoryListWeb(me);
         // customTableCheckedData is the serialized list of chosen columns; it is stored per
         // workspace id, not per team.
         return web.saveProcessListConfig(wsId, customTableCheckedData);
         
     }
     
 
     /**
      * 导出流程库列表数据
      * 
      * @Mapping("com.evvalio.apps.coe.pal.processlist_data_export")
      * 
      * @param me
      * @param wsId
      * @param teamId
      * @param searchInput
      * @param levelValue
      * @param tableFilter
      * @param customFilter
      * @return
      */
     @Mapping("com.evvalio.apps.coe.pal.processlist_data_export")
     public String processListExportExcel(UserContext me, String wsId, String teamId, String searchInput, String levelValue, String tableFilter, String customFilter){
         PALRepositoryListWeb web = new PALRepositoryListWeb(me);
         // This takes the same filter set as the header query, so an export covers the rows the
         // list shows.
         return web.processListExportExcel(wsId, teamId, searchInput, levelValue, tableFilter, customFilter);
     }
     
     /**
      * 加载流程列表导出日志数据
      * 
      * @Mapping("com.evvalio.apps.coe.pal.processlist_export_log_data")
      * 
      * @param uc
      * @param wsId
      * @return
      */
     @Mapping("com.evvalio.apps.coe.pal.processlist_export_log_data")
     public String getProcessListExportLog(UserContext uc, String wsId){
         
        PALRepositoryListWeb web = new PALRepositoryListWeb(uc);
        return web.getProcessListExportLog(wsId);
        
     }
     
     /**
      * 获取导出日志执行状态
      * 
      * @Mapping("com.evvalio.apps.coe.pal.processlist_export_executing_status_get")
      * 
      * @param uc
      * @param wsId
      * @param exportIds
      * @return
      */
     @Mapping("com.evvalio.apps.coe.pal.processlist_export_executing_status_get")
     public String handleExportExecutingStatusInfo(UserContext uc, String wsId, String exportIds){
         
         PALRepositoryListWeb web = new PALRepositoryListWeb(uc);
         // exportIds is handed on as one string; any splitting into separate ids happens in the
         // web layer.
         return web.getExportExecutingStatusList(wsId, exportIds);
         
     }
}
