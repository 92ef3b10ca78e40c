/*
 * Answers knowledge-management permission questions and offers small file, text and form helpers,
 * all static and without state of their own. Dimension checks climb the parent chain in
 * DimensionCache and ask the platform permission API for manager, access, borrow and publish
 * grants. For the access, publish and card checks, a mode with no grants at all counts as open to
 * everyone. Card access joins the card's own grant, the user's security level and one published
 * dimension the user can enter without borrowing. Access answers are stored per user in
 * DimensionPermCache and CardPermCache and read back before any recomputation.
 */
package com.evvalio.apps.kms;

import com.evvalio.apps.kms.ac.CardACCM;
import com.evvalio.apps.kms.ac.DimensionMgrACCM;
import com.evvalio.apps.kms.ac.KnwlMgrACCM;
import com.evvalio.apps.kms.cache.CardPermCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 知识管理的公共方法：权限（知识管理员、维度管理员、维度的访问/借阅/发布权限、知识访问权限、密级），
 * 文件版本和文件名，正文的纯文本，流程表单加载后的公共处理
 */
public class KMSUtil {

	/** 密级名称，0: 普通 1：秘密 2：机密 3：绝密 */
	private static final String[] SECURITY_LABELS = { "普通", "秘密", "机密", "绝密" };

	/** 知识管理员（kms.knwlmgr 授权，含部门、角色、单位的授权） */
	public static boolean isKnwlManager(String uid) {
		// Checks one fixed resource, so the answer never depends on a dimension or card.
		return SDK.getPermAPI().havingACPermission(uid, KMSConstant.AC_RESOURCE_TYPE_KNWL_MGR, KMSConstant.AC_RESOURCE_ID_KNWL_MGR, KnwlMgrACCM.KNWLMGR.getType(), true);
	}

	/** 维度管理员：该维度或其上级维度的维度管理员授权 */
	public static boolean isDimensionManager(String dimensionId, String uid) {
		// Climbs one parent per loop, so a grant on root R makes the user manager of R/A/B too; an
		// unknown id returns false.
		DimensionModel dimensionModel = DimensionCache.getCache().get(dimensionId);
		while (dimensionModel != null) {
			if (hasDimensionAC(dimensionModel.getId(), uid, DimensionMgrACCM.DIMENSION_MGR.getType())) {
				return true;
			}
			// The walk stops at an empty parent id or at a parent missing from DimensionCache.
			dimensionModel = UtilString.isEmpty(dimensionModel.getParentId()) ? null : DimensionCache.getCache().get(dimensionModel.getParentId());
		}
		return false;
	}

	/** 可访问维度：维度管理员，维度未设访问和借阅权限，或被授予访问或借阅权限；结果记入维度权限缓存 */
	public static boolean canAccessDimension(String dimensionId, String uid) {
		// A stored answer, true or false, skips every permission API call.
		if (DimensionPermCache.hasCacheByUID(dimensionId, uid)) {
			return DimensionPermCache.getPermByUID(dimensionId, uid);
		}
		// Managers pass first. Otherwise the dimension is open when neither ACCESS nor BORROW has
		// any grant on it, and if either is granted to anyone the user needs one of them. Example:
		// only another user holds ACCESS and this user holds nothing, so the result is false.
		boolean ac = isDimensionManager(dimensionId, uid) || !isDimensionACSet(dimensionId, DimensionMgrACCM.ACCESS.getType(), DimensionMgrACCM.BORROW.getType())
				|| hasDimensionAC(dimensionId, uid, DimensionMgrACCM.ACCESS.getType()) || hasDimensionAC(dimensionId, uid, DimensionMgrACCM.BORROW.getType());
		DimensionPermCache.put(dimensionId, uid, ac);
		return ac;
	}

	/** 同上，dimensionACList 为调用方一次查询中共用的授权列表 */
	public static boolean canAccessDimension(String dimensionId, String uid, List<AccessControlModel> dimensionACList) {
		return canAccessDimension(dimensionId, uid);
	}

	/** 需借阅：不是维度管理员，只被授予借阅权限而没有访问权限 */
	public static boolean isNeedBorrow(String dimensionId, String uid) {
		// Only this dimension's own grants count here, with ancestors counting only through the
		// manager test. BORROW alone gives true; BORROW plus ACCESS gives false.
		return !isDimensionManager(dimensionId, uid) && hasDimensionAC(dimensionId, uid, DimensionMgrACCM.BORROW.getType())
				&& !hasDimensionAC(dimensionId, uid, DimensionMgrACCM.ACCESS.getType());
	}

