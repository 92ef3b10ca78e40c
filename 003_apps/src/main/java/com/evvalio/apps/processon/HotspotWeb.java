/*
 * Renders a knowledge-map diagram as HTML and records which diagram shapes point to a knowledge
 * dimension, a knowledge card or a link. Each page method resolves the dimension's hotspot
 * definition, loads the matching diagram file from the document store and parses it with
 * PosReader. It then writes the embedded PNG to a temporary store so it can serve as a div
 * background, and appends one absolutely positioned div per shape over it. The viewing path
 * applies enable and permission checks, while the binding path makes shapes clickable to open a
 * binding dialog. The bind and delete methods pass the dialog's choices to HotspotService and
 * reply with a ResponseObject string.
 */
package com.evvalio.apps.processon;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.dao.HotspotDefDao;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.HotspotDefModel;
import com.evvalio.apps.kms.model.HotspotModel;
import com.evvalio.apps.kms.service.HotspotService;
import com.evvalio.apps.processon.posreader.PosReader;
import com.evvalio.apps.processon.posreader.model.Document;
import com.evvalio.apps.processon.posreader.model.diagram.DiagramImage;
import com.evvalio.apps.processon.posreader.model.diagram.Shape;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jpack.util.BASE64Decoder;

/**
 * Action handler tied to the current user's context; it declares no fields, so each call rebuilds
 * its output from caches, the DAO and the stored diagram file.
 */
public class HotspotWeb extends ActionWeb
{
	public HotspotWeb(UserContext me)
	{
		// getContext() later returns this context for language, session id, user id and permission
		// checks.
		super(me);
	}

	public HotspotWeb(UserContext me, String willBindedDimenionId)
	{
		super(me);
	}

	/*入口*/
	public String getHotspot(String dimensionId)
	{
		// The viewer page starts from the cached dimension; a missing cache entry only fails at
		// the definition lookup inside the try, where the generic catch turns the
		// NullPointerException into the format error message.
		DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(dimensionId);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("IMG", "");
		try
		{
			HotspotDefDao hotspotDefDao = new HotspotDefDao();
			// A missing definition record leaves hotspotDefModel null, so the next line fails and
			// also ends in the generic message.
			HotspotDefModel hotspotDefModel = (HotspotDefModel) hotspotDefDao.queryById(dimensionModel.getHotspotDefId());
			DCPluginProfile servlet = SDK.getDCAPI().getDCProfile("com.evvalio.apps.kms", "hotspot");
			// The definition's hotspot name is used as the file name inside the kms hotspot
			// repository's group and file folders.
			DCContext dc = new DCContext(getContext(), servlet, "com.evvalio.apps.kms", "grouphotspot", "filehotspot", hotspotDefModel.getHotspotName());
			UtilFile posFile = new UtilFile(dc.getFilePath());
			if (!posFile.exists())
			{
				throw new AWSException(I18nRes.findValue(getContext().getLanguage(),"知识地图文件[") + hotspotDefModel.getHotspotName() + I18nRes.findValue(getContext().getLanguage(),"]不存在"));
			}
			PosReader reader = new PosReader();
			// The file is read as UTF-8 text and parsed into a Document, whose diagram image and
			// shape map drive getDiv.
			Document doc = reader.read(posFile.readStr(StandardCharsets.UTF_8.name()));
			macroLibraries.put("IMG", getDiv(doc, hotspotDefModel.getHotspotName()));
		}
		catch (AWSException e)
		{
			// Rethrown unchanged so the localized missing-file message, or getImgURL's own
			// message, reaches the caller instead of being replaced by the generic one below.
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any other failure is only printed and then reported with one generic message, so the
			// original cause appears only in the log.
			throw new AWSException("知识地图生成中出现错误，请确认文件格式和版本是否正确");
		}
		// Reached only after the IMG markup was built, because every failure path above throws.
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("uid", getContext().getUID());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.hotspot_home.htm", macroLibraries);
	}

