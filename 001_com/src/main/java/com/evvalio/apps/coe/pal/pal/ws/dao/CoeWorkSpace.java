/*
 * Stores and reads workspace rows in APP_ACT_COE_PAL_WORKSPACE, including the rows that make up a
 * workspace's version chain. Each version chain shares one WSVERSIONUUID, the rows are numbered by
 * WSVER, and ISUSE marks the version in use. The create and insert paths write the row first and
 * can then call insertProcessLevel, which seeds a default process-level tree through
 * CoeProcessLevelDaoFacotory for the new workspace ID. The read paths map rows through
 * CoeWorkSpaceModelMapper, and the version methods use one connection with manual commit when they
 * switch, delete or restore the in-use version. The class also lists and searches COE users by
 * joining APP_ACT_COE_USER with ORGUSER.
 */
package com.evvalio.apps.coe.pal.pal.ws.dao;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.ws.enums.WsOrgTypeEnum;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoeWorkSpace extends DaoObject<PlatformMetaModelBean>  {

    /**
     * Inserts a workspace row without the WSADMIN column. The model's UUId must not be null,
     * because it is compared with "" before anything else. An empty UUId marks a brand-new
     * workspace, and only that case seeds the process tree afterwards. A caller that passes an
     * existing UUId gets the row written exactly as given, which suits adding another version to a
     * chain.
     */
    public int create(PlatformMetaModelBean obj) throws SQLException {
    	CoeWorkSpaceModel model  = (CoeWorkSpaceModel)obj;
    	String uuid  = model.getUUId();
    	if(uuid.equals("")) {
    		// A new workspace becomes the root of its own version chain: its ID doubles as
    		// WSVERSIONUUID, its version is 1 and it is marked in use.
    		model.setUUId(UUIDGener.getUUID());
            model.setWsVersionUuid(model.getUUId());
            model.setWsVer(1);
            model.setIsUse(1);
    	}
        String sql = "insert into APP_ACT_COE_PAL_WORKSPACE(ID,WSNAME,WSDM,WSDESC,WSSTATE,WSORGTYPE,WSTCTYPE,WSBGURL,WSVERSIONUUID,WSVER,ISUSE,WSORDERINDEX) values(?,?,?,?,?,?,?,?,?,?,?,?)";
        // The org type is stored as an enum ordinal, and COMPANY's ordinal is used when none is
        // set. The read side turns the ordinal back with WsOrgTypeEnum.values(), so reordering the
        // enum would change the meaning of stored rows.
        int wsOrgType = model.getWsOrgType()==null?WsOrgTypeEnum.COMPANY.ordinal():model.getWsOrgType().ordinal();
        Object[] args = {model.getUUId(), model.getWsName(), model.getWsDm(), model.getWsDesc(), model.getWsState(), wsOrgType,model.getWsTctype(),
        		model.getWsBgUrl(),model.getWsVersionUuid(),model.getWsVer(), model.getIsUse(), model.getWsOrderindex()};
        int r = DBSql.update(sql, args);
        // This tests the UUId captured before the id was generated, because the model's own UUId
        // is no longer empty at this point.
        if(uuid.equals("")){
            insertProcessLevel(model);
        }

        return r;
    }

    /**
     * Seeds the default process-architecture tree for a workspace. The tree has one root at level
     * 1, then level-2 groups and level-3 leaves, chosen by WsTctype. Type 0 gives 2 groups with 5
     * and 7 leaves, type 1 gives 3 groups with 3, 5 and 7 leaves, and any other type gets the root
     * only. Type 2 skips seeding entirely when the app property AUTO_CREATE_PROCESS_FRAMEWORK_ROOT
     * is false. The property defaults to true.
     */
    private void insertProcessLevel(CoeWorkSpaceModel model) throws SQLException {
        if(model.getWsTctype()==2 &&
                SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal" ,"AUTO_CREATE_PROCESS_FRAMEWORK_ROOT", true) == false)
            return;
        //创建三级流程节点
        PALRepositoryModelImpl coeProcessLevelModelP =new PALRepositoryModelImpl();
        // The root's ID is reused as its versionId, and the level-2 nodes use it as their
        // parentId.
        coeProcessLevelModelP.setId(UUIDGener.getUUID());
        coeProcessLevelModelP.setNo("1");
        coeProcessLevelModelP.setWsId(model.getUUId());
        coeProcessLevelModelP.setName("流程架构");
        coeProcessLevelModelP.setOrderIndex(1);
        // The root hangs under the fixed parent "process", which is also its method category.
        coeProcessLevelModelP.setParentId("process");
        coeProcessLevelModelP.setNewParentId("process");
        coeProcessLevelModelP.setMethodCategory("process");
        coeProcessLevelModelP.setUse(true);
        coeProcessLevelModelP.setVersion(1.0);
        coeProcessLevelModelP.setSystemFile(true);
        coeProcessLevelModelP.setMethodId("default");
        coeProcessLevelModelP.setHistoryMaxVersion("0");
        coeProcessLevelModelP.setVersionId(coeProcessLevelModelP.getId());
        coeProcessLevelModelP.setLevel(1);
        coeProcessLevelModelP.setCreateDate(new Timestamp(System.currentTimeMillis()));
        coeProcessLevelModelP.setModifyDate(new Timestamp(System.currentTimeMillis()));
        coeProcessLevelModelP.setCreateUser(model.getCreateUser());
        coeProcessLevelModelP.setModifyUser(model.getModifyUser());
        String parentUUID = coeProcessLevelModelP.getId();
        // The root is inserted outside the try block, so an exception here propagates to the
        // caller and no child nodes are built.
        CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(coeProcessLevelModelP);
        if(model.getWsTctype()==0){
            // Both level-2 nodes are built in memory before any insert so that their generated IDs
            // are available as parent IDs for the leaves below.
            PALRepositoryModelImpl coeProcessLevelModelOne = createPALRepositoryModel("1",model.getUUId(),"核心经营流程", 1, parentUUID,"process", true, 1, true,"process.evc", "0", 2,model.getCreateUser(),model.getModifyUser());
            PALRepositoryModelImpl coeProcessLevelModelTwo = createPALRepositoryModel("2",model.getUUId(),"支持管理流程", 2, parentUUID,"process", true, 1, true,"process.evc", "0", 2,model.getCreateUser(),model.getModifyUser());
            //第一个节点下的子目录
            List<PALRepositoryModelImpl> listOneProcessLevelModel = new ArrayList<>();
            String[] listOneArr = new String[]{"愿景和战略","产品/服务研发","产品营销","产品交付","客户服务"};
            for(int i=0;i<listOneArr.length;i++){
                // Leaf numbers join the group number with the 1-based index: for group "1" and
                // i=0..4 they come out as "11" to "15".
                PALRepositoryModelImpl coeProcessLevelModel=createPALRepositoryModel("1"+(i+1),model.getUUId(),listOneArr[i], i+1, coeProcessLevelModelOne.getId(),"process", true, 1, false,"default", "0", 3,model.getCreateUser(),model.getModifyUser());
                listOneProcessLevelModel.add(coeProcessLevelModel);
            }
            //第二个节点下的子目录
            List<PALRepositoryModelImpl> listSecondProcessLevelModel = new ArrayList<>();
            String[] listSecondArr = new String[]{"人力资源","IT和知识管理","财务管理","物业管理","环安管理","外部关系管理","对改进和变革进行管理"};
            for(int i=0;i<listSecondArr.length;i++){
                PALRepositoryModelImpl coeProcessLevelModel=createPALRepositoryModel("2"+(i+1),model.getUUId(),listSecondArr[i], i+1, coeProcessLevelModelTwo.getId(),"process", true, 1, false,"default", "0", 3,model.getCreateUser(),model.getModifyUser());
                listSecondProcessLevelModel.add(coeProcessLevelModel);
            }
            // Each parent is inserted before its own leaves. An exception stops the remaining
            // inserts but is only printed, so the workspace row and the nodes already written stay
            // in place.
            try {
                CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(coeProcessLevelModelOne);
                for (PALRepositoryModelImpl modelImplOne:listOneProcessLevelModel) {
                    CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(modelImplOne);
                }
                CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(coeProcessLevelModelTwo);
                for (PALRepositoryModelImpl modelImplTwo:listSecondProcessLevelModel) {
                    CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(modelImplTwo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if(model.getWsTctype()==1){
            // For type 1, three level-2 groups numbered "1", "2" and "3" sit under the root with
            // order indexes 1 to 3.
            PALRepositoryModelImpl coeProcessLevelModelOne = createPALRepositoryModel("1",model.getUUId(),"战略流程", 1, parentUUID,"process", true, 1, true,"process.evc", "0", 2,model.getCreateUser(),model.getModifyUser());
            PALRepositoryModelImpl coeProcessLevelModelTwo = createPALRepositoryModel("2",model.getUUId(),"运营流程", 2, parentUUID,"process", true, 1, true,"process.evc", "0", 2,model.getCreateUser(),model.getModifyUser());
            PALRepositoryModelImpl coeProcessLevelModelThree = createPALRepositoryModel("3",model.getUUId(),"支持流程", 3, parentUUID,"process", true, 1, true, "process.evc", "0", 2,model.getCreateUser(),model.getModifyUser());
            //第一个节点下的子目录
            List<PALRepositoryModelImpl> listOneProcessLevelModel = new ArrayList<>();
            String[] listOneArr = new String[]{"企业战略","企业计划","组织管理"};
            for(int i=0;i<listOneArr.length;i++){
                PALRepositoryModelImpl coeProcessLevelModel=createPALRepositoryModel("1"+(i+1),model.getUUId(),listOneArr[i], i+1,coeProcessLevelModelOne.getId(),"process", true, 1, false,"default", "0", 3,model.getCreateUser(),model.getModifyUser());
                listOneProcessLevelModel.add(coeProcessLevelModel);
            }
            //第二个节点下的子目录
            List<PALRepositoryModelImpl> listSecondProcessLevelModel = new ArrayList<>();
            String[] listSecondArr = new String[]{"营销管理","客户管理","商机管理","招投标管理","项目管理"};
            for(int i=0;i<listSecondArr.length;i++){
                PALRepositoryModelImpl coeProcessLevelModel=createPALRepositoryModel("2"+(i+1),model.getUUId(),listSecondArr[i], i+1, coeProcessLevelModelTwo.getId(),"process", true, 1, false,"default", "0", 3,model.getCreateUser(),model.getModifyUser());
                listSecondProcessLevelModel.add(coeProcessLevelModel);
            }
            //第三个节点下的子目录
            List<PALRepositoryModelImpl> listThreeProcessLevelModel = new ArrayList<>();
            String[] listThreeArr = new String[]{"付款管理","合作伙伴管理","采购管理","人事管理","财务管理","资产管理","IT管理"};
            for(int i=0;i<listThreeArr.length;i++){
                // The third group's seven leaves are numbered "31" to "37", with order indexes 1
                // to 7.
                PALRepositoryModelImpl coeProcessLevelModel=createPALRepositoryModel("3"+(i+1),model.getUUId(),listThreeArr[i], i+1, coeProcessLevelModelThree.getId(),"process", true, 1, false,"default", "0", 3,model.getCreateUser(),model.getModifyUser());
                listThreeProcessLevelModel.add(coeProcessLevelModel);
            }
            // The insert order matches type 0: each group comes before its leaves, and failures
            // are printed and swallowed.
            try {
                CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(coeProcessLevelModelOne);
                for (PALRepositoryModelImpl modelImplOne:listOneProcessLevelModel) {
                    CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(modelImplOne);
                }
                CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(coeProcessLevelModelTwo);
                for (PALRepositoryModelImpl modelImplTwo:listSecondProcessLevelModel) {
                    CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(modelImplTwo);
                }
                CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(coeProcessLevelModelThree);
                for (PALRepositoryModelImpl modelImplThree:listThreeProcessLevelModel) {
                    CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(modelImplThree);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one unsaved repository node with a fresh UUID that serves as both its ID and its
     * versionId. newParentId is set to the same parent, and the create and modify times are both
     * set to now. Nothing is written to the database here.
     */
    private   PALRepositoryModelImpl createPALRepositoryModel(String No,String wsId, String Name, int OrderIndex,String pId, String category,
                                                   boolean isUse, int version,boolean isSystemFile, String methodId, String maxVersion, int level,String createUser,String modifyUser) {
        PALRepositoryModelImpl model = new PALRepositoryModelImpl();
        String id =  UUIDGener.getUUID();
        model.setId(id);
        model.setVersionId(id);
        model.setNo(No);
        model.setWsId(wsId);
        model.setName(Name);
        model.setOrderIndex(OrderIndex);
        model.setParentId(pId);
        model.setNewParentId(pId);
        model.setMethodCategory(category);
        model.setUse(isUse);
        model.setVersion(version);
        model.setSystemFile(isSystemFile);
        model.setMethodId(methodId);
        model.setHistoryMaxVersion(maxVersion);
        model.setLevel(level);
        model.setCreateDate(new Timestamp(System.currentTimeMillis()));
        model.setModifyDate(new Timestamp(System.currentTimeMillis()));
        model.setCreateUser(createUser);
        model.setModifyUser(modifyUser);
        return  model;
    }

    /**
     * The shown queries name the table directly, so this entity-name hook returns null.
     */
    public String entityName() {
        return null;
    }

    /**
     * Loads one workspace by primary key through CoeWorkSpaceModelMapper. Any exception is printed
     * and null is returned, so callers must handle null for both a missing row and a failure.
     */
    public   CoeWorkSpaceModel getInstance(String uuid){
        try {
            String sql = "select * from APP_ACT_COE_PAL_WORKSPACE where id=?";
            return (CoeWorkSpaceModel) DBSql.getObject(sql, new CoeWorkSpaceModelMapper(), new Object[]{uuid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the same single-row query as getInstance and has the same null-on-failure behaviour.
     */
    public   CoeWorkSpaceModel getAllModel(String uuid){
        try {
            String sql = "select * from APP_ACT_COE_PAL_WORKSPACE where id=?";
            return (CoeWorkSpaceModel) DBSql.getObject(sql, new CoeWorkSpaceModelMapper(), new Object[]{uuid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Maps a full workspace row. String columns pass through putString, so SQL NULL becomes "".
     * Int columns come from getInt and so read 0 for NULL. WSADMIN is read raw and may be null. An
     * SQLException is printed, and the partly filled model is returned.
     */
    private class CoeWorkSpaceModelMapper implements com.evvalio.bpms.commons.database.RowMapper<CoeWorkSpaceModel> {
        @Override
        public CoeWorkSpaceModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            CoeWorkSpaceModel model = new CoeWorkSpaceModel();
            try {
                model.setUUId(putString(rs.getString("ID")));
                model.setWsName(putString(rs.getString("WSNAME")));
                model.setWsDm(putString(rs.getString("WSDM")));
                model.setWsDesc(putString(rs.getString("WSDESC")));
                model.setWsState(rs.getInt("WSSTATE"));
                model.setWsTctype(rs.getInt("WSTCTYPE"));
                model.setWsBgUrl(putString(rs.getString("WSBGURL")));
                model.setWsOrderindex(rs.getInt("WSORDERINDEX"));
                // WSORGTYPE must hold a valid ordinal of WsOrgTypeEnum because it indexes values()
                // directly.
                model.setWsOrgType(WsOrgTypeEnum.values()[rs.getInt("WSORGTYPE")]);
                model.setWsVersionUuid(putString(rs.getString("WSVERSIONUUID")));
                model.setWsVer(rs.getInt("WSVER"));
                model.setIsUse(rs.getInt("ISUSE"));
                model.setWsAdmin(rs.getString("WSADMIN"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return model;
        }
    }

    /**
     * Returns every workspace row, whatever its ISUSE or WSSTATE, and an empty list on a data
     * access error.
     */
    public List<CoeWorkSpaceModel> getInstanceAll ( ) {
        String sql = "select * from APP_ACT_COE_PAL_WORKSPACE";
        try {
            return DBSql.query(sql,new CoeWorkSpaceModelMapper());
        } catch (AWSDataAccessException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns a list for a single ID, which is empty when the row is missing or the query fails.
     */
    public List<CoeWorkSpaceModel> getInstanceById (String wsId) {
        String sql = "select * from APP_ACT_COE_PAL_WORKSPACE where ID=?";
        try {
            return DBSql.query(sql,new CoeWorkSpaceModelMapper(), new Object[]{wsId});
        } catch (AWSDataAccessException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * The shown queries pass their own mapper, so this returns null.
     */
    public RowMapper<PlatformMetaModelBean> rowMapper () {
        return null;
    }

    /**
     * Maps the same columns as CoeWorkSpaceModelMapper except WSADMIN, so a model built here has
     * no admin set. An SQLException is printed and the partial model is returned.
     */
    public PlatformMetaModelBean record2Model(ResultSet rs) {
        CoeWorkSpaceModel model = new CoeWorkSpaceModel();
        try {
            model.setUUId(putString(rs.getString("ID")));
            model.setWsName(putString(rs.getString("WSNAME")));
            model.setWsDm(putString(rs.getString("WSDM")));
            model.setWsDesc(putString(rs.getString("WSDESC")));
            model.setWsState(rs.getInt("WSSTATE"));
            model.setWsTctype(rs.getInt("WSTCTYPE"));
            model.setWsBgUrl(putString(rs.getString("WSBGURL")));
            model.setWsOrderindex(rs.getInt("WSORDERINDEX"));
            model.setWsOrgType(WsOrgTypeEnum.values()[rs.getInt("WSORGTYPE")]);
            model.setWsVersionUuid(putString(rs.getString("WSVERSIONUUID")));
            model.setWsVer(rs.getInt("WSVER"));
            model.setIsUse(rs.getInt("ISUSE"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Turns null into "" and returns any other value unchanged.
     */
    public String putString(String obj){
        if(obj==null){
            return "";
        }
        return obj;
    }

    @Override
    public int update(PlatformMetaModelBean obj) {
    	CoeWorkSpaceModel model = (CoeWorkSpaceModel)obj;
        String sql = "UPDATE APP_ACT_COE_PAL_WORKSPACE set WSNAME=?, WSDM=?,WSADMIN=?,WSDESC=?,WSSTATE=?,WSORGTYPE=?,WSTCTYPE=?,WSBGURL=?,WSORDERINDEX=? where ID=?";
        Object[] args = {model.getWsName(),model.getWsDm(),model.getWsAdmin(),model.getWsDesc(),model.getWsState(),model.getWsOrgType().ordinal(),model.getWsTctype(),model.getWsBgUrl(),model.getWsOrderindex(), model.getUUId()};
        return DBSql.update(sql, args);
    }



    /**
     * Paged list of in-use workspaces. Because the sort field is WSORDERINDEX, the order is
     * WSORDERINDEX ASC even though isUp is false.
     */
    public List<CoeWorkSpaceModel> getCoeWorkSpaceModelRecodes(int start, int limit){
        return getCoeWorkSpaceModelRecodes(start,limit,"WSORDERINDEX",false,true);
    }

    /**
     * Unpaged list of in-use workspaces, sorted by WSSTATE ascending with WSORDERINDEX descending
     * as the tie-break. The start and limit values of 0 are ignored.
     */
    public List<CoeWorkSpaceModel> getCoeWorkSpaceModelRecodesNoPage(){
        return getCoeWorkSpaceModelRecodes(0,0,"WSSTATE",true,false);
    }

    /**
     * 获取工作空间总数
     * @return
     */
    public int getSumRecodes(){
        // Counts every row, so older versions with ISUSE=0 are included as well as the in-use
        // ones.
        String sql ="select count(*) as c from APP_ACT_COE_PAL_WORKSPACE";
        return DBSql.getInt(sql, "c");
    }

    /**
     * In-use workspaces whose WSSTATE is 0, the enabled state that isActiveWorkSpace also checks,
     * in WSORDERINDEX ascending order.
     */
    public List<CoeWorkSpaceModel> getNormalCoeWorkSpaceModelRecodes(){
        List<CoeWorkSpaceModel> list = new ArrayList<>();
        List<CoeWorkSpaceModel> coeWorkSpaceModels  = getCoeWorkSpaceModelRecodes(0,0,"WSORDERINDEX",false,false);
        for(CoeWorkSpaceModel coeWorkSpaceModel:coeWorkSpaceModels){
            if(coeWorkSpaceModel.getWsState()==0) {
                list.add(coeWorkSpaceModel);
            }
        }
        return list;
    }

    /**
     * Shared list query limited to rows with ISUSE=1. The sort column and direction are placed
     * into the ORDER BY text, and the shown callers pass fixed column names. Any column other than
     * WSORDERINDEX gets WSORDERINDEX DESC as a secondary key: ("WSSTATE", true) gives "ORDER BY
     * WSSTATE ASC, WSORDERINDEX DESC". Paging is applied only when isPaging is true, and start and
     * limit are ignored otherwise.
     */
    public List<CoeWorkSpaceModel> getCoeWorkSpaceModelRecodes(int start, int limit, String sortFiled,boolean isUp,boolean isPaging){
        String upOrDown="ASC";
        if(!isUp){
            upOrDown="DESC";
        }
        StringBuilder sql=new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_WORKSPACE WHERE ISUSE=1 " +
                " ORDER BY ");
        if(!sortFiled.equals("WSORDERINDEX")){
            sql.append(new StringBuilder().
                    append(sortFiled).
                    append(" ").
                    append(upOrDown).append(", ").
                    append("WSORDERINDEX").append(" DESC").toString());
        }else{
            // WSORDERINDEX as the sort field is always ascending, whatever isUp says.
            sql.append("WSORDERINDEX ASC");
        }
        String sqlStr=sql.toString();
        if (isPaging){
            // SQLPagination wraps the finished ORDER BY query, so the page is cut after sorting.
            sqlStr=SQLPagination.getPaginitionSQL(sql.toString(), start, limit);
        }
        try {
            return DBSql.query(sqlStr, new CoeWorkSpaceModelMapper());
        } catch (AWSDataAccessException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    //根据UUID 停用或启用工作空间
    public boolean stopCoeWorkspace(String uuid,int state){
        // Only state 0 stays 0 and every other value is stored as 1: state=5 writes WSSTATE=1. The
        // value is put into the SQL text, while the ID is bound as a parameter.
        int st=1;
        if(0==state){
            st=0;
        }
        StringBuffer sql = new StringBuffer();
        sql.append("update ").append("APP_ACT_COE_PAL_WORKSPACE").append(" set ").
                append(" WSSTATE").append("=").append(st).
                append(" where ").append("ID").append("=?");
        // Returns true when at least one row with that ID was changed.
        int r = DBSql.update(sql.toString(), new Object[]{uuid});
        if(r>0){
            return true;
        }
        return  false;
    }

    //删除跟据ID
    public boolean  removeCoeWorkspace(String uuid){
        StringBuffer sql = new StringBuffer();
        sql.append("delete from ").append("APP_ACT_COE_PAL_WORKSPACE").append(
        " where ").append("ID").append("=?");
        int r = DBSql.update(sql.toString(), new Object[]{uuid});
        if(r>0){
            return true;
        }
        return  false;
    }

    /**
     * Counts the rows in a version chain, meaning the number of versions that share this
     * WSVERSIONUUID.
     */
    public int  getCountVer(String versionId){
        String sql = "SELECT COUNT(*) from APP_ACT_COE_PAL_WORKSPACE p where p.WSVERSIONUUID=?";
        return DBSql.getInt(sql, new Object[]{versionId});
    }

    /**
     * 用户列表
     *
     * @param start
     * @param limit
     * @return
     */
    public List<CoeUserModel> getCoeUserMainRecodes(int start, int limit) {
        return getCoeUserMainRecodes(start, limit, "USERID", false, false);
    }
    /**
     * Lists COE users whose ORGUSER entry is not closed (CLOSED = 0). The sort column and
     * direction are joined into the SQL text, and paging wraps the query only when isPaging is
     * true. An empty list is returned on a data access error.
     */
    private List<CoeUserModel> getCoeUserMainRecodes(int start, int limit, String sortFiled, boolean isUp, boolean isPaging ) {
        String upOrDown = "ASC";
        if(!isUp){
            upOrDown = "DESC";
        }
        String sql = "SELECT cu.ID, cu.USERID, o.USERNAME, cu.ISADMIN  FROM APP_ACT_COE_USER cu, ORGUSER o WHERE cu.USERID = o.USERID and o.CLOSED = 0 ORDER BY " + sortFiled + " " + upOrDown;
        if (isPaging) {
            sql = SQLPagination.getPaginitionSQL(sql, start, limit);
        }
        try {
            return DBSql.query(sql, new CoeUserModelMapper());
        } catch (AWSDataAccessException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
    /**
     * Finds open users whose name or user ID contains the given text, sorted by USERNAME
     * ascending. The same bound pattern is used for both columns: "ab" becomes "%ab%".
     */
    public List<CoeUserModel> searchUser(String name) {
        String sortFiled = "USERNAME";
        String upOrDown = "ASC";
        StringBuilder sql = new StringBuilder("SELECT cu.ID, cu.USERID, o.USERNAME, cu.ISADMIN  FROM APP_ACT_COE_USER cu, ORGUSER o WHERE cu.USERID = o.USERID ");
        String namelike = "";
        String escapeClause = "";
        // When the input holds special characters, StringUtil escapes them and an ESCAPE clause is
        // added. The MySQL form doubles the backslash because MySQL reads backslash escapes inside
        // string literals, so both forms name a single backslash as the escape character.
        if (StringUtil.containSpecialChar(name)) {
            namelike = "%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%";
            escapeClause = AWSServerConf.isMySQL() ? " ESCAPE '\\\\'" : " ESCAPE '\\'";
        } else {
            namelike = "%" + name + "%";
        }
        sql.append(" and (o.USERNAME like ?" + escapeClause + " or o.USERID like ?" + escapeClause + ") ");
        sql.append(" and o.CLOSED = 0 ORDER BY " + sortFiled + " " + upOrDown);
        try {
            return DBSql.query(sql.toString(), new CoeUserModelMapper(), new Object[]{namelike, namelike});
        } catch (AWSDataAccessException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Maps the four selected columns. USERNAME is set only when it is non-null, so a missing name
     * leaves the model's own default in place.
     */
    private class CoeUserModelMapper implements com.evvalio.bpms.commons.database.RowMapper<CoeUserModel> {
        @Override
        public CoeUserModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            CoeUserModel model = new CoeUserModel();
            model.setId(rs.getString("ID"));
            model.setUserId(rs.getString("USERID"));
            model.setIsAdmin(rs.getInt("ISADMIN"));
            if(rs.getString("USERNAME")!=null) {
                model.setUserName(rs.getString("USERNAME"));
            }
            return model;
        }
    }
    /**
     * Counts with the same join and CLOSED = 0 filter as the user list, so the count matches the
     * unpaged list size. It returns 0 on a data access error.
     */
    public int getCoeUserCount() {
        try {
            String sql = "SELECT COUNT(*) AS number FROM APP_ACT_COE_USER cu ,ORGUSER o WHERE cu.USERID = o.USERID and o.CLOSED = 0";
            return DBSql.getInt(sql, "number");
        } catch (AWSDataAccessException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns a map whose "list" entry always holds the chain's rows ordered by WSVER ascending,
     * and is empty on error. The "maxVersionNo" entry, the highest WSVER as a string, is present
     * only when the chain has more than one version. For versions 1, 2 and 3 it holds "3".
     */
    public Map<String,Object> getCoeWorkSpaceVersions(String versionId){
        Map<String,Object> map = new HashMap<>();
        List<CoeWorkSpaceModel> list = new ArrayList<>();
        String sql = "SELECT * FROM APP_ACT_COE_PAL_WORKSPACE WHERE WSVERSIONUUID=? ORDER BY WSVER";
        try {
            list = DBSql.query(sql, new CoeWorkSpaceModelMapper(), new Object[]{versionId});
            // The size check runs the same query again against the database rather than using
            // list.
            if(DBSql.query(sql, new CoeWorkSpaceModelMapper(), new Object[]{versionId}).size()>1){
                sql = "SELECT MAX(wsver) FROM APP_ACT_COE_PAL_WORKSPACE WHERE WSVERSIONUUID=?";
                map.put("maxVersionNo",String.valueOf(DBSql.getInt(sql, new Object[]{versionId})));
            }

        } catch (AWSDataAccessException e) {
            e.printStackTrace();
        }
        map.put("list",list);
        return map;
    }

    /**
     * Switches the in-use version of a chain on one connection with auto-commit off. First every
     * row whose WSVERSIONUUID equals wsUsedUUID is set to ISUSE=0, then the row with ID
     * wsSelectVersionId is set to ISUSE=1. Both changes commit together only when the first step
     * changed at least one row; otherwise the transaction is rolled back. The method returns false
     * only when an exception is caught.
     */
    public boolean  updateCoeWorkSpaceVersion(String wsUsedUUID,String wsSelectVersionId){
        Connection conn = DBSql.open();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        int flag  = 0;
        try {
            conn.setAutoCommit(false);
            String sql = "UPDATE APP_ACT_COE_PAL_WORKSPACE SET ISUSE=? WHERE WSVERSIONUUID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, 0);
            stmt.setString(2, wsUsedUUID);
            flag = stmt.executeUpdate();
        }catch (Exception e) {
            try {
                conn.rollback();
            }catch (SQLException e1){
                e1.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }finally {
            // Only the first statement is closed here because the same connection and transaction
            // carry on into the second step.
            DBSql.close(stmt, null);
        }
        try {
            String sql = "UPDATE APP_ACT_COE_PAL_WORKSPACE SET ISUSE=? WHERE ID=?";
            stmt2 = conn.prepareStatement(sql);
            stmt2.setInt(1, 1);
            stmt2.setString(2, wsSelectVersionId);
            // flag is the row count from the first update. When it is 0 the chain ID matched
            // nothing, so the selected row is not activated.
            if(flag>0) {
                stmt2.executeUpdate();
                conn.commit();
            }else {
                conn.rollback();
            }
        }catch (Exception e) {
            try {
                conn.rollback();
            }catch (SQLException e1){
                e1.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }finally {
            // This closes the connection together with the second statement, ending the work
            // started by DBSql.open() above.
            DBSql.close(conn, stmt2, null);
        }
        return true;
    }

    /**
     * Deletes one version row by ID and commits, then reads the highest WSVER left in the chain
     * and reports both results as a single-quoted JSON-like string. With versions 1, 2 and 3 and
     * version 3 deleted, the result is {'flag':true,'maxVersion':'2'}.
     */
    public String  delCoeWorkSpaceVersion(String wsUUID,String versionId){
        Connection conn = DBSql.open();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        int i = 0;
        String json="";
        try {
            conn.setAutoCommit(false);
            String sql = "DELETE FROM  APP_ACT_COE_PAL_WORKSPACE  WHERE ID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, wsUUID);
            i = stmt.executeUpdate();
            // The delete is committed before the lookup, so the MAX below sees the chain without
            // the deleted row.
            conn.commit();
        }catch (Exception e) {
            json = "{'flag':false,'maxVersion':'v1.0'}";
            try {
                conn.rollback();
            }catch (SQLException e1){
                e1.printStackTrace();
            }
            e.printStackTrace();
        }finally {
            DBSql.close(stmt, null);
        }
        try {
            String maxVersion = null;
            String sql = "SELECT MAX(WSVER) FROM APP_ACT_COE_PAL_WORKSPACE    WHERE  WSVERSIONUUID=?";
            stmt2 = conn.prepareStatement(sql);
            stmt2.setString(1,versionId);
            rs2 = stmt2.executeQuery();
            if(rs2.next()){
                maxVersion = rs2.getString(1);
            }
            // flag is true only when the delete removed a row, and i stays 0 if the delete failed.
            boolean flag = i!=0;
            if(maxVersion!=null){
                json = "{'flag':"+flag+",'maxVersion':'"+maxVersion+"'}";
            }else{
                json = "{'flag':false,'maxVersion':'v1.0'}";
            }
        }catch (Exception e) {
            json = "{'flag':false,'maxVersion':'v1.0'}";
            try {
                conn.rollback();
            }catch (SQLException e1){
                e1.printStackTrace();
            }
            e.printStackTrace();
            return json;
        }finally {
            DBSql.close(conn, stmt2, rs2);
        }
        return json;
    }



    /**
     * Marks the chain's highest WSVER row as in use. Other rows keep their current ISUSE values.
     * Nothing is updated when the chain has no rows, because MAX(WSVER) is then NULL.
     */
    public void setDefaultDisplayVersion(String versionId){
        Connection conn  =  DBSql.open();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        String maxVersion = null;
        try {
            String sql = "SELECT MAX(WSVER) FROM APP_ACT_COE_PAL_WORKSPACE    WHERE  WSVERSIONUUID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,versionId);
            rs = stmt.executeQuery();
            if(rs.next()){
                maxVersion = rs.getString(1);
            }
        }catch (Exception e) {
            try {
                conn.rollback();
            }catch (SQLException e1){
                e1.printStackTrace();
            }
            e.printStackTrace();
        }finally {
            // Only the statement and result set are closed here because the connection is reused
            // for the update below.
            DBSql.close(stmt, rs);
        }
        if(maxVersion!=null) {

                try {
                    conn.setAutoCommit(false);
                    String sql = "UPDATE APP_ACT_COE_PAL_WORKSPACE SET ISUSE = 1 WHERE WSVER=? AND WSVERSIONUUID=?";
                    stmt2 = conn.prepareStatement(sql);
                    // An empty MAX string is treated as version 1; any other value is parsed as an
                    // int. A non-numeric value throws, and that exception is caught and rolled
                    // back below.
                    stmt2.setInt(1, maxVersion.equals("")?1:Integer.parseInt(maxVersion));
                    stmt2.setString(2, versionId);
                    stmt2.executeUpdate();
                    conn.commit();
                } catch (Exception e) {
                    try {
                        conn.rollback();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                } finally {
                    // The connection is closed in both branches: here after the update, and in the
                    // else branch when nothing was found.
                    DBSql.close(conn, stmt2, rs2);
                }
        } else {
            DBSql.close(conn, stmt2, rs2);
        }
    }

    /**
     * Returns the highest WSVER in the chain, read through the alias c.
     */
    public int getMaxVersionNum(String versionUuid){
        String sql = "select max(WSVER) as c from  APP_ACT_COE_PAL_WORKSPACE where WSVERSIONUUID=?";
        return DBSql.getInt(sql, new Object[]{versionUuid});
    }

    /**
     * Returns the ID of the first in-use row in the chain, or "" when none is marked in use.
     */
    public String getIsUsingWSUUID(String versionId){
        String sql  = "select * from APP_ACT_COE_PAL_WORKSPACE where WSVERSIONUUID=? and ISUSE=1";
        List<CoeWorkSpaceModel> list = DBSql.query(sql, new CoeWorkSpaceModelMapper(), new Object[]{versionId});
        if (list == null || list.isEmpty()) {
            return "";
        }
        return list.get(0).getUUId();
    }

    @Override
    public int insert(PlatformMetaModelBean daoObj) {
    	CoeWorkSpaceModel model  = (CoeWorkSpaceModel)daoObj;
    	String uuid  = model.getUUId();
    	if(uuid.equals("")) {
    		model.setUUId(UUIDGener.getUUID());
            model.setWsVersionUuid(model.getUUId());
            model.setWsVer(1);
            model.setIsUse(1);
    	}
        String sql = "insert into APP_ACT_COE_PAL_WORKSPACE (ID,WSNAME,WSDM,WSADMIN,WSDESC,WSSTATE,WSORGTYPE,WSTCTYPE,WSBGURL,WSVERSIONUUID,WSVER,ISUSE,WSORDERINDEX) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        int wsOrgType = model.getWsOrgType()==null?WsOrgTypeEnum.COMPANY.ordinal():model.getWsOrgType().ordinal();
        Object[] args = {model.getUUId(), model.getWsName(), model.getWsDm(),model.getWsAdmin(), model.getWsDesc(), model.getWsState(), wsOrgType,model.getWsTctype(),
        		model.getWsBgUrl(),model.getWsVersionUuid(),model.getWsVer(), model.getIsUse(), model.getWsOrderindex()};
        int r = DBSql.update(sql, args);
        if(uuid.equals("")){
            try {
                insertProcessLevel(model);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Writes the row like insert, but always seeds the process tree, even when the caller supplied
     * an existing UUId.
     */
    public int insertObj(PlatformMetaModelBean daoObj)  {
        CoeWorkSpaceModel model  = (CoeWorkSpaceModel)daoObj;
        String uuid  = model.getUUId();
        if(uuid.equals("")) {
            model.setUUId(UUIDGener.getUUID());
            model.setWsVersionUuid(model.getUUId());
            model.setWsVer(1);
            model.setIsUse(1);
        }
        String sql = "insert into APP_ACT_COE_PAL_WORKSPACE (ID,WSNAME,WSDM,WSADMIN,WSDESC,WSSTATE,WSORGTYPE,WSTCTYPE,WSBGURL,WSVERSIONUUID,WSVER,ISUSE,WSORDERINDEX) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        int wsOrgType = model.getWsOrgType()==null?WsOrgTypeEnum.COMPANY.ordinal():model.getWsOrgType().ordinal();
        Object[] args = {model.getUUId(), model.getWsName(), model.getWsDm(),model.getWsAdmin(), model.getWsDesc(), model.getWsState(), wsOrgType,model.getWsTctype(),
                model.getWsBgUrl(),model.getWsVersionUuid(),model.getWsVer(), model.getIsUse(), model.getWsOrderindex()};
        int r = DBSql.update(sql, args);
        try {
            insertProcessLevel(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Writes the row like insert, but seeds the process tree only when createRepository is true,
     * whether or not the UUId was empty.
     */
    public int insertObj(PlatformMetaModelBean daoObj,boolean createRepository)  {
        CoeWorkSpaceModel model  = (CoeWorkSpaceModel)daoObj;
        String uuid  = model.getUUId();
        if(uuid.equals("")) {
            model.setUUId(UUIDGener.getUUID());
            model.setWsVersionUuid(model.getUUId());
            model.setWsVer(1);
            model.setIsUse(1);
        }
        String sql = "insert into APP_ACT_COE_PAL_WORKSPACE (ID,WSNAME,WSDM,WSADMIN,WSDESC,WSSTATE,WSORGTYPE,WSTCTYPE,WSBGURL,WSVERSIONUUID,WSVER,ISUSE,WSORDERINDEX) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        int wsOrgType = model.getWsOrgType()==null?WsOrgTypeEnum.COMPANY.ordinal():model.getWsOrgType().ordinal();
        Object[] args = {model.getUUId(), model.getWsName(), model.getWsDm(),model.getWsAdmin(), model.getWsDesc(), model.getWsState(), wsOrgType,model.getWsTctype(),
                model.getWsBgUrl(),model.getWsVersionUuid(),model.getWsVer(), model.getIsUse(), model.getWsOrderindex()};
        int r = DBSql.update(sql, args);
        if(createRepository){
            try {
                insertProcessLevel(model);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * 判断工作空间是否为启用状态
     * @param wsid
     * @return WSSTATE为0（启用）时返回true
     */
    public boolean  isActiveWorkSpace(String wsid){
        String sql = "select WSSTATE from APP_ACT_COE_PAL_WORKSPACE where ID=?";
        // Uses the same convention as stopCoeWorkspace and getNormalCoeWorkSpaceModelRecodes:
        // state 0 means enabled.
        return DBSql.getInt(sql, new Object[]{wsid})==0;
    }
}