	public static boolean isNeedBorrow(String dimensionId, String uid, List<AccessControlModel> dimensionACList) {
		return isNeedBorrow(dimensionId, uid);
	}

	/** 可在维度下发布：维度管理员，维度未设发布权限，或被授予发布权限 */
	public static boolean canPublishDimension(String dimensionId, String uid) {
		// Same shape as canAccessDimension for PUBLISH alone, but not cached, so each call reaches
		// the permission API.
		return isDimensionManager(dimensionId, uid) || !isDimensionACSet(dimensionId, DimensionMgrACCM.PUBLISH.getType())
				|| hasDimensionAC(dimensionId, uid, DimensionMgrACCM.PUBLISH.getType());
	}

	public static boolean canPublishCard(String dimensionId, String uid) {
		return canPublishDimension(dimensionId, uid);
	}

	/** 取消发布：维度管理员 */
	public static boolean canCancelPublishCard(String dimensionId, String uid) {
		// Publish grants are not enough; only managers of this dimension or of an ancestor
		// qualify.
		return isDimensionManager(dimensionId, uid);
	}

	/** 知识访问权限：知识未设访问权限或被授予；结果记入知识权限缓存 */
	public static boolean checkCardAC(String cardId, String uid) {
		if (CardPermCache.hasCacheByUID(cardId, uid)) {
			return CardPermCache.getPermByUID(cardId, uid);
		}
		// A card with no CARD-mode entries is open to every user; otherwise the user must hold
		// that grant. Both outcomes are cached.
		boolean ac = SDK.getPermAPI().getACListByResource(CardACCM.resourceType, cardId, CardACCM.CARD.getType()).isEmpty()
				|| SDK.getPermAPI().havingACPermission(uid, CardACCM.resourceType, cardId, CardACCM.CARD.getType(), true);
		CardPermCache.put(cardId, uid, ac);
		return ac;
	}

	/** 可访问知识：知识管理员，或有知识访问权限且可访问其发布到的某个维度 */
	public static boolean canAccessKnwl(String cardId, String uid, boolean isKnwlMgr) {
		if (isKnwlMgr) {
			return true;
		}
		CardModel cardModel = com.evvalio.apps.kms.cache.CardCache.getCache().get(cardId);
		// Card-level checks run before the scan. A card missing from CardCache, lacking the CARD
		// grant, or above the user's security level is refused.
		if (cardModel == null || !checkCardAC(cardId, uid) || !checkSecurity(uid, cardModel)) {
			return false;
		}
		// Scans PublishCache, where one record of this card in a dimension the user enters without
		// borrowing is enough, so an unpublished card gives false.
		Iterator<com.evvalio.apps.kms.model.PublishModel> iterator = com.evvalio.apps.kms.cache.PublishCache.getCache().iterator();
		while (iterator.hasNext()) {
			com.evvalio.apps.kms.model.PublishModel publishModel = iterator.next();
			if (cardId.equals(publishModel.getCardId()) && canAccessDimension(publishModel.getDimensionId(), uid) && !isNeedBorrow(publishModel.getDimensionId(), uid)) {
				return true;
			}
		}
		return false;
	}

	/** 密级检查：知识的密级不高于用户的密级 */
	public static boolean checkSecurity(String uid, CardModel cardModel) {
		if (cardModel == null) {
			return false;
		}
		UserModel userModel = SDK.getORGAPI().getUser(uid);
		// A plain int comparison: a user at level 1 may see cards at 0 or 1, but not 2. An unknown
		// uid gives false.
		return userModel != null && userModel.getSecurityLevel() >= cardModel.getSecurityLevel();
	}

	/** 无权限的维度中，其下级有权限访问的维度也要显示（树上作为路径） */
	public static List<DimensionModel> getNoPermParentDimensions(List<DimensionModel> dimensionModels, String uid) {
		List<DimensionModel> list = new ArrayList<DimensionModel>();
		// Kept inputs are marked hasPerm=false on the caller's own objects so the tree can show
		// them as path nodes.
		for (DimensionModel dimensionModel : dimensionModels) {
			if (hasDescendant(dimensionModel.getId(), uid, false)) {
				dimensionModel.setHasPerm(false);
				list.add(dimensionModel);
			}
		}
		return list;
	}

