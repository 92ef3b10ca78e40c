/*
 * Builds hierarchical numbers such as "1", "1.2" and "1.2.3" for each workspace's level models and
 * stores them per workspace, keyed by versionId. Six category ids seed the roots. Each root gets
 * its position plus one, and getProcessLevelNo recurses through the DAO one level at a time to
 * number the in-use children. The two loadProcessLevel methods are synchronized on the singleton,
 * so background reloads started by reload or reloadInBackground run one at a time.
 * getCoeProcessModelListByWsUUid only reads the finished maps from a ConcurrentHashMap.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoeProcessLevelNoCache {
	/**
	 * key=wsId,value={key = versionId, value=No}
	 */
	private final Map<String,Map> wsNoMap = new ConcurrentHashMap<String,Map>();
	
	/**
	 * A holder class, so the singleton is created the first time getInstance is called.
	 */
	private static class Inner {
		private final static CoeProcessLevelNoCache instance = new CoeProcessLevelNoCache();
	}
	
	public static  CoeProcessLevelNoCache getInstance() {
		return Inner.instance;
	}
	
	/**
	 * Works like the no-argument loader but for one workspace id, and it takes roots from level 1
	 * instead of level 0.
	 */
	public synchronized void loadProcessLevel(String wsId){
		List<CoeWorkSpaceModel> wses = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstanceById(wsId);
		for(CoeWorkSpaceModel ws: wses){
			Map<String,String> noMap = new LinkedHashMap<String,String>();
			// Each category id is passed as the parent id, so the roots of each category are
			// numbered from 1 again.
			String pids[] = {"process","org","control","data","itsystem","product"};
			for(int ind = 0; ind<pids.length; ind++){
				List<PALRepositoryModel> models = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getModels(ws.getUUId(), "PLLEVEL", 1, pids[ind]);
				for(int i=0; i<models.size(); i++){
					List<PALRepositoryModel> coeProcesslist = new ArrayList<PALRepositoryModel>();
					PALRepositoryModel coeProcessLevelModel = models.get(i);
					coeProcesslist.add(models.get(i));
					
					PALRepositoryModel parentModel = null;
					if(coeProcessLevelModel.getParentId() !=null && !"".equals(coeProcessLevelModel.getParentId())){
						parentModel = PALRepositoryCache.getCache().get(coeProcessLevelModel.getParentId());
					}

					// The parent key is the cached parent's versionId when the parent is found,
					// otherwise the raw parentId, matching how numbers are keyed.
					String parentId = parentModel == null? coeProcessLevelModel.getParentId():parentModel.getVersionId();
					String no = "";
					// For a root whose parent key is not yet in noMap, position 0 gives "1" and
					// position 1 gives "2"; its children then get "1.1", "1.2" and so on.
					no = (noMap.get(parentId)==null?"":noMap.get(parentId)) + (i+1);
					noMap.put(models.get(i).getVersionId(), no);
					// The root is passed in as a one-item list so the recursion reaches its
					// children; its own number stays, since existing keys are not overwritten.
					getProcessLevelNo(coeProcesslist,noMap);
					
				}
			}
			// The map is published only once it is filled, and stays absent when no models are found.
			if(!noMap.isEmpty()){
				wsNoMap.put(ws.getUUId(), noMap);
			}
		}
	}
	
	/**
	 * Recurses depth first and runs one DAO query per in-use model, so cost grows with the size of
	 * the tree.
	 */
	public void getProcessLevelNo(List<PALRepositoryModel> models,Map<String,String> noMap){
		String no = "";
		int i=1;
		if(models.size()>0){
			for (PALRepositoryModel coeProcessLevelModel : models) {
				// Models that are not in use get no number, do not advance i and have their
				// subtree skipped.
				if(coeProcessLevelModel.isUse()){
					PALRepositoryModel parentModel = null;
					if(coeProcessLevelModel.getParentId() != null && !"".equals(coeProcessLevelModel.getParentId())){
						parentModel = PALRepositoryCache.getCache().get(coeProcessLevelModel.getParentId());
					}
					String parentId = parentModel == null?coeProcessLevelModel.getParentId():parentModel.getVersionId();
					no = (noMap.get(parentId) == null? "":noMap.get(parentId))+"."+i;
					// The first number given to a versionId wins, which keeps the root numbers set
					// by the caller.
					if(!noMap.containsKey(coeProcessLevelModel.getVersionId())){
						noMap.put(coeProcessLevelModel.getVersionId(), no);
					}
					List<PALRepositoryModel> ms = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getModels(coeProcessLevelModel.getWsId(), "PLLEVEL", coeProcessLevelModel.getLevel()+1, coeProcessLevelModel.getVersionId());
					getProcessLevelNo(ms,noMap);
					i++;
				}
			}
		}
		
	}

	/**
	 * Starts a new thread on every call; the synchronized loader makes concurrent calls wait
	 * rather than overlap.
	 */
	public void reload(String wsId){
		new Thread(new Runnable(){
			public void run(){
				loadProcessLevel(wsId);
			}
		}).start();
	}
	
	public void reload(){
		new Thread(new Runnable(){
			public void run(){
				loadProcessLevel();
			}
		}).start();
	}
	
	public synchronized void loadProcessLevel(){
		List<CoeWorkSpaceModel> wses = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstanceAll();
		for(CoeWorkSpaceModel ws: wses){
			Map<String,String> noMap = new LinkedHashMap<String,String>();
			String pids[] = {"process","org","control","data","itsystem","product"};
			for(int ind = 0; ind<pids.length; ind++){
				// Here roots come from level 0, while the single-workspace loader uses level 1.
				List<PALRepositoryModel> models = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getModels(ws.getUUId(), "PLLEVEL", 0, pids[ind]);
				for(int i=0; i<models.size(); i++){
					List<PALRepositoryModel> coeProcesslist = new ArrayList<PALRepositoryModel>();
					PALRepositoryModel coeProcessLevelModel = models.get(i);
					coeProcesslist.add(models.get(i));
					
					PALRepositoryModel parentModel = null;
					if(coeProcessLevelModel.getParentId() !=null && !"".equals(coeProcessLevelModel.getParentId())){
						parentModel = PALRepositoryCache.getCache().get(coeProcessLevelModel.getParentId());
					}

					String parentId = parentModel == null? coeProcessLevelModel.getParentId():parentModel.getVersionId();
					String no = "";
					no = (noMap.get(parentId)==null?"":noMap.get(parentId)) + (i+1);
					noMap.put(models.get(i).getVersionId(), no);
					getProcessLevelNo(coeProcesslist,noMap);
				}
			}
			if(!noMap.isEmpty()){
				wsNoMap.put(ws.getUUId(), noMap);
			}
		}
	}

	/**
	 * Returns null for a workspace that has not been loaded or had no models; otherwise the map
	 * keyed by versionId, in insertion order.
	 */
	public Map<String,String> getCoeProcessModelListByWsUUid(String wsUUid){
		return wsNoMap.get(wsUUid);
	}
	
	/**
	 * Behaves like reload(String).
	 */
	public void reloadInBackground(final String wsId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadProcessLevel(wsId);
			}
		}).start();
	}

	public static void main(){
	}
}
