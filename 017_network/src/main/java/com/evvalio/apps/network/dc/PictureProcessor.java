/*
 * Handles avatar picture uploads and downloads for a document-store repository, and offers static
 * lookups for picture locations. On upload, uploadReady checks the extension and writes the stream
 * to a file named logo_big plus the original suffix. It then rejects images under 120 pixels on
 * either side and rotates the stored file according to its EXIF orientation, reporting the name,
 * id, URL and final size through the context's message. uploadSuccess then stamps the cached user
 * with a file's modification time. The static helpers build a DCContext from app, repository,
 * group and file values, and return null or a fallback when the file, folder or name is absent.
 */
package com.evvalio.apps.network.dc;

import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCStoreUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.i18n.I18nRes;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理图片上传处理类
 * 
 */
public final class PictureProcessor extends AbstFileProcessor  implements FileProcessorListener{
	private static final Logger LOGGER = LoggerFactory.getLogger(PictureProcessor.class);
	//图片文件后缀
	private static final String[] images = { "png", "jpg", "jpeg","gif"};
	//临时文件后缀
	private static final String tempSuffix = "_big";

	/**
	 * 判断是否是图片
	 * @param fn  文件名称
	 * @return boolean true图片文件，false 非图片文件
	 */
	public static boolean isPhotoFile(String fn) {
		// A name with no dot has no suffix and is rejected; a null name throws
		// NullPointerException here.
		if (fn.indexOf(".") == -1) {
			return false;
		}
		// Lowercasing makes the match case-insensitive, so "Face.JPG" matches the "jpg" entry, and
		// prepending the dot means a name such as "a.pngx" does not match.
		fn = fn.toLowerCase();
		for (String image : images) {
			image = image.toLowerCase();
			if (fn.endsWith("." + image)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取照片的后缀名
	 */
	public static String getPhotoFileSuffix(String fn) {
		// Returns the suffix with its dot, from the last dot on, so "a.b.PNG" gives ".PNG" with
		// its case kept; a name without a dot makes substring(-1) throw, which uploadReady avoids
		// by calling isPhotoFile first.
		return fn.substring(fn.lastIndexOf("."));
	}
	
	@Override
	public boolean uploadReady(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");//上传文件信息
		DCContext dc = null;
		String uuid = UUIDGener.getUUID();
		// A file value of "-" sends the upload to a second context with a fresh UUID, whose
		// folder, file and stream URL replace the original ones below.
		if ("-".equals(context.getFileValue())) {
			dc = new DCContext(context.getSession(), context.getDCProfile(), context.getAppId(), context.getGroupValue(), uuid, context.getFileName());
		}
		String fileName = context.getFileName();
		// The original name is kept for display before the stored name is replaced.
		context.setFileNameShow(fileName);
		
		if (!isPhotoFile(fileName)) {
			context.setDCMessage("error", I18nRes.findValue("_platform.runtime", "不支持的头像图片类型"));
			return false;
		}
		String filePrefix = "logo";
		
		// Each target folder holds one fixed stored name, e.g. "Me.JPG" becomes "logo_big.JPG", so
		// a later upload to the same folder overwrites the earlier file.
		context.setFileName(filePrefix + tempSuffix  + getPhotoFileSuffix(fileName));
		InputStream data = (InputStream) param.get("data");
		DataOutputStream os = null;
		File tempImage = new File(context.getPath() + context.getFileName());
		String	url	= context.getStremURL();
		if (dc != null) {

			// The folder is created on demand so the FileOutputStream below can open the file.
			File folder = new File(dc.getPath());
			if (!folder.exists()) {
				folder.mkdirs();
			}
			dc.setFileName(filePrefix + tempSuffix  + getPhotoFileSuffix(fileName));
			tempImage = new File(dc.getPath() + dc.getFileName());
			url	=  dc.getStremURL();
		} else {
			File folder = new File(context.getPath());
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}
		try {
			// The stream is copied to disk first because ImageIO and the metadata reader below
			// both read from the file.
			os = new DataOutputStream(new FileOutputStream(tempImage));
			UtilIO.copy(data, os);
			os.close();
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			context.setDCMessage("error", e.getMessage());
			return false;
		} finally {
			// The stream may already be closed by the try block; failures while closing again are
			// ignored.
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (Exception e) {
				}
			}
		}
		int width = 0;
		int height = 0;
		try {
			BufferedImage bi = ImageIO.read(tempImage);
			// ImageIO returns null when no installed reader accepts the data, such as a renamed
			// non-image file.
			if(bi==null){
				context.setDCMessage("error", I18nRes.findValue("_platform.runtime", "读取图像出错!"));
				return false;
			}
			width = bi.getWidth();
			height = bi.getHeight();
			
			// For example, a 150x100 image fails on its height, and its file is deleted before the
			// error is reported.
			if (width < 120 || height < 120) {
				tempImage.delete();
				context.setDCMessage("error", I18nRes.findValue("_platform.runtime", "头像图片宽和高不能小于120像素"));
				return false;
			}
			
			Metadata metadata = ImageMetadataReader.readMetadata(tempImage);
			Directory exif = null;

			// If several IFD0 directories carry an orientation tag, the last one found wins.
			for (Directory directory : metadata.getDirectoriesOfType(ExifIFD0Directory.class)) {
				if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
					exif = directory;
				}
			}
			if (exif != null) {
				int degree = 0;
				int orientation = 0;
				// An unreadable tag leaves orientation at 0, which falls to the default case and
				// means no rotation.
				try {
					orientation = exif.getInt(ExifIFD0Directory.TAG_ORIENTATION);//得到方向属性值
				} catch (MetadataException e) {
					LOGGER.error("异常信息", e);
				}
				// Maps the EXIF orientation to a clockwise rotation only: mirrored values 2 and 4
				// map to 0, and 5 and 7 map to 270 and 90, with no flip applied.
				switch (orientation) {
				case 1:
					degree = 0;
					break;
				case 2:
					degree = 0;
					break;
				case 3:
					degree = 180;
					break;
				case 4:
					degree = 0;
					break;
				case 5:
					degree = 270;
					break;
				case 6:
					degree = 90;
					break;
				case 7:
					degree = 90;
					break;
				case 8:
					degree = 270;
					break;
				default:
					degree = 0;
					break;
				}
				if (degree != 0) {
					// The transparency constants OPAQUE, BITMASK and TRANSLUCENT (1, 2, 3) equal
					// TYPE_INT_RGB, TYPE_INT_ARGB and TYPE_INT_ARGB_PRE, so this value serves as
					// the new image's type.
					int type = bi.getColorModel().getTransparency();
					// A half turn keeps the size, so turning about the centre needs no offset when
					// drawing.
					if (degree == 180) {
						BufferedImage img = new BufferedImage(width, height, type);
						Graphics2D graphics2d = img.createGraphics();
						graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						graphics2d.rotate(Math.toRadians(degree), width / 2, height / 2);
						graphics2d.drawImage(bi, 0, 0, null);
						graphics2d.dispose();
						// The rotated image is written in JPEG format over the same file, whatever
						// its suffix.
						ImageIO.write(img, "JPG", tempImage);
						img.flush();
					} else {
						if (degree == 90 || degree == 270) {
							// A quarter turn swaps the sides, so width and height now hold the
							// rotated size, and those are the values the success message reports.
							width = bi.getHeight();
							height = bi.getWidth();
							BufferedImage img = new BufferedImage(width, height, type);
							Graphics2D graphics2d = img.createGraphics();
							graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							graphics2d.rotate(Math.toRadians(degree), width / 2, height / 2);
							int x = 0;
							int y = 0;
							// The offset recentres the source for rotation about the new centre: a
							// 400x300 source gives width 300 and height 400, so x = -50 and y =
							// 50, and the drawn rectangle, turned about (150, 200), fills 0..300
							// by 0..400.
							if (width > height) {
								x = -(height - width) / 2;
								y = (height - width) / 2;
							} else {
								y = -(width - height) / 2;
								x = (width - height) / 2;
							}
							graphics2d.drawImage(bi, x, y, null);
							graphics2d.dispose();
							ImageIO.write(img, "JPG", tempImage);
							img.flush();
						}
					}
				}
			}
			
			
			bi.flush();
		} catch (IOException e) {
			LOGGER.error("异常信息", e);
			context.setDCMessage("error", I18nRes.findValue("_platform.runtime", "图片处理出错") + "：" + e.getMessage());
			return false;
		} catch (JpegProcessingException e1) {
			e1.printStackTrace();
			
		} catch (ImageProcessingException e1) {
			e1.printStackTrace();
			context.setDCMessage("error", I18nRes.findValue("_platform.runtime", "图片处理出错") + "：" + e1.getMessage());
			return false;
		}
		// The success message gives the client the context's stored name, the UUID generated
		// above, the chosen stream URL and the final pixel size.
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("fileName", context.getFileName());
		context.getDCMessage().addAttr("uuid", uuid);
		context.getDCMessage().addAttr("url", url);
		context.getDCMessage().addAttr("width", width);
		context.getDCMessage().addAttr("height", height);
		
		param.put("DCContext", context);
		return true;
	}
	
	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");//上传文件信息
		// 头像上传成功后再修改人员头像更新时间
		UserModel user = UserCache.getModel(context.getGroupValue());
		// The group value serves as the user key in the cache; with no cached user, nothing is
		// updated.
		if(user == null){
			return;
		}
		File dir = new File(context.getPath());
		if (dir != null && dir.exists()) {
			// Only the first name that File.list returns is used, and that order is unspecified,
			// so the timestamp comes from whichever file is listed first.
			String[] fileNames = dir.list();
			for (String fileName : fileNames) {
				File photoFile = new File(dir.getPath() + "/" + fileName);
				((UserModelImpl) user).setPhotoLastModified(photoFile.lastModified());
				break;
			}
		} 
	}
	
