/*
 * Creates or updates a network and optionally stores its logo. The caller comes from createUser or
 * from sid, with sid taking precedence. An empty networkId, or one not found in NetworkCache,
 * leads to saveNetwork. An existing network is renamed and re-described through updateNetwork, but
 * only if the caller passes isNetworkAdmin. A Base64 logo is then written to the document store
 * under the network's ID and a 120x120 copy is made from it, and the save or update result is
 * returned as networkInfo.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilImage;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.DCAPI;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建/更新同事圈
 */
public class CreateNetwork implements ASLP {

	private static final Logger LOGGER = LoggerFactory.getLogger(CreateNetwork.class);

	@Meta(parameter = { "name: 'networkId', required: false, desc: '同事圈ID'",
			"name: 'networkName', required: true, desc: '同事圈名'", "name: 'networkLogo', required: false, desc: 'LOGO'",
			"name: 'networkDesc', required: false, desc: '同事圈描述'", "name: 'createUser', required: false, desc: '创建人uid'" })
	public ResponseObject call(Map<String, Object> params) {
		if (params == null)
			return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
		ResponseObject ro = ResponseObject.newOkResponse();
		UserContext me = null;
		try {
			if (params.containsKey("createUser")) {
				String uid = params.get("createUser").toString();
				me = UserContext.fromUID(uid);
			}
			// This runs after the createUser check, so a session ID wins when both are given. With
			// neither, me stays null and is passed on as it is.
			if (params.containsKey("sid")) {
				String sid = params.get("sid").toString();
				me = UserContext.fromSessionId(sid);
			}
			String networkId = params.get("networkId") == null ? "" : params.get("networkId").toString();
			String networkName = params.get("networkName").toString();
			String networkLogo = params.get("networkLogo") == null ? "" : params.get("networkLogo").toString();
			String networkDesc = params.get("networkDesc") == null ? "" : params.get("networkDesc").toString();
			String result = "";
			NetworkWeb web = new NetworkWeb(me);
			NetworkModel model = new NetworkModel();
			model.setNetworkDesc(networkDesc);
			model.setNetworkName(networkName);
			if (UtilString.isEmpty(networkId)) {
				model.setId(UUIDGener.getUUID());
				result = web.saveNetwork(model);
			} else {
				NetworkModel networkModel = NetworkCache.getModel(networkId);
				if (networkModel == null) {
					model.setId(networkId);
					result = web.saveNetwork(model);
				} else if (!web.isNetworkAdmin(networkModel)) {
					ro.err("无操作权限");
					return ro;
				} else {
					networkModel.setNetworkName(networkName);
					networkModel.setNetworkDesc(networkDesc);
					// The local model is not saved in this branch, but its ID feeds the logo path
					// below, so it must match the existing network.
					model.setId(networkId);
					result = web.updateNetwork(networkModel);
				}
			}
			if (!UtilString.isEmpty(networkLogo)) {
				// 上传LOGO
				DCAPI dcApi = SDK.getDCAPI();
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(networkLogo.getBytes()));
				DataInputStream dataInputStream = new DataInputStream(bais);
				DCContext dc = new DCContext(
						me, DCProfileManager.getDCProfile("com.evvalio.apps.network", "!network-logo"),
						"com.evvalio.apps.network", "network", model.getId(), "logo_big.jpg");
				dcApi.write(dataInputStream, dc);
				// Writes a 120 by 120 copy named logo.jpg next to the stored logo_big.jpg, in the
				// directory that the context resolved.
				UtilImage.zoomCut(dc.getFilePath(),dc.getPath() +"logo.jpg",120,120);
			}
			ro.put("networkInfo", result);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro.err(e.getMessage());
		}
		return ro;
	}
}