	/** 无发布权限的维度中，其下级有发布权限的维度也要显示 */
	public static List<DimensionModel> getNoPublishPermParentDimensions(List<DimensionModel> dimensionModels, String uid) {
		List<DimensionModel> list = new ArrayList<DimensionModel>();
		for (DimensionModel dimensionModel : dimensionModels) {
			if (hasDescendant(dimensionModel.getId(), uid, true)) {
				list.add(dimensionModel);
			}
		}
		return list;
	}

	private static boolean hasDescendant(String dimensionId, String uid, boolean publish) {
		// Searches depth-first, skipping a disabled child together with its whole subtree, so root
		// > disabled A > granted B gives false.
		for (DimensionModel child : DimensionCache.getCache().getDimensionListOfParent(dimensionId)) {
			if (child.getIsEnabled() != KMSConstant.ENABLED) {
				continue;
			}
			boolean ac = publish ? canPublishDimension(child.getId(), uid) : canAccessDimension(child.getId(), uid);
			if (ac || hasDescendant(child.getId(), uid, publish)) {
				return true;
			}
		}
		return false;
	}

	/** 去掉停用的维度 */
	public static List<DimensionModel> filterDisabledDimension(List<DimensionModel> dimensionModels) {
		List<DimensionModel> list = new ArrayList<DimensionModel>();
		for (DimensionModel dimensionModel : dimensionModels) {
			// Returns a new list; the input list is not changed.
			if (dimensionModel.getIsEnabled() == KMSConstant.ENABLED) {
				list.add(dimensionModel);
			}
		}
		return list;
	}

	private static boolean hasDimensionAC(String dimensionId, String uid, int accessMode) {
		return SDK.getPermAPI().havingACPermission(uid, KMSConstant.AC_RESOURCE_TYPE_DIMENSION_MGR, dimensionId, accessMode, true);
	}

