/*
 * Handles document uploads for a knowledge card. uploadReady saves the original name and a version
 * into the shared param map, then renames the stored file to a versioned name. uploadSuccess reads
 * those entries back and, in one transaction, records a new active file row and deactivates older
 * active rows with the same card and name, in the database and in FileCache. It then fills the
 * upload response and starts file conversion on a separate thread. uploadReady must run first for
 * the same param map, because uploadSuccess reads "originalFileName" and "fileVersion" from it.
 */
package com.evvalio.apps.kms.dc;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.dao.FileDao;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 知识卡片文档上传处理，上传时按版本重命名文件并登记文件记录
 */
public class DocFileProcessor extends AbstFileProcessor implements FileProcessorListener {
	
	@Override
	public boolean uploadReady(Map<String, Object> param) throws Exception {
		// The DCContext travels in the param map, so both hooks work on the same upload.
		DCContext dcContext = (DCContext) param.get("DCContext");
		
		// The file value of the DC context holds the card id the document belongs to.
		String cardId = dcContext.getFileValue();
		String fileName = dcContext.getFileName();
		
		// Saved before the rename below, so uploadSuccess can still record and show the name the
		// user uploaded.
		param.put("originalFileName", fileName);
		
		Map<String, Object> extParams = dcContext.getExtParams();
		String fileVersion = "";
		// A version passed in the extended params as "transferFileVersion" wins; otherwise KMSUtil
		// works out the next version from this card id and file name.
		if (extParams.containsKey("transferFileVersion")) {
			fileVersion = extParams.get("transferFileVersion").toString();
		} else {
			fileVersion = KMSUtil.getNextFileVersion(cardId, fileName);
		}
		param.put("fileVersion", fileVersion);
		// This overwrites the name read above, so the stored file carries the versioned name while
		// the file row keeps the original one.
		dcContext.setFileName(KMSUtil.getFileNameOfVersion(fileName, fileVersion));
		
		// The parent class makes the final ready decision once the name and version are set.
		return super.uploadReady(param);
	}

