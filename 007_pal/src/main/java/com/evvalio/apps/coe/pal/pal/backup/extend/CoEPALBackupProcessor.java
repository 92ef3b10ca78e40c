/*
 * Backs up, restores, deletes and exports the process repository of one workspace. backupData
 * reads every repository model of the workspace and writes it to repository.json, together with
 * its shapes, shape relations, uploads, properties, correlations and special properties. It writes
 * the workspace attribute templates to config.json and copies the workspace folder, the shape map
 * file and the uploaded files into a backup folder; that folder is resolved from the "backup" DC
 * profile, the workspace id and the backup id. recoverBackup reads the same layout back, deletes
 * the live data, batch-inserts the restored rows, copies the files back and reloads the caches.
 * exportBackup zips the backup folder on a background thread, and exportBackupProgress and
 * exportBackupDownload find the result through the same temp file names. The private helpers
 * convert models to JSON and back in pairs with matching keys, so a key changed on one side must
 * change on the other.
 */
package com.evvalio.apps.coe.pal.pal.backup.extend;

import com.evvalio.apps.coe.pal.pal.backup.dao.CoEPALBackup;
import com.evvalio.apps.coe.pal.pal.backup.model.CoEPALBackupModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelCorrelateDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryRemove;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryShapeAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryShapeConfigDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositorySpecialPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeCopyModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapePasteModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeConfigModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositorySpecialPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessRecycleWeb;
import com.evvalio.apps.coe.pal.pal.ws.constant.CoeWsConstant;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state between calls: each method builds its own DAOs and DC contexts. The backup
 * record's state moves through 1 (backup succeeded), 2 (backup failed), 3 (restoring) and 4
 * (restored).
 */
public class CoEPALBackupProcessor {

    /**
     * Repository name passed to DCProfileManager.getDCProfile by backup, delete, recover and
     * export. Because all four also pass the same app id, wsId and backup id, they resolve the
     * same backup folder.
     */
    public static final  String COE_BACKUP ="backup";

