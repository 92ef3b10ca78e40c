/*
 * Writes a mark into one of four ext columns of each repository model: "1" when its process
 * definition yields at least one shape, an empty string otherwise. Models are read per workspace,
 * and workspaces with state 1 are skipped. The app property picks the target column, or stops all
 * work when it is "close". The method returns an HTML summary with the number of rows the update
 * reported as changed.
 */
package com.evvalio.apps.coe.pal.pal.repository.addons;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;

import java.util.List;
import java.util.Map;

/**
 * 初始化模型图是否存在内容的标记
 */
public class RepositoryDiagramExistMark implements AddOnsInterface {

	@Override
	public String mainPage(UserContext uc) {
		// "close" disables marking, otherwise names the ext column (EXT1..EXT4) to write the mark into
		String mark = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DIAGRAM_CONTENT_EXIST_MARK");
		// Collects the HTML that is returned as the page body in either branch.
		StringBuilder sb = new StringBuilder();
		if ("close".equals(mark)) {
			sb.append("<b>请开启\"应用管理 >CoE PAL流程资产库-参数-模型图是否存在内容的标记开关\"再执行初始化标记操作</b><hr/>");
		} else {
			List<CoeWorkSpaceModel> wsList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
			int count = 0;
			try {
				PALRepository repository = new PALRepository();
				for (CoeWorkSpaceModel wsModel : wsList) {
					// Workspaces in state 1 are skipped along with all their models.
					if (wsModel.getWsState() == 1) {
						continue;
					}
					List<PALRepositoryModel> list = repository.getInstanceToList(wsModel.getUUId());
					for (PALRepositoryModel repositoryModel : list) {
						String uuid = repositoryModel.getId();
						String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(uc, uuid);
						// The definition is parsed into shapes only to test whether the diagram
						// has content; the shapes themselves are not kept.
						List<Map<String, Object>> shapeList = ShapeUtil.getShapeJson(define, uuid, repositoryModel.getName());
						String markVal = "";
						// A null or empty shape list leaves markVal empty, so a diagram without
						// content has its column cleared rather than left unchanged.
						if (shapeList != null && shapeList.size() > 0) {
							markVal = "1";
						}
						String ext1 = repositoryModel.getExt1();
						String ext2 = repositoryModel.getExt2();
						String ext3 = repositoryModel.getExt3();
						String ext4 = repositoryModel.getExt4();
						// If the property names none of EXT1 to EXT4, all four values are written
						// back unchanged, and a positive result is still counted.
						if ("EXT1".equals(mark)) {
							ext1 = markVal;
						} else if ("EXT2".equals(mark)) {
							ext2 = markVal;
						} else if ("EXT3".equals(mark)) {
							ext3 = markVal;
						} else if ("EXT4".equals(mark)) {
							ext4 = markVal;
						}
						int r = repository.updateRepositoryExt(uuid, ext1, ext2, ext3, ext4);
						if (r > 0) {
							count++;
						}

					}
				}

			} catch (Exception e) {
				// Any failure stops the whole run, and only the message is carried into the
				// AWSException.
				throw new AWSException(e.getMessage());
			}
			// The count reflects only updates that returned a positive row count.
			sb.append("<b>初始化模型图是否存在内容的标记开关成功，共执行" + count + "条</b><hr/>");

		}

		return sb.toString();
	}

}
