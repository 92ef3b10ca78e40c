/*
 * Exposes the PAL recycle bin as web commands. These cover a total count and a paged data query
 * filtered by workspace, team and search text, deletion of chosen or all items, and restore. Each
 * handler builds a CoeProcessRecycleWeb for the caller and returns its string result unchanged.
 */
package com.evvalio.apps.coe.pal;

import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessRecycleWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * pal 应用中 回收站模块控制类
 * 
 *
 */
@Controller
public class CoEPALRecycleController {


	/**
	 * 查询回收站数据总数 业务方法
	 * 
	 * @param me
	 * @param wsId
	 * @param teamId
	 * @param searchInput
	 *            用户的查询条件
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_recycle_header_query")
	public String CoePALRecycleHeader(UserContext me, String wsId, String teamId, String searchInput) {
		CoeProcessRecycleWeb web = new CoeProcessRecycleWeb(me);
		// The count query takes the same workspace, team and search filters as the paged query
		// below.
		return web.queryDataTotalCount(wsId, teamId, searchInput);
	}

	/**
     * 分页查询回收站数据
     * @param me
     * @param currentPage
     * @param pageStep
     * @param wsId
     * @param teamId
     * @param searchInput
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_recycle_data_query")
    public String CoePALRecycleData(UserContext me, int currentPage, int pageStep, String wsId,
            String teamId, String searchInput) {
        CoeProcessRecycleWeb web = new CoeProcessRecycleWeb(me);
        // currentPage and pageStep are bound as ints and passed without range checks here.
        return web.getRecycleData(currentPage, pageStep, wsId, teamId, searchInput );
    }

    
    
    /**
	 * 删除资源数据
	 * 
	 * @param removeIds
	 * @json [{'id':'5sed0','typeId':'openpdm.process', 'teamId':'default',
	 *      'wsId':'bpmdefaultworkspace'},{'id':'5sed0',
	 *      'typeId':'openpdm.process', 'teamId':'default',
	 *      'wsId':'bpmdefaultworkspace'}]
	 */
	@Mapping("com.evvalio.apps.coe.pal_recycle_delete")
	public String CoePALRecycleDelete(UserContext me, String removeIds) {
		CoeProcessRecycleWeb web = new CoeProcessRecycleWeb(me);
		// removeIds is the JSON array described above, passed unparsed to deleteResource.
		return web.deleteResource(removeIds);
	}
	
    
    /**
	 * 删除回收站中的全部资源数据
	 */
	@Mapping("com.evvalio.apps.coe.pal_recycle_all_delete")
	public String CoePALRecycleDeleteAll(UserContext me) {
		CoeProcessRecycleWeb web = new CoeProcessRecycleWeb(me);
		// No ids are taken here; deleteAllResource decides which items are removed for the caller.
		return web.deleteAllResource();
	}
	@Mapping("com.evvalio.apps.coe.pal_recycle_restore")
	public String CoePALRecycleRestore(UserContext me, String removeIds) {
		CoeProcessRecycleWeb web = new CoeProcessRecycleWeb(me);
		// Restore takes its id list under the same parameter name as delete, removeIds.
		return web.restoreRecycleModel(removeIds);
	}
}
