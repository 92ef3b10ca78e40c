package com.evvalio.apps.coe.pal.pal.repository;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bpmn.modeler.constant.BPMNConstant;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PALRepositoryQueryAPIManager{
    
    /**
     * 按层级升序，层级相同时按排序号升序
     */
    private class Comparator1 implements Comparator<PALRepositoryModel> {

        @Override
        public int compare(PALRepositoryModel model1, PALRepositoryModel model2) {
            Integer level1 = model1.getLevel();
            Integer level2 = model2.getLevel();
            int result = level1.compareTo(level2);
            if (result == 0) {
                Integer index1 = model1.getOrderIndex();
                Integer index2 = model2.getOrderIndex();
                result = index1.compareTo(index2);
            }
            return result;
        }
    }
    
    public JSONArray getUsedPalRepositoryTreeDataByPidNew(UserContext uc,String wsId,String teamId,String pid){
        
        // Children are sorted before counting grandchildren so the JSON array comes out in tree
        // display order: level first, then order index.
        List<PALRepositoryModel> childrenList = this.getUsedPalRepositoryModelsByPidNew(uc,wsId, teamId,pid);
        
        Collections.sort(childrenList, new Comparator1());
        
        Map<String, Integer> grandChildrenCountMap = new HashMap<String, Integer>();
        
        // Each child is expanded one level deeper only to count its own visible children, which
        // drives the "leaf" and "childCount" fields; this costs one permission-filtered traversal
        // per child.
        for(PALRepositoryModel chlidModel : childrenList){
            
            List<PALRepositoryModel> grandChildrenList = this.getUsedPalRepositoryModelsByPidNew(uc,wsId, teamId,chlidModel.getId());
            
            grandChildrenCountMap.put(chlidModel.getId(), grandChildrenList.size());
        }
        
        JSONArray result = list2JsonNew(uc,childrenList, grandChildrenCountMap);
        
        return result;
    }
    
    public List<PALRepositoryModel> getUsedPalRepositoryModelsByPidNew(UserContext uc,String wsId,String teamId,String pid){
        
        // With no team, the unfiltered lookup is used and no permission set is consulted.
        if(UtilString.isEmpty(teamId)){
            return getUsedPalRepositoryModelsByPid(wsId,pid);
        }
        
        List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
                        
        Set<String> permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId,teamId,uc.getUID(),null,null);
        
        // An empty permission set means the user sees nothing under this team, so the traversal is
        // skipped and an empty list is returned.
        if(permVerIds.size() > 0 ) {
            getPermRepositoryByPid(wsId, pid, permVerIds, true, false, new HashSet<>(), result);
        }
        
        return result;
    }
    
    /**
     * Walks down from pid collecting the nearest models whose version id is permitted. A permitted
     * node is returned without descending further; a non-permitted in-use node is recursed into so
     * that permitted descendants still surface under the requested parent.
     */
    private void getPermRepositoryByPid(String wsId,String pid,Set<String> permVersionIds,boolean isUse, boolean isPublish,Set<String> verIds,List<PALRepositoryModel> result){
        
        List<PALRepositoryModel> childList = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);

        if(childList!=null&&childList.size()>0){

            for(PALRepositoryModel model : childList){
                
                // verIds holds versions already handled, so each version id appears at most once
                // in result even when several models share it.
                if(verIds.contains(model.getVersionId())){
                    continue;
                }
                
                // In "use" mode, a model that is not in use is dropped along with its whole
                // subtree.
                if(isUse){
                    
                    if(model.isUse()){
                        
                        // The version is recorded before the permission test, so a non-permitted
                        // version is still visited only once.
                        verIds.add(model.getVersionId());
                        
                        if(permVersionIds.contains(model.getVersionId())){                            
                            result.add(model);
                        }else{
                            getPermRepositoryByPid(wsId,model.getId(),permVersionIds,isUse,isPublish,verIds,result);
                        }
                        
                    }                    
                }else{
                    
                    // In publish mode, only published and permitted models are kept; anything else
                    // is descended into. With both flags false, nothing is collected.
                    if(isPublish){
                        if(model.isPublish() && permVersionIds.contains(model.getVersionId())){        
                            
                            verIds.add(model.getVersionId());
                            
                            result.add(model);
                        }else{
                            getPermRepositoryByPid(wsId,model.getId(),permVersionIds,isUse,isPublish,verIds,result);
                        }
                    }
                }                
            }
            
        }

    }
    
    /**
     * Converts models into tree-node JSON. childrenCountMap decides leaf status: a missing id or a
     * count of 0 yields leaf=true with childCount=0.
     */
    private JSONArray list2JsonNew(UserContext uc,List<PALRepositoryModel> list, Map<String, Integer> childrenCountMap){
        
        JSONArray jsonArray = new JSONArray();

        for(PALRepositoryModel model : list){

            JSONObject object = new JSONObject();

            // Several fields are trimmed, so a null version id, parent id, method id, level number
            // or name would throw here.
            object.put("id", model.getVersionId().trim());
            
            object.put("currId", model.getId());

            object.put("pid", model.getNewParentId().trim());

            object.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());

            object.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", uc.getLanguage(), model.getName()).trim());

            object.put("wsId", model.getWsId());

            object.put("isSystemFile", model.isSystemFile());

            object.put("plMethodId", model.getMethodId().trim());
            
            JSONObject icon = new JSONObject();

            object.put("folder", true);

                                
            // The "default" method takes its icon straight from the method manager. Other methods
            // use the cache; folder methods share this icon lookup, while non-folder methods get
            // fixed icons and are marked folder=false.
            if("default".equals(model.getMethodId())){                
                JSONObject methodIcon = PALMethodManager.getInstance().getPALMethodIconById(model.getMethodId());
                if(methodIcon != null){
                    icon.put("icon", methodIcon.getString("code"));

                    icon.put("color", methodIcon.getString("color"));
                }

            }else{

                PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());

                if(methodModel!=null){

                    if(methodModel.isFolder()){
                        // Unlike the "default" branch, this result is used without a null check.
                        JSONObject methodIcon = PALMethodManager.getInstance().getPALMethodIconById(model.getMethodId());

                        icon.put("icon", methodIcon.getString("code"));

                        icon.put("color", methodIcon.getString("color"));

                    }else{
                        if (methodModel.getId().equals("org.role") || methodModel.getId().equals("org.normal")){
                            icon.put("icon", "&#xe6f9;");
                            icon.put("color", "#ef7b40");
                        }else {
                            icon.put("icon", "&#xe705;");
                            icon.put("color", "#8E8E8E");
                        }

                        object.put("folder", false);
                    }
                }

            }
            
            // This is a fallback for when no icon was set, either because the method is not cached
            // or because the icon lookup returned null. Role methods keep their own icon;
            // everything else gets a generic folder icon.
            if(icon.isEmpty()){
                if (model.getMethodId().equals("org.role") || model.getMethodId().equals("org.normal")){
                    icon.put("icon", "&#xe6f9;");
                    icon.put("color", "#ef7b40");
                }else {
                    icon.put("icon", "&#xe621;");

                    icon.put("color", "#FFB718");
                }
            }
            
            object.put("icon", icon);

            List<PALRepositoryModel> children = null;

            if(childrenCountMap.containsKey(model.getId()) && childrenCountMap.get(model.getId())>0){

                object.put("leaf", false);

                object.put("childCount", childrenCountMap.get(model.getId()));

            }else{
                object.put("leaf", true);

                object.put("childCount", 0);
            }

            object.put("plLevel", model.getLevel());
            
            object.put("plOrdexIndex", model.getOrderIndex());

            object.put("plDiagramUrl", model.getDiagramUrl());

            object.put("isDrops", model.isSystemFile());

            object.put("isPublish", model.isPublish());
            
            object.put("isStop", model.isStop());
            
            object.put("isApproval",model.isApproval());

            object.put("ext1",model.getExt1());
            object.put("ext2",model.getExt2());
            object.put("ext3",model.getExt3());
            object.put("ext4",model.getExt4());

            object.put("isUse", model.isUse());
            

            object.put("plCategory", model.getMethodCategory());
            
            object.put("versionId", model.getVersionId());
            
            object.put("orderIndex", model.getOrderIndex());
            
            object.put("isBottomLevel", model.isBottomLevel());
            
            object.put("createUser", model.getCreateUser());
            object.put("modifyUser",model.getModifyUser());
           
            
            if (HighSecurityUtil.isON()){
                
                // Extra security fields are added only when high-security mode is on. The
                // file-level fields additionally need the file security switch.
                object.put("isUpfileUnmark",checkUpfileSecurity(model));

                if (HighSecurityUtil.fileSecuritySwitch()){

                    Integer securityLevel =  model.getSecurityLevel();

                    HashMap<String, String> securityMap  = HighSecurityUtil.getObjSecurityMap();

                    // A level with no entry in the security map, including a null level read as
                    // "null", is shown as the unmarked label.
                    String securityLevelName =  securityMap.get(String.valueOf(securityLevel));

                    object.put("securityLevelName", securityLevelName == null ?  "未标密" : securityLevelName);

                    object.put("isFileSecurity", true);

                    object.put("securityLevel", securityLevel);

                }
                
            }


            jsonArray.add(object);


        }

        return jsonArray;    
    }
    
    
    /**
     * 检测此流程文件下是否有不密文件
     */
    public boolean checkUpfileSecurity(PALRepositoryModel model){

        
        // Returns true as soon as any uploaded file under this model has security level -1. The
        // DAO result is iterated without a null check.
        List<UpfileModel> upfileModels =  new UpFileDao().search(model.getId(), null, null);
        
        for (UpfileModel upfile : upfileModels) {
            
            // intValue() throws if an uploaded file has a null security level.
            if(upfile.getSecurityLevel().intValue() == -1){                
                return true;
            }

        }

        return false;
    }
    
    
    /**
     * Maps a shape type name to its display title. It finds the static BPMNConstant field whose
     * value equals the name, then reads the sibling field named with a "_TITLE" suffix. Returns ""
     * when there is no match; "linker" is handled up front.
     */
    public String shapePropertyType(String myTypeName) {
        if ("linker".equals(myTypeName)) {
            return "连线";
        }
        Class<BPMNConstant> clzz = BPMNConstant.class;
        Field[] fields = clzz.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                /*
                 * 还未进行初始化，param传入null，当该字段为类变量的时候 传入null，
                 * 当该字段为实例变量的时候 传入实例对象
                 */
                String typeName = (String) field.get(null);
                if (myTypeName == null || !myTypeName.equals(typeName)) {
                    continue;
                }
                /*
                 * 属性名称跟属性类型变量加_TITLE就可以获取其变量的中文名称
                 */
                String type = field.getName();
                // A matching constant without a "_TITLE" sibling throws NoSuchFieldException,
                // which is logged, and scanning continues, possibly ending in "".
                Field typeTitle = clzz.getDeclaredField(type + "_TITLE");
                String typeTitleName = (String) typeTitle.get(null);
                return typeTitleName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }
    
    
    
    
    /**
     *
     * @param palId 决策uuid
     * @param uc 用户    为null默认admin
     * @return  UpfileModel列表
     */
    public static List<UpfileModel> queryShapeUpfileList(String palId, UserContext uc) {
    	
        return new UpfileQuery().loadUpFiles(palId, null, "shape", uc == null ? UserContext.fromUID("admin") : uc);
    }

    /**
     *  查询 形状 关联上传文件 列表
     * @param palId 决策uuid
     * @param uc 用户    为null默认admin
     * @return UpfileModel列表
     */
    public static List<UpfileModel> queryShapeRelationUpfileList(String palId, UserContext uc) {
        return new UpfileQuery().loadRelationUpfiles(palId, null, "shape", uc == null ? UserContext.fromUID("admin") : uc);
    }

    /**
     *  查询 工艺过程 上传文件 列表
     * @param palId 决策uuid
     * @param uc 用户    为null默认admin
     * @return UpfileModel列表
     */
    public static List<UpfileModel> queryProcessUpfileList(String palId, UserContext uc) {
        return new UpfileQuery().loadUpFiles(palId, null, "file", uc == null ? UserContext.fromUID("admin") : uc);
    }

    /**
     *  查询 工艺过程 关联上传文件 列表
     * @param palId 决策uuid
     * @param uc 用户    为null默认admin
     * @return UpfileModel列表
     */
    public static List<UpfileModel> queryProcessRelationUpfileList(String palId, UserContext uc) {
        return new UpfileQuery().loadRelationUpfiles(palId, null, "file", uc == null ? UserContext.fromUID("admin") : uc);
    }

    /**
     * Shared loader for the static query helpers. Results are deduplicated by uuid, given a
     * download URL, and sorted newest first.
     */
    static class UpfileQuery {

        private List<UpfileModel> loadUpFiles(String palId, String shapeId, String type, UserContext uc) {

            List<UpfileModel> result = new ArrayList<>();


            UpFileDao upFileDao = new UpFileDao();

            List<UpfileModel> upfileList = upFileDao.search(palId, shapeId, type);
            if (upfileList != null) {
                Set<String> ids = new HashSet<>();
                for (UpfileModel model : upfileList) {
                    // A file whose uuid was already seen is skipped; the first occurrence in DAO
                    // order wins.
                    if (!ids.contains(model.getUuid())) {
                        ids.add(model.getUuid());
                        // The URL stays empty when the document-center profile is not configured.
                        String downloadURL = "";
                        DCContext dcContext = getDCContext(model, uc);
                        if (dcContext != null) {
                            // The appended flag asks for the file to be downloaded rather than
                            // shown inline.
                            downloadURL = dcContext.getDownloadURL() + "&isInline=false";
                        }
                        model.setDownloadUrl(downloadURL);
                        result.add(model);
                    }

                }
            }
            sortByCreateTime(result);
            return result;
        }

        /**
         * Collects files reached through relation attributes of this model's method. A "file"
         * relation leads to the in-use model of the linked version; any other relation type leads
         * to the linked shape.
         */
        private List<UpfileModel> loadRelationUpfiles(String palId, String shapeId, String type, UserContext uc) {

            List<UpfileModel> result = new ArrayList<>();

            Map<String, String> relationTypeMap = new HashMap<>();// 本级流程关联的 形状 或 流程

            // m is dereferenced without a check, so an unknown palId throws here.
            PALRepositoryModel m = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(palId);

            PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(m.getMethodId());

            if (palMethodModel != null) {
                List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
                for (PALMethodAttributeModel model : attributes) {
                    if ("relation".equals(model.getType())) {
                        JSONObject refObj = JSONObject.parseObject(model.getRef());
                        // A relation attribute whose ref has no "type" defaults to shape.
                        String relationType = (refObj.containsKey("type") ? refObj.getString("type") : "shape");
                        relationTypeMap.put(model.getKey(), relationType);
                    }
                }
            }

            Iterator<DesignerShapeRelationModel> iterator;

            // File-level queries always use the empty shape id, even if a shape id was passed,
            // because process-level relation lines are stored with shapeId "".
            if (UtilString.isEmpty(shapeId) || "file".equals(type)) {
                shapeId = ""; // shapeId为空的关联线 即本流程文件（过程）的关联线
            }

            iterator = DesignerShapeRelationCache.getByShapeId(palId, shapeId);// 过程 工具栏关联附件 shapeId为 "", 形状工具栏关联附件 shapeId为 形状id

            List<UpfileModel> list = new ArrayList<>();
            UpFileDao dao = new UpFileDao();

            while (iterator.hasNext()) {
                DesignerShapeRelationModel model = iterator.next();
                // Relation lines whose attribute is not a relation attribute of the current method
                // are ignored.
                if (relationTypeMap.containsKey(model.getAttrId())) {
                    if ("file".equals(relationTypeMap.get(model.getAttrId()))) {// 关联流程
                        String versionId = model.getRelationFileId();
                        PALRepositoryModel palModel = CoeProcessLevelUtil.getUseRepositoryByVersionId(versionId);
                        if (palModel != null) {
                            List<UpfileModel> list2 = dao.search(palModel.getId(), null, type);
                            if (list2 != null && list2.size() > 0) {
                                list.addAll(list2);
                            }
                        }
                    } else {// 关联形状
                        List<UpfileModel> list2 = dao.search(model.getRelationFileId(), model.getRelationShapeId(), type);
                        if (list2 != null && list2.size() > 0) {
                            list.addAll(list2);
                        }
                    }
                }
            }

            if (list != null) {
                Set<String> ids = new HashSet<>();
                for (UpfileModel model : list) {
                    if (ids.contains(model.getUuid())) {
                        continue;
                    }
                    ids.add(model.getUuid());
                    PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getPl_uuid());
                    // Files whose owning repository model is no longer in the cache are dropped.
                    if (palModel != null) {
                        String downloadURL = "";
                        DCContext dcContext = getDCContext(model, uc);
                        if (dcContext != null) {
                            downloadURL = dcContext.getDownloadURL() + "&isInline=false";
                        }
                        model.setDownloadUrl(downloadURL);
                        result.add(model);
                    }
                }
            }

            sortByCreateTime(result);
            return result;
        }

        public void sortByCreateTime(List<UpfileModel> list) {
            list.sort((UpfileModel m1, UpfileModel m2) -> {
                // Sorts newest first. A null create time throws.
                return m2.getCreateTime().compareTo(m1.getCreateTime()); // 降序
            });
        }

        private DCContext getDCContext(UpfileModel model, UserContext uc) {
            DCContext dcContext = null;
            DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");

            if (dcProfile != null) {
                // Type "f" files hang off the whole process, so the "file" directory is used.
                // Otherwise the repository id and shape id form the storage path.
                if ("f".equals(model.getType())) {// 挂在整个文件下
                    dcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal", "file",
                            model.getPl_uuid(), model.getFileName());

                } else {
                    dcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal", model.getPl_uuid(),
                            model.getShape_uuid(), model.getFileName());
                }
            }
            return dcContext;
        }

    }
 
   
    /**
     * 判断高密当前用户是否可以操作以上级别
     */
    public void checkHighSecurity(String uuid, ResponseObject ro) {
        // Does nothing when high security is off. Otherwise it puts into ro the security levels
        // the current user may assign.
        if (HighSecurityUtil.isON()){

            PALRepositoryModel plModel = null;

            // The model is loaded only when file security is on; otherwise hasSecurityLevel
            // receives null.
            if (null != uuid && HighSecurityUtil.fileSecuritySwitch()){

                plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);

            }

            // Entries are removed from this map in place. Whether that affects the shared map
            // depends on getObjSecurityMap returning a copy.
            HashMap securityMap  = HighSecurityUtil.getObjSecurityMap() ;

            Set<String> entrySet = securityMap.keySet();

            Iterator<String> iterator = entrySet.iterator();

            UserContext userContext = DispatcherRequest.getUserContext();

            while (iterator.hasNext()){

                String next = iterator.next();

                // Map keys must parse as integers, or NumberFormatException is thrown.
                if (!HighSecurityUtil.hasSecurityLevel(userContext, Integer.parseInt(next), plModel)){

                    iterator.remove();

                }
            }

            ro.put("securityList", securityMap);

            ro.put("isHighSecurity", true);

            if (HighSecurityUtil.fileSecuritySwitch()){
                ro.put("isFileSecurity", true);
            }

        }
    }

    /**
     * 用于上传文件增加显示上级及平级密级数据
     */
    public void upFileSecurityFilter(UserContext uc, List<UpfileModel> list){

        Iterator<UpfileModel> iterator = list.iterator();

        while (iterator.hasNext()){

            UpfileModel model = iterator.next();

            // Besides levels the user may not access, unmarked files (-1) are also removed here. A
            // null level throws when unboxed.
            if(HighSecurityUtil.hasSecurityLevel(uc, model.getSecurityLevel(), model) == false || -1 == model.getSecurityLevel()){

                iterator.remove();

            }

        }

    }

    /**
     * 用于文件管理展示相应权限下的文件数据
     */
    public void upFileSecurityUnmarkFilter(UserContext uc, List<UpfileModel> list){

        Iterator<UpfileModel> iterator = list.iterator();

        while (iterator.hasNext()){

            UpfileModel model = iterator.next();

            // Unlike upFileSecurityFilter, unmarked files are kept.
            if(HighSecurityUtil.hasSecurityLevel(uc, model.getSecurityLevel(), model) == false){

                iterator.remove();

            }

        }

    }

    /**
     * 是否为高密
     */
    public boolean isSecurityMode(){
        return HighSecurityUtil.isON();
    }

    /**
     * 获取工作区组织内可用文件路径
     */
    public String getUnmarkPath(UserContext me,String wsId, String teamId){

        ResponseObject ro = ResponseObject.newOkResponse() ;

        if(!HighSecurityUtil.isON()){
            ro = ResponseObject.newErrResponse().msg("三员管理应用未开启") ;
            return ro.toString();
        }

        //1,流程
        //获取组织权限下的所有流程版本id
        Set<String> versionIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, me.getUID(), null, null);

        PALRepositoryModel unmarkModel = findFileUnmarkModel(versionIds, wsId, teamId);

        //2.上传文件
        if (null == unmarkModel){
            unmarkModel = new UpfileWeb(me).findUpfileUnmarkModel(versionIds, wsId, teamId);
        }

        List<String> path = new ArrayList<>();

        if (null == unmarkModel) {
            ro.put("path", path.toArray()) ;
            return ro.toString();
        }