	/*绑定界面*/
	public String getBindHotspot(String dimensionId)
	{
		// The binding page follows the same loading steps as getHotspot, but renders shapes
		// through getBindingDiv and also gives the template the definition id and dimension id
		// that the bind methods take as parameters.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("IMG", "");
		try
		{
			// Unlike getHotspot, this cache lookup sits inside the try, so a failure here also
			// ends in the generic message.
			DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(dimensionId);
			macroLibraries.put("hotspotDefId", dimensionModel.getHotspotDefId());
			HotspotDefDao hotspotDefDao = new HotspotDefDao();
			HotspotDefModel hotspotDefModel = (HotspotDefModel) hotspotDefDao.queryById(dimensionModel.getHotspotDefId());
			DCPluginProfile servlet = SDK.getDCAPI().getDCProfile("com.evvalio.apps.kms", "hotspot");
			DCContext dc = new DCContext(getContext(), servlet, "com.evvalio.apps.kms", "grouphotspot", "filehotspot", hotspotDefModel.getHotspotName());
			UtilFile posFile = new UtilFile(dc.getFilePath());
			if (!posFile.exists())
			{
				throw new AWSException(I18nRes.findValue(getContext().getLanguage(),"知识地图文件[") + hotspotDefModel.getHotspotName() + I18nRes.findValue(getContext().getLanguage(),"]不存在"));
			}
			PosReader reader = new PosReader();
			Document doc = reader.read(posFile.readStr(StandardCharsets.UTF_8.name()));
			macroLibraries.put("IMG", getBindingDiv(doc, hotspotDefModel.getHotspotName()));
		}
		catch (AWSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new AWSException("知识地图生成中出现错误，请确认文件格式和版本是否正确");
		}
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("dimensionId", dimensionId);
		// The dimension is looked up in the cache a second time, because the first variable is
		// scoped to the try block.
		macroLibraries.put("dimensionName", ((DimensionModel) DimensionCache.getCache().get(dimensionId)).getDimensionName());
		macroLibraries.put("sid", getSIDFlag());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.hotspot_binding.htm", macroLibraries);

	}

