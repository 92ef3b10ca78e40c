/*
 * Serves attachment requests for repository files (type "f") and their shapes: it registers files
 * already stored in the file repository as UpfileModel rows through UpFileDao, lists them as JSON
 * with download URLs, and reads, deletes, re-levels and copies them. Single-attachment lookups by
 * uuid go through PALUpfileCache, while list queries and all writes go through UpFileDao. The
 * on-disk location of each attachment comes from getDCContext, so delete and paste handle the
 * stored file and the row together. When HighSecurityUtil is on, listing and reading hide
 * attachments whose level is neither null nor -1 from users who lack that level.
 */
package com.evvalio.apps.coe.pal.pal.repository.upfile.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.cache.PALUpfileCache;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.util.CoeUpFileUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程(type "f")与形状(type "s")的附件:上传登记、列表、删除、读取、密级
 */
public class UpfileWeb extends ActionWeb {
	/**
	 * Caller's context; supplies the session id for pages, the creator uid for new rows and the
	 * user whose security level is checked.
	 */
	private UserContext _uc;

	public UpfileWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * 附件在COE_Upfile文件仓库中的位置
	 */
	public DCContext getDCContext(UpfileModel model) {
		return CoeUpFileUtil.getUpFileDCContext(_uc, model);
	}

	public String upFilePortalHtml(String pl_uuid, String shape_uuid, String type) {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("pl_uuid", pl_uuid);
		// A null shape id becomes an empty string so the template always receives a value.
		macroLibraries.put("shape_uuid", shape_uuid == null ? "" : shape_uuid);
		macroLibraries.put("type", type);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.upfile.htm", macroLibraries);
	}

	/**
	 * 已上传到文件仓库的文件登记为附件
	 */
	public String addUpFile(String pl_uuid, String shape_uuid, String type, String download, String fileName, String securityLevel) {
		// Only the process id and file name are required; type, shape, download and level may be
		// blank.
		if (UtilString.isEmpty(pl_uuid) || UtilString.isEmpty(fileName)) {
			return ResponseObject.newErrResponse("参数不能为空").toString();
		}
		UpfileModel model = new UpfileModel();
		model.setPl_uuid(pl_uuid);
		// Process attachments (type "f") keep no shape id even when one is passed.
		model.setShape_uuid("f".equals(type) ? "" : shape_uuid);
		model.setType(type);
		model.setFileName(fileName);
		// A blank download flag defaults to 1; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException, which is not caught here.
		model.setDownload(UtilString.isEmpty(download) ? 1 : Integer.parseInt(download));
		// -1 is the unmarked level that the security checks below skip.
		model.setSecurityLevel(UtilString.isEmpty(securityLevel) ? -1 : Integer.parseInt(securityLevel));
		model.setCreateUser(_uc.getUID());
		model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		// Nothing in this method sets the uuid, so the uuid put into the response is whatever
		// create leaves on the model.
		int r = new UpFileDao().create(model);
		ResponseObject ro = r > 0 ? ResponseObject.newOkResponse("上传成功") : ResponseObject.newErrResponse("上传失败");
		ro.put("uuid", model.getUuid());
		return ro.toString();
	}

	/**
	 * 批量登记,files为[{fileName, securityLevel}]
	 */
	public String addUpFile2(String pl_uuid, String shape_uuid, String type, String download, String files) {
		// Each file is registered through addUpFile, and its JSON response is parsed back to read
		// the uuid it reports.
		JSONArray array = JSONArray.parseArray(files);
		JSONArray uuids = new JSONArray();
		for (int i = 0; i < array.size(); i++) {
			JSONObject file = array.getJSONObject(i);
			ResponseObject r = ResponseObject.parse(addUpFile(pl_uuid, shape_uuid, type, download, file.getString("fileName"), file.getString("securityLevel")));
			// Stops at the first failed file and returns its error; rows already created for
			// earlier files remain.
			if (!r.isOk()) {
				return r.toString();
			}
			uuids.add(r.get("uuid"));
		}
		ResponseObject ro = ResponseObject.newOkResponse("上传成功");
		ro.put("uuids", uuids);
		return ro.toString();
	}