	private static boolean isDimensionACSet(String dimensionId, int... accessModes) {
		// True when any listed mode has at least one entry, whoever holds it.
		for (int accessMode : accessModes) {
			if (!SDK.getPermAPI().getACListByResource(KMSConstant.AC_RESOURCE_TYPE_DIMENSION_MGR, dimensionId, accessMode).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public static String getSecurityLevelLabel(int securityLevel) {
		// The level indexes SECURITY_LABELS, and the label is the key into the _bpm.portal
		// resource; -1 or 4 give an empty string.
		return securityLevel >= 0 && securityLevel < SECURITY_LABELS.length ? I18nRes.findValue("_bpm.portal", SECURITY_LABELS[securityLevel]) : "";
	}

	public static String getUserSecurityName(int securityLevel) {
		return getSecurityLevelLabel(securityLevel);
	}

	/** 当前用户的密级名称 */
	public static String getUserSecurityLevelLabel(UserContext me) {
		return getSecurityLevelLabel(me.getUserModel().getSecurityLevel());
	}

	/** 可在线预览的文件类型：在线文档应用启用时为其参数 canPreviewType，否则为空 */
	public static String getCanPreviewType(String sid) {
		// Returns an empty string rather than null when the app is inactive or the property is
		// unset.
		String onlinedoc = "com.evvalio.apps.addons.onlinedoc";
		if (!SDK.getAppAPI().isActive(onlinedoc)) {
			return "";
		}
		String type = SDK.getAppAPI().getProperty(onlinedoc, "canPreviewType");
		return type == null ? "" : type;
	}

	/** 文件名的后缀（小写），无后缀时为空 */
	public static String getFileSuffix(String fileName) {
		// Takes the text after the last dot: archive.tar.gz gives gz, Photo.JPG gives jpg, and a
		// name ending in a dot gives an empty string.
		if (fileName == null || fileName.lastIndexOf(".") < 0) {
			return "";
		}
		return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
	}

	/** 文件图标名称：文档、图片、音频、视频或 unknown */
	public static String getFileIconName(String fileName) {
		String suffix = getFileSuffix(fileName);
		// The isEmpty test matters because every string contains the empty string, so without it a
		// name with no suffix would count as a picture. Other suffixes, such as pdf, are returned
		// as they are.
		if ("jpg,jpeg,png,gif,bmp".contains(suffix) && !suffix.isEmpty()) {
			return KMSConstant.FILE_SUFFIX_PICTURE;
		} else if ("mp3,wav,wma,ogg".contains(suffix) && !suffix.isEmpty()) {
			return KMSConstant.FILE_SUFFIX_AUDIO;
		} else if ("mp4,avi,wmv,mov,flv".contains(suffix) && !suffix.isEmpty()) {
			return KMSConstant.FILE_SUFFIX_VIDEO;
		} else if (!suffix.isEmpty()) {
			return suffix;
		}
		return "unknown";
	}

	/** 带版本的存储文件名：a.doc 的 1.0 版本为 a_v1.0.doc */
	public static String getFileNameOfVersion(String fileName, String fileVersion) {
		if (UtilString.isEmpty(fileVersion)) {
			return fileName;
		}
		// The version goes before the last dot: a.b.txt with 2.0 gives a.b_v2.0.txt, and readme
		// gives readme_v2.0.
		int dot = fileName.lastIndexOf(".");
		return dot < 0 ? fileName + "_v" + fileVersion : fileName.substring(0, dot) + "_v" + fileVersion + fileName.substring(dot);
	}

	/** 知识下同名文件的下一版本：最大版本加 1.0，没有时为 1.0 */
	public static String getNextFileVersion(String cardId, String fileName) {
		double max = 0;
		Iterator<FileModel> iterator = FileCache.getCache().iterator();
		while (iterator.hasNext()) {
			FileModel fileModel = iterator.next();
			// A non-numeric version makes Double.parseDouble throw out of this method.
			if (cardId.equals(fileModel.getCardId()) && fileName.equals(fileModel.getFileName()) && UtilString.isNotEmpty(fileModel.getFileVer())) {
				max = Math.max(max, Double.parseDouble(fileModel.getFileVer()));
			}
		}
		// The fraction is dropped before adding one: versions 1.0 and 2.5 give 3.0, and no match
		// gives 1.0.
		return String.valueOf(Math.floor(max) + 1.0);
	}

	/** 发布时间的别名（刚刚、n分钟前……） */
	public static String getAliasDate(Timestamp time) {
		return UtilDate.getAliasDate(time);
	}

	/** html 正文的纯文本 */
	public static String getPlainText(String html) {
		if (html == null) {
			return "";
		}
		// Script and style blocks are removed first with their content, which the tag pattern
		// alone would leave as text. &amp; is decoded last so that &amp;lt; ends as &lt;, not <.
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/** 去掉空白（空格、制表、换行） */
	public static String replaceText(String text) {
		// The full-width space U+3000 is listed because Java's \s matches only ASCII whitespace by
		// default.
		return text == null ? "" : text.replaceAll("[\\s\\u3000]+", "");
	}

	/** 文本的 UTF-8 摘要（MD5，十六进制），作文件名用 */
	public static String toDigestUTF8(String text) {
		try {
			// MD5 gives 16 bytes, written as 32 lowercase hex digits; a null text throws
			// NullPointerException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 流程表单加载后：页面宏中放入会话和应用 id */
	public static void commonFormAfterLoad(ProcessExecutionContext pec) {
		// Nothing is written when the context has no $TAGS map.
		Map<String, Object> macroLibraries = pec.getParameterOfMap("$TAGS");
		if (macroLibraries != null) {
			macroLibraries.put("sid", pec.getUserContext().getSessionId());
			macroLibraries.put("appId", KMSConstant.APP_ID);
		}
	}

	/** 流程表单加载后：知识的名称和浏览地址（表单记录有 CARDID 时） */
	public static void browseFormAfterLoad(ProcessExecutionContext pec) {
		Map<String, Object> macroLibraries = pec.getParameterOfMap("$TAGS");
		BO bo = (BO) pec.getParameter("$BODATA");
		// Without a tag map, a BO or a CARDID, the page is left as it is.
		if (macroLibraries == null || bo == null || UtilString.isEmpty(bo.getString("CARDID"))) {
			return;
		}
		CardModel cardModel = com.evvalio.apps.kms.cache.CardCache.getCache().get(bo.getString("CARDID"));
		// A card missing from CardCache still gets a browse URL, with a not-found message as its
		// name.
		macroLibraries.put("cardName", cardModel == null ? "知识不存在" : cardModel.getCardName());
		macroLibraries.put("cardBrowseURL", "./w?sid=" + pec.getUserContext().getSessionId() + "&cmd=com.evvalio.apps.kms_knwl_center_browse_card_page&cardId=" + bo.getString("CARDID"));
	}
}
