/*
 * Checks uploaded map files. uploadReady rejects a file whose name matches an existing hotspot
 * name: it sets an error message and returns false, and it does not call the parent. uploadSuccess
 * runs the parent's handling first, then parses the stored file as UTF-8 with PosReader. If
 * parsing fails, or a definition already uses the parsed meta id, it deletes the file and throws
 * AWSException. Otherwise it returns the meta id in the response.
 */
package com.evvalio.apps.kms.dc;

import com.evvalio.apps.kms.dao.HotspotDefDao;
import com.evvalio.apps.kms.model.HotspotDefModel;
import com.evvalio.apps.processon.posreader.PosReader;
import com.evvalio.apps.processon.posreader.model.Document;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.exception.AWSException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * 图谱文件上传
 */
public class HotspotFileProcessor extends AbstFileProcessor implements FileProcessorListener {

	@Override
	public boolean uploadReady(Map<String, Object> param) {
		DCContext dcContext = (DCContext) param.get("DCContext");
		
		String fileName = dcContext.getFileName();
		
		// 上传同名文件
		HotspotDefDao hotspotDefDao = new HotspotDefDao();
		// Exact match on the uploaded name against HOTSPOTNAME.
		List<HotspotDefModel> hotspotDefModels = hotspotDefDao.query("HOTSPOTNAME = ?", new Object[]{fileName}).list();
		if (hotspotDefModels != null && hotspotDefModels.size() > 0) {
			String errMessage = "不能上传重名文件"; 
			dcContext.getDCMessage();
			dcContext.setDCMessage("error", errMessage); 
			
			return false;
		}
		
		return true;
	}
	
	@Override
	public void uploadSuccess(Map<String, Object> param) {
		super.uploadSuccess(param);
		
		DCContext dcContext = (DCContext) param.get("DCContext");
		
		// 解析POS文件
	    UtilFile posFile = new UtilFile(dcContext.getFilePath());
	    PosReader reader = new PosReader();
	    Document document = null;
		try {
			// Parse errors are only printed, so document stays null and the check below handles
			// them.
			document = reader.read(posFile.readStr(StandardCharsets.UTF_8.name()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (document == null) {
			// 解析文件错误的情况， 需要进行删除文件操作
			dcContext.delete();
			String errMessage = "文件解析错误，请检查知识地图版本是否正确"; 
			dcContext.getDCMessage().addAttr("hotspotResult", errMessage);
			throw new AWSException(errMessage);
		}
		
		// 上传重复图谱文件
		HotspotDefDao hotspotDefDao = new HotspotDefDao();
		// The duplicate check uses the meta id inside the file, so a renamed copy of the same map
		// is still rejected.
		List<HotspotDefModel> hotspotDefModels = hotspotDefDao.query("HOTSPOTMETAID = ?", new Object[]{document.getMeta().getId()}).list();
		if (hotspotDefModels != null && hotspotDefModels.size() > 0) {
			// 上传图谱文件重复情况下需要删除文件
			dcContext.delete();
			String errMessage = "不能上传重复文件（重命名文件视为一个文件）"; 
			dcContext.getDCMessage().addAttr("hotspotResult", errMessage);
			
			throw new AWSException(errMessage);
		}
		
		// The client receives this meta id only when both checks pass.
		dcContext.getDCMessage().addAttr("hotspotMetaId", document.getMeta().getId());
	}
}