	/**
	 * 附件列表;uuids不为空时只列出其中的附件
	 */
	public String loadUpFiles(String pl_uuid, String shape_uuid, String type, String uuids, String wsId, String teamId) {
		List<UpfileModel> list = new UpFileDao().search(pl_uuid, "f".equals(type) ? null : shape_uuid, type);
		List<UpfileModel> result = new ArrayList<>();
		for (UpfileModel model : list) {
			// Wrapping both sides in commas makes this a whole-id match: for uuids "a1,b2" the id
			// "a1" matches because ",a1,b2," contains ",a1,", while the id "1" does not.
			if (UtilString.isNotEmpty(uuids) && !("," + uuids + ",").contains("," + model.getUuid() + ",")) {
				continue;
			}
			// Filtering applies only when high security is on and the attachment has a level other
			// than null or -1; unmarked attachments are listed for everyone.
			if (HighSecurityUtil.isON() && model.getSecurityLevel() != null && model.getSecurityLevel() != -1
					&& !HighSecurityUtil.hasSecurityLevel(_uc, model.getSecurityLevel(), model)) {
				continue;
			}
			result.add(model);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", toJson(result));
		return ro.toString();
	}

	/**
	 * 附件列表,不按密级过滤
	 */
	public String loadUpFilesAll(String pl_uuid, String shape_uuid, String type, String uuids, String wsId, String teamId) {
		List<UpfileModel> list = new UpFileDao().search(pl_uuid, "f".equals(type) ? null : shape_uuid, type);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", toJson(list));
		return ro.toString();
	}

	/**
	 * 通过关联属性关联到的流程或形状的附件
	 */
	public String loadRelationUpfiles(String pl_uuid, String shape_uuid, String type) {
		// Both "f" and "file" select the process relation query; any other type, including null,
		// uses the shape query.
		List<UpfileModel> list = "f".equals(type) || "file".equals(type) ? PALRepositoryQueryAPIManager.queryProcessRelationUpfileList(pl_uuid, _uc)
				: PALRepositoryQueryAPIManager.queryShapeRelationUpfileList(pl_uuid, _uc);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", toJson(list));
		return ro.toString();
	}

	/**
	 * 删除附件及其文件
	 */
	public String delete(String uuid) {
		// Looked up through the cache, so a row the cache does not hold is reported as missing.
		UpfileModel model = PALUpfileCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("附件不存在").toString();
		}
		DCContext dc = getDCContext(model);
		// A null context means there is no file location to remove; the row is still deleted
		// afterwards.
		if (dc != null) {
			dc.delete();
		}
		new UpFileDao().delete(uuid);
		return ResponseObject.newOkResponse("删除成功").toString();
	}