    /**
     * Compared by exportBackupProgress against the finished .bak size in whole megabytes: a larger
     * file reports "byhand" instead of "finish".
     */
    public static final int OVERLEN_BACKUP =2048;//超过该大小(MB)时需手动处理
    /**
     * 备份数据
     * @param session
     * @param wsId
     * @param id
     * @return
     */
    public boolean backupData(UserContext session,String wsId,String id){
        // Stays true unless the workspace has no models or the file stage throws; the method
        // returns it directly.
        boolean flag =true;//true 为成功 false 为失败
        // A null or empty workspace takes the else branch and returns false without loading or
        // updating the backup record.
        List<PALRepositoryModel> list = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
        if(list!= null&& list.size()>0){
            CoEPALBackup dao = new CoEPALBackup();
            // The backup record must already exist for this id, because its state is set to 1 or 2
            // at the end without a null check.
            CoEPALBackupModel bm=dao.getBackupModel(id);
            PALRepository rpdao = new PALRepository();
            PALRepositoryPropertyDao rppe = new PALRepositoryPropertyDao();
            DesignerShapeRelationDao dsre = new DesignerShapeRelationDao();
            CoeProcessLevelCorrelateDao coedao = new CoeProcessLevelCorrelateDao();
            UpFileDao upfile = new UpFileDao();
            PALRepositorySpecialPropertyDao palspd = new PALRepositorySpecialPropertyDao();
            //属性模板
            PALRepositoryShapeConfigDao rapscf = new PALRepositoryShapeConfigDao();
            PALRepositoryAttributeDao fileDao=new PALRepositoryAttributeDao();
            PALRepositoryShapeAttributeDao shapeDao = new PALRepositoryShapeAttributeDao();
            // Holds one JSON object per repository model and becomes the whole content of
            // repository.json; recoverBackup reads it back entry by entry.
            JSONArray jsonArray = new JSONArray();
            for(PALRepositoryModel model: list){
                String id_pl = model.getId();
                // plRid, not the model id, is used to build the mark_, link_, link_app_ and use_
                // property keys below.
                String id_plR = model.getPlRid(); //用于查询关联属性
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id",model.getId());
                jsonObject.put("wsId",model.getWsId());
                jsonObject.put("plRid",model.getPlRid());
                jsonObject.put("No",model.getNo());
                jsonObject.put("name",model.getName());
                jsonObject.put("level",model.getLevel());
                jsonObject.put("parentId",model.getParentId());
                jsonObject.put("orderIndex",model.getOrderIndex());
                jsonObject.put("isBottomLevel",model.isBottomLevel());
                jsonObject.put("desc",model.getDesc());
                jsonObject.put("ownerDept",model.getOwnerDept());
                jsonObject.put("ownerUser",model.getOwnerUser());
                jsonObject.put("milestone",model.getMilestone());
                jsonObject.put("input",model.getInput());
                jsonObject.put("output",model.getOutput());
                jsonObject.put("execType",model.getExecType());
                jsonObject.put("systemName",model.getSystemName());
                jsonObject.put("AWSProcessId",model.getAWSProcessId());
                jsonObject.put("diagramUrl",model.getDiagramUrl());
                jsonObject.put("color",model.getColor());
                jsonObject.put("methodCategory",model.getMethodCategory());
                jsonObject.put("methodId",model.getMethodId());
                jsonObject.put("version",model.getVersion());
                jsonObject.put("versionId",model.getVersionId());
                jsonObject.put("isUse",model.isUse());
                jsonObject.put("isPublish",model.isPublish());
                jsonObject.put("isStop",model.isStop());
                jsonObject.put("isApproval",model.isApproval());
                jsonObject.put("isSystemFile",model.isSystemFile());
                jsonObject.put("filePath",model.getFilePath());
                jsonObject.put("historyMaxVersion",model.getHistoryMaxVersion());
                jsonObject.put("viewCount",model.getViewCount());
                jsonObject.put("createUser",model.getCreateUser());
                jsonObject.put("modifyUser",model.getModifyUser());

                // Null dates are stored as an empty string, and recoverBackup turns an empty
                // string back into null. Any other value uses the pattern that Timestamp.valueOf
                // accepts on restore.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                jsonObject.put("createDate",model.getCreateDate()==null?"":fmt.format(model.getCreateDate()));
                jsonObject.put("modifyDate",model.getModifyDate()==null?"":fmt.format(model.getModifyDate()));

                jsonObject.put("plDutyDept",model.getDutyDept());
                jsonObject.put("plDutyUser",model.getDutyUser());
                jsonObject.put("ext1",model.getExt1());
                jsonObject.put("ext2",model.getExt2());
                jsonObject.put("ext3",model.getExt3());
                jsonObject.put("ext4",model.getExt4());
                jsonObject.put("securityLevel",model.getSecurityLevel());

                //图形
                List<DesignerShapeCopyModel> rm = rpdao.getShapeCopyModelsByRepositoryId(id_pl);
                // Every nested list key written here must match the key read in recoverBackup's
                // loop, for example "shapeCopyList".
                jsonObject.put("shapeCopyList",shapeCopyList2JSONArray(rm));

                List<DesignerShapePasteModel> spm = rpdao.getShapePasteModelsByRepositoryId(id_pl);
                jsonObject.put("shapePasteList",shapePasteList2JSONArray(spm));

                // Shape relations are fetched by the repository id used as file id.
                List<DesignerShapeRelationModel> rl = dsre.getModelListByFileId(id_pl);
                jsonObject.put("shapeRelationList",shapeRelationList2JSONArray(rl));

               //上传文件
                List<UpfileModel> file = upfile.searchByRepositoryId(id_pl);
                // Only the upload rows go into JSON here; the upload files themselves are copied
                // later from the COE_Upfile folders.
                jsonObject.put("upfileList",upfileList2JSONArray(file));

                //属性
                List<PALRepositoryPropertyModel> pr = rppe.getPropertysByPlid(id_pl,null);
                jsonObject.put("repositoryPropertyList",repositoryPropertyList2JSONArray(pr));

                // Selects up to five property keys per model. For id "a1" and plRid "r1" they are
                // a1_attr, mark_r1, link_r1, link_app_r1 and use_r1. The ids are concatenated
                // straight into the condition string.
                Map<String,String> property=CoePropertyUtil.getPropertysValue(" PROPERTYKEY='"+id_pl+"_attr' OR PROPERTYKEY='mark_"+id_plR+"' OR PROPERTYKEY='link_"+id_plR+"' OR PROPERTYKEY='link_app_"+id_plR+"' OR PROPERTYKEY='use_"+id_plR+"' ");
                // A null or empty result is stored as an empty object, so each entry always has a
                // "propertyList" object, which jsonObject2Property needs on restore.
                jsonObject.put("propertyList",property==null || property.size()==0? new JSONObject():property2JSONObject(property));

                //关联
                List<CoeProcessLevelCorrelateModel> cc = coedao.getModelListByRepositoryId(id_pl);
                jsonObject.put("correlateList",correlate2JSONArray(cc));

                //特殊属性
                List<PALRepositorySpecialPropertyModel> ps = palspd.getSpecialPropertysByPlid(wsId,id_pl);
                // Special properties are queried by both workspace and repository id; each row
                // also carries its own wsId, which restore reads back.
                jsonObject.put("specialPropertyList",specialProperty2JSONArray(ps));

                jsonArray.add(jsonObject);
            }

            //属性模板
            List<PALRepositoryAttributeModel> f = fileDao.getFileAttributeByWsId(wsId);
            List<PALRepositoryShapeAttributeModel> sm = shapeDao.getShapeAttributeByWsId(wsId);
            List<PALRepositoryShapeConfigModel> cd = rapscf.queryShapeConfigByWsId(wsId);
            // Each of the three workspace-wide lists is stored as a JSON string inside this
            // object, not as a nested array, so recover must parse each value again with
            // JSON.parseArray.
            JSONObject configJson=new JSONObject();
            configJson.put("fileAttribute", JSON.toJSONString(f));
            configJson.put("shapeAttribute",JSON.toJSONString(sm));
            configJson.put("shapeConfig",JSON.toJSONString(cd));

            // The folder resolved from this context is the backup's root; deleteBackup,
            // recoverBackup and exportBackup build the identical context, so the layout written
            // here is what they expect.
            DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",COE_BACKUP);
            DCContext dc = new DCContext(session, dcProfile,"com.evvalio.apps.coe.pal", wsId,id);
			UtilFile fileDir = new UtilFile(dc.getPath());
			UtilFile repositoryFile = new UtilFile(dc.getPath() + "/" + "repository.json");
			UtilFile configFile=new UtilFile(dc.getPath() + "/" + "config.json");
            try {
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				// The files are created first and then overwritten in full by writeUTF8, so
				// rerunning a backup with the same id replaces both JSON files.
				if (!repositoryFile.exists()) {
					repositoryFile.createNewFile();
				}
				if (!configFile.exists())
					configFile.createNewFile();
				repositoryFile.writeUTF8(jsonArray.toString());
				configFile.writeUTF8(configJson.toString());
				// The live workspace folder is copied to <backup>/<wsId>; if it does not exist, no
				// copy is made and restore later leaves the workspace folder empty.
				String sourcePath = CoeWsConstant.getWorkspaceRootPath(wsId);
                UtilFile repositoryFileSourceDir = new UtilFile(sourcePath);
        UtilFile repositoryFileTargetDir = new UtilFile(dc.getPath() + "/" + wsId);
                if (repositoryFileSourceDir.exists() && repositoryFileSourceDir.isDirectory()) {
                    UtilFile.copyDir(repositoryFileSourceDir, repositoryFileTargetDir);
                }
                //附件备份
                String shapeMapSourcePath=CoeDesignerConstant.SHAPE_MAP_FILE;
                // The global shape map file is copied as shape.map.tpl only when it exists;
                // restore copies it back only when that copy is present.
                UtilFile shapeMapSourceFile=new UtilFile(shapeMapSourcePath);
                UtilFile shapeMapTargetFile = new UtilFile(dc.getPath() + "/" + "shape.map.tpl");
                if (shapeMapSourceFile.exists())
                    UtilFile.copyFile(shapeMapSourceFile,shapeMapTargetFile);

                // <backup>/upfile/file receives the "file" upload folders of each repository,
                // while <backup>/upfile/<repositoryId> receives its shape upload folders.
                UtilFile targetDir = new UtilFile(dc.getPath() + File.separator+"upfile"+File.separator+"file");
                if(!targetDir.exists()){
                    targetDir.mkdirs();
                }
                //源文件
                UtilFile shapeTargetDir = new UtilFile(dc.getPath() + File.separator+"upfile");

                // When the COE_Upfile profile is missing, upload files are skipped entirely but
                // the backup still ends with state 1.
                DCPluginProfile fileProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal","COE_Upfile");
			if (fileProfile != null) {
					for (PALRepositoryModel model : list) {
						String repoositoryId = model.getId();
						// The context uses the repository id and an empty segment. replaceAll
						// treats its first argument as a regular expression; with '/' as
						// separator, a doubled '//' in the path becomes '/'.
						DCContext fileDcContext = new DCContext(session, fileProfile, repoositoryId, "");
						UtilFile file = new UtilFile(fileDcContext.getPath()
								.replaceAll(File.separator + File.separator, File.separator));
						if (file.exists()) {
                            // Shape uploads of this repository go to
                            // <backup>/upfile/<repositoryId>.
                            UtilFile tempfile = new UtilFile(shapeTargetDir.getPath() + File.separator + repoositoryId);
                            if (tempfile.exists()) {
                                tempfile.mkdirs();
                            }
                            UtilFile.copyDir(file, tempfile);
						}

						// A second context with "file" and the repository id locates the
						// repository's file uploads, copied to
						// <backup>/upfile/file/<repositoryId>.
						DCContext shapeDcContext=new DCContext(session,fileProfile ,"file",repoositoryId);
						UtilFile modelFile=new UtilFile(shapeDcContext.getPath());
                        if (modelFile.exists()) {
                            UtilFile tempFile = new UtilFile(targetDir.getPath() + File.separator + repoositoryId);
							if (tempFile.exists()) {
                                tempFile.mkdirs();
                            }
                        	UtilFile.copyDir(modelFile, tempFile);
						}
                    }
                }
            } catch (IOException e) {
                // Both catch branches do the same work: print the trace, set state 2, update the
                // record and return false. Files already written stay in the backup folder.
                e.printStackTrace();
                bm.setState(2);
                dao.update(bm);//备份失败
                flag=false;
                return flag;
            } catch (Exception e) {
                e.printStackTrace();
                bm.setState(2);
                dao.update(bm);//备份失败
                flag=false;
                return flag;

            }
            // Reached only when the whole file stage finished without an exception.
            bm.setState(1);
            dao.update(bm);//备份成功
            return  flag;
        }
        else {
            flag=false;
            return flag;
        }
    }