	@Override
	public InputStream downloadContent(Map<String, Object> param) throws Exception {
		DCContext context = (DCContext) param.get("DCContext");//下载的文件信息
		// Reading is delegated to the store utility, using the folder and name held by the
		// context.
		return DCStoreUtil.read(context);
	}
	@Override
	public void downloadComplete(Map<String, Object> param) {
		super.downloadComplete(param);
	}
	
	/**
	 * 获取图片地址，文件不存在时返回默认头像地址
	 */
	public static String getPictureUrl(UserContext me, String appId, String groupValue, String fileValue, String repositoryName, String fileName) {
		// The arguments are passed in the order repositoryName, groupValue, fileValue that this
		// overload declares, since the values land in the parameters by position.
		DCContext dc = getDCContext(me, appId,  repositoryName, groupValue, fileValue, fileName);
		// A missing file yields the built-in default avatar path, relative to the page.
		if (dc == null) {
			return "../commons/img/photo.png";
		}
		return dc.getDownloadURL();
	}
	
	public static String getTmpPictureUrl(UserContext me, String appId, String groupValue, String fileValue, String repositoryName, String fileName) {
		DCContext dc = getDCContext(me, appId,  repositoryName, groupValue, fileValue, fileName);
		// Unlike getPictureUrl, a missing file yields an empty string, which leaves the fallback
		// to the caller.
		if (dc == null) {
			return "";
		}
		return dc.getDownloadURL();
	}
	/**
	 * 获取图片文件的DCContext，文件不存在时返回null
	 */
	public static DCContext getDCContext(UserContext me,  String appId, String repositoryName, String groupValue, String fileValue, String fileName) {
		// The profile is looked up by app and repository, and existFile decides between returning
		// the context and null.
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(appId, repositoryName), appId,  groupValue, fileValue, fileName);
		if (!dc.existFile()) {
			return null;
		} else {
			return dc;
		}
	}

	/**
	 * 获取图片目录的DCContext，目录不存在时返回null
	 */
	public static DCContext getDCContext(UserContext me,  String appId, String repositoryName, String groupValue, String fileValue) {
		// This overload has no file name, so it checks only that the folder exists.
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(appId, repositoryName), appId,  groupValue, fileValue);
		File dir = new File(dc.getPath());
		if (dir != null && dir.exists()) {
			return dc;
		} else {
			return null;
		}
	}
	
	
	
	public static DCContext getTmpDCContext(UserContext me,  String appId, String groupValue, String fileValue, String repositoryName, String fileName) {
		// Although a file name is given, only the folder is checked, so the context is returned
		// even when the file itself is absent.
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(appId, repositoryName), appId,  groupValue, fileValue, fileName);
		File dir = new File(dc.getPath());
		if (dir != null && dir.exists()) {
			return dc;
		}
		return null;
	}
	
	
	/**
	 * 按文件名构造DCContext，文件名为空时返回null
	 */
	 public static DCContext getDCContextOutFile(UserContext me,  String appId, String groupValue, String fileValue, String repositoryName, String fileName) {
			
			// No existence check is made; only a null or empty name yields null.
			if (fileName != null && !"".equals(fileName)) {
				return new DCContext(me, DCProfileManager.getDCProfile(appId, repositoryName), appId,  groupValue, fileValue, fileName);
			}
			return null;
		}
	 
	 public static DCContext getTmpDCContextOutFile(UserContext me,  String appId, String groupValue, String fileValue, String repositoryName, String fileName) {
			
			// The same rule applies as in getDCContextOutFile, with the same argument order.
			if (fileName != null && !"".equals(fileName)) {
				return new DCContext(me, DCProfileManager.getDCProfile(appId, repositoryName), appId,  groupValue, fileValue, fileName);
			}
			return null;
		}
}