//        存放路径对象
        JSONArray repositoryPathData = CoeProcessLevelUtil.getRepositoryPath(unmarkModel.getId());

        for(int i = 0 ; i < repositoryPathData.size() ; i++){

            JSONObject currObj = repositoryPathData.getJSONObject(i) ;

            PALRepositoryModel currModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(currObj.getString("id")) ;

            // Permitted path nodes are reported by version id. Other nodes are kept as raw ids
            // only when shorter than 36 characters, which excludes ids that look like full-length
            // UUIDs.
            if(currModel != null && versionIds.contains(currModel.getVersionId())){
                path.add(currModel.getVersionId());
            }else {
                if(currObj.getString("id").length() < 36){
                    path.add(currObj.getString("id"));
                }
            }
        }

        ro.put("path", path.toArray()) ;

        return ro.toString();

    }

    /**
     * 获取第一个不密的文件
     */
    public PALRepositoryModel findFileUnmarkModel(Set<String> versionIds, String wsId, String teamId){

        PALRepositoryModel targetModel = null;

        // With file security off, this always returns null.
        if(HighSecurityUtil.fileSecuritySwitch()){

            List<PALRepositoryModel> repositoryList = getInuseRepositoryList(versionIds, wsId, teamId);

            for (PALRepositoryModel model : repositoryList) {

                // The first match in Comparator1 order wins, so shallower levels and lower order
                // indexes take priority.
                boolean flag = PALRepositoryQueryAPIManager.getInstance().checkFileSecurity(model);

                if (flag){

                    targetModel = model;

                    break;
                }

            }

        }

        return targetModel;
    }


    /**
     * 获取工作区组织内可用流程
     * @param teamId 组织ID
     */
    public List<PALRepositoryModel> getInuseRepositoryList(Set<String> versionIds, String wsId, String teamId){
        List<PALRepositoryModel> list = new ArrayList<>();
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
        while (iterator.hasNext()){
            PALRepositoryModel model = iterator.next();
            // An empty teamId means every in-use model in the workspace is returned, and
            // versionIds is ignored.
            if (!UtilString.isEmpty(teamId)){
                if (model.isUse() && versionIds.contains(model.getVersionId())){
                    list.add(model);
                }
            }else {
                if (model.isUse()){
                    list.add(model);
                }
            }

        }
        Collections.sort(list, new Comparator1());
        return list;
    }


}