	/*
	 * 相同名字且状态为激活的改为非激活
	 */
	@Override
	public void uploadSuccess(Map<String, Object> param) {

		// The deactivation update and the insert share one transaction. On any exception both are
		// rolled back and the response is set to "error" with the exception message.
		DCContext dcContext = (DCContext) param.get("DCContext");
		try {
			LocalTxManager.getInstance().begin();

			FileModel fileModel = new FileModel();
			
			fileModel.setCardId(dcContext.getFileValue());
			fileModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
			fileModel.setCreateUser(dcContext.getSession().getUID());
			fileModel.setFileName((String) param.get("originalFileName"));
			// The length arrives as a string. A non-numeric value throws NumberFormatException,
			// which reaches the catch block before anything is written.
			fileModel.setFileSize(Long.parseLong(dcContext.getFileLength()) );
			
			// The id is created before the update so the update can leave out the new row with ID
			// <> ?.
			String fileId = UUIDGener.getObjectId();
			fileModel.setId(fileId);
			fileModel.setFileVer((String) param.get("fileVersion"));
			fileModel.setFileState(1);
			
			// Sets earlier active rows of the same card and original name to inactive. result
			// counts the changed rows, and the cache below is only scanned when it is not 0.
			int result = DBSql.update("UPDATE APP_ACT_KMS_FILE SET FILESTATE = 0 WHERE CARDID = ? AND FILENAME = ? AND FILESTATE = 1 AND ID<> ?", 
					new Object[]{dcContext.getFileValue(), (String) param.get("originalFileName"), fileId});
			
			FileDao fileDao = new FileDao();
			fileDao.insert(fileModel);
			LocalTxManager.getInstance().commit();

			// The cache is updated after the commit, using the same conditions as the SQL, so
			// cached entries match the rows just deactivated.
			if (result != 0){
				FileCache fileCache = FileCache.getCache();
				Iterator<FileModel> fileIterator = fileCache.iterator();
				while (fileIterator.hasNext()) {
					FileModel fileModel2 = fileIterator.next();
					if (dcContext.getFileValue().equals(fileModel2.getCardId()) && fileModel2.getFileName().equals(param.get("originalFileName"))
							&&fileModel2.getFileState() == 1 && !fileModel2.getId().equals(fileId)) {
						fileModel2.setFileState(0);
						fileCache.put(fileModel2.getId(), fileModel2);
				     }
				}
			}

			// The response carries the original name and details of the new row for the client to
			// show.
			dcContext.setDCMessage("ok", "");
			dcContext.setFileNameShow((String) param.get("originalFileName"));
			dcContext.getDCMessage().addAttr("fileDownloadURL", dcContext.getDownloadURL());
			dcContext.getDCMessage().addAttr("fileId", fileModel.getId());
			dcContext.getDCMessage().addAttr("fileVer", fileModel.getFileVer());
		    // The uploader's display name is looked up in UserCache by the session UID.
		    dcContext.getDCMessage().addAttr("createUsername", ((UserModel)UserCache.getCache().get(dcContext.getSession().getUID())).getUserName());
		    dcContext.getDCMessage().addAttr("createTime", UtilDate.datetimeFormat(fileModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
		    dcContext.getDCMessage().addAttr("fileSuffixIcon", KMSUtil.getFileIconName((String) param.get("originalFileName")));
		    dcContext.getDCMessage().addAttr("fileCreateUserPhoto", SDK.getPortalAPI().getUserPhoto(dcContext.getSession(), fileModel.getCreateUser()));
		    dcContext.getDCMessage().addAttr("fileCreateUser", fileModel.getCreateUser());
		    
			// 文件转换放在线程中执行
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Two conversions run one after the other, first with isCopy "true" and then
					// "false". They run off the request thread, so the upload response does not
					// wait for them, and their results are not used.
					fileCovert(dcContext.getSession(),dcContext, "true");
					
					fileCovert(dcContext.getSession(), dcContext, "false");
				}
			}).start();

		} catch (Exception e) {
			LocalTxManager.getInstance().rollback();
			e.printStackTrace();
			dcContext.setDCMessage("error", e.getMessage());
		}
	}

	
	/*
	 * 文件转换，通过在线文档应用的ASLP服务处理
	 */
	public static ResponseObject fileCovert(UserContext me, DCContext sourceDc, String isCopy) {
		// This ok response is returned unchanged when the online document app is missing or
		// inactive, so uploads still succeed without it.
		ResponseObject ro = ResponseObject.newOkResponse();

		AppAPI appAPI = SDK.getAppAPI();
		// 判断是否激活onlinedoc应用
		AppContext onlinedocApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline");
		if (onlinedocApp == null || !(SDK.getAppAPI().isActive(onlinedocApp.getId()))) {
			//你没有安装onlineDocApp应用
			return ro;
		}

		String sourceAppId = "com.evvalio.apps.kms";
		String aslp = "aslp://com.evvalio.apps.addons.wpsonline/filePreviewUrl";

		// The whole DCContext is handed to the service as "sourceDc", along with the session id
		// and the copy flag.
		Map<String, Object> params = new HashMap<String, Object>();

		try {
			params.put("sid", me.getSessionId());
			params.put("sourceDc", sourceDc);
			params.put("isCopy", isCopy);
			params.put("isPDFCovertPNG", "0");

			// The call is made in the context of the kms app. An exception marks ro as an error
			// rather than reaching the caller.
			ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}

		return ro;
	}
		
	/*
	 * 下载校验，仅输出日志并放行
	 */
	public boolean downloadValidate(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		// Logs the path and name of the requested file, then always allows the download.
		System.out.println("下载校验--" + context.getPath() + context.getFileName());
		return true;
	}

}