	/**
	 * Builds a container div sized to the diagram image with the PNG as background, then one
	 * overlay div per shape in the map's key order.
	 */
	private String getDiv(Document doc, String schemaFile)
	{
		DiagramImage img = doc.getDiagram().getImage();
		StringBuilder sb = new StringBuilder();
		// The background is shifted by -9px and -8px, while the shape offsets below are measured
		// from the image's own x and y.
		sb.append("<div style='background-position: -9px -8px;width:" + img.getWidth() + "px;height:" + img.getHeight() + "px;background-image:url(" + getImgURL(schemaFile, img.getPngdata()) + ")'>");
		Map<String, Shape> shapes = doc.getShapes();
		Iterator<String> shapeIdIterator = shapes.keySet().iterator();
		// Computed once per page so the knowledge-manager check is not repeated for every shape.
		boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID()) ? true : false;
		while (shapeIdIterator.hasNext())
		{
			String shapeId = shapeIdIterator.next();
			Shape shape = shapes.get(shapeId);
			// Each shape is handled independently; a failure is caught inside getShapeHotspot, so
			// the remaining shapes are still rendered.
			getShapeHotspot(sb, shape, img, shapeId, isKnwlMgr);
		}
		sb.append("</div>");
		return sb.toString();
	}

	private String getBindingDiv(Document doc, String schemaFile)
	{
		// Same container as getDiv, but each shape goes through getBindingShapeHotspot, which
		// performs no user permission checks.
		DiagramImage img = doc.getDiagram().getImage();
		StringBuilder sb = new StringBuilder();
		sb.append("<div style='background-position: -9px -8px;width:" + img.getWidth() + "px;height:" + img.getHeight() + "px;background-image:url(" + getImgURL(schemaFile, img.getPngdata()) + ")'>");
		Map<String, Shape> shapes = doc.getShapes();
		Iterator<String> shapeIdIterator = shapes.keySet().iterator();
		while (shapeIdIterator.hasNext())
		{
			String shapeId = shapeIdIterator.next();
			Shape shape = shapes.get(shapeId);
			getBindingShapeHotspot(sb, shape, img, shapeId);
		}
		sb.append("</div>");
		return sb.toString();
	}

	public String getImgURL(String schemaFile, String pngdata)
	{
		// The image is written directly under dc.path using the kms app, the tmp repository, the
		// grouppos group and the filepng folder, the same names passed to the DC context built
		// below.
		String targetDir = AWSServerConf.getProperty("dc.path") + File.separator + "com.evvalio.apps.kms" + File.separator + "tmp/grouppos/filepng/";
		// The PNG name replaces the schema file's last extension, so 'map.v2.pos' becomes
		// 'map.v2.png'; a name with no dot makes lastIndexOf return -1 and substring throw, and
		// because this happens before the try it is not wrapped here.
		String pngName = schemaFile.substring(0, schemaFile.lastIndexOf('.')) + ".png";
		String targetFilePath = targetDir + pngName;
		try
		{
			// Every call for the same schema name writes to the same path, so all viewers of a map
			// share one image file.
			UtilFile targetFile = new UtilFile(targetFilePath);
			if (!targetFile.getParentFile().exists())
			{
				targetFile.getParentFile().mkdirs();
			}
			// pngdata is the Base64 image carried inside the diagram file, and it is decoded to
			// raw bytes before writing.
			targetFile.write(new BASE64Decoder().decodeBuffer(pngdata), false);
			DCPluginProfile dcPluginProfile = SDK.getDCAPI().getDCProfile("com.evvalio.apps.kms", "tmp");
			DCContext dcContext = new DCContext(super.getContext(), dcPluginProfile, "com.evvalio.apps.kms", "grouppos", "filepng", pngName);
			return dcContext.getDownloadURL();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any I/O or decoding failure becomes an AWSException that carries the underlying
			// message, and getHotspot passes it on unchanged.
			throw new AWSException("获取知识地图失败:" + e.getMessage());
		}
	}

	private void getShapeHotspot(StringBuilder sb, Shape shape, DiagramImage img, String shapeId, boolean isKnwlMgr)
	{
		// Chooses the viewer overlay for one shape: bind type 1 is a dimension, 0 is a link and 2
		// is a card, and any other type appends nothing. Unbound shapes, missing or disabled
		// dimensions, missing cards and denied access all get the transparent no-permission div,
		// whose title carries the reason.
		try
		{
			HotspotService hotspotService = new HotspotService();
			// A null result means no hotspot record exists for this shape id.
			HotspotModel hotspotModel = hotspotService.getHotspotByShapeId(shapeId);
			String tips = "";
			if (hotspotModel == null)
			{
				tips = "未绑定资源";
				getNoPermShapeDiv(sb, shape, img, tips);
			}
			else if (hotspotModel.getBindType() == 1)
			{

				DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(hotspotModel.getDimensionId());
				if (dimensionModel == null)
				{
					tips = "未绑定资源";
					getNoPermShapeDiv(sb, shape, img, tips);
				}
				else
				{
					if (dimensionModel.getIsEnabled() == KMSConstant.UNABLED)
					{
						tips = "当前知识地图绑定的知识分类被禁用";
						getNoPermShapeDiv(sb, shape, img, tips);
					}
					else
					{
						// Knowledge managers skip the dimension access check; every other user is
						// checked against the dimension id.
						boolean canAccessDimension = isKnwlMgr ? true : KMSUtil.canAccessDimension(dimensionModel.getId(), getContext().getUID());
						if (canAccessDimension)
						{
							// tips is still empty on this branch, so the pop-up content is blank.
							getShapeDiv(sb, shape, img, shapeId, tips, dimensionModel);
						}
						else
						{
							tips = "您无权访问当前知识分类";
							getNoPermShapeDiv(sb, shape, img, tips);
						}
					}
				}
			}
			else if (hotspotModel.getBindType() == 0)
			{
				getLinkDiv(sb, shape, img, shapeId, tips, hotspotModel);
			}
			else if (hotspotModel.getBindType() == 2)
			{
				// For cards, the hotspot's dimension id field holds the card id, which is the
				// CardCache key.
				CardModel cardModel = (CardModel) CardCache.getCache().get(hotspotModel.getDimensionId());
				if (cardModel == null)
				{
					tips = "未绑定资源";
					getNoPermShapeDiv(sb, shape, img, tips);
				}
				else
				{
					// The manager flag is passed through so canAccessKnwl applies it itself.
					boolean canAccessKnwl = KMSUtil.canAccessKnwl(cardModel.getId(), getContext().getUID(), isKnwlMgr);
					if (canAccessKnwl)
					{
						getCardShapeDiv(sb, shape, img, shapeId, tips, cardModel);
					}
					else
					{
						tips = "您无权访问当前知识";
						getNoPermShapeDiv(sb, shape, img, tips);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed so one faulty shape does not stop the page; each div
			// string is fully built before append, so a failed shape adds no partial markup.
			e.printStackTrace();
		}

	}

	public String getAsyncBindingShapeHotspot(String dimensionId, String shapeId)
	{
		try
		{
			// Reloads the diagram and returns one shape's binding overlay as the message of an OK
			// response, so a single shape can be redrawn without rebuilding the map. A shapeId not
			// in the diagram yields a null shape, and the NullPointerException it causes is
			// swallowed in getBindingShapeHotspot, so the response is still OK with an empty
			// message.
			DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(dimensionId);
			HotspotDefDao hotspotDefDao = new HotspotDefDao();
			HotspotDefModel hotspotDefModel = (HotspotDefModel) hotspotDefDao.queryById(dimensionModel.getHotspotDefId());
			DCPluginProfile servlet = SDK.getDCAPI().getDCProfile("com.evvalio.apps.kms", "hotspot");
			DCContext dc = new DCContext(getContext(), servlet, "com.evvalio.apps.kms", "grouphotspot", "filehotspot", hotspotDefModel.getHotspotName());
			UtilFile posFile = new UtilFile(dc.getFilePath());
			if (!posFile.exists())
			{
				throw new AWSException(I18nRes.findValue(getContext().getLanguage(),"知识地图文件[") + hotspotDefModel.getHotspotName() + I18nRes.findValue(getContext().getLanguage(),"]不存在"));
			}
			PosReader reader = new PosReader();
			Document doc = reader.read(posFile.readStr(StandardCharsets.UTF_8.name()));

			DiagramImage img = doc.getDiagram().getImage();
			StringBuilder sb = new StringBuilder();
			Map<String, Shape> shapes = doc.getShapes();
			Shape shape = shapes.get(shapeId);
			getBindingShapeHotspot(sb, shape, img, shapeId);
			return ResponseObject.newOkResponse().msg(sb.toString()).toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Failures while loading or parsing the file come back as an error response with the
			// exception message instead of being thrown.
			return ResponseObject.newErrResponse().msg(e.getMessage()).toString();
		}

	}

	private void getBindingShapeHotspot(StringBuilder sb, Shape shape, DiagramImage img, String shapeId)
	{
		try
		{
			// Binding-view counterpart of getShapeHotspot: it checks only that the bound dimension
			// or card still exists, never whether it is enabled or whether the user may access it.
			HotspotService hotspotService = new HotspotService();
			HotspotModel hotspotModel = hotspotService.getHotspotByShapeId(shapeId);
			String tips = "";
			if (hotspotModel == null)
			{
				tips = "未绑定资源";
				getBindingNoPermShapeDiv(sb, shape, img, shapeId, tips);
			}
			else if (hotspotModel.getBindType() == 1)
			{
				DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(hotspotModel.getDimensionId());
				if (dimensionModel == null)
				{
					tips = "未绑定资源";
					getBindingNoPermShapeDiv(sb, shape, img, shapeId, tips);
				}
				else
				{
					// The hotspot model is passed so the div can carry the hotspot id, which
					// deleteHotspot takes.
					getBindingShapeDiv(sb, shape, img, shapeId, tips, dimensionModel, hotspotModel);
				}
			}
			else if (hotspotModel.getBindType() == 0)
			{
				getBindingLinkDiv(sb, shape, img, shapeId, tips, hotspotModel);
			}
			else if (hotspotModel.getBindType() == 2)
			{
				CardModel cardModel = (CardModel) CardCache.getCache().get(hotspotModel.getDimensionId());
				if (cardModel == null)
				{
					tips = "未绑定资源";
					getBindingNoPermShapeDiv(sb, shape, img, shapeId, tips);
				}
				else
				{
					getBindingCardShapeDiv(sb, shape, img, shapeId, tips, cardModel, hotspotModel);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void getNoPermShapeDiv(StringBuilder sb, Shape shape, DiagramImage img, String tips)
	{
		// The absolute position is the shape's offset from the image origin, so shape x 250 with
		// image x 10 gives left:240px, and the box uses the shape's w and h. A fully transparent
		// image fills the box, so only the title tip shows on hover, and there is no click
		// handler.
		sb.append("<div title=\"" + tips + "\" style=\"z-index:" + shape.getProps().getZindex() + ";position :\tabsolute;left:" + (shape.getProps().getX() - img.getX()) + "px;top:"
				+ (shape.getProps().getY() - img.getY()) + "px;width:" + shape.getProps().getW() + "px;height:" + shape.getProps().getH() + "px;\">"
				+ "<img src=\"../apps/com.evvalio.apps.kms/img/alpha.png\" style=\"width:" + shape.getProps().getW() + "px;height:" + shape.getProps().getH() + "px;"
				+ " filter:Alpha(opacity=0); moz-opacity:0; opacity:0;\"/></div>");
	}

	private void getShapeDiv(StringBuilder sb, Shape shape, DiagramImage img, String shapeId, String tips, DimensionModel model)
	{
		// The pop-up JSON is escaped as a whole because names may contain quotes that would end
		// the single-quoted attribute.
		JSONObject popJO = new JSONObject();
		popJO.put("title", model.getDimensionName());
		popJO.put("content", tips);
		sb.append("<div popContent='" + escapeAttr(popJO.toString()) + "' dimensionId=" + model.getId() + " showtype=\"" + model.getShowType() + "\" onclick=\"showCardByDimensionPath(this)\" "
				+ "tagId='" + escapeAttr(shapeId) + "' style=\"cursor :pointer;z-index:" + shape.getProps().getZindex() + ";position :absolute;left:" + (shape.getProps().getX() - img.getX()) + "px;top:"
				+ (shape.getProps().getY() - img.getY()) + "px;width:" + shape.getProps().getW() + "px;height:" + shape.getProps().getH() + "px;\"></div>");
	}

	private void getCardShapeDiv(StringBuilder sb, Shape shape, DiagramImage img, String shapeId, String tips, CardModel model)
	{
		// Same layout as getShapeDiv, but the element carries cardId and a fixed showtype of 2
		// instead of the dimension's own show type.
		JSONObject popJO = new JSONObject();
		popJO.put("title", model.getCardName());
		popJO.put("content", tips);
		sb.append("<div popContent='" + escapeAttr(popJO.toString()) + "' cardId=" + model.getId() + " showtype=\"2\" onclick=\"showCardByDimensionPath(this)\" "
				+ "tagId='" + escapeAttr(shapeId) + "' style=\"cursor :pointer;z-index:" + shape.getProps().getZindex() + ";position :absolute;left:" + (shape.getProps().getX() - img.getX()) + "px;top:"
				+ (shape.getProps().getY() - img.getY()) + "px;width:" + shape.getProps().getW() + "px;height:" + shape.getProps().getH() + "px;\"></div>");
	}

	private void getBindingNoPermShapeDiv(StringBuilder sb, Shape shape, DiagramImage img, String shapeId, String tips)
	{
		// Unlike the viewer's no-permission div, this one is clickable, carries the shape id and
		// title for the bind dialog, and uses a half-opaque image so unbound shapes stand out on
		// the map.
		sb.append("<div onclick='bindDimensionDialog(this)' title=\"" + escapeAttr(tips) + "\" shapeName='" + escapeAttr(shape.getTitle()) + "' shapeId='" + escapeAttr(shapeId) + "' style=\"cursor :pointer;z-index:"
				+ shape.getProps().getZindex() + ";position :\tabsolute;left:" + (shape.getProps().getX() - img.getX()) + "px;top:" + (shape.getProps().getY() - img.getY())
				+ "px;width:" + shape.getProps().getW() + "px;height:" + shape.getProps().getH() + "px;\">"
				+ "<img src=\"../apps/com.evvalio.apps.kms/img/alpha.png\" style=\"width:" + shape.getProps().getW() + "px;height:" + shape.getProps().getH() + "px;"
				+ " filter:Alpha(opacity=50); moz-opacity:0.5; opacity:0.5;\"/></div>");
	}

	private void getBindingShapeDiv(StringBuilder sb, Shape shape, DiagramImage img, String shapeId, String tips, DimensionModel model, HotspotModel hotspotModel)
	{
		JSONObject popJO = new JSONObject();
		// The title gets a dimension prefix so the binder can tell dimension bindings from card
		// ones.
		popJO.put("title", "维度：" + model.getDimensionName());
		popJO.put("content", tips);
		sb.append("<div popContent='" + escapeAttr(popJO.toString()) + "' hotspotId='" + escapeAttr(hotspotModel.getId()) + "'  shapeName='" + escapeAttr(shape.getTitle()) + "' shapeId='" + escapeAttr(shapeId) + "' dimensionId="
				+ (model == null ? "null" : model.getId()) + " onclick=\"bindDimensionDialog(this)\" " + "tagId='" + escapeAttr(shapeId) + "' style=\"color:red;cursor :pointer;z-index:"
				+ shape.getProps().getZindex() + ";position :absolute;left:" + (shape.getProps().getX() - img.getX()) + "px;top:" + (shape.getProps().getY() - img.getY()) + "px;width:"
				+ shape.getProps().getW() + "px;height:" + shape.getProps().getH() + "px;\"></div>");
	}

	private void getBindingCardShapeDiv(StringBuilder sb, Shape shape, DiagramImage img, String shapeId, String tips, CardModel model, HotspotModel hotspotModel)
	{
		JSONObject popJO = new JSONObject();
		// Card counterpart of getBindingShapeDiv: the title gets a knowledge prefix, and the
		// element carries cardId instead of dimensionId.
		popJO.put("title", "知识：" + model.getCardName());
		popJO.put("content", tips);
		sb.append("<div popContent='" + escapeAttr(popJO.toString()) + "' hotspotId='" + escapeAttr(hotspotModel.getId()) + "'  shapeName='" + escapeAttr(shape.getTitle()) + "' shapeId='" + escapeAttr(shapeId) + "' cardId="
				+ (model == null ? "null" : model.getId()) + " onclick=\"bindDimensionDialog(this)\" " + "tagId='" + escapeAttr(shapeId) + "' style=\"color:red;cursor :pointer;z-index:"
				+ shape.getProps().getZindex() + ";position :absolute;left:" + (shape.getProps().getX() - img.getX()) + "px;top:" + (shape.getProps().getY() - img.getY()) + "px;width:"
				+ shape.getProps().getW() + "px;height:" + shape.getProps().getH() + "px;\"></div>");
	}

	private void getBindingLinkDiv(StringBuilder sb, Shape shape, DiagramImage img, String shapeId, String tips, HotspotModel hotspotModel)
	{
		JSONObject popJO = new JSONObject();
		popJO.put("title", hotspotModel.getLinkURL());
		popJO.put("content", tips);
		// Both start empty, so an UnsupportedEncodingException would leave blank attributes; UTF-8
		// is a standard Java charset, so that exception is not thrown for it.
		String linkURL = "";
		String target = "";
		try
		{
			// The link and target are URL-encoded for the attributes, and bindHotspotLinkURL
			// applies the matching UTF-8 decode; the pop-up title shows the stored link unencoded.
			linkURL = URLEncoder.encode(hotspotModel.getLinkURL(), StandardCharsets.UTF_8.name());
			target = URLEncoder.encode(hotspotModel.getTarget(), StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		sb.append("<div popContent='" + escapeAttr(popJO.toString()) + "' linkURL='" + escapeAttr(linkURL) + "' target='" + escapeAttr(target) + "' hotspotId='" + escapeAttr(hotspotModel.getId()) + "'  shapeName='" + escapeAttr(shape.getTitle())
				+ "' shapeId='" + escapeAttr(shapeId) + "'" + " onclick=\"bindDimensionDialog(this)\" tagId='" + escapeAttr(shapeId) + "' style=\"color:red;cursor :pointer;z-index:" + shape.getProps().getZindex()
				+ ";position :absolute;left:" + (shape.getProps().getX() - img.getX()) + "px;top:" + (shape.getProps().getY() - img.getY()) + "px;width:" + shape.getProps().getW()
				+ "px;height:" + shape.getProps().getH() + "px;\"></div>");
	}

	private void getLinkDiv(StringBuilder sb, Shape shape, DiagramImage img, String shapeId, String tips, HotspotModel hotspotModel)
	{
		String linkURL = hotspotModel.getLinkURL();
		String target = "";
		try
		{
			// 执行表达式解析
			linkURL = SDK.getRuleAPI().executeAtScript(linkURL, getContext());
			// The expressions have been evaluated for the current user, so viewers may get
			// different URLs while the binding view shows the stored text; a runtime exception
			// from the rule engine is not caught here and drops the shape in getShapeHotspot.
			linkURL = URLEncoder.encode(linkURL, StandardCharsets.UTF_8.name());
			target = URLEncoder.encode(hotspotModel.getTarget(), StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// The viewer link div has no pop-up content and uses the same showCardByDimensionPath
		// handler as the dimension and card divs.
		sb.append("<div  linkURL='" + escapeAttr(linkURL) + "' target='" + escapeAttr(target) + "' hotspotId='" + escapeAttr(hotspotModel.getId()) + "'  shapeName='" + escapeAttr(shape.getTitle()) + "' shapeId='" + escapeAttr(shapeId) + "'"
				+ " onclick=\"showCardByDimensionPath(this)\" tagId='" + escapeAttr(shapeId) + "' style=\"color:red;cursor :pointer;z-index:" + shape.getProps().getZindex() + ";position :absolute;left:"
				+ (shape.getProps().getX() - img.getX()) + "px;top:" + (shape.getProps().getY() - img.getY()) + "px;width:" + shape.getProps().getW() + "px;height:" + shape.getProps().getH()
				+ "px;\"></div>");
	}

	private static String escapeAttr(Object value)
	{
		// String.valueOf turns null into the text null. Each of the five characters that can open
		// or close a tag or attribute is replaced by its entity, so the result fits in either
		// quote style; for example a<b'c becomes a&lt;b&#39;c.
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public String bindHotspot(String dimensionId, String shapeId, String hotspotDefId)
	{
		ResponseObject responseObject = null;
		// Delegates the dimension binding to HotspotService and turns its boolean into an OK or
		// error response string, with no extra validation here.
		HotspotService hotspotService = new HotspotService();
		boolean result = hotspotService.bindHotspot(dimensionId, shapeId, hotspotDefId);
		if (result)
		{
			responseObject = ResponseObject.newOkResponse().msg("绑定成功");
		}
		else
		{
			responseObject = ResponseObject.newErrResponse("绑定失败，请联系管理员");
		}
		return responseObject.toString();
	}

	public String bindHotspotCard(String cardId, String shapeId, String hotspotDefId)
	{
		ResponseObject responseObject = null;
		// Same flow as bindHotspot, but it binds a card id to the shape.
		HotspotService hotspotService = new HotspotService();
		boolean result = hotspotService.bindHotspotCard(cardId, shapeId, hotspotDefId);
		if (result)
		{
			responseObject = ResponseObject.newOkResponse().msg("绑定成功");
		}
		else
		{
			responseObject = ResponseObject.newErrResponse("绑定失败，请联系管理员");
		}
		return responseObject.toString();
	}

	public String bindHotspotLinkURL(String linkURL, String target, String shapeId, String hotspotDefId)
	{
		try
		{
			// The values are decoded with the same UTF-8 charset that getBindingLinkDiv uses to
			// encode them; URLDecoder also turns '+' back into a space.
			linkURL = URLDecoder.decode(linkURL,StandardCharsets.UTF_8.name());
			target = URLDecoder.decode(target,StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		ResponseObject responseObject = null;
		HotspotService hotspotService = new HotspotService();
		// The decoded link and target are passed to the service as they are.
		boolean result = hotspotService.bindHotspotLinkURL(linkURL, target, shapeId, hotspotDefId);
		if (result)
		{
			responseObject = ResponseObject.newOkResponse().msg("绑定成功");
		}
		else
		{
			responseObject = ResponseObject.newErrResponse("绑定失败，请联系管理员");
		}
		return responseObject.toString();
	}

	public String deleteHotspot(String hotspotId)
	{
		// Removes a binding by the hotspot id that the binding divs carry, and reports the outcome
		// with the delete success or failure message.
		HotspotService hotspotService = new HotspotService();
		boolean result = hotspotService.deleteHotspot(hotspotId);
		if (result)
		{
			return ResponseObject.newOkResponse().msg("删除绑定成功").toString();
		}
		else
		{
			return ResponseObject.newErrResponse().msg("删除绑定失败").toString();
		}
	}
}