    /***
     * 删除备份资源
     * @param session
     * @param wsId
     * @param id
     * @return
     */
    public boolean deleteBackup(UserContext session,String wsId,String id){
        boolean flag=true;
        // Uses the same context as backupData, so only that backup's folder is removed; the backup
        // record in the database is not touched here.
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",COE_BACKUP);
        DCContext dc = new DCContext(session, dcProfile,"com.evvalio.apps.coe.pal", wsId,id);
        UtilFile  repositoryDir=new UtilFile(dc.getPath());
        if(repositoryDir.exists()&& repositoryDir.isDirectory()){
            // A folder that does not exist counts as a successful delete.
            flag=UtilFile.removeFile(repositoryDir);
        }
        return flag;
    }







    /***
     * 恢复备份资源
     * @param session
     * @param wsId
     * @param id
     * @return
     */
    public boolean recoverBackup(UserContext session,String wsId,String id) throws Exception {
        // Restores a backup over the live workspace. It reads repository.json (and config.json if
        // present), then clears current uploads, the recycle bin and repository rows. It then
        // inserts the restored rows, copies folders back and reloads caches. Exceptions from any
        // step propagate to the caller.
        boolean flag = true;
        CoEPALBackup dao = new CoEPALBackup();
        // State 3 is written before any check, so an early false return for a missing folder or
        // repository.json, or a thrown exception, leaves the record at 3 rather than 4.
        CoEPALBackupModel bm = dao.getBackupModel(id);
        bm.setState(3);//状态为恢复中
        dao.update(bm);
            DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", COE_BACKUP);
            DCContext dc = new DCContext(session, dcProfile, "com.evvalio.apps.coe.pal", wsId, id);
            UtilFile repositoryDir = new UtilFile(dc.getPath());
            JSONArray repositoryArray;
            if (repositoryDir.exists() && repositoryDir.isDirectory()) {

                UtilFile repositoryFile = new UtilFile(dc.getPath() + File.separator+"repository.json");
                if(!repositoryFile.exists())
                {
                    return false;
                    }
    			boolean mark = true;//记录备份目录是否含有config.json 决定是否恢复属性模板
                UtilFile configFile =new UtilFile(dc.getPath() + File.separator+"config.json") ;
		        if(!configFile.exists()){
                    mark=false;
                    }

                // The whole repository.json is read and parsed in memory at once.
                repositoryArray = JSONArray.parseArray(repositoryFile.readStrUTF8());

                // These lists collect the rows of all models first, so that every insert runs only
                // after all deletes below.
                List<PALRepositoryModel> repositoryList = new ArrayList<>();
                List<DesignerShapeCopyModel> shapeCopyList = new ArrayList<>();
                List<DesignerShapePasteModel> shapePasteList = new ArrayList<>();
                List<DesignerShapeRelationModel> shapeRelationList = new ArrayList<>();
                List<CoeProcessLevelCorrelateModel> correlateList = new ArrayList<>();
                List<UpfileModel> upfileList = new ArrayList<>();
                List<PALRepositorySpecialPropertyModel> specialPropertyList = new ArrayList<>();
                List<PALRepositoryPropertyModel> repositoryPropertyList = new ArrayList<>();
                // Property keys from all models go into one map; a key seen twice keeps the value
                // of the later model.
                Map<String, Object> propertyMap = new HashMap<>();


                // Each entry rebuilds one repository model and appends its nested lists to the
                // shared collections above.
                for (int i = 0; i < repositoryArray.size(); i++) {
                    JSONObject jsonObject = repositoryArray.getJSONObject(i);
                    //处理流程主模型
                    PALRepositoryModelImpl model = new PALRepositoryModelImpl();
                    model.setId(jsonObject.getString("id"));
                    model.setWsId(jsonObject.getString("wsId"));
                    model.setPlRid(jsonObject.getString("plRid"));
                    model.setNo(jsonObject.getString("No"));
                    model.setName(jsonObject.getString("name"));
                    model.setLevel(jsonObject.getInteger("level"));
                    model.setParentId(jsonObject.getString("parentId"));
                    model.setOrderIndex(jsonObject.getInteger("orderIndex"));
                    model.setBottomLevel(jsonObject.getInteger("isBottomLevel"));
                    // desc, input and output default to "" when the key is absent; most other
                    // fields are read directly and become null when absent.
                    model.setDesc(jsonObject.containsKey("desc") ? jsonObject.getString("desc") : "");
                    model.setOwnerDept(jsonObject.getString("ownerDept"));
                    model.setOwnerUser(jsonObject.getString("ownerUser"));
                    model.setMilestone(jsonObject.getString("milestone"));
                    model.setInput(jsonObject.containsKey("input") ? jsonObject.getString("input") : "");
                    model.setOutput(jsonObject.containsKey("output") ? jsonObject.getString("output") : "");
                    model.setExecType(jsonObject.getInteger("execType"));
                    model.setSystemName(jsonObject.getString("systemName"));
                    model.setAWSProcessId(jsonObject.getString("AWSProcessId"));
                    model.setDiagramUrl(jsonObject.getString("diagramUrl"));
                    model.setColor(jsonObject.getString("color"));
                    model.setMethodCategory(jsonObject.getString("methodCategory"));
                    model.setMethodId(jsonObject.getString("methodId"));
                    model.setVersion(jsonObject.getInteger("version"));
                    model.setVersionId(jsonObject.getString("versionId"));
                    model.setUse(jsonObject.getBoolean("isUse"));
                    model.setPublish(jsonObject.getBoolean("isPublish"));
                    model.setStop(jsonObject.containsKey("isStop") ? jsonObject.getBoolean("isStop") : false); //兼容不含isStop的旧备份
                    model.setApproval(jsonObject.containsKey("isApproval") ? jsonObject.getBoolean("isApproval"):false);  //兼容不含isApproval的旧备份
                    model.setSystemFile(jsonObject.getBoolean("isSystemFile"));
                    // The stored path is passed through replaceRepositoryFilePath before use; an
                    // absent key gives "".
                    model.setFilePath(jsonObject.containsKey("filePath")?CoeProcessLevelUtil.replaceRepositoryFilePath(jsonObject.getString("filePath")):"");
                    model.setHistoryMaxVersion(jsonObject.getString("historyMaxVersion"));
                    model.setViewCount(jsonObject.getLong("viewCount"));
                    model.setCreateUser(jsonObject.getString("createUser"));
                    model.setModifyUser(jsonObject.getString("modifyUser"));

                    // "createDate" and "modifyDate" must be present, because equals is called on
                    // the value. A value such as "2020-01-02 03:04:05" is parsed by
                    // Timestamp.valueOf, and "" becomes null.
                    model.setCreateDate(jsonObject.getString("createDate").equals("") ? null : Timestamp.valueOf(jsonObject.getString("createDate")));
                    model.setModifyDate(jsonObject.getString("modifyDate").equals("") ? null : Timestamp.valueOf(jsonObject.getString("modifyDate")));

                    model.setDutyDept(jsonObject.getString("plDutyDept"));
                    model.setDutyUser(jsonObject.getString("plDutyUser"));
                    model.setExt1(jsonObject.getString("ext1"));
                    model.setExt2(jsonObject.getString("ext2"));
                    model.setExt3(jsonObject.getString("ext3"));
                    model.setExt4(jsonObject.getString("ext4"));
                    model.setSecurityLevel(jsonObject.getInteger("securityLevel"));
                    repositoryList.add(model);

                    //处理shapeCopy
                    shapeCopyList.addAll(JSONArray2ShapeCopyList(jsonObject.getJSONArray("shapeCopyList")));
                    //处理shapePaste
                    shapePasteList.addAll(JSONArray2ShapePasteList(jsonObject.getJSONArray("shapePasteList")));

                    //处理shapeRelationList
                    shapeRelationList.addAll(JSONArray2ShapeRelationList(jsonObject.getJSONArray("shapeRelationList")));

                    //处理关联
                    correlateList.addAll(JSONArray2correlate(jsonObject.getJSONArray("correlateList")));

                    //处理特殊属性
                    specialPropertyList.addAll(JSONArray2specialProperty(jsonObject.getJSONArray("specialPropertyList")));

                    //处理上传文件
                    upfileList.addAll(JSONArray2UpfileList(jsonObject.getJSONArray("upfileList")));

                    //处理属性
                    repositoryPropertyList.addAll(JSONArray2RepositoryPropertyList(jsonObject.getJSONArray("repositoryPropertyList")));
                    // jsonObject2Property needs a non-null object; backupData always writes
                    // "propertyList", at least as an empty object.
                    propertyMap.putAll(jsonObject2Property(jsonObject.getJSONObject("propertyList")));
                }
		  //处理属性模板
                List<PALRepositoryAttributeModel> fileAttrList= Lists.newArrayList();
                // Without config.json these lists stay empty, and the template tables are neither
                // deleted nor refilled below.
                List<PALRepositoryShapeAttributeModel> shapeAttrList=Lists.newArrayList();
                List<PALRepositoryShapeConfigModel> shapeConfigList=Lists.newArrayList();
                if(mark){
                    JSONObject configJson =JSON.parseObject(configFile.readStrUTF8());
                   fileAttrList= JSON.parseArray(configJson.getString("fileAttribute"),PALRepositoryAttributeModel.class);
                   shapeAttrList= JSON.parseArray(configJson.getString("shapeAttribute"),PALRepositoryShapeAttributeModel.class);
                   shapeConfigList=JSON.parseArray(configJson.getString("shapeConfig"),PALRepositoryShapeConfigModel.class);
                }


               // The live models are read before any delete, so their upload folders can be found
               // and removed.
               List<PALRepositoryModel> list = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
               DCPluginProfile fileProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal","COE_Upfile");
				// Upload folders are cleared and copied back only when the COE_Upfile profile
				// exists; the database restore below runs either way.
				if (fileProfile != null) {
					for (PALRepositoryModel model : list) {
						// This context with "file" and the model id points at the model's file
						// uploads, removed when present.
						DCContext fileDc = new DCContext(session, fileProfile, "com.evvalio.apps.coe.pal", "file",
								model.getId());
						if (fileDc != null) {
							UtilFile file = new UtilFile(fileDc.getPath());
							if (file.exists()) {
								UtilFile.removeFile(file);
							}
						}
						// The shape upload context ends in an empty segment. The final character
						// of its path is dropped before removal, so a path such as ".../abc/"
						// becomes ".../abc".
						DCContext shapeDc = new DCContext(session, fileProfile, "com.evvalio.apps.coe.pal",
								model.getId(), "");
						if (shapeDc != null) {
							UtilFile shapeFile = new UtilFile(
							shapeDc.getPath().substring(0, shapeDc.getPath().length() - 1));
							UtilFile.removeFile(shapeFile);
						}
					}

					// The upfile folder inside the backup, laid out by backupData as "file" plus
					// one folder per repository id.
					File bakFile = new UtilFile(dc.getPath() + File.separator + "upfile");
		        	if (bakFile.exists() && bakFile.isDirectory()) {
		        		// 复制上传原文件
		        		File[] files = bakFile.listFiles();
		        		// With both segments empty, the resolved path loses its last two
		        		// characters to give the upload root that the per-repository folders sit
		        		// in.
		        		DCContext fileDc = new DCContext(session, fileProfile, "com.evvalio.apps.coe.pal", "", "");
		        		String path = fileDc.getPath().substring(0,
		        				fileDc.getPath().length() - 2);
		        		if (files != null) {
		        			for (File file : files) {
		        				UtilFile fileTemp = new UtilFile(file.getPath());
		        				File[] subFile = file.listFiles();
		        				// For the "file" folder, each repository's live file-upload folder
		        				// is removed first, then the whole backup "file" folder is copied
		        				// into <root>/file.
		        				if ("file".equals(file.getName())) {
		        					for (File file2 : subFile) {
		        						DCContext fileDc2 = new DCContext(session, fileProfile,
		        								"com.evvalio.apps.coe.pal", "file", file2.getName());
		        						UtilFile file1 = new UtilFile(fileDc2.getPath());
		        						if (file1.exists()) {
		        							UtilFile.removeFile(file1);
		        						}
		        					}
		        					// 原文件
		        					UtilFile targetFile = new UtilFile(path + File.separator + "file");
		        					if (!targetFile.exists()) {
		        						targetFile.mkdir();
		        					}
		        					UtilFile.copyDir(fileTemp, targetFile);
		        				} else {
		        					// For any other folder, an existing live target is removed
		        					// before the copy rather than merged, so files missing from
		        					// the backup do not survive.
		        					UtilFile targetFile = new UtilFile(path + File.separator + file.getName());
		        					if (!targetFile.exists()) {
		        						targetFile.mkdir();
		        					} else {
		        						UtilFile.removeFile(targetFile);
		        					}
		        					UtilFile.copyDir(fileTemp, targetFile);
		        				}
		        			}
	        			}
	        		}
				}
	        	PALRepository repositoryDao = new PALRepository();
				DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
                PALRepositoryPropertyDao repositoryPropertyDao = new PALRepositoryPropertyDao();
                UpFileDao upfileDao = new UpFileDao();
                CoeProcessLevelCorrelateDao correlateDao = new CoeProcessLevelCorrelateDao();
                PALRepositorySpecialPropertyDao specialPropertyDao = new PALRepositorySpecialPropertyDao();
                PALRepositoryRemove removeDao = new PALRepositoryRemove();
                PALRepositoryShapeConfigDao shapeConfigDao=new PALRepositoryShapeConfigDao();
                PALRepositoryAttributeDao fileAttrDao=new PALRepositoryAttributeDao();
                PALRepositoryShapeAttributeDao shapeAttrDao=new PALRepositoryShapeAttributeDao();
                //清除回收站中的资源
                CoeProcessRecycleWeb web = new CoeProcessRecycleWeb(session);
                List<PALRepositoryRemoveModel>  rList = removeDao.getModelsByWsId(wsId);
                StringBuffer sb = new StringBuffer();
                for(PALRepositoryRemoveModel rModel :rList ){
                    // Builds a quoted, comma-separated id list: ids a and b give "'a','b',", and
                    // the trailing comma is cut before the call.
                    sb.append("'"+rModel.getRemoveId()+"',");
                }
                if(sb.length()>0){
                    web.deleteResource( sb.substring(0,sb.length()-1));
                }
                //存在事务不一致问题
                repositoryDao.deleteRepositorysByWsId(wsId);
                // Template rows are deleted only when config.json exists, which matches the
                // template inserts below that also require mark.
                if(mark)
					repositoryDao.deleteFileShapeAttrByWsId(wsId);
			// Repository rows go in first and dependent rows after; each insert runs only when its
			// list is non-empty, so an empty list leaves that table as emptied above.
			if (repositoryList != null && repositoryList.size() > 0)
					repositoryDao.batchInsert(repositoryList);
			if (shapeCopyList != null && shapeCopyList.size() > 0)
                    repositoryDao.createShape(shapeCopyList);

			if (shapePasteList != null && shapePasteList.size() > 0)
                    repositoryDao.pasteToDatabse(shapePasteList);

			if (shapeRelationList != null && shapeRelationList.size() > 0)
                    relationDao.barchInsert(shapeRelationList);

			if (upfileList != null && upfileList.size() > 0)
                    upfileDao.batchInsert(upfileList);

			if (correlateList != null && correlateList.size() > 0)
                    correlateDao.batchInsert(correlateList);

			if (specialPropertyList != null && specialPropertyList.size() > 0)
                    specialPropertyDao.batchInsert(specialPropertyList);

			if (repositoryPropertyList != null && repositoryPropertyList.size() > 0)
                    repositoryPropertyDao.batchInsert(repositoryPropertyList);

			// Restored properties are written in one batch from the merged map.
			if (propertyMap != null && propertyMap.size() > 0)
                    CoePropertyUtil.batchInsert(propertyMap);

			if(fileAttrList!=null && fileAttrList.size()>0 && mark)
                    fileAttrDao.batchInsert(fileAttrList);

			if(shapeAttrList!=null && shapeAttrList.size()>0&& mark)
                    shapeAttrDao.batchInsert(shapeAttrList);

			if(shapeConfigList!=null && shapeConfigList.size()>0&& mark)
                    shapeConfigDao.batchInsert(shapeConfigList);
                //附件夹处理
                UtilFile repositoryFileSourceDir = new UtilFile(dc.getPath() + "/" + wsId);
                // The live workspace folder is removed before copying, so files not in the backup
                // disappear. If the backup has no <wsId> folder, the workspace ends up without
                // one.
                String targetPath = CoeWsConstant.getWorkspaceRootPath(wsId);
                UtilFile repositoryFileTargetDir = new UtilFile(targetPath);
                UtilFile.removeFile(repositoryFileTargetDir); //与备份不同 只需会恢复的 无需对备份进行删除等操作
                if (repositoryFileSourceDir.exists() && repositoryFileSourceDir.isDirectory()) {
                    UtilFile.copyDir(repositoryFileSourceDir, repositoryFileTargetDir);
                }
                //附件恢复
                String shapeMapTargetPath = CoeDesignerConstant.SHAPE_MAP_FILE;
                // The shape map is overwritten only when the backup contains shape.map.tpl;
                // otherwise the current file is kept.
                UtilFile shapeMapTargetFile = new UtilFile(shapeMapTargetPath);
                UtilFile shapeMapSourceFile = new UtilFile(dc.getPath() + "/" + "shape.map.tpl");
                if (shapeMapSourceFile.exists())
                    UtilFile.copyFile(shapeMapSourceFile, shapeMapTargetFile);

                //加载缓存
                PALRepositoryCache.getCache().reload();
                // Caches are reloaded after all database and file writes, so readers see the
                // restored rows.
                PALRepositoryPropertyCache.getCache().reload();
                DesignerShapeRelationCache.getCache().reload();
                PALDesignerFileCache.getCache().reload();
                CoeProcessLevelCorrelateCache.getCache().reload();
                //属性模板
				if (mark) {
                // Template caches reload only when templates were restored from config.json.
                PALRepositoryAttributeCache.getCache().reload();
                PALRepositoryShapeAttributeCache.getCache().reload();
                PALRepositoryShapeConfigCache.getCache().reload();
                }

                //更新关联数据 清除失效关联关系
                CoeProcessLevelUtil.updateCorrelateData();
                // Runs after updateCorrelateData and the cache reload; it re-reads the workspace
                // models and cleans correlations for BPMN processes only.
                delInvalidCorrelateData(wsId);

                //纠正文件相关属性
                CoeProcessLevelUtil.correctFileRelationPropData(wsId);
                // State 4 is written only when every step above finished without throwing.
                bm.setState(4);//恢复成功
                dao.update(bm);
                return  flag;
            } else {
                return false;
            }
    }


