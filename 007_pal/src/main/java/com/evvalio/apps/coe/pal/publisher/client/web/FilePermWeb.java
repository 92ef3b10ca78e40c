/*
 * Builds the portal page where a user who cannot view a process file applies for access to it. It
 * looks the file up by version id in the repository cache and fills the apply template with the
 * session and file details.
 */
package com.evvalio.apps.coe.pal.publisher.client.web;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 门户中无权限查看的流程文件：申请文件权限的页面
 */
public class FilePermWeb extends ActionWeb {

	private UserContext _uc;

	public FilePermWeb(UserContext userContext) {
		super(userContext);
		this._uc = userContext;
	}

	public String filePermissionApplication(String palVersionId) {
		List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(palVersionId);
		if (list == null || list.isEmpty()) {
			return SDK.getPortalAPI().getMessagePageOfError("提示", "流程文件不存在");
		}
		// Starts from the first model of the version, then the loop overwrites it with each
		// published one. The last published model in list order wins; for example, [draft,
		// published] yields the published model, and with none published the first is kept.
		PALRepositoryModel model = list.get(0);
		for (PALRepositoryModel m : list) {
			if (m.isPublish()) {
				model = m;
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("uid", _uc.getUID());
		macroLibraries.put("userName", _uc.getUserName());
		macroLibraries.put("palVersionId", palVersionId);
		macroLibraries.put("fileId", model.getId());
		macroLibraries.put("fileName", model.getName());
		macroLibraries.put("wsId", model.getWsId());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.file.perm.apply.htm", macroLibraries);
	}
}