	/**
	 * 读取文本附件的内容
	 */
	public String readFile(String uuid) {
		UpfileModel model = PALUpfileCache.getCache().get(uuid);
		// An attachment the user may not see gets the same "not found" error text as a missing
		// one.
		if (model != null && HighSecurityUtil.isON() && model.getSecurityLevel() != null && model.getSecurityLevel() != -1
				&& !HighSecurityUtil.hasSecurityLevel(_uc, model.getSecurityLevel(), model)) {
			return ResponseObject.newErrResponse("附件不存在").toString();
		}
		DCContext dc = model == null ? null : getDCContext(model);
		// Covers a missing row, a row with no derivable location, and a row whose file is absent
		// on disk.
		if (dc == null || !new File(dc.getFilePath()).exists()) {
			return ResponseObject.newErrResponse("附件不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			// The whole file is read into memory and decoded as UTF-8; invalid byte sequences
			// become replacement characters rather than errors.
			ro.put("content", new String(Files.readAllBytes(new File(dc.getFilePath()).toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Any read failure is returned as an error whose text is the exception message.
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		ro.put("url", dc.getDownloadURL());
		return ro.toString();
	}

	/**
	 * Checks existence through the cache, then writes the level; a blank level stores -1
	 * (unmarked) and a non-numeric one throws NumberFormatException.
	 */
	public String updateUpFileSecurityLevel(String uuid, String securityLevel) {
		if (PALUpfileCache.getCache().get(uuid) == null) {
			return ResponseObject.newErrResponse("附件不存在").toString();
		}
		new UpFileDao().updateSecurityLevel(uuid, UtilString.isEmpty(securityLevel) ? -1 : Integer.parseInt(securityLevel));
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 粘贴形状时复制其附件,shapeMap为{原形状"流程ID,形状ID": 新形状"流程ID,形状ID"}
	 */
	public String pasteShapeFile(String shapeMap, String userId) {
		// Keys and values are "processId,shapeId" pairs; every attachment of the source shape is
		// copied to the target shape.
		JSONObject map = JSONObject.parseObject(shapeMap);
		List<UpfileModel> copies = new ArrayList<>();
		for (String source : map.keySet()) {
			String[] from = source.split(",");
			String[] to = map.getString(source).split(",");
			// Entries whose key or value has no comma are skipped; for "p1,s1" the split gives
			// process "p1" and shape "s1", and any further parts are ignored.
			if (from.length < 2 || to.length < 2) {
				continue;
			}
			for (UpfileModel model : PALUpfileCache.getByPlUuidAndShapeId(from[0], from[1])) {
				// The copy is a new bean with no uuid of its own; type, name, download flag and
				// level come from the source attachment.
				UpfileModel copy = new UpfileModel();
				copy.setPl_uuid(to[0]);
				copy.setShape_uuid(to[1]);
				copy.setType(model.getType());
				copy.setFileName(model.getFileName());
				copy.setDownload(model.getDownload());
				copy.setSecurityLevel(model.getSecurityLevel());
				// The creator is the userId argument, not the session user.
				copy.setCreateUser(userId);
				copy.setCreateTime(new Timestamp(System.currentTimeMillis()));
				DCContext src = getDCContext(model);
				DCContext dst = getDCContext(copy);
				try {
					if (src != null && dst != null && new File(src.getFilePath()).exists()) {
						// Target folders are created first because Files.copy does not create
						// parent directories; Files.copy still throws FileAlreadyExistsException
						// when the target file exists.
						new File(dst.getPath()).mkdirs();
						Files.copy(new File(src.getFilePath()).toPath(), new File(dst.getFilePath()).toPath());
					}
				} catch (Exception e) {
					// A failed file copy is only printed; the row is still added, so the copied
					// attachment can exist without a file.
					e.printStackTrace();
				}
				copies.add(copy);
			}
		}
		// All rows are inserted in one call after every file copy has been attempted.
		boolean r = new UpFileDao().batchInsert(copies);
		return (r ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse()).toString();
	}

	/**
	 * 有权限的使用中的流程里,第一个有未标密级附件的流程
	 */
	public PALRepositoryModel findUpfileUnmarkModel(Set<String> versionIds, String wsId, String teamId) {
		// The result depends on the iteration order of versionIds when several files have unmarked
		// attachments; null is returned when none has.
		for (String versionId : versionIds) {
			for (PALRepositoryModel model : PALRepositoryCache.getByVersionId(wsId, versionId)) {
				// Only versions flagged in use are checked.
				if (!model.isUse()) {
					continue;
				}
				for (UpfileModel file : PALUpfileCache.getByPlUuid(model.getId())) {
					// null and -1 both count as unmarked; the first such attachment ends the whole
					// search.
					if (file.getSecurityLevel() == null || file.getSecurityLevel() == -1) {
						return model;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Shapes attachments for pages: createTime becomes an empty string when unset, and url is
	 * empty when no file location can be derived.
	 */
	private JSONArray toJson(List<UpfileModel> list) {
		JSONArray array = new JSONArray();
		for (UpfileModel model : list) {
			JSONObject obj = new JSONObject();
			obj.put("uuid", model.getUuid());
			obj.put("pl_uuid", model.getPl_uuid());
			obj.put("shape_uuid", model.getShape_uuid());
			obj.put("type", model.getType());
			obj.put("fileName", model.getFileName());
			obj.put("createUser", model.getCreateUser());
			obj.put("createTime", model.getCreateTime() == null ? "" : model.getCreateTime().toString());
			obj.put("download", model.getDownload());
			obj.put("securityLevel", model.getSecurityLevel());
			DCContext dc = getDCContext(model);
			obj.put("url", dc == null ? "" : dc.getDownloadURL());
			array.add(obj);
		}
		return array;
	}
}