    /**
     * 删除所有没有被使用的关联关系
     * @param wsId
     */
    public void delInvalidCorrelateData(String wsId){
        // Only models whose methodId is exactly "process.bpmn2" are checked; a null list does
        // nothing.
        List<PALRepositoryModel> list = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
        if(list != null){
            for(PALRepositoryModel plModel :list){
                if("process.bpmn2".equals(plModel.getMethodId())){
                    CoeProcessLevelUtil.deleteInvalidCorrelate(plModel.getId());
                }
            }
        }
    }

    /**
     * Starts the export and returns at once. The zip is first written to a temp "Process" file
     * named <wsId>.bak and then moved to the finished file at the temp root with the same name.
     * exportBackupProgress reports the stage by checking which of the two files exists.
     */
    public String exportBackup(final UserContext session,final String wsId,String  id) throws Exception {
         try{
             DCContext dcContext=null;
             // The in-progress zip location; its existence is what exportBackupProgress reads as
             // "not finished".
             dcContext= DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "Process", "bak");
             dcContext.setFileName(wsId+".bak");
             final  File ff= new File(dcContext.getFilePath());
             // 导出过程
             DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",COE_BACKUP);
             DCContext dc = new DCContext(session, dcProfile,"com.evvalio.apps.coe.pal", wsId,id);
			 CoeWorkSpace cws = new CoeWorkSpace();
			 // Workspace metadata for the exported package; the org type is stored by its index.
			 CoeWorkSpaceModel model = cws.getAllModel(wsId);
			 JSONObject json = new JSONObject();
			 json.put("wsId", wsId);
			 json.put("wsName", model.getWsName());
			 json.put("wsAdmin", model.getWsAdmin());
			 json.put("wsDm", model.getWsDm());
			 json.put("wsDesc", model.getWsDesc());
			 json.put("wsState", model.getWsState());
			 json.put("wsOrgType", model.getWsOrgType().getIndex());
			 json.put("wsTctype", model.getWsTctype());
			 json.put("wsBgUrl", model.getWsBgUrl());
			 json.put("wsOrderIndex", model.getWsOrderindex());
			 json.put("wsVer", model.getWsVer());
			 json.put("wsVersionUuid", model.getWsVersionUuid());
			 json.put("isUse", model.getIsUse());
			 // upgradeDefaultAttr is always written as false by this method.
			 json.put("upgradeDefaultAttr", false);
			 // wsMessage.txt is written into the backup folder itself so the zip includes it; the
			 // thread deletes it after the move.
			 FileOutputStream out = new FileOutputStream(dc.getPath() + "/" + "wsMessage.txt");
			 out.write(json.toString().getBytes("UTF-8"));
			 out.flush();
			 out.close();
			 final UtilFile repositoryDir = new UtilFile(dc.getPath());
			 // 完成的bak包
			 DCContext dcContext_finish = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "",
					 "", "bak");
			 dcContext_finish.setFileName(wsId + ".bak");
			 // The finished package path, the same one that exportBackupProgress and
			 // exportBackupDownload build.
			 final File ff_finish = new File(dcContext_finish.getFilePath());
			 dcContext_finish.setSession(session);
			 // When the backup folder is missing, no thread is started, yet the method still
			 // returns the waiting message.
			 if (repositoryDir.exists() && repositoryDir.isDirectory()) {
				 // The previous finished file is removed before zipping so exportBackupProgress
				 // cannot report finish from an older export.
				 UtilFile.removeFile(ff_finish);
				 // 开启新线程
				 new Thread(new Runnable() {
					 @Override
		        public void run() {
		            try {
				  UtilFile.zipCompress(repositoryDir.getPath(), ff);
				  // 备份文件过大时另存一份到exp目录
				  long ffSize = ff.length() / 1024 / 1024;
				  // Above 2038 MB a copy is also kept in the temp context with subfolder "exp" and
				  // "repository" before the move.
				  if (ffSize > 2038) {
	                    DCContext dcContext_overlen = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "exp",
	                            "repository", "bak");
	                    dcContext_overlen.setFileName(wsId + ".bak");
	                    File ff_overlen = new File(dcContext_overlen.getFilePath());
	                    UtilFile.copyFile(ff, ff_overlen);
		          }
				  // Moving the zip makes the in-progress file disappear and the finished file
				  // appear, which is the change exportBackupProgress checks for.
				  UtilFile.moveFile(ff, ff_finish);
				  UtilFile txtFile = new UtilFile(dc.getPath() + "/" + "wsMessage.txt");
		          if (txtFile.isFile() && txtFile.exists())
		          		txtFile.delete();
		
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		        }
			 }).start();
         }
         // Returned as soon as the thread is started, before the zip is done.
         return "等待完成bak";
        } catch (Exception e2) {
            // Any failure in the synchronous part is wrapped in AWSException with the original
            // message appended.
            throw new AWSException("导出错误，请联系系统管理员 msg:"+e2.getMessage());
        }
    }

    /**
     * 查询导出进度
     *
     * @param session
     * @param wsId
     * @return
     * @throws Exception
     */
    public String exportBackupProgress(UserContext session, String wsId, String id) throws Exception {
        // 完成的bak包
        DCContext dcContext_finish = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "",
                "", "bak");
        // Builds the same two paths as exportBackup, so the results depend on wsId only; id is not
        // used.
        dcContext_finish.setFileName(wsId + ".bak");
        dcContext_finish.setSession(session);
        File ff_finish = new File(dcContext_finish.getFilePath());
        // zip文件
        DCContext dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "Process", "bak");
        dcContext.setFileName(wsId + ".bak");
        File ff = new File(dcContext.getFilePath());
		// Done means the finished file exists and the in-progress zip is gone. For example, a
		// 3,000 MB package returns "byhand" and a 2,048 MB one returns "finish", since the check
		// is strictly greater than OVERLEN_BACKUP.
		if (ff_finish.exists() && !ff.exists()) {
            // 备份文件过大时需手动处理
			if (ff_finish.length() / 1024 / 1024 > CoEPALBackupProcessor.OVERLEN_BACKUP) {
                return "byhand";
            } else {
                return "finish";
            }
        }
        // Also returned when no export was ever started for this workspace.
        return "notfinish";
    }

    /**
     * 获取导出文件的下载地址
     *
     * @param session
     * @param wsId
     * @return
     */
    public String exportBackupDownload(UserContext session, String wsId, String id) throws Exception {
        // Returns the URL of the finished package path whether or not the file exists yet; callers
        // should check exportBackupProgress first.
        DCContext dcContext_finish = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "",
                "bak");
        dcContext_finish.setFileName(wsId + ".bak");
        dcContext_finish.setSession(session);
        return dcContext_finish.getDownloadURL();
    }



    /************************************utils******************************************/
    private JSONArray shapeCopyList2JSONArray(List<DesignerShapeCopyModel> list){
        // A null or empty list gives an empty array. The keys written here are the keys
        // JSONArray2ShapeCopyList reads, with repositoryId taken from the PAL repository id.
        JSONArray array = new JSONArray();
        if(list != null&&list.size()>0){
            for(DesignerShapeCopyModel model:list){
                JSONObject object = new JSONObject();
                object.put("id",model.getId());
                object.put("shapeGroupId",model.getShapeGroupId());
                object.put("shapeName",model.getShapeName());
                object.put("shapeCategoryName",model.getShapecategoryName());
                object.put("repositoryId",model.getPalRepositoryId());
                object.put("isDelete",model.getIsDelete());
                object.put("shapeType",model.getShapeType());
                array.add(object);
            }
        }
        return array;
    }

    /**
     * JSONArray转shapeCopyList
     * @param array
     * @return
     */
    private List<DesignerShapeCopyModel> JSONArray2ShapeCopyList(JSONArray array){
        // A null array, for example from a missing key, gives an empty list, so older backups
        // without this list still restore.
        List<DesignerShapeCopyModel> list = new ArrayList<>();
        if(array != null&&array.size()>0) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                DesignerShapeCopyModel model= new DesignerShapeCopyModel();
                model.setId(object.getString("id"));
                model.setShapeGroupId(object.getString("shapeGroupId"));
                model.setShapeName(object.getString("shapeName"));
                model.setShapecategoryName(object.getString("shapeCategoryName"));
                model.setPalRepositoryId(object.getString("repositoryId"));
                model.setIsDelete(object.getString("isDelete"));
                model.setShapeType(object.getString("shapeType"));
                list.add(model);
            }
        }
        return list;
    }

    /***
     * shapePasteList2JSONArray
     * @param list
     * @return
     */
    private JSONArray shapePasteList2JSONArray(List<DesignerShapePasteModel> list){
        // Uses the same key layout as shapeCopyList2JSONArray, read back by
        // JSONArray2ShapePasteList.
        JSONArray array = new JSONArray();
        if(list != null&&list.size()>0){
            for(DesignerShapePasteModel model:list){
                JSONObject object = new JSONObject();
                object.put("id",model.getId());
                object.put("shapeGroupId",model.getShapeGroupId());
                object.put("shapeName",model.getShapeName());
                object.put("shapeCategoryName",model.getShapecategoryName());
                object.put("repositoryId",model.getPalRepositoryId());
                object.put("isDelete",model.getIsDelete());
                object.put("shapeType",model.getShapeType());
                array.add(object);
            }
        }
        return array;

    }

    /**
     * JSONArray转shapePasteList
     * @param array
     * @return
     */
    private List<DesignerShapePasteModel> JSONArray2ShapePasteList(JSONArray array){
        List<DesignerShapePasteModel> list = new ArrayList<>();
        if(array != null&&array.size()>0) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                DesignerShapePasteModel model = new DesignerShapePasteModel();
                model.setId(object.getString("id"));
                // shapeGroupId is optional on read; when the key is absent, the model keeps its
                // default value.
                if(object.containsKey("shapeGroupId")){
                    model.setShapeGroupId(object.getString("shapeGroupId"));
                }
                model.setShapeName(object.getString("shapeName"));
                model.setShapecategoryName(object.getString("shapeCategoryName"));
                model.setPalRepositoryId(object.getString("repositoryId"));
                model.setIsDelete(object.getString("isDelete"));
                model.setShapeType(object.getString("shapeType"));
                list.add(model);

            }
        }
        return list;
    }

    /**
     * shapeRelationList2JSONArray
     * "shapeRelationList":[{},{}]
     * @param list
     * @return
     */
    private JSONArray shapeRelationList2JSONArray(List<DesignerShapeRelationModel> list){
        // The eight keys written here are exactly those JSONArray2ShapeRelationList reads back.
        JSONArray array = new JSONArray();
        if(list != null&&list.size()>0){
            for(DesignerShapeRelationModel model:list){
                JSONObject object = new JSONObject();
                object.put("id",model.getId());
                object.put("fileId",model.getFileId());
                object.put("shapeId",model.getShapeId());
                object.put("shapeText",model.getShapeText());
                object.put("relationFileId",model.getRelationFileId());
                object.put("relationShapeId",model.getRelationShapeId());
                object.put("relationShapeText",model.getRelationShapeText());
                object.put("attrId",model.getAttrId());
                array.add(object);
            }
        }
        return array;
    }

    /**
     * JSONArray转shapeRelationList
     * @param array
     * @return
     */
    private List<DesignerShapeRelationModel> JSONArray2ShapeRelationList(JSONArray array){
        // Null or empty input gives an empty list, and missing keys become null fields.
        List<DesignerShapeRelationModel> list = new ArrayList<>();
        if(array != null&&array.size()>0) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                model.setId(object.getString("id"));
                model.setFileId(object.getString("fileId"));
                model.setShapeId(object.getString("shapeId"));
                model.setShapeText(object.getString("shapeText"));
                model.setRelationFileId(object.getString("relationFileId"));
                model.setRelationShapeId(object.getString("relationShapeId"));
                model.setRelationShapeText(object.getString("relationShapeText"));
                model.setAttrId(object.getString("attrId"));
                list.add(model);
            }
        }
        return list;
    }

    /**
     * upfileList2JSONArray
     * @param list
     * @return
     */
    private JSONArray upfileList2JSONArray(List<UpfileModel> list){
        // Renames the model fields for JSON: uuid becomes "id", pl_uuid becomes "repositoryId" and
        // shape_uuid becomes "shapeId".
        JSONArray array = new JSONArray();
        if(list != null&&list.size()>0){
            for(UpfileModel model:list){
                JSONObject object = new JSONObject();
                object.put("id",model.getUuid());
                object.put("repositoryId",model.getPl_uuid());
                object.put("shapeId",model.getShape_uuid());
                object.put("fileName",model.getFileName());
                object.put("fileType",model.getType());
                Timestamp createTime = model.getCreateTime();
                DateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The create time is formatted without a null check, so each upload row needs one;
                // the pattern matches what Timestamp.valueOf parses on restore.
                object.put("createTime",sdf.format(createTime));
                object.put("createUser",model.getCreateUser());
                object.put("download",model.getDownload());
                object.put("securityLevel",model.getSecurityLevel());
                array.add(object);
            }
        }
        return array;
    }

    /**
     * JSONArray转upfileList
     * @param array
     * @return
     */
    private List<UpfileModel> JSONArray2UpfileList(JSONArray array){
        List<UpfileModel> list = new ArrayList<>();
        if(array != null&&array.size()>0) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                UpfileModel model = new UpfileModel();
                model.setUuid(object.getString("id"));
                model.setPl_uuid(object.getString("repositoryId"));
                model.setShape_uuid(object.getString("shapeId"));
                model.setFileName(object.getString("fileName"));
                model.setType(object.getString("fileType"));
                // "createTime" must hold a value in the form Timestamp.valueOf accepts, such as
                // "2020-01-02 03:04:05".
                model.setCreateTime(Timestamp.valueOf(object.getString("createTime")));
                model.setCreateUser(object.getString("createUser"));
                // A missing or null download count becomes 0.
                model.setDownload(object.getInteger("download")==null?0:object.getInteger("download"));
                model.setSecurityLevel(object.getInteger("securityLevel"));
                list.add(model);
            }
        }
        return list;
    }

    /**
     * repositoryPropertyList2JSONArray
     * @param list
     * @return
     */
    private JSONArray repositoryPropertyList2JSONArray(List<PALRepositoryPropertyModel> list){
        // orderIndex is written as stored on the model and read back through its string form.
        JSONArray array = new JSONArray();
        if(list != null&&list.size()>0){
            for(PALRepositoryPropertyModel model:list){
                JSONObject object = new JSONObject();
                object.put("id",model.getId());
                object.put("plId",model.getPlId());
                object.put("propertyId",model.getPropertyId());
                object.put("propertyName",model.getPropertyName());
                object.put("propertyValue",model.getPropertyValue());
                object.put("orderIndex",model.getOrderIndex());
                array.add(object);
            }
        }
        return array;
    }

    /**
     * JSONArray转RepositoryPropertyList
     * @param array
     * @return
     */
    private List<PALRepositoryPropertyModel> JSONArray2RepositoryPropertyList(JSONArray array){
        List<PALRepositoryPropertyModel> list = new ArrayList<>();
        if(array != null&&array.size()>0) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                PALRepositoryPropertyModel model = new PALRepositoryPropertyModel();
                model.setId(object.getString("id"));
                model.setPlId(object.getString("plId"));
                model.setPropertyId(object.getString("propertyId"));
                model.setPropertyName(object.getString("propertyName"));
                model.setPropertyValue(object.getString("propertyValue"));
                // The value is read as a string and parsed, so a stored 3 gives "3" and then 3; a
                // missing key would make parseInt fail.
                model.setOrderIndex(Integer.parseInt(object.getString("orderIndex")));
                list.add(model);
            }
        }
        return list;
    }

    /**
     * specialProperty2JSONArray
     * @param list
     * @return
     */
    private JSONArray specialProperty2JSONArray(List<PALRepositorySpecialPropertyModel> list){

        // Writes wsId and plId for each row, which JSONArray2specialProperty reads back.
        JSONArray array = new JSONArray();
        if(list != null&&list.size()>0){
            for(PALRepositorySpecialPropertyModel model:list){
                JSONObject object = new JSONObject();
                object.put("id",model.getId());
                object.put("wsId",model.getWsId());
                object.put("plId",model.getPlId());
                object.put("type",model.getType());
                object.put("valueText",model.getValueText());
                array.add(object);
            }
        }
        return array;
    }
    /**
     * JSONArray转specialProperty
     * @param array
     * @return
     */
    private List<PALRepositorySpecialPropertyModel> JSONArray2specialProperty(JSONArray array){
        List<PALRepositorySpecialPropertyModel> list = new ArrayList<>();
        if(array != null&&array.size()>0){
            for(int i=0;i<array.size();i++){
                JSONObject object = array.getJSONObject(i);
                PALRepositorySpecialPropertyModel model = new PALRepositorySpecialPropertyModel();
                model.setId(object.getString("id"));
                model.setPlId(object.getString("plId"));
                model.setWsId(object.getString("wsId"));
                model.setType(object.getString("type"));
                // Uses "valueText" when present and non-null; otherwise it falls back to a "value"
                // key, and is null if neither exists.
                if(object.get("valueText")!=null){
                    model.setValueText(object.getString("valueText"));
                }else{
                    model.setValueText(object.getString("value"));
                }
                list.add(model);
            }
        }
        return list;

    }

    /**
     * Writes no row id; only the workspace, process and version fields plus the correlate type and
     * flag are kept.
     */
    private JSONArray correlate2JSONArray(List<CoeProcessLevelCorrelateModel> list){
        JSONArray array = new JSONArray();
        if(list != null&&list.size()>0){
            for(CoeProcessLevelCorrelateModel model:list){
                JSONObject object = new JSONObject();
                object.put("wsId",model.getWsId());
                object.put("plId",model.getPlId());
                object.put("plAwsVersionid",model.getPlAwsVersionid());
                object.put("plAwsId",model.getPlAwsId());
                object.put("plVersionId",model.getPlVersionId());
                object.put("correlateType",model.getCorrelateType());
                object.put("isCorrelate",model.isCorrelate());
                array.add(object);
            }
        }
        return array;
    }
    /**
     * JSONArray转correlate列表
     * @param array
     * @return
     */
    private List<CoeProcessLevelCorrelateModel> JSONArray2correlate(JSONArray array){
        List<CoeProcessLevelCorrelateModel> list= new ArrayList<>();
        if(array != null&&array.size()>0){
            for(int i=0;i<array.size();i++){
                JSONObject object = array.getJSONObject(i);
                CoeProcessLevelCorrelateModel model = new CoeProcessLevelCorrelateModel();
                model.setWsId(object.getString("wsId"));
                model.setPlId(object.getString("plId"));
                model.setPlAwsVersionid(object.getString("plAwsVersionid"));
                model.setPlAwsId(object.getString("plAwsId"));
                // Version id, correlate type and flag are set only when plVersionId is non-empty;
                // otherwise these fields keep the model's defaults.
                if(!UtilString.isEmpty(object.getString("plVersionId"))){
                    model.setPlVersionId(object.getString("plVersionId"));
                    model.setCorrelateType(object.getIntValue("correlateType"));
                    model.setCorrelate(object.getBooleanValue("isCorrelate"));
                }
                list.add(model);
            }
        }
        return list;

    }
    /**
     * property2JSONObject
     * @param map  map---jsonobject
     * @return
     */
    private JSONObject property2JSONObject(Map<String,String> map){
        // Copies each key and value into a JSON object; null or empty input gives an empty object.
        JSONObject property = new JSONObject();
                if(map != null&&map.size()>0){
                    for( Map.Entry<String, String> entry: map.entrySet()){
                        property.put(entry.getKey(),entry.getValue());}
                }
                return property;

    }
    /**
     * JSONObject转property map
     * @param property
     * @return
     */
    private Map<String,String> jsonObject2Property(JSONObject property){
        // Reads every key back as a string; the argument must be non-null, because keySet is
        // called on it directly.
        Map<String,String> map= new HashMap<>();
        Iterator<String> it = property.keySet().iterator();
        while (it.hasNext()){
            String key = it.next();
            map.put(key,property.getString(key));
        }
        return map;
    }

}
