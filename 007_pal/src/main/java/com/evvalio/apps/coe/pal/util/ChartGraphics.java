/*
 * Renders a diagram definition, whose "elements" object holds shapes and linkers, into PNG bytes.
 * draw first grows a bounding box over linker points, shape rectangles, data attribute labels and
 * overflowing text, then sets a page transform that shifts, scales and centres that box, and draws
 * the elements in props.zindex order. Linkers are stroked with end markers and a midpoint label;
 * drawShape moves and rotates the shared canvas into shape-local coordinates for the path, marker,
 * text, label and icon helpers, then restores it. Path coordinates and line widths are formulas
 * evaluated by a JavaScript engine, and wrapped text layouts are cached per instance.
 */
package com.evvalio.apps.coe.pal.util;

import com.evvalio.bpms.bpmn.modeler.util.draw.ChartImagePropertity;
import com.evvalio.bpms.bpmn.modeler.util.draw.LinkerPoint;
import com.evvalio.bpms.bpmn.modeler.util.pal.PalUtil;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * BPD生成png的工具类。
 * 根据流程图定义的json内容，以图形坐标集合加上一定的边际空间作为最终绘制的矩形边框，
 * 然后设置好缩放尺寸和比例之后，进行图形绘制和输出。
 */
public class ChartGraphics {

	/**
	 * Target image. In the non-empty case it is resultW + 40 pixels wide and resultH tall; the
	 * extra 40 columns pair with the 20 pixel shift applied to the canvas, leaving a 20 pixel
	 * margin on each side of the scaled drawing.
	 */
	private BufferedImage mainimage;
	/**
	 * Shared canvas that every draw helper writes to. draw creates it and applies the page
	 * transform first; drawShape then adds a per-shape translation and rotation that drawPath,
	 * drawMarkers, drawShapeText, drawDataAttributes and the icon method work inside, and it
	 * removes them again in its finally block.
	 */
	private Graphics2D graphics;
	
	/** 流程图的矩形边框x值。 */
	private int pageX;
	/** 流程图的矩形边框y值。 */
	private int pageY;
	/** 流程图的矩形边框宽值。 */
	private int pageW;
	/** 流程图的矩形边框高值。 */
	private int pageH;
	
	/**
	 * Page rectangle of the most recent draw call, or 0, 0, 200, 200 when there were no elements;
	 * it stays null until draw has run.
	 */
	private ChartImagePropertity imagePropertity;
	/**
	 * Metrics of a fixed 12 point "宋体" font, taken at the end of draw whatever fonts the diagram
	 * uses; null before the first draw.
	 */
	private FontMetrics attrMetrics;
	
	/**
	 * Replaced by each draw call; getShapeById looks elements up in it by key.
	 */
	private JSONObject elements = null;// 所有图形元素集合
	
	private RenderingHints onHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);// 抗锯齿绘制	
	/**
	 * Swapped in for broken linkers, nearly axis-aligned straight linkers and text in the "宋体"
	 * font, and each such use is followed by a switch back to onHints.
	 */
	private RenderingHints offHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);// 否定抗锯齿绘制
	
	/**
	 * Loads the six marker shapes that drawMarkers can draw by name, each a JSON path string whose
	 * coordinates are formulas in w and h, later evaluated with w = h = 14. It also creates the
	 * text measurement cache, so measurements persist across draw calls on the same instance.
	 */
	public ChartGraphics(){
		// Once getFormulaVal substitutes the marker size, "w/2" becomes "14.0/2", so expand is a
		// 14x14 box holding a plus sign inset 2 units from its edges.
		SCHEMA_MARKERS.put("expand", "[{lineStyle:{lineWidth:2,lineColor:\"50,50,50\",lineStyle:\"solid\"},fillStyle:{type:\"none\"},actions:[{action:\"move\",x:\"w/2\",y:\"2\"},{action:\"line\",x:\"w/2\",y:\"h-2\"},{action:\"move\",x:\"2\",y:\"h/2\"},{action:\"line\",x:\"w-2\",y:\"h/2\"},{action:\"move\",x:\"0\",y:\"0\"},{action:\"line\",x:\"w\",y:\"0\"},{action:\"line\",x:\"w\",y:\"h\"},{action:\"line\",x:\"0\",y:\"h\"},{action:\"close\"}]}]");
		SCHEMA_MARKERS.put("ad_hoc", "[{lineStyle:{lineWidth:3,lineColor:\"50,50,50\",lineStyle:\"solid\"},fillStyle:{type:\"none\"},actions:[{action:\"move\",x:\"0\",y:\"5*h/8\"},{action:\"curve\",x1:\"w/8-1\",y1:\"h/2-h/8\",x2:\"3*w/8-1\",y2:\"h/2-h/8\",x:\"w/2\",y:\"h/2\"},{action:\"curve\",x1:\"5*w/8-1\",y1:\"h/2+h/8\",x2:\"7*w/8+1\",y2:\"h/2+h/8\",x:\"w\",y:\"3*w/8\"}]}]");
		// Compensation is two left-pointing triangles side by side, each half the marker width,
		// meeting at the centre.
		SCHEMA_MARKERS.put("compensation", "[{lineStyle:{lineWidth:2,lineColor:\"50,50,50\",lineStyle:\"solid\"},fillStyle:{type:\"none\"},actions:[{action:\"move\",x:\"0\",y:\"h*0.5\"},{action:\"line\",x:\"w*0.5\",y:\"0\"},{action:\"line\",x:\"w*0.5\",y:\"h\"},{action:\"line\",x:\"0\",y:\"h*0.5\"},{action:\"move\",x:\"w*0.5\",y:\"h*0.5\"},{action:\"line\",x:\"w\",y:\"0\"},{action:\"line\",x:\"w\",y:\"h\"},{action:\"line\",x:\"w*0.5\",y:\"h*0.5\"}]}]");
		// Some coordinates here are JSON numbers rather than strings; getString returns their
		// text, so getFormulaVal handles both forms.
		SCHEMA_MARKERS.put("parallel", "[{lineStyle:{lineWidth:4,lineColor:\"50,50,50\",lineStyle:\"solid\"},fillStyle:{type:\"none\"},actions:[{action:\"move\",x:1,y:\"0\"},{action:\"line\",x:1,y:\"h\"},{action:\"move\",x:\"w/2\",y:\"0\"},{action:\"line\",x:\"w/2\",y:\"h\"},{action:\"move\",x:\"w-1\",y:\"0\"},{action:\"line\",x:\"w-1\",y:\"h\"}]}]");
		// Parallel draws three 4 wide vertical bars and sequential three horizontal ones; the
		// outer bars sit 1 unit inside the edges so their full width stays within the marker.
		SCHEMA_MARKERS.put("sequential", "[{lineStyle:{lineWidth:4,lineColor:\"50,50,50\",lineStyle:\"solid\"},fillStyle:{type:\"none\"},actions:[{action:\"move\",x:\"0\",y:1},{action:\"line\",x:\"w\",y:1},{action:\"move\",x:\"0\",y:\"h/2\"},{action:\"line\",x:\"w\",y:\"h/2\"},{action:\"move\",x:\"0\",y:\"h-1\"},{action:\"line\",x:\"w\",y:\"h-1\"}]}]");
		// Loop is an open curve around the centre that ends in a two-stroke arrowhead at (w*0.2,
		// h*0.8).
		SCHEMA_MARKERS.put("loop", "[{lineStyle:{lineWidth:2,lineColor:\"50,50,50\",lineStyle:\"solid\"},fillStyle:{type:\"none\"},actions:[{action:\"move\",x:\"w/2\",y:\"h\"},{action:\"curve\",x1:\"w*7/6\",y1:\"h\",x2:\"w*7/6\",y2:\"0\",x:\"w/2\",y:\"0\"},{action:\"curve\",x1:\"-w/6\",y1:\"0\",x2:\"-w*0.2/6\",y2:\"h*0.8\",x:\"w*0.2\",y:\"h*0.8\"},{action:\"move\",x:\"w*0.2\",y:\"h*0.8\"},{action:\"line\",x:\"-w*0.1\",y:\"h*0.7\"},{action:\"move\",x:\"w*0.2\",y:\"h*0.8\"},{action:\"line\",x:\"w*0.25\",y:\"h*0.6\"}]}]");		
		textMeasureCache = new HashMap<TextMeasureKey, TextMeasureResult>();
	}
	
	/**
	 * 根据定义字符串对象绘制图片。如果指定绘制大小，则缩放到指定大小。
	 * 如果指定的绘制宽高比例，与流程图的实际宽高比例差距较大，则空间会有留白。
	 * @param definitionStr 定义字符串对象
	 * @param resultW 结果宽
	 * @param resultH 结果高
	 * @return
	 * @throws Exception 
	 */
	public byte[] draw(String definitionStr, Integer resultW, Integer resultH) throws Exception{
		UUIDGener.getUUID();
		
		// parseObject throws on malformed text; a definition without an "elements" object leaves
		// elements null and takes the blank 200x200 branch below.
		JSONObject definition = JSONObject.parseObject(definitionStr);
		// Kept in the field so getShapeById can look elements up after this call.
		elements = definition.getJSONObject("elements");// 获取所有元素的json对象
		
		double scale = 1.0d;// 缩放比例
		double translateX = 0.0d;//x平移值
		double translateY = 0.0d;//y平移值

		// 如果存在元素，则根据元素集合的范围计算绘制的尺寸
		if(elements != null && elements.size() != 0){
			// Two passes follow: the first finds the bounding box of everything in diagram
			// coordinates, the second draws in zindex order inside the transformed canvas.
			Double minX = null;
			Double minY = null;
			Double maxX = null;
			Double maxY = null;
			
			
			// Every element, linkers included, is collected so the sort below can order them all
			// on one zindex scale.
			List<JSONObject> elementList = new ArrayList<JSONObject>();
			// 遍历图形元素集合，加入到数组中
			for(Map.Entry<String, Object> entrySet : elements.entrySet()){
				// Each value must be a JSON object with a "name"; "linker" selects the point-based
				// bounds, and any other name is measured as a shape.
				JSONObject shape = (JSONObject)entrySet.getValue();
				String name = shape.getString("name");
				
				elementList.add(shape);// 加入到数组中，用于zindex排序，然后按顺序绘制
				
				// 以矩形框的方式来定义元素图形的范围，根据这些范围结果，设置画布大小，并在输出时，对图片的宽高进行缩放，
				// 如果不设置缩放，则图片宽高与规定尺寸相同
				if(name.equals("linker")){
					// 如果是连接线，则分别根据开始点和结束点和连接线的折点范围来计算
					JSONObject from = shape.getJSONObject("from");
					JSONObject to = shape.getJSONObject("to");
					JSONArray linkerPoints = null;// 连接线的中间折点集合
					// 查看连接线中是否有折点值
					if(shape.get("points") == null){
						// A missing "points" key is treated as no bend points, so only the two
						// endpoints count toward the bounds.
						linkerPoints = new JSONArray();
					}else{
						linkerPoints = shape.getJSONArray("points");
					}
					
					// 检查起点
					if(minX == null || from.getDouble("x") < minX){
						minX = from.getDouble("x");
					}
					if(minY == null || from.getDouble("y") < minY){
						minY = from.getDouble("y");
					}
					if(maxX == null || from.getDouble("x") > maxX){
						maxX = from.getDouble("x");
					}
					if(maxY == null || from.getDouble("y") > maxY){
						maxY = from.getDouble("y");
					}
					// 检查终点
					if(minX == null || to.getDouble("x") < minX){
						minX = to.getDouble("x");
					}
					if(minY == null || to.getDouble("y") < minY){
						minY = to.getDouble("y");
					}
					if(maxX == null || to.getDouble("x") > maxX){
						maxX = to.getDouble("x");
					}
					if(maxY == null || to.getDouble("y") > maxY){
						maxY = to.getDouble("y");
					}
					// 检查连接线的折点范围
					for(int j=0;j<linkerPoints.size();j++){
						JSONObject point = linkerPoints.getJSONObject(j);

						if(minX == null || point.getDouble("x") < minX){
							minX = point.getDouble("x");
						}
						if(minY == null || point.getDouble("y") < minY){
							minY = point.getDouble("y");
						}
						if(maxX == null || point.getDouble("x") > maxX){
							maxX = point.getDouble("x");
						}
						if(maxY == null || point.getDouble("y") > maxY){
							maxY = point.getDouble("y");
						}
					}
				}else{
					
					// 检查元素尺寸的范围
					try{
						// 获取图形（含数据属性）的闭合矩形范围
						Map<String, Double> size = getShapeSize(shape);
						// The rectangle covers the shape and its data attribute labels, but
						// ignores the shape's props.angle rotation.
						double left = size.get("left");// x点
						double top = size.get("top");// y点
						double right = size.get("right");// x+w点
						double bottom = size.get("bottom");// y+h点
						// 如果有文字，则根据文字行高度渲染修改上下边值.
						Map<String,Double> textTyTh = measureShapeText(shape);// 图形文字的行坐标
						double bulgeUp=0d;//上凸高度
						double bulgeDown=0d;//下凸高度
						// Example: a shape spanning top 100 to bottom 160 whose text starts at ty
						// = -15 with th = 90 gets bulgeUp 15 and bulgeDown 90 - 15 - 60 = 15, so
						// its vertical range becomes 85 to 175.
						if (textTyTh!=null && textTyTh.containsKey("ty") && textTyTh.containsKey("th")) {
							double ty = textTyTh.get("ty");
							double th = textTyTh.get("th");
							if (ty<0) {//起始位置小于图形顶：文字超出上边框，图形顶部位置进行拉升
								bulgeUp=0-ty;
							}
							if(ty+th>Math.abs(bottom-top)){//文字结束高度大于图形高度：文字超出下边框，图形底部位置进行延伸
								bulgeDown=ty+th-Math.abs(bottom-top);
							}
						}
						// 获取最新的页面尺寸范围
						if(minX == null || left < minX){
							minX = left;
						}
						if(minY == null || top-bulgeUp < minY){
							minY = top-bulgeUp;
						}
						if(maxX == null || right > maxX){
							maxX = right;
						}
						if(maxY == null || bottom+bulgeDown > maxY){
							maxY = bottom+bulgeDown;
						}
					
					}catch(Exception e){
						// A shape that cannot be measured is left out of the bounds but is still
						// drawn in the second pass.
						e.printStackTrace();
					}
				}
			}

			// 将范围值转换为整数，并扩大范围（例如范围为(600,100)-(1200,2300)，则扩大后范围为(580,80)-(1220,2320)），扩大范围能使所有图形都得到绘制
			pageX = minX.intValue() - 20;
			pageY = minY.intValue() - 20;
			// The ends are truncated by intValue before the 40 unit margin is added, 20 per side;
			// e.g. minX 600.7 and maxX 1200.2 give 1200 - 600 + 40 = 640.
			pageW = maxX.intValue() - minX.intValue() + 40;
			pageH = maxY.intValue() - minY.intValue() + 40;
			
			// Records the page rectangle in diagram coordinates so callers can map the image back
			// through getImagePropertity.
			imagePropertity = new ChartImagePropertity();
			imagePropertity.setImageX(pageX);
			imagePropertity.setImageY(pageY);
			imagePropertity.setImageWidth(pageW);
			imagePropertity.setImageHeight(pageH);
			
			// The drawing is fitted only when both requested sizes are positive; otherwise the
			// image takes the page's own size at scale 1.
			if(resultW != null && resultW > 0 && resultH != null && resultH > 0){
				// 如果结果尺寸宽高都是大于0的值，则对结果尺寸的绘制进行适应
				double xScale = Double.parseDouble(resultW.toString()) / pageW;
				double yScale = Double.parseDouble(resultH.toString()) / pageH;
				// When both ratios exceed 1 the page is drawn at scale 1 and translateX and
				// translateY stay 0, so it sits at the top left of the larger image instead of
				// being centred.
				if(xScale > 1.0 && yScale > 1.0){
					// 如果2个比例都大于1.0，则不用进行缩放，直接输出 (保持原始尺寸)
					scale = 1.0;
				}else if(xScale < yScale){
					// 如果x轴比例较小，则根据x轴比例缩放，并对y轴进行平移，让内容居中
					scale = xScale;
					double pageScaled = pageH * scale;
					// Centres vertically; e.g. a 400x300 page into 200x600 gives xScale 0.5 and
					// yScale 2, so scale 0.5, a scaled height of 150 and translateY = (600 - 150)
					// / 2 = 225.
					translateY = (resultH - pageScaled) / 2;
				}else{
					// 如果x轴比例较大，则根据y轴比例缩放，并对x轴进行平移，让内容居中
					scale = yScale;
					// Example: a 640x2240 page into 320x560 gives xScale 0.5 and yScale 0.25; the
					// smaller ratio wins, the page becomes 160 wide, and translateX = (320 - 160)
					// / 2 = 80 centres it. Equal ratios also land here.
					double pageScaled = pageW * scale;
					translateX = (resultW - pageScaled) / 2;
				}
			}else{
				// 如果结果尺寸的宽或高不符合条件，则直接输出图形的全尺寸
				resultW = pageW;
				resultH = pageH;
			}

			// 创建图片和画布
			mainimage = new BufferedImage(resultW + 40, resultH, BufferedImage.TYPE_INT_RGB);
			graphics = (Graphics2D)mainimage.getGraphics().create(0, 0, resultW + 40, resultH);// 设置绘制用的画布
			graphics.setRenderingHints(onHints);// 抗锯齿绘制
			graphics.setColor(new Color(255, 255, 255));// 设置白色画笔
			graphics.fillRect(0, 0, resultW + 40, resultH);// 填充白色背景
			graphics.setBackground(new Color(255, 255, 255));// 设置画布背景色
			
			// 因为所有的绘制都是基于流程图的原始尺寸画的，而结果尺寸与原始尺寸不一致时，需要根据设定的画布，定义x,y轴的平移和scale缩放，
			// 最终效果就是执行平移，居中，绘制
			graphics.translate(translateX + 20, translateY);// x轴额外平移20
			graphics.scale(scale, scale);// 根据比例缩放
			// The transforms compose in call order, so a diagram point maps to (p - page origin) *
			// scale + (translateX + 20, translateY); e.g. pageX 580, scale 0.25 and translateX 80
			// send x = 620 to 40 * 0.25 + 100 = 110.
			graphics.translate(-pageX, -pageY);// 将流程图范围的左上角平移到画布原点
			
			// 根据zindex对图形元素进行排序，因为zindex说明了图形之间的“层”覆盖关系
			Collections.sort(elementList, new Comparator<JSONObject>() {

				@Override
				public int compare(JSONObject shape1, JSONObject shape2) {
					// Every element, linkers included, must carry props.zindex. Collections.sort
					// is stable, so elements with equal zindex keep the order in which the entries
					// were iterated.
					JSONObject props1 = shape1.getJSONObject("props");
					JSONObject props2 = shape2.getJSONObject("props");
					if(props1.getDouble("zindex") < props2.getDouble("zindex")){
						return -1;
					}else if(props1.getDouble("zindex") > props2.getDouble("zindex")){
						return 1;
					}else{
						return 0;
					}
				}
			});
			
			
			// 遍历并绘制元素，先判断元素的类型
			for(int i=0;i<elementList.size();i++){
				// Each element is drawn inside its own try, so a failing element is printed and
				// skipped without stopping the rest.
				try{
					JSONObject shape = elementList.get(i);
					String name = shape.getString("name");
					if(name.equals("linker")){
						
						JSONObject from = shape.getJSONObject("from");
						JSONObject to = shape.getJSONObject("to");
						JSONObject lineStyle = shape.getJSONObject("lineStyle");
						// "curve" and "broken" have their own path code here; any other linkerType
						// is drawn as one straight segment from the start point to the end point.
						String linkerType = shape.getString("linkerType");
						JSONArray linkerPoints = null;
						if(shape.get("points") == null){
							linkerPoints = new JSONArray();
						}else{
							linkerPoints = shape.getJSONArray("points");
						}
						
						// 只有类型不为曲线，或者曲线存在控制点时才绘制
						if(linkerType.equals("curve") == false || linkerPoints.size() != 0){
							
							Path2D.Double path = new Path2D.Double();// 绘制用的路径对象
							double fromX = from.getDouble("x");
							double fromY = from.getDouble("y");
							path.moveTo(fromX, fromY);// 路径开始点就是开始元素的边点
							if(linkerType.equals("curve")){
								// 线的类型是曲线
								JSONObject p1 = linkerPoints.getJSONObject(0);
								JSONObject p2 = linkerPoints.getJSONObject(1);
								double p1x = p1.getDouble("x");
								double p1y = p1.getDouble("y");
								double p2x = p2.getDouble("x");
								double p2y = p2.getDouble("y");
								double toX = to.getDouble("x");
								double toY = to.getDouble("y");
								path.curveTo(p1x, p1y, p2x, p2y, toX, toY);
							}else if(linkerType.equals("broken")){
								// 线的类型是折线类型
								for(int pi=0;pi<linkerPoints.size();pi++){
									JSONObject point = linkerPoints.getJSONObject(pi);
									path.lineTo(point.getDouble("x"), point.getDouble("y"));
								}
								path.lineTo(to.getDouble("x"), to.getDouble("y"));
								// Antialiasing stays off until the stroke below is drawn, so every
								// segment of this broken line is drawn without antialiasing.
								graphics.setRenderingHints(offHints);// 否定抗锯齿绘制(中横线和竖线不应该有锯齿)
							}else{
								// 线条是直线时
								double toX = to.getDouble("x");
								double toY = to.getDouble("y");
								path.lineTo(toX, toY);
								// 如果是横线或竖线，则关闭抗锯齿
								if(Math.abs(toX - fromX) < 1 || Math.abs(toY - fromY) < 1){
									graphics.setRenderingHints(offHints);// 否定抗锯齿绘制
								}
							}
							// 绘制连接线
							Color strokeColor = getColor(lineStyle.getString("lineColor"));
							graphics.setColor(strokeColor);
							// getStroke turns lineWidth and lineStyle into a dash pattern; the
							// arrows drawn next use a plain stroke of the same width.
							BasicStroke stroke = getStroke(lineStyle);
							graphics.setStroke(stroke);
							graphics.draw(path);
							
							// Antialiasing is turned back on before the arrows and label, since
							// the branches above may have switched it off.
							graphics.setRenderingHints(onHints);// 恢复抗锯齿绘制
							// 绘制连接线的箭头
							drawLinkerArrow(shape);
							// 绘制连接线的文本
							drawLinkerText(shape);
						}
						
					}else{
						// 如果是形状元素，则直接调用形状元素的绘制方法
						drawShape(shape);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		
			// dispose releases the canvas; the image itself stays valid for the PNG encoding
			// below.
			graphics.dispose();
		}else{
			// 元素为空，直接生成一个白色画布图片
			resultW = 200;
			resultH = 200;
			mainimage = new BufferedImage(resultW, resultH, BufferedImage.TYPE_INT_RGB);
			graphics = (Graphics2D)mainimage.getGraphics().create(0, 0, resultW, resultH);// 设置绘制用的画布
			graphics.setRenderingHints(onHints);// 抗锯齿绘制
			graphics.setColor(new Color(255, 255, 255));// 设置白色画笔
			graphics.fillRect(0, 0, resultW, resultH);// 填充白色背景
			
			imagePropertity = new ChartImagePropertity();
			imagePropertity.setImageX(0);
			imagePropertity.setImageY(0);
			imagePropertity.setImageWidth(resultW);
			imagePropertity.setImageHeight(resultH);
		}
		
		// Metrics for a fixed 12 point font, exposed through getAttrMetrics.
		Font font=new Font("宋体", Font.PLAIN, 12);
		attrMetrics=graphics.getFontMetrics(font);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes the whole image as PNG in memory; the returned bytes are the complete file.
		ImageIO.write(mainimage, "png", out);
		
		return out.toByteArray();
	}
	
	/**
	 * Returns left, top, right and bottom in diagram coordinates: the shape's x, y, w, h rectangle
	 * grown to cover every visible data attribute label. Label sizes are estimated rather than
	 * measured, 20 high and 12 per character wide plus 20 for an icon, so they can differ from the
	 * widths drawDataAttributes later measures with FontMetrics.
	 */
	private Map<String, Double> getShapeSize(JSONObject shape) {
		
		Map<String, Double> result = new HashMap<String, Double>();
		
		JSONObject props = shape.getJSONObject("props");
		// 图形左上角坐标
		double shapeLeft = props.getDouble("x");
		double shapeTop = props.getDouble("y");
		// 原始图形宽高
		double shapeW = props.getDouble("w");
		double shapeH = props.getDouble("h");
		// 以图形的无旋转矩形范围作为起始值，再根据数据属性的位置进行拓张
		double left = props.getDouble("x");
		double top = props.getDouble("y");
		double right = left + shapeW;
		double bottom = top + shapeH;
		
		// 修改每个框的范围
		if(shape.get("dataAttributes") != null){
			JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
			for(int i=0;i<dataAttributes.size();i++){
				JSONObject attr1 = dataAttributes.getJSONObject(i);
				// An entry adds nothing when showType is "none" or the key is absent.
				String showType = "";
				if(attr1.containsKey("dataShowConfig")){
					// dataShowConfig must be an object when present; its "value" array lists the
					// labels to place.
					JSONArray dataShowConfigValue = attr1.getJSONObject("dataShowConfig").getJSONArray("value");
					if(dataShowConfigValue != null){
						for(int k=0;k<dataShowConfigValue.size();k++){
							
							JSONObject attr = dataShowConfigValue.getJSONObject(k);
							if(attr.containsKey("showType")){
								showType = attr.getString("showType");
								if(showType.equals("none") == false){
									String text = "";
									String icon = "";
									boolean showName = attr.getBoolean("showName");
									String name = attr.getString("name");
									String value = attr.getString("value");
									if(showName){
										text = name + ": ";
									}
									if(showType.equals("text")){
										text += value;
									}else if(showType.equals("icon")){
										icon = attr.getString("icon");
									}
									
									if(!text.equals("") || !icon.equals("")){
										double h = 20;// 高度固定为20，写死
										// Example: name "Owner" with showName true and value "Bob"
										// gives "Owner: Bob", 10 characters, so w = 120, or 140
										// with an icon.
										double w =  12 * text.length();// 字体大小设定为12，长度直接以字数*12来算
										if(!icon.equals("")){
											w += 20;// 有小图标，则宽度加上20
										}	
										
										String horizontal = attr.getString("horizontal");
										String vertical = attr.getString("vertical");
										// 使用x,y坐标对横纵位置进行重新编排
										Double x;// 相对图形左上角的x坐标
										Double y;// 相对图形左上角的y坐标
										
										// Horizontal keys map to an x offset from the shape's left
										// edge; any value not listed, such as "mostright", places
										// the label 2 units right of the shape.
										if(horizontal.equals("mostleft")){
											// 图形左侧外部
											x = -w - 2;
										}else if(horizontal.equals("leftedge")){
											// 左边缘一半偏移量
											x = -w / 2;
										}else if(horizontal.equals("left")){
											// 2
											x = 2D;
										}else if(horizontal.equals("center")){
											// 水平居中
											x = (shapeW - w) / 2;
										}else if(horizontal.equals("right")){
											// 图形右侧往左缩减-w-2
											x = shapeW - w - 2;
										}else if(horizontal.equals("rightedge")){
											// 右边缘一半偏移量
											x = shapeW - w / 2;
										}else{
											// 图形右侧外部
											x = shapeW + 2;
										}
			
										if(vertical.equals("mosttop")){//垂直方向最上
											// Only "mosttop" allows for wrapping: w = 120 over a
											// 100 wide shape needs ceil(1.2) = 2 rows, so h
											// becomes 40 and the label starts 40 above the shape.
											if (w>shapeW){//如果横向文字宽度超过图形宽度，需要算上可能需要展示的多行高度
												h = h*Math.ceil(w/shapeW);
											}
											y = -h;
										}else if(vertical.equals("topedge")){//图形上边缘往上偏移一半
											y = -h / 2;
										}else if(vertical.equals("top")){//文字顶端与图形上边缘碰齐
											y = 0D;
										}else if(vertical.equals("middle")){//文字上下居中
											y = (shapeH - h) / 2;
										}else if(vertical.equals("bottom")){//文字底部与图形底部碰齐
											y = shapeH - h;
										}else  if (vertical.equals("bottomedge")){//图形底边缘往下偏移高度一半
											y = shapeH - h / 2;
										}else{
											// 最下方，文字顶端位于图形底边
											y = shapeH;
										}
										
										//属性文字左上横坐标点=图形左上横坐标点+矩形左上横坐标点
										x += shapeLeft;
										//属性文字左上纵坐标点=图形左上纵坐标点+矩形左上纵坐标点
										y += shapeTop;
										
										// 左值
										if(x < left){
											left = x;
										}
										// 上值
										if(y < top){
											top = y;
										}
										// 右值
										if(x + w > right){
											right = x + w;
										}
										// 下值
										if(y + h > bottom){
											bottom = y + h;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		result.put("left", left);
		result.put("top", top);
		result.put("right", right);
		result.put("bottom", bottom);
		return result;
	}

	/**
	 * 绘制图形。<p>
	 * 如果形状旋转了一个角度，则以图形中心进行旋转。
	 * @param shape
	 */
	private void drawShape(JSONObject shape){

		JSONObject shapeStyle = shape.getJSONObject("shapeStyle");// 形状样式
		JSONArray path = shape.getJSONArray("path");
		
		JSONObject props = shape.getJSONObject("props");
		double shapeX = props.getDouble("x");// 图形左上角x值
		double shapeY = props.getDouble("y");// 图形左上角y值
		double w = props.getDouble("w");// 图形宽度
		double h = props.getDouble("h");// 图形高度
		double angle = props.getDouble("angle");// 图形绘制旋转角度

		// 设置透明度
		Double alpha =shapeStyle.getDouble("alpha");
		// Everything drawn for this shape, text and icons included, is blended with this alpha
		// until the finally block resets it to 1.
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha.floatValue()));
		
		graphics.translate(shapeX, shapeY);// 平移到图形左上角绘制
		// After these two calls the origin is the shape's top-left and the axes are turned by
		// angle radians about the shape's centre (w/2, h/2), so all helpers below draw in
		// shape-local coordinates.
		graphics.rotate(angle,w/2,h/2);

		// Text errors are caught separately so the data attributes are still drawn; other errors
		// propagate to the per-element catch in draw after the finally block has restored the
		// canvas.
		try{
		// 绘制图形
		drawPath(shape, path, w, h);
		// 绘制角标
		drawMarkers(shape);
		// 绘制文本
		try{
			drawShapeText(shape);
		}catch(Exception e){
			// 如果绘制错误，则直接忽略，而不能影响后续的绘制
			e.printStackTrace();
		}
		// 绘制数据属性
		drawDataAttributes(shape);
		//绘制云端危险区、规范作业区
		if(PalUtil.isInstallPal()) {
			drawDangerAndContralForRepository(shape);
		}
		}finally{
		// 恢复画布原位
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1F));
		// The undo runs in reverse order of the setup, rotation before translation, because the
		// rotation was applied inside the translated frame.
		graphics.rotate(-angle,w/2,h/2);// 角度恢复，避免因角度旋转而导致其它图形绘制坐标变换的问题
		graphics.translate(-shapeX, -shapeY);// 需要重新定位平移，使画板坐标系恢复为原始位置，用于其他图形元素的绘制定位
		}
	}

	/**
	 * 绘制图形路径。
	 * 可通过形状的路径，使用move、line、curve、close等命令绘制出目标图形。
	 * 图形中允许设置 图形填充 和 线条样式，如果命令的属性中，存在对图形或线条的重新设置，则会优先使用命令中指定的属性。
	 * 
	 * @param shape 图形元素的json对象
	 * @param path 图形元素的路径集合对象
	 * @param w 图形元素的宽度
	 * @param h 图形元素的高度
	 */
	private void drawPath(JSONObject shape, JSONArray path, Double w, Double h){
		
		// Each path command becomes its own GeneralPath. The command's lineStyle and fillStyle
		// keys override the shape's through extendObject, which builds a new object, so storing
		// lineWidth below does not change the shape's own style.
		JSONObject shapeLineStyle = shape.getJSONObject("lineStyle");// 形状的线条样式
		JSONObject shapeFillStyle = shape.getJSONObject("fillStyle");// 形状的填充样式
		JSONObject props = shape.getJSONObject("props");
		double shapeX = props.getDouble("x");
		double shapeY = props.getDouble("y");
		double shapeAngle = props.getDouble("angle");
		// 遍历path
		for(int i=0;i<path.size();i++){
			JSONObject cmd = path.getJSONObject(i);
			JSONObject cmdLineStyle = cmd.getJSONObject("lineStyle");
			JSONObject cmdFillStyle = cmd.getJSONObject("fillStyle");
			// 合并线条样式
			JSONObject lineStyle = extendObject(shapeLineStyle, cmdLineStyle);
			// 合并填充样式
			JSONObject fillStyle = extendObject(shapeFillStyle, cmdFillStyle);
			// A command whose merged fill style is empty is skipped entirely, border included.
			if(fillStyle.isEmpty()==false){

				String fillType = fillStyle.getString("type");
				try{
					// A lineWidth formula can refer to the shape's width; e.g. "lineWidth+1" with
					// a shape width of 2 gives 3.
					int lineWidth = getLineWidthFormulaVal(lineStyle.getString("lineWidth"), shapeLineStyle);
					
					if(lineWidth != 0 || fillType.equals("none") == false){
						// 如果线条宽度不为0（要进行绘制），或者填充类型不为none（要进行填充），才进行图形的绘制
						lineStyle.put("lineWidth", lineWidth);
						GeneralPath geomPath = new GeneralPath();
						
						// Coordinates are formula strings in w and h, so the same path scales with
						// the shape; e.g. "w/2" on a 120 wide shape is 60. Unknown action names
						// are ignored.
						JSONArray actions = cmd.getJSONArray("actions");
						for(int j=0;j<actions.size();j++){
							JSONObject cmdAction = actions.getJSONObject(j);
							String action = cmdAction.getString("action");
							if(action.equals("move")){
								double x = getFormulaVal(cmdAction.getString("x"), w, h);
								double y = getFormulaVal(cmdAction.getString("y"), w, h);
								geomPath.moveTo(x, y);
							}else if(action.equals("line")){
								double x = getFormulaVal(cmdAction.getString("x"), w, h);
								double y = getFormulaVal(cmdAction.getString("y"), w, h);
								geomPath.lineTo(x, y);
							}else if(action.equals("curve")){
								String x1 = cmdAction.getString("x1");
								String y1 = cmdAction.getString("y1");
								String x2 = cmdAction.getString("x2");
								String y2 = cmdAction.getString("y2");
								String x = cmdAction.getString("x");
								String y = cmdAction.getString("y");
								geomPath.curveTo(
													getFormulaVal(x1, w, h),
													getFormulaVal(y1, w, h),
													getFormulaVal(x2, w, h),
													getFormulaVal(y2, w, h),
													getFormulaVal(x, w, h),
													getFormulaVal(y, w, h)
												);
							}else if(action.equals("quadraticCurve")){
								String x1 = cmdAction.getString("x1");
								String y1 = cmdAction.getString("y1");
								String x = cmdAction.getString("x");
								String y = cmdAction.getString("y");
								geomPath.quadTo(
														getFormulaVal(x1, w, h),
														getFormulaVal(y1, w, h),
														getFormulaVal(x, w, h),
														getFormulaVal(y, w, h)
											);
							}else if(action.equals("close")){
								geomPath.closePath();
							}
						}
						
						// The fill is applied before the border stroke at the end, so the border
						// stays on top.
						if(fillType.equals("solid")){
							// 单色填充
							graphics.setColor(getColor(fillStyle.getString("color")));
							graphics.fill(geomPath);
						}else if(fillType.equals("gradient")){
							// 渐变色
							String gradientType=fillStyle.getString("gradientType");
							// Both gradient kinds are built around the shape-local centre (w/2,
							// h/2).
							double centerX = (double)w / 2;
							double centerY = (double)h / 2;
							// 中心点
							Point2D.Double center = new Point2D.Double(centerX, centerY);
							// 节点比例，使用2个节点，取值为{0, 1}
							float[] fractions = new float[] { 0f, 1f };
							// 渐变色的开始和结束的颜色字符串
							String beginColor = fillStyle.getString("beginColor");
							String endColor = fillStyle.getString("endColor");
							Color[] colors = new Color[] { getColor(beginColor), getColor(endColor)}; 
							// 渐变色绘制工具
							if(gradientType.equals("radial")){
								// 径向渐变
								Double length = h;
								if(w<h){
									length = w;
								}
								// 半径为宽高中较小一边的长度乘以半径比例
								double radius = fillStyle.getDouble("radius");
								length = length * radius;
								float drawRadius = Float.parseFloat(length.toString());
								// 根据中心点、半径、关键点比例集合、关键点颜色集合
								RadialGradientPaint gradientPaint = new RadialGradientPaint(center, drawRadius, fractions, colors);
								
								graphics.setPaint(gradientPaint);
								graphics.fill(geomPath);
							}else{
								// 线性渐变，依据角度确定渐变的起始点和结束点位置
								double angle = fillStyle.getDouble("angle");
								
								// On a wide shape the axis starts left to right and a quarter turn
								// is added, which getRotated turns to top to bottom. Angle 0
								// therefore runs top to bottom on both wide and tall shapes.
								Point2D.Double start = null;//无角度点
								Point2D.Double end = null;//无角度点
								
								//长宽比例确定坐标系统
								if(w>h){
									//横向坐标系统：渐变线沿水平中线
									start = new Point2D.Double(0d, h/2);
									end = new Point2D.Double(w, h/2); 
									//角度偏转90°
									angle = (angle+Math.PI/2)%(2*Math.PI);
								}else{
									//纵向坐标系统：渐变线沿垂直中线
									start = new Point2D.Double(w/2, 0d); 
									end = new Point2D.Double(w/2, h); 
								}
								//有角度偏转
								if (angle!=0) {
									// 以中心点旋转渐变起止点
									start = getRotated(center, start, angle);
									// Example on a 60x100 shape with angle PI/2: start (30, 0)
									// rotates to (80, 50) and is clamped to (60, 50), end (30,
									// 100) rotates to (-20, 50) and is clamped to (0, 50), so the
									// colours run right to left.
									end = getRotated(center, end, angle);
									
									//纠正点的位置，以免绘制超出色块
									//图形范围内x轴坐标其范围为：[0，w]
									if (start.x < 0d) start.x = 0d;
									// Clamping keeps both ends inside the shape box and shortens
									// diagonal gradients; e.g. a rotated end at (-5, 110) on a
									// 60x100 shape becomes (0, 100).
									if (start.x>w) start .x = w;
									//图形范围内y轴坐标其范围为：[0，h]
									if (start.y < 0d) start.y = 0d;
									if (start.y>h) start.y = h;
									
									//图形范围内x轴坐标其范围为：[0，w]
									if (end.x < 0d) end.x = 0d;
									if (end.x>w) end .x = w;
									//图形范围内y轴坐标其范围为：[0，h]
									if (end.y < 0d) end.y = 0d;
									if (end.y>h) end.y = h;
								}
								// 渐变色绘制工具
								LinearGradientPaint gradientPaint = new LinearGradientPaint(start, end, fractions, colors); 
								
								graphics.setPaint(gradientPaint);// 设置填充色
								graphics.fill(geomPath);// 使用渐变色进行填充
							}
						
						}else if(fillType.equals("image")){
							// 图片填充
							String fileId = fillStyle.getString("fileId");
							String display = fillStyle.getString("display");// fit,stretch,original,tile
							
							double imgW = 0;
							if(fillStyle.containsKey("imageW")){
								imgW = fillStyle.getDouble("imageW");
							}
							double imgH = 0;
							if(fillStyle.containsKey("imageH")){
								imgH = fillStyle.getDouble("imageH");
							}

							// A path starting "../apps" is rebased onto the portal directory by
							// dropping the leading "../", and every ".svg" in it is then replaced
							// by ".png".
							if(fileId.indexOf("../apps") == 0){
								fileId = AWSPortalConf.getLocation() + fileId.substring(3);
								if(fileId.endsWith(".svg")){
									fileId = fileId.replace(".svg", ".png");
								}
							}
							
							File file = new File(fileId);// 文件对象
							// continue moves to the next path command, so a missing file, or one
							// outside the portal directory, also skips this command's border
							// stroke.
							if(file.exists() == false)continue;// 如果文件不存在，则忽略绘制
							// isInsideDir compares canonical paths, so names whose ".." segments
							// or links resolve outside the portal directory are not drawn.
							if(isInsideDir(new File(AWSPortalConf.getLocation()), file) == false)continue;// 只绘制门户目录下的图片

							// The image is clipped to the command's outline; the clip is reset to
							// the page once the image is drawn.
							graphics.clip(geomPath);
							
							if(file != null){
								InputStream is = new FileInputStream(file);
								BufferedImage bufferedImage = ImageIO.read(is);
								is.close();
								
								// 根据填充方式，以及指定的宽高，对绘制区域指定的图片进行绘制
								if(display.equals("fit")){
									// 按原比例缩放，使图片完整显示在图形区域内
									Double x;// 绘制左上角x值
									Double y;// 绘制左上角y值
									Double drawW;// 绘制宽
									Double drawH;// 绘制高
									// Fit example: a 200x100 image in a 100x100 shape has ratio 2
									// > 1, so it is drawn 100x50 at y = 25, leaving bands above
									// and below.
									if(imgW/imgH>w/h){
										// 以图形宽度为准
										drawW = w;
										x = 0D;
										drawH = drawW/(imgW/imgH);
										y = h/2 - drawH/2;
									}else{
										// 以图形高度为准
										drawH = h;
										y = 0D;
										drawW = drawH* (imgW/imgH);
										x = w/2 - drawW/2;
									}
									
									graphics.drawImage(bufferedImage, x.intValue(), y.intValue(), drawW.intValue(), drawH.intValue(), null);
								}else if(display.equals("stretch")){
									// 拉伸填充，图片会变形以填满图形空间
									graphics.drawImage(bufferedImage, 0, 0, w.intValue(), h.intValue(), null);// 会自动压缩或延展
								}else if(display.equals("original")){
									// 原始尺寸，放在中间定位绘制
									Double x = w / 2 - imgW / 2;
									Double y = h / 2 - imgH / 2;
									
									graphics.drawImage(bufferedImage, x.intValue(), y.intValue(), (int)imgW, (int)imgH, null);
								}else if(display.equals("tile")){
									// 平铺（以指定宽高的图片为单位，在图形区域内横向与纵向平铺）
									int imgWInt = (int)imgW;
									int imgHInt = (int)imgH;
									// Tiles start at the shape's top-left and step by the
									// configured image size; the clip cuts off the last row and
									// column.
									for(int x=0;x<w;x+=imgWInt){
										for(int y=0;y<h;y+=imgHInt){
											graphics.drawImage(bufferedImage, x, y, imgWInt, imgHInt, null);
										}
									}
								}else{
									// 其他填充类型，按原比例放大到填满图形区域
									Double x;// 绘制左上角x值
									Double y;// 绘制左上角y值
									Double drawW;// 绘制宽
									Double drawH;// 绘制高
									// Any other display value covers the shape: the same 200x100
									// image in a 100x100 shape is drawn 200x100 at x = -50 and the
									// clip trims both sides.
									if(imgW/imgH>w/h){
										// 以图形高度为准
										drawH = h;
										y = 0D;
										drawW = drawH* (imgW/imgH);
										x = w/2 - drawW/2;
									}else{
										// 以图形宽度为准
										drawW = w;
										x = 0D;
										drawH = drawW/(imgW/imgH);
										y = h/2 - drawH/2;
									}
									graphics.drawImage(bufferedImage, x.intValue(), y.intValue(), drawW.intValue(), drawH.intValue(), null);
								}

								// 图片绘制结束后，恢复画布的裁剪区域
								graphics.translate(-shapeX, -shapeY);
								
								GeneralPath clipPath = new GeneralPath();
								clipPath.moveTo(pageX, pageY);
								clipPath.lineTo(pageX+pageW, pageY);
								clipPath.lineTo(pageX+pageW, pageY+pageH);
								clipPath.lineTo(pageX, pageY+pageH);
								clipPath.closePath();
								
								// 绘制边框
								graphics.setColor(new Color(0,0,0));
								graphics.draw(clipPath);
								graphics.clip(clipPath);
								graphics.clipRect(-100000,-100000,200000,200000);
								
								// 取消图形旋转后，按页面范围重设裁剪区域，再恢复图形的平移和旋转
								graphics.translate(shapeX, shapeY);
								graphics.rotate(-shapeAngle,w/2,h/2);
								graphics.translate(-shapeX, -shapeY);
								
								// pageX, pageY, pageW and pageH are diagram coordinates, the frame
								// in force at this point, so the clip again covers the whole page
								// for later drawing.
								graphics.setClip(pageX, pageY, pageW, pageH);

								graphics.translate(shapeX, shapeY);
								graphics.rotate(shapeAngle,w/2,h/2);

							}
							
							
						}
						// 如果存在线条宽度，则绘制边框
						if(lineWidth > 0){
							// The colour and dash come from the merged style, so a single command
							// can override the shape's border.
							graphics.setColor(getColor(lineStyle.getString("lineColor")));
							graphics.setStroke(getStroke(lineStyle));
							graphics.draw(geomPath);
						}
					}
				}catch(Exception e){
					// A failing command, such as an unreadable image or a malformed colour string,
					// is printed and the next command is still drawn.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Draws the names in attribute.markers as a centred row of 14x14 icons along the bottom of the
	 * shape. Example: three markers on a 100x80 shape take 3 * 14 + 2 * 4 = 50 units, so the row
	 * starts at x = 25, and with the default offset 5 each icon's top sits at y = 80 - 14 - 5 =
	 * 61.
	 */
	private void drawMarkers(JSONObject shape){
		
		JSONObject attribute = shape.getJSONObject("attribute");
		if(attribute == null)return;
		
		if(attribute.get("markers") != null){
			
			JSONArray markers = attribute.getJSONArray("markers");
			if(markers.size() > 0){
				
				JSONObject props = shape.getJSONObject("props");
				double shapeW = props.getDouble("w");
				double shapeH = props.getDouble("h");
				
				double size = 14;
				double offset = 5;
				// markerOffset replaces the default 5 unit gap between the row and the shape's
				// bottom edge.
				if(attribute.get("markerOffset") != null){
					offset = attribute.getDouble("markerOffset");
				}
				double spacing = 4;
				
				Double markersWidth = markers.size() * size + (markers.size()-1) * spacing;
				double x = shapeW / 2 - markersWidth / 2;
				
				for(int i=0;i<markers.size();i++){
					String markerName = markers.getString(i);
					double tranX = x;
					double tranY = shapeH - size - offset;
					// Each icon is drawn in a frame moved to its slot and moved back right after,
					// so drawPath sees the icon's top-left as its origin.
					graphics.translate(tranX, tranY);
					// The stored definition string is read back as a path array; drawPath merges
					// the marker's own styles over the shape's line and fill styles and evaluates
					// w and h as 14.
					JSONArray path = SCHEMA_MARKERS.getJSONArray(markerName);
					drawPath(shape, path, size, size);
					graphics.translate(-tranX, -tranY);
					
					x += size + spacing;
				}
			}
		}
	}

	/**
	 * Lays the shape's text out the way drawShapeText does and returns its top ("ty") and total
	 * height ("th"), which draw uses to grow the page bounds. Returns null for blank text or an
	 * empty fontStyle.
	 */
	private Map<String,Double> measureShapeText(JSONObject shape) throws Exception{
        String text = shape.getString("text");
        if (text==null || text.trim().isEmpty()) return null;
        JSONObject props = shape.getJSONObject("props");
        double shapeW = props.getDouble("w");
        double shapeH = props.getDouble("h");
        JSONObject fontStyle = shape.getJSONObject("fontStyle");
        if (fontStyle.isEmpty()) return null;
        int fontSize = fontStyle.getIntValue("size");
        // Sizes below 12 are raised to 12 here and in drawShapeText, so measurement and drawing
        // use the same size.
        if (fontSize < 12) {
            fontSize = 12;
        }
        String vAlign = fontStyle.getString("vAlign");
        // 动态框
        JSONObject textBlock = shape.getJSONObject("textBlock");
        // 动态框有改动过，使用修改后的结果
        if (shape.containsKey("textBlockFinal")) {
            // textBlockFinal, when present, replaces textBlock entirely instead of being merged
            // with it.
            textBlock = shape.getJSONObject("textBlockFinal");
        }
        // Each box value is a formula in the shape's w and h; the defaults 10, 0, 80 and 70 apply
        // only when a key is absent.
        double tx = getFormulaVal(
                textBlock.getOrDefault("x", "10").toString(),
                shapeW,
                shapeH
                );
        double ty = getFormulaVal(
                textBlock.getOrDefault("y", "0").toString(),
                shapeW,
                shapeH
                );
        double tw = getFormulaVal(
                textBlock.getOrDefault("w", "80").toString(),
                shapeW,
                shapeH
                );
        double th = getFormulaVal(
                textBlock.getOrDefault("h", "70").toString(),
                shapeW,
                shapeH
                );
        // 是否旋转了270度
        String orientation = "vertical";
        if (fontStyle.containsKey("orientation")) {
            orientation = fontStyle.getString("orientation");
        }
        boolean isRotated = "horizontal".equalsIgnoreCase(orientation);
        // Example: a box at x 10, y 0, w 80, h 40 has centre (50, 20); turned, it becomes x 30, y
        // -20, w 40, h 80, with the same centre and its sides swapped.
        if (isRotated) {
            // 定位旋转中心
            double centerX = tx + tw / 2.0;
            double centerY = ty + th / 2.0;
            tx = centerX - th / 2.0;
            ty = centerY - tw / 2.0;
            // 旋转后宽高互换
            double temp = tw;
            tw = th;
            th = temp;
        }
        String fontFamily=fontStyle.getString("fontFamily");
        // Text with any multi-byte character switches to "宋体" unless the family name also has one,
        // matching the choice drawShapeText makes.
        if (containsChinese(text) && !containsChinese(fontFamily)) fontFamily = "宋体";
        // tw and th are passed twice: once as the wrapping width and box height, once as the box
        // size in the cache key.
        TextMeasureResult result = measureText(  
                tx,
                ty,
                tw,
                th,
                text,
                fontFamily,
                fontSize,
                tw,
                th,
                vAlign
            );
        double y = ty + result.offsetY;    
        Map<String, Double> map =new HashMap<>();
        map.put("ty", y);
        map.put("th", result.textHeight);
        return map;
	}
	/**
	 * Marked deprecated. It wraps the text itself with a plain "Default" font instead of
	 * measureText and estimates the line height as fontSize * 5 / 4 rounded, e.g. 15 for size 12
	 * and 20 for size 16.
	 */
	@Deprecated
	private Map<String,Double> measureShapeText2(JSONObject shape) throws Exception {
        String text = shape.getString("text"); // 大段的文本字符串
        JSONObject props = shape.getJSONObject("props");
        double shapeW = props.getDouble("w");
        double shapeH = props.getDouble("h");

        JSONObject fontStyle = shape.getJSONObject("fontStyle");
        if (fontStyle.isEmpty()) return null;
        int fontSize = fontStyle.getIntValue("size");
        if (fontSize < 12) {
            fontSize = 12;
        }
        String vAlign = fontStyle.getString("vAlign");
        // 动态框
        JSONObject textBlock = shape.getJSONObject("textBlock");
        
        // 动态框有改动过，使用修改后的结果
        if (shape.containsKey("textBlockFinal")) {
            textBlock = shape.getJSONObject("textBlockFinal");
        }       
        double tx = getFormulaVal(
            textBlock.containsKey("x") ? textBlock.getString("x") : "10",
            shapeW,
            shapeH
        );
        double ty = getFormulaVal(
            textBlock.containsKey("y") ? textBlock.getString("y") : "0",
            shapeW,
            shapeH
        );
        double tw = getFormulaVal(
            textBlock.containsKey("w") ? textBlock.getString("w") : "80",
            shapeW,
            shapeH
        );
        double th = getFormulaVal(
            textBlock.containsKey("h") ? textBlock.getString("h") : "70",
            shapeW,
            shapeH
        );
        
        // 是否旋转了270度
        String orientation = "vertical";
        if (fontStyle.containsKey("orientation")) {
            orientation = fontStyle.getString("orientation");
        }
        if (orientation.equals("horizontal")) {
            // 定位旋转中心
            double centerX = tx + tw / 2.0;
            double centerY = ty + th / 2.0;
            tx = centerX - th / 2.0;
            ty = centerY - tw / 2.0;
            // 旋转后宽高互换
            double temp = tw;
            tw = th;
            th = temp;
        }

        // 首先计算一下内容的宽度，有自动换行
        List<String> lines = new ArrayList<String>();
        // A positive limit keeps trailing empty strings, so "a\n" yields the paragraphs "a" and ""
        // and the blank line is counted.
        String[] paragraphs = text.split("\\n", text.length());// 根据换行符分行
        BufferedImage measureMainimage = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics measureGraphics = (Graphics2D)measureMainimage.getGraphics().create(0, 0, 10, 10);
        Font font = new Font("Default", Font.PLAIN, fontSize);
        FontMetrics fontMetrics = measureGraphics.getFontMetrics(font);// 获取字体参数信息
        for(int i = 0;i < paragraphs.length;i++){
        	String p = paragraphs[i];
        	int pWidth = fontMetrics.stringWidth(p);
        	// 如果段落宽度小于区域宽度，则直接加入段落，不需要换行截取
        	if(pWidth <= tw){
        		lines.add(p);
        	}else{
        		// 根据空格分词
            	String[] words = p.split(" ");
            	String line = "";
            	for(int j=0;j<words.length;j++){
            		String word = words[j];
            		if(j != words.length - 1){
            			// 单词之间都有空格
            			word += " ";
            		}
            		// 获得单词的宽度
                    int wordWidth = fontMetrics.stringWidth(word);
            		if(wordWidth > tw){
            			// 如果单个单词的宽度都大于设置框宽，则按照单词内部字符进行进一步的切断
            			for(int wi = 0;wi < word.length();wi++){
            				String testLine = line + word.charAt(wi);
	            			 // 获得测试行的宽度
			                int testWidth = fontMetrics.stringWidth(testLine);
			                // 如果超过指定宽度，就换行  
			                if (testWidth > tw) {  
			                	lines.add(line);
			                	line = word.charAt(wi) + "";
			                } else {  
			                    // 不换行，则将当前字符追加到line后面  
			                    line = testLine;  
			                } 
            			}
            		}else{
            			// 单词宽小于设置的框宽，直接进行组装
            			String testLine = line + word;
	           		   // 获得测试行的宽度
		                int testWidth = fontMetrics.stringWidth(testLine);
		                  
		                // 如果超过指定宽度，就换行  
		                if (testWidth > tw) {  
		                	lines.add(line);
		                	line = word;
		                } else {  
		                    // 不换行，则将当前word追加到line后面  
		                    line = testLine;  
		                }  
            		}
            	}
            	// 加入最后一行内容
            	if(line != ""){
            		lines.add(line);
            	}
            }
        }
        
        // Example: size 12 gives round(15.0) = 15 per line, so four lines are 60 high.
        int lineH= (int)Math.round((double)fontSize * 5 / 4);//行高
        double textHeight = lineH * lines.size();// 文本总高度

        Double y;
        if(vAlign.equals("top")){
        	y = ty;
        }else if(vAlign.equals("bottom")){
        	y = ty + th - textHeight;
        }else{
        	y = ty + th / 2D - textHeight / 2D;
        }
        Map<String,Double> map=new HashMap<String, Double>();
        map.put("ty", y);
        map.put("th", textHeight);
        return map;
    }
	
	/**
	 * Draws the shape's text in shape-local coordinates. It resolves the font and text box as
	 * measureShapeText does, turns the canvas 270 degrees about the box centre for "horizontal"
	 * orientation, wraps through measureText and draws each line at its alignment, then undoes the
	 * turn and restores antialiasing.
	 */
	private void drawShapeText(JSONObject shape) throws Exception{
	    String text = shape.getString("text");
	    if (text==null || text.trim().isEmpty()) return;
	    JSONObject props = shape.getJSONObject("props");
        double shapeW = props.getDouble("w");
        double shapeH = props.getDouble("h");
        JSONObject fontStyle = shape.getJSONObject("fontStyle");
        if (fontStyle.isEmpty()) return;
        // The size is at least 12, matching measureShapeText, so the cached layout fits the drawn
        // text.
        int fontSize = Math.max(fontStyle.getIntValue("size"), 12);
        String fontFamily = fontStyle.getString("fontFamily");
        if (containsChinese(text) && !containsChinese(fontFamily)) fontFamily = "宋体";
        // Antialiasing is switched off for "宋体" and switched back on after the last line.
        if ("宋体".equals(fontFamily)) graphics.setRenderingHints(offHints);
        boolean bold = fontStyle.getBoolean("bold");
        boolean italic = fontStyle.getBoolean("italic");
        boolean underline = fontStyle.getBoolean("underline");
        String align = fontStyle.getString("textAlign");
        String vAlign = fontStyle.getString("vAlign");
        // Bold and italic combine into one Font style for drawing; measureText wraps with the
        // plain style of the same family and size.
        int style = Font.PLAIN;
        if (bold && italic) style = Font.BOLD | Font.ITALIC;
        else if (bold) style = Font.BOLD;
        else if (italic) style = Font.ITALIC;
        Font font = new Font(fontFamily, style , fontSize);
        FontMetrics fontMetrics = graphics.getFontMetrics(font); 
        // 动态框
        JSONObject textBlock = shape.getJSONObject("textBlock");
        // 动态框有改动过，使用修改后的结果
        if (shape.containsKey("textBlockFinal")) {
            textBlock = shape.getJSONObject("textBlockFinal");
        }
        double tx = getFormulaVal(
                textBlock.getOrDefault("x", "10").toString(),
                shapeW,
                shapeH
                );   
        double ty= getFormulaVal(
                textBlock.getOrDefault("y", "0").toString(),
                shapeW,
                shapeH
                );   
        double tw = getFormulaVal(
                textBlock.getOrDefault("w", "80").toString(),
                shapeW,
                shapeH
                );   
        double th = getFormulaVal(
                textBlock.getOrDefault("h", "70").toString(),
                shapeW,
                shapeH
                );   
        // 是否旋转了270度
        String orientation = fontStyle.getString("orientation");
        // getString returns null when orientation is absent, and equalsIgnoreCase(null) is false,
        // so a missing key means no turn.
        boolean isRotated = "horizontal".equalsIgnoreCase(orientation);
        if (isRotated) {
            // 定位旋转中心
            double centerX = tx + tw / 2.0;
            double centerY = ty + th / 2.0;
            tx = centerX - th / 2.0;
            ty = centerY - tw / 2.0;
            // 旋转后宽高互换
            double temp = tw;
            tw = th;
            th = temp;
            // Graphics2D turns positive angles clockwise on screen, so 1.5 * PI is a quarter turn
            // counter-clockwise about the original box centre; the swapped box is then laid out
            // upright in the turned frame.
            graphics.rotate(1.5 * Math.PI , centerX, centerY);
        }
        // The swapped box is passed, so wrapping uses the turned width; offsetY comes back as the
        // absolute top of the text block.
        TextMeasureResult result=measureText(tx, ty, tw, th, text, fontFamily, fontSize, tw, th, vAlign); 
        List<String> lines = result.lines;
        // drawString positions text by its baseline, so fontSize is added to move from the block's
        // top to the first baseline.
        double y = result.offsetY + fontSize;// 起始的文本y值
        
        Color fontColor = getColor(fontStyle.getString("color"));
        graphics.setPaint(fontColor);
        
        // 绘制文本
        for (String line : lines) {
            // Blank lines draw nothing but still advance by one line height, as measureText
            // counted them.
            if(line == null || line.isEmpty()) { y += fontMetrics.getHeight(); continue; }
            // x follows textAlign: "left" starts at the box's left, "right" ends at its right
            // edge, anything else is centred; e.g. a 50 wide line in an 80 wide box at tx 10
            // starts at 25 when centred.
            int lineW = fontMetrics.stringWidth(line);
            AttributedString attributedString = new AttributedString(line);
            attributedString.addAttribute(TextAttribute.FONT, font);// 给单行内容设置字体
            if(underline){
                attributedString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);// 为单行当前内容设置下划线
            }
            double x;
            if("left".equals(align)){
                x = tx;
            } else if ("right".equals(align)){
                x = tx + tw - lineW;
            }else{
                x = tx + (tw - lineW)/ 2.0;
            }            
            graphics.drawString(attributedString.getIterator(), (int)x, (int)y);//设置绘制的起始点（左下角）
            y += fontMetrics.getHeight(); // 跳转下一行的绘制开始点
        }
        // After the swap, tx + tw / 2 equals the original centre x (centerX - th/2 + th/2), and
        // likewise for y, so the reverse turn uses the same pivot.
        if(isRotated){
            // 定位旋转中心
            double centerX = tx + tw / 2.0;
            double centerY = ty + th / 2.0;
            graphics.rotate(-1.5 * Math.PI , centerX, centerY);
        }
        graphics.setRenderingHints(onHints);// 恢复抗锯齿绘制
	}
	
	/**
	 * 绘制文本。
	 * 注意：图形可能有一定角度的旋转，而字体在图形内的位置坐标是建立在原点坐标（0,0）为左上角，向下和向右延伸的坐标系基础上的，所以即使在坐标系上并没有考虑绘制的旋转，
	 * 但最终在图上的效果上看，字体可以进行基于原点坐标系的旋转而来，实现预想的效果。
	 * @param shape 图形元素json定义字符串对象
	 */
	@Deprecated
	private void drawShapeText2(JSONObject shape) throws Exception{
		
		// Marked deprecated. It draws like drawShapeText but wraps inline with the canvas font
		// metrics instead of going through measureText and its cache.
		String text = shape.getString("text"); // 大段的文本字符串
		
		JSONObject props = shape.getJSONObject("props");
        double shapeW = props.getDouble("w");
        double shapeH = props.getDouble("h");
		
		JSONObject fontStyle = shape.getJSONObject("fontStyle");
		if(fontStyle.isEmpty())return;
		
		int fontSize = fontStyle.getIntValue("size");
		if(fontSize < 12){
			fontSize = 12;
		}
		
		String fontFamily = fontStyle.getString("fontFamily");
		if(containsChinese(text) && containsChinese(fontFamily) == false){
			// 如果含有中文，而字体集合中没有中文字体，则使用宋体来修正
			fontFamily = "宋体";
		}
		if(fontFamily.equals("宋体")){
			graphics.setRenderingHints(offHints);// 否定抗锯齿绘制
		}
		
		boolean bold = fontStyle.getBoolean("bold");
		boolean italic = fontStyle.getBoolean("italic");
		boolean underline = fontStyle.getBoolean("underline");
		String align = fontStyle.getString("textAlign");
		String vAlign = fontStyle.getString("vAlign");
		
		int style = Font.PLAIN;// 样式
		if(bold && italic){
			style = Font.BOLD|Font.ITALIC;
		}else if(bold){
			style = Font.BOLD;
		}else if(italic){
			style = Font.ITALIC;
		}
		
		Font font = new Font(fontFamily, style, fontSize);
		FontMetrics fontMetrics = graphics.getFontMetrics(font);// 获取字体参数信息

		// 动态框
		JSONObject textBlock = shape.getJSONObject("textBlock");

		// 动态框有改动过，使用修改后的结果
		if(shape.containsKey("textBlockFinal")){
			textBlock = shape.getJSONObject("textBlockFinal");
		}

		double tx = getFormulaVal(textBlock.containsKey("x") ? textBlock.getString("x") : "10", shapeW, shapeH);
		double ty = getFormulaVal(textBlock.containsKey("y") ? textBlock.getString("y") : "0", shapeW, shapeH);
		double tw = getFormulaVal(textBlock.containsKey("w") ? textBlock.getString("w") : "80", shapeW, shapeH);
		double th = getFormulaVal(textBlock.containsKey("h") ? textBlock.getString("h") : "70", shapeW, shapeH);
		
		// 是否旋转了270度
		String orientation = "vertical";
		if(fontStyle.containsKey("orientation")){
			orientation = fontStyle.getString("orientation");
		}
		
		if(orientation.equals("horizontal")){
			// 定位旋转中心
			double centerX = tx + tw / 2;
			double centerY = ty + th / 2;
			tx = centerX - th / 2;
			ty = centerY - tw / 2;
			// 旋转后宽高互换
			double temp = tw;
			tw = th;
			th = temp;
			
			graphics.rotate(1.5 * Math.PI , centerX, centerY);
		}
		
		// 首先计算一下内容的宽度，有自动换行
		List<String> lines = new ArrayList<String>();
		String[] paragraphs = text.split("\\n", text.length());// 根据换行符分行
		for(int i = 0;i < paragraphs.length;i++){
        	String p = paragraphs[i];
        	int pWidth = fontMetrics.stringWidth(p);
        	// 如果段落宽度小于区域宽度，则直接加入段落，不需要换行截取
        	if(pWidth <= tw){
        		lines.add(p);
        	}else{
        		// 根据空格分词
            	String[] words = p.split(" ");
            	
            	String line = "";
            	for(int j=0;j<words.length;j++){
            		String word = words[j];
            		if(j != words.length - 1){
            			// 单词之间都有空格
            			word += " ";
            		}
            		
            		// 获得单词的宽度
                    int wordWidth = fontMetrics.stringWidth(word);
            		if(wordWidth > tw){
            			// 如果单个单词的宽度都大于设置框宽，则按照单词内部字符进行进一步的切断
            			for(int wi = 0;wi < word.length();wi++){
            				String testLine = line + word.charAt(wi);
	            			 // 获得测试行的宽度
			                int testWidth = fontMetrics.stringWidth(testLine);
			                // 如果超过指定宽度，就换行  
			                if (testWidth > tw) {  
			                	lines.add(line);
			                	line = word.charAt(wi) + "";
			                } else {  
			                    // 不换行，则将当前字符追加到line后面  
			                    line = testLine;  
			                } 
            			}
            		}else{
            			// 单词宽小于设置的框宽，直接进行组装
            			String testLine = line + word;
	           		   // 获得测试行的宽度
		                int testWidth = fontMetrics.stringWidth(testLine);
		                  
		                // 如果超过指定宽度，就换行  
		                if (testWidth > tw) {  
		                	lines.add(line);
		                	line = word;
		                } else {  
		                    // 不换行，则将当前word追加到line后面  
		                    line = testLine;  
		                }  
            		}
            	}
            	// 加入最后一行内容
            	if(line != ""){
            		lines.add(line);
            	}
            }
        }
		
		// Lines advance by the font's height here, while the first baseline below is fontSize
		// under the block's top.
		int lineH = fontMetrics.getHeight();		
		double textHeight = lineH * lines.size();// 文本总高度

		Double y;
		if(vAlign.equals("top")){
			y = ty;
		}else if(vAlign.equals("bottom")){
			y = ty + th - textHeight;
		}else{
			y = ty + (th / 2) - (textHeight / 2);
		}
		
		y = y + fontSize;// 文字绘制的起始点是文字的左下角
		
		Color fontColor = getColor(fontStyle.getString("color"));
		graphics.setPaint(fontColor);
		
		// 文字的绘制
		for(int i=0;i<lines.size();i++){
			String line = lines.get(i);
			if(line.equals("") == false){
				int lineW = fontMetrics.stringWidth(line);// 内容整行宽
				
				AttributedString attributedString = new AttributedString(line);
				if(underline){
					attributedString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);// 为单行当前内容设置下划线
				}
				attributedString.addAttribute(TextAttribute.FONT, font);// 给单行内容设置字体
				
				Double x = null;
				if(align.equals("left")){
					x = tx;
				}else if(align.equals("right")){
					x = tx + tw - lineW;
				}else{
					// lineW / 2 is integer division, so a 51 wide line is shifted back by 25.
					x = tx + (tw / 2) - (lineW / 2);
				}

				graphics.drawString(attributedString.getIterator(),// 具有设置属性的文本内容
													x.intValue(), // 设置绘制的起始点（左下角）
													y.intValue()
												);
			}
			
			y = y + lineH;// 下一行绘制的起始点
		}
		
		if(orientation.equals("horizontal")){
			// 定位旋转中心
			double centerX = tx + tw / 2;
			double centerY = ty + th / 2;
			graphics.rotate(-1.5 * Math.PI , centerX, centerY);
		}
		
		graphics.setRenderingHints(onHints);// 恢复抗锯齿绘制
	}

	/**
	 * Draws each data attribute label and icon at its anchor around or inside the shape, in
	 * shape-local coordinates. Unlike getShapeSize, it measures widths with FontMetrics at a fixed
	 * 12 point plain font, also accepts showType "attr" and vertical "center", and breaks labels
	 * wider than the shape into 12 unit rows by average character width.
	 */
	private void drawDataAttributes(JSONObject shape){
		
		JSONObject props = shape.getJSONObject("props");
		
        double shapeW = props.getDouble("w");
        double shapeH = props.getDouble("h");
		
		if(shape.get("dataAttributes") == null)return;
		
		// 数据属性
		JSONArray dataAttributes = shape.getJSONArray("dataAttributes");

		JSONObject fontStyle = shape.getJSONObject("fontStyle");
		if(fontStyle.isEmpty())return;
		
		// The family is read once for all labels; once a label with multi-byte text switches it to
		// "宋体", later labels of this shape keep that family.
		String fontFamily = fontStyle.getString("fontFamily");

		for (int i = 0; i < dataAttributes.size(); i++) {
			JSONObject attr1 = dataAttributes.getJSONObject(i);
			if(false==attr1.containsKey("dataShowConfig"))continue;
			if (attr1.getJSONObject("dataShowConfig")==null)continue;
			JSONArray dataShowConfigValue = attr1.getJSONObject("dataShowConfig").getJSONArray("value");
			if(dataShowConfigValue == null)continue;
			
			for (int k = 0; k < dataShowConfigValue.size(); k++) {
				JSONObject attr = dataShowConfigValue.getJSONObject(k);

				String showType = attr.getString("showType");
				
				String text = "";
				String icon = "";
				boolean showName = attr.getBoolean("showName");
				String name = attr.getString("name");
				String value = attr.getString("value");
				
				if(showName){
					text = name + ": ";
				}
				if(showType.equals("text")||showType.equals("attr")){
					text += value;
				}else if(showType.equals("icon")){
					icon = attr.getString("icon");
				}
				
				// An entry produces output only if it has text, either the name prefix or a text
				// or attr value, or an icon.
				if(text.equals("") && icon.equals(""))continue;
				
				if(containsChinese(text) && containsChinese(fontFamily) == false){
					// 如果含有中文，而字体集合中没有中文字体，则使用宋体来修正
					fontFamily = "宋体";
				}
				if(fontFamily.equals("宋体")){
					graphics.setRenderingHints(offHints);// 否定抗锯齿绘制
				}
				
				double h = 20;// 高度固定为20，写死
				
				String horizontal = attr.getString("horizontal");
				String vertical = attr.getString("vertical");
				
				
				// 字体大小设定为12，宽度采用FontMetrics进行测量
				int fontSize = 12;
				Font font = new Font(fontFamily, Font.PLAIN , fontSize);
				FontMetrics fontMetrics = graphics.getFontMetrics(font); 
				// Example: a label measuring 96 with an icon reserves w = 116, and the icon takes
				// the last 20.
				double w = fontMetrics.stringWidth(text);// 根据文本字符串长度确定整体绘制宽度
				if (!icon.equals("")){
					w += 20;// 有小图标，则宽度加上20
				}
				
				// 使用x,y坐标对横纵位置进行重新编排
				Double x;
				Double y;
				if(horizontal.equals("mostleft")){
					// 图形左侧外部
					x = -w - 2;
				}else if(horizontal.equals("leftedge")){
					// 左边缘一半偏移量
					x = -w / 2;
				}else if(horizontal.equals("left")){
					// 2
					x = 2D;
				}else if(horizontal.equals("center")){
					// A centred label wider than the shape is pinned 2 units from the left
					// instead, so it starts inside the shape; "right" below does the same.
					if(shapeW>w){
						// 图形宽度大于文字宽度时水平居中
						x = (shapeW - w) / 2;
					}else{
						// 否则退化为偏左
						x = 2D;
					}
				}else if(horizontal.equals("right")){
					if(shapeW>w){
						// 图形宽度大于文字宽度时靠右
						x = shapeW - w - 2;
					}else{
						// 否则靠左
						x = 2D;
					}
				}else if(horizontal.equals("rightedge")){
					// 右边缘一半偏移量
					x = shapeW - w / 2;
				}else{
					// 图形右侧外部
					x = shapeW + 2;
				}
				
				if(vertical.equals("mosttop")){//垂直方向最上
					y = -h;
				}else if(vertical.equals("topedge")){//图形上边缘往上偏移一半
					y = -h / 2;
				}else if(vertical.equals("top")){//文字顶端与图形上边缘碰齐
					y = 0D;
				}else if(vertical.equals("middle")||vertical.equals("center")){//文字上下居中
					y = (shapeH - h) / 2;
				}else if(vertical.equals("bottom")){//文字底部与图形底部碰齐
					y = shapeH - h;
				}else if(vertical.equals("bottomedge")){
					// 图形底边缘往下偏移一半
					y = shapeH - h / 2;
				}else{
					// 最下方，文字顶端位于图形底边
					y = shapeH;
				}
				
				if(text.equals("")==false){
					// The link or plain colour is chosen first, then showType "text" replaces it
					// with (69, 69, 69) and "attr" with (25, 25, 112), so the link colour remains
					// only for other showTypes.
					String type = attr.getString("type");
					// 绘制text
					if (type.equals("link")){//链接：rgb:65*131*196
						graphics.setPaint(new Color(65, 131, 196)); 
					}else{//无链接：#33*33*33
						graphics.setPaint(new Color(51, 51, 51)); 
					}
					
					// 平均每个字符的宽度
					Double tempValue=w/text.length();
					
					if (showType.equals("text")){//内容：#45*45*45
						graphics.setPaint(new Color(69, 69, 69)); 
					}
					if (showType.equals("attr")){//属性:#191970（midnightBlue）
						graphics.setPaint(new Color(25, 25, 112)); 
					}
					
					// Rows are cut by average character width w / text length. Example: a 30
					// character label 300 wide on a 120 wide shape gives 10 per character and len
					// = ceil(2.5) = 3 rows: characters 0-12, 12-24 and 24-30.
					if(w > shapeW){
						// 输出字符的宽度超过了形状绘制框的宽度，则进行多行处理
						if(shapeW<100){
							// Shapes narrower than 100 are treated as 100 wide for row splitting,
							// and shapeW keeps that value for the remaining labels of this shape.
							shapeW=100;
						}
						int len = (int)Math.ceil(w / shapeW);
						
						double tmpY = y;
						
						for(int m = 0; m < len; m++){
							// 分行绘制
							double tempLen = (m+1) * shapeW;
							Double startLen = m * shapeW / tempValue;
							if(w > tempLen){
								// 还没有到末尾行
								if(horizontal.equals("mostleft")){
									// 多行时重新定位最左偏移
									x = -shapeW;
								}
								// mosttop labels, and bottom labels whose horizontal key is none
								// of the five listed, stack upward: non-final row m sits at -(len
								// - m) * 12, e.g. -36 and -24 for three rows, and the last row at
								// the anchor y plus 12.
								if(vertical.equals("mosttop")||(vertical.equals("bottom")==true&&(horizontal.equals("mostleft")==false&&horizontal.equals("left")==false
										&&horizontal.equals("center")==false&&horizontal.equals("right")==false&&horizontal.equals("mostright")==false))){
									// 按剩余行数向上排列
									y = -(len-m)*12D;
								}else{
									// Other anchors place row m at the anchor y plus 12 * (m + 1),
									// one baseline every 12 units.
									y = tmpY + 12 * (m + 1);
								}

								Double endLen = tempLen / tempValue;
								
								String tempText = text.substring(startLen.intValue(), endLen.intValue());

								AttributedString attributedString = new AttributedString(tempText);
								attributedString.addAttribute(TextAttribute.FONT, font);
								graphics.drawString(attributedString.getIterator(), x.intValue(), y.intValue());
							}else{
								// 已到达末尾行，只需要绘制剩下的字符即可
								Double endLen = w / tempValue;
								
								if(vertical.equals("mosttop")||(vertical.equals("bottom")&&(horizontal.equals("mostleft")==false&&horizontal.equals("left")==false
										&&horizontal.equals("center")==false&&horizontal.equals("right")==false&&horizontal.equals("mostright")==false))){
									y = 12D + tmpY;
								}else{
									y = tmpY + 12 * (m + 1);
								}

								String tempText = text.substring(startLen.intValue(), endLen.intValue());

								AttributedString attributedString = new AttributedString(tempText);
								attributedString.addAttribute(TextAttribute.FONT, font);
								graphics.drawString(attributedString.getIterator(), x.intValue(), y.intValue());
							}
						}
					}else{
						AttributedString attributedString = new AttributedString(text);
						attributedString.addAttribute(TextAttribute.FONT, font);						
						// A single-row label gets its baseline at fontSize + 2 = 14 below y,
						// inside its 20 unit slot.
						graphics.drawString(attributedString.getIterator(), x.intValue(), y.intValue()+fontSize+2);
					}
					
					
					
				}
				
				try{
					if(icon.equals("") == false){
						// 绘制icon
						String iconCavCode = attr.getString("iconCavCode");
						// Icons come only from the app's resource/anchorImg directory; iconCavCode
						// names the file, and isInsideDir rejects names that resolve elsewhere.
						File iconDir = new File(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getPath()+"resource"+File.separator+"anchorImg");
						File file = new File(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getPath()+"resource"+File.separator+"anchorImg"+File.separator+iconCavCode);
						if(isInsideDir(iconDir, file)){
							InputStream is = new FileInputStream(file);
							BufferedImage bufferedImage = ImageIO.read(is);
							is.close();
							// The icon fills the last 20 units of the label's width, starting at
							// the label's top y.
							Double drawX = x + w - 20;
							Double drawY = y;
							graphics.drawImage(bufferedImage, drawX.intValue(), drawY.intValue(), 20, 20, null);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// Antialiasing is restored after every label, whichever font was used.
				graphics.setRenderingHints(onHints);// 恢复抗锯齿绘制
			}
		}
	}
	
	/**
	 * 绘制云端仓库的危险区、规范作业区
	 * @param shape
	 */
	private void drawDangerAndContralForRepository(JSONObject shape){
		// Marks a shape whose attributesJsonArray has a non-empty "danger" or "regulate" entry
		// with a 20x20 image from the portal's image folder, in shape-local coordinates. Danger is
		// centred on the top-left corner; regulate is centred on the bottom-left corner or, for a
		// shape named "decision", starts 5 units left of the edge at half height. Each matching
		// entry draws one image.
		JSONObject shapeStyle = shape.getJSONObject("shapeStyle");// 形状样式
		JSONArray path = shape.getJSONArray("path");
		JSONObject props = shape.getJSONObject("props");

		// 图形左上角坐标
		double shapeX = props.getDouble("x");
		double shapeY = props.getDouble("y");

		// 原始图形宽高
		double shapeW = props.getDouble("w");
		double shapeH = props.getDouble("h");

		String imageFile = "";
		String imageKey = "";
		if(!"linker".equals(shape.getString("name"))){
			if(shape.containsKey("attributesJsonArray") && shape.get("attributesJsonArray") != null){
				JSONArray attributesJsonArray = shape.getJSONArray("attributesJsonArray");
				for (int i = 0; i < attributesJsonArray.size(); i++) {
					JSONObject attr = attributesJsonArray.getJSONObject(i);
					if(attr!=null && attr.containsKey("key") && (attr.getString("key").equals("danger") || attr.getString("key").equals("regulate")) 
							&& attr.containsKey("value") && !UtilString.isEmpty(attr.get("value"))){
						String key = attr.getString("key");
						if(key.equals("danger")) {
							imageKey = "danger";
							imageFile = AWSPortalConf.getLocation()+"apps/"+"com.evvalio.apps.coe.pal"+"/img/pl/danger.png";
						}else {
							imageKey = "regulate";
							imageFile = AWSPortalConf.getLocation()+"apps/"+"com.evvalio.apps.coe.pal"+"/img/pl/regulate.png";
						}
						if(UtilString.isEmpty(imageFile)||UtilString.isEmpty(imageKey))continue;
						File coverFile= new File(imageFile);
						try {
							// ImageIO.read throws an IOException when the file cannot be read; it
							// is printed and the next entry is still checked.
							BufferedImage coverImg=ImageIO.read(coverFile);
							if(imageKey.equals("danger")) {
								graphics.drawImage(coverImg, -10, -10, 20, 20, null);
							}else if(imageKey.equals("regulate")) {
								if("decision".equals(shape.getString("name"))){
									//决策类型，锚定在左侧中部
									graphics.drawImage(coverImg, -5, (int)(shapeH/2), 20, 20, null);
								}else{
									graphics.drawImage(coverImg, -10, (int)shapeH-10, 20, 20, null);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

    /**
	 * 计算 move 点旋转后的点。
	 * 已知原始点和旋转角度，求出原始点绕中心点旋转后对应的坐标点。
	 * @param center 中心点
	 * @param move 原点
	 * @param angle 需要旋转的角度
	 * @return
	 */
	private Point2D.Double getRotated(Point2D.Double center, Point2D.Double move , double angle){
		
		// 计算距离
		double r = measureDistance(center, move);// 勾股定理算中心到点的距离
		// 如果r=0或角度=0，就没有旋转意义，直接返回原点
		if(r == 0 || angle == 0)return move;

		// 首先得到原始点与圆心的角度
		double pointAngle = Math.atan(Math.abs(move.x - center.x) / Math.abs(center.y - move.y));
		
		// atan gave the angle from the vertical in [0, PI/2]; these branches place it in its
		// quadrant, measured clockwise from straight up: above 0, right PI/2, below PI, left
		// 3PI/2. Example: a point directly right of the centre gives atan(dx / 0) = PI/2, and the
		// first branch keeps PI - PI/2 = PI/2.
		if(move.x >= center.x && move.y >= center.y){
			// 右下角
			pointAngle = Math.PI - pointAngle;
		}else if(move.x <= center.x && move.y >= center.y){
			// 左下角
			pointAngle = Math.PI + pointAngle;
		}else if(move.x <= center.x && move.y <= center.y){
			// 左上角
			pointAngle = 2 * Math.PI - pointAngle;
		}
		// A point straight above the centre reaches the last branch as 2PI, which the modulo maps
		// back to 0.
		pointAngle = pointAngle % (2 * Math.PI);
		
		double rotateAngle = (pointAngle + angle) % (2 * Math.PI);// 总体要旋转的角度
		
		// The rotated point is the centre plus r * (sin, -cos) of the total angle; e.g. centre
		// (30, 50), r 50 and total angle PI/2 give (80, 50).
		double toX = center.x + Math.sin(rotateAngle) * r;
		double toY = center.y - Math.cos(rotateAngle) * r;

		return new Point2D.Double(toX, toY);
	}

	/**
	 * 判断字符串中是否有中文字符。
	 * 采用字符串的长度和字节长度比较判断。
	 * @param str
	 * @return 
	 */
	private boolean containsChinese(String str){
		// Compares the byte count in the platform default charset with the char count, so any
		// character that encodes to more than one byte makes this true; under UTF-8 an accented
		// Latin letter does too.
		if(str.getBytes().length != str.length()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 判断文件是否位于指定目录之内。
	 * @param baseDir 目录
	 * @param file 文件
	 * @return
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		// Canonical paths resolve "." and ".." segments and symbolic links before the comparison.
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/portal2" from matching the base
		// "/data/portal".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * One engine shared by all instances. getEngineByName returns null when no engine named
	 * JavaScript is available; eval on it then throws, and both formula methods turn that into
	 * their fallback value.
	 */
	private static final ScriptEngine engine = 
		    new ScriptEngineManager().getEngineByName("JavaScript");

		/**
		 * 只允许数值、运算符及Math函数组成的表达式，拒绝其他脚本内容。
		 * @param expr 表达式
		 * @throws Exception 表达式包含不允许的内容
		 */
		private static void checkExpression(String expr) throws Exception {
		    // Math.<name> calls are removed first; what remains may hold only digits, arithmetic,
		    // comparison and logical operators, parentheses, dots, commas, whitespace and the
		    // letter E, which Double.toString writes for values like 1.0E7. Example:
		    // "Math.min(100.0,60.0)/2" reduces to "(100.0,60.0)/2" and passes, while any other
		    // name is rejected.
		    if (!expr.replaceAll("Math\\.[A-Za-z]+", "").matches("[0-9+\\-*/%().,\\sE<>=?:!&|]*")) {
		        throw new IllegalArgumentException("Unsupported expression: " + expr);
		    }
		}

		private double evalSimpleMath(String expr) throws Exception {
		    checkExpression(expr);
		    // The engine's result is read back as text and parsed, so a non-numeric result such as
		    // a boolean throws NumberFormatException.
		    Object result = engine.eval(expr);
		    return Double.parseDouble(result.toString());
		}

		/**
		 * 使用ScriptEngine计算公式的值。
		 * @param formula 函数字符串
		 * @param w 图形宽
		 * @param h 图形高
		 * @return
		 */
		private double getFormulaVal(String formula, double w, double h)  {
		    if (formula==null || formula.trim().isEmpty()) return 0d;
		    // Only standalone w and h tokens are replaced, thanks to the word boundaries, so
		    // letters inside names such as Math.pow stay intact; e.g. "w/2" with w = 120 becomes
		    // "120.0/2" and evaluates to 60.
		    String expr = formula
		        .replaceAll("\\bw\\b", Double.toString(w))
		        .replaceAll("\\bh\\b", Double.toString(h));
		    // An empty, rejected or failing formula yields 0, which puts the point at the shape's
		    // origin instead of stopping the drawing.
		    try {
		        return evalSimpleMath(expr);
		    } catch (Exception e) {
		        // 计算失败时返回 0
		    	return 0d;
		    }
		}

		/**
		 * 使用ScriptEngine计算公式的值。
		 * @param formula 函数字符串
		 * @param shapeLineStyle 图形的线条样式
		 * @return
		 */
		private Integer getLineWidthFormulaVal(String formula,JSONObject shapeLineStyle) {
		    // getIntValue gives 0 when the shape has no lineWidth; a width of 0 skips the border,
		    // and the command is drawn only if its fill is not "none".
		    if (formula==null || formula.trim().isEmpty()) return shapeLineStyle.getIntValue("lineWidth");
		    int lineWidth = shapeLineStyle.getIntValue("lineWidth");
		    String expr = formula.replaceAll("\\blineWidth\\b", Integer.toString(lineWidth));
		    try {
		        checkExpression(expr);
		        Object result = engine.eval(expr);
		        // A fractional result is truncated; e.g. "lineWidth*1.5" with width 3 gives 4.5
		        // and then 4.
		        return Double.valueOf(result.toString()).intValue();
		    } catch (Exception e) {
		        // 计算失败时使用图形的线宽
		        return lineWidth;
		    }
		}
		
	/**
	 * 将两个对象的内容进行合并，child的字段会覆盖superObj中的同名字段
	 * @param superObj 父对象
	 * @param child 子对象
	 * @return
	 */
	private JSONObject extendObject(JSONObject superObj, JSONObject child){
		// A null child yields a copy of superObj. The copy is shallow, so nested objects are
		// shared, but adding or replacing top-level keys in the result leaves both inputs
		// unchanged.
		if(child == null){
			child = new JSONObject();
		}
		JSONObject result = new JSONObject();
		
		// 将superObj对象的字段拷贝到result中
		Iterator<String> superIte = superObj.keySet().iterator();
		while(superIte.hasNext()){
			String key = superIte.next();
			result.put(key, superObj.get(key));
		}
		// 拷贝child对象字段，优先使用child的字段值
		Iterator<String> childIte = child.keySet().iterator();
		while(childIte.hasNext()){
			String key = childIte.next();
			result.put(key, child.get(key));
		}
		return result;
	}

	/**
	 * 根据RGB字符串定义得到Java颜色对象。
	 * @param colorRGB 颜色RGB字符串
	 * @return
	 */
	private Color getColor(String colorRGB){
		if(UtilString.isEmpty(colorRGB)){
			return new Color(50, 50, 50);// 默认色
		}else{
			// Expects "r,g,b" decimal components, e.g. "50, 50, 50"; surrounding spaces are
			// trimmed and parts after the third are ignored.
			String[] rgb = colorRGB.split(",");
			int r = Integer.parseInt(rgb[0].trim());
			int g = Integer.parseInt(rgb[1].trim());
			int b = Integer.parseInt(rgb[2].trim());
			return new Color(r, g, b);
		}
	}
	
	/**
	 * 根据线条样式json对象创建得到线条样式对象。
	 * @param lineStyle 线条样式json对象
	 * @return
	 */
	private BasicStroke getStroke(JSONObject lineStyle){
		
		String style = lineStyle.getString("lineStyle");
		int lineWidth = lineStyle.getIntValue("lineWidth");
		BasicStroke stroke = null;
		// Dash lengths scale with the width; with width 2, dashed is 16 on and 8 off, dot is 2 on
		// and 4 off, and dashdot is 16, 6, 2, 6. Any other style, "solid" included, gives a plain
		// stroke.
		if(style.equals("dashed")){
			// 虚线
			float[] dash = {
					lineWidth * 8, // 实线部分
					lineWidth * 4 // 空白部分
			};
			stroke = new BasicStroke(lineWidth,// 线条磅值
															BasicStroke.CAP_BUTT,
															BasicStroke.JOIN_ROUND,
															1.0f, // 斜接限制
															dash, // 线段序列
															1.0f // dash 相位参数
															);
		}else if(style.equals("dot")){
			// 点状线
			float[] dash = {
					lineWidth, // 点长度
					lineWidth * 2 // 点间距
			};
			stroke = new BasicStroke(lineWidth,// 线条磅值
									BasicStroke.CAP_BUTT,
									BasicStroke.JOIN_ROUND,
									1.0f, // 斜接限制
									dash, // 线段序列
									1.0f // dash 相位参数
								);
		}else if(style.equals("dashdot")){
			// 点划线
			float[] dash = {
					lineWidth * 8, // 划线长度
					lineWidth * 3, // 间距
					lineWidth, // 点长度
					lineWidth * 3
			};
			stroke = new BasicStroke(lineWidth,// 线条磅值
									BasicStroke.CAP_BUTT,
									BasicStroke.JOIN_ROUND,
									1.0f, // 斜接限制
									dash, // 线段序列
									1.0f // dash 相位参数
								);
		}else{
			stroke = new BasicStroke(lineWidth);// 线条磅值
		}
		return stroke;
	}
	
	/**
	 * Draws both end markers of a linker with a plain stroke of the linker's width, whatever its
	 * dash style. The start defaults to no marker and the end to a solid arrow; each marker points
	 * along the angle that getEndpointAngle derives from the neighbouring point.
	 */
	private void drawLinkerArrow(JSONObject linker){

		JSONObject lineStyle = linker.getJSONObject("lineStyle");// 线条样式
		
		Color lineColor = getColor(lineStyle.getString("lineColor"));
		int lineWidth = lineStyle.getIntValue("lineWidth");
		
		graphics.setStroke(new BasicStroke(lineWidth));
		
		JSONObject from = linker.getJSONObject("from");
		JSONObject to = linker.getJSONObject("to");

		// 计算端点的切线角度
		double fromAngle = getEndpointAngle(linker, "from");// 开始点处的线条切线
		double toAngle = getEndpointAngle(linker, "to");// 结束点处的线条切线
		// 箭头样式，开始端默认无箭头，结束端默认为实心箭头
		String beginArrow = "none";
		if(lineStyle.containsKey("beginArrowStyle")){
			beginArrow = lineStyle.getString("beginArrowStyle");
		}
		String endArrow = "solidArrow";
		if(lineStyle.containsKey("endArrowStyle")){
			endArrow = lineStyle.getString("endArrowStyle");
		}
		
		double linkerFromAngle=0d;
		// Each end is handled only if present; a missing or literal "null" angle leaves 0.
		if(from!=null){
		    if(from.getString("angle")!=null && !from.getString("angle").equals("null")){
	            linkerFromAngle=from.getDouble("angle");
		    }
		    drawArrow(from, beginArrow, fromAngle, lineColor, linker, from.getString("id"),linkerFromAngle);
		}
		double linkerToAngle=0d;
		if(to != null){
		    if(to.getString("angle")!=null && !to.getString("angle").equals("null")){
	            linkerToAngle=to.getDouble("angle");
		    } 
	        drawArrow(to, endArrow, toAngle, lineColor, linker, to.getString("id"),linkerToAngle);
		}
	}

	/**
	 * Draws the linker label centred on getLinkerMidpoint over a white box as wide as the widest
	 * line and as tall as all lines together. Lines break only at "\n"; nothing is wrapped.
	 */
	@Deprecated
	private void drawLinkerText(JSONObject linker){
		
		String text = linker.getString("text");
		if(text.equals(""))return;
		
		JSONObject fontStyle = linker.getJSONObject("fontStyle");
		String[] lines = text.split("\\n", text.length());// 根据换行符分行
		
		int fontSize = fontStyle.getIntValue("size");
		if(fontSize < 12){
			fontSize = 12;
		}
		
		String fontFamily = fontStyle.getString("fontFamily");
		if(containsChinese(text) && containsChinese(fontFamily) == false){
			// 如果含有中文，而字体集合中没有中文字体，则使用宋体来修正
			fontFamily = "宋体";
		}
		if(fontFamily.equals("宋体")){
			graphics.setRenderingHints(offHints);// 否定抗锯齿绘制
		}
		
		boolean bold = fontStyle.getBoolean("bold");
		boolean italic = fontStyle.getBoolean("italic");
		boolean underline = fontStyle.getBoolean("underline");
		String align = fontStyle.getString("textAlign");

		int style = Font.PLAIN;// 样式
		if(bold && italic){
			style = Font.BOLD|Font.ITALIC;
		}else if(bold){
			style = Font.BOLD;
		}else if(italic){
			style = Font.ITALIC;
		}
		
		Font font = new Font(fontFamily, style, fontSize);
		FontMetrics fontMetrics = graphics.getFontMetrics(font);// 获取字体参数信息

		int lineH = fontMetrics.getHeight();		
		double textHeight = lineH * lines.length;// 文本总高度

		Integer textWidth = null;// 完整内容的宽度（以最宽的一行为准）
		int[] lineStas = new int[lines.length];// 每一行的宽度
		for(int i=0;i<lines.length;i++){
			String line = lines[i];
			int lineW = fontMetrics.stringWidth(line);// 内容整行宽
			
			if(textWidth == null || lineW > textWidth){
				textWidth = lineW;// 记录最大的行宽
			}
			
			lineStas[i] = lineW;
		}
		LinkerPoint mid = getLinkerMidpoint(linker);
		// drawString positions text by its baseline, so the first baseline sits fontSize below the
		// box top.
		Double y = mid.getY() - textHeight / 2 + fontSize;// 起始的y值

		// 绘制连接线的文本矩形框路径
		Path2D.Double path = new Path2D.Double();
		// textWidth / 2 is integer division, so a 101 wide label gets a box reaching 50 to each
		// side of the midpoint.
		path.moveTo(mid.getX() - textWidth / 2, mid.getY() - textHeight / 2);// 左上角
		path.lineTo(mid.getX() + textWidth / 2, mid.getY() - textHeight / 2);// 右上角
		path.lineTo(mid.getX() + textWidth / 2, mid.getY() + textHeight / 2);// 右下角
		path.lineTo(mid.getX() - textWidth / 2, mid.getY() + textHeight / 2);// 左下角
		path.closePath();// 矩形闭合
		// 设置文本背景的填充颜色
		graphics.setColor(new Color(255, 255, 255));
		// The white box covers the line under the label; it is filled before the text colour is
		// set.
		graphics.fill(path);// 使用白色进行填充
		
		Color fontColor = getColor(fontStyle.getString("color"));
		graphics.setPaint(fontColor);
		
		// 文字的绘制
		for(int i=0;i<lines.length;i++){
			String line = lines[i];
			
			int lineW = lineStas[i];// 整行的内容宽度
			
			AttributedString attributedString = new AttributedString(line);
			if(underline){
				attributedString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);// 为单行当前内容设置下划线
			}
			attributedString.addAttribute(TextAttribute.FONT, font);// 给单行内容设置字体
			
			Double x = null;
			if(align.equals("left")){
				x = mid.getX() - textWidth / 2;
			}else if(align.equals("right")){
				x = (mid.getX() + textWidth / 2) - lineW;
			}else{
				x = mid.getX() -  lineW / 2;
			}

			graphics.setFont(font);
			graphics.drawString(attributedString.getIterator(),// 具有设置属性的文本内容
													x.intValue(), // 设置绘制的起始点（左下角）
													y.intValue()
												);
			
			y = y + lineH;// 下一行绘制的起始点
		}
		
		graphics.setRenderingHints(onHints);// 恢复抗锯齿绘制
	}
	
	/**
	 * 得到连接线的中点。<p>
	 * 直线则是直接根据起点，终点的坐标计算。<br>
	 * 折线则是根据连线起始点，折点集合，终点，根据坐标依次得到线段，再根据每条线段的长度，得到整条线路（有多段直连线）的
	 * 中点。<br>
	 * 曲线的中点计算方式为：<br>
	 * 起始点A(a1,a2),折点B(b1,b2), 折点C(c1,c2), 结束点D(d1,d2)<br>
	 * 中点：<br>
	 * x = a1*0.125+b1*0.375+c1*0.375+d1*0.125<br>
	 * y = a2*0.125+b2*0.375+c2*0.375+d2*0.125<br>
	 * @param linker
	 * @return
	 */
	private LinkerPoint getLinkerMidpoint(JSONObject linker){
		String linkerType = linker.getString("linkerType");
		JSONObject from = linker.getJSONObject("from");
		JSONObject to = linker.getJSONObject("to");
		JSONArray linkerPoints = null;// 连接线的中间折点集合
		// 查看连接线中是否有折点值
		if(linker.get("points") == null){
			linkerPoints = new JSONArray();
		}else{
			linkerPoints = linker.getJSONArray("points");
		}
		
		LinkerPoint point = new LinkerPoint();
		
		// Any linkerType other than "normal" and "curve" is measured as a polyline through its
		// points.
		if(linkerType.equals("normal")){
			// 普通直接线路时
			point.setX(from.getDouble("x") * 0.5 + to.getDouble("x") * 0.5);
			point.setY(from.getDouble("y") * 0.5 + to.getDouble("y") * 0.5);
		}else if(linkerType.equals("curve")){
			// 曲线时
			JSONObject p1 = linkerPoints.getJSONObject(0);
			JSONObject p2 = linkerPoints.getJSONObject(1);
			// These weights are the cubic Bézier at t = 0.5: (1-t)^3 = 1/8, 3(1-t)^2 t = 3/8,
			// 3(1-t) t^2 = 3/8 and t^3 = 1/8.
			point.setX(
					from.getDouble("x") * 0.125 + 
					p1.getDouble("x") * 0.375 + 
					p2.getDouble("x") * 0.375 + 
					to.getDouble("x") * 0.125
				);
			point.setY(	
					from.getDouble("y") * 0.125 + 
					p1.getDouble("y") * 0.375 + 
					p2.getDouble("y") * 0.375 + 
					to.getDouble("y") * 0.125
				);
		}else{
			// 折线时
			List<JSONObject> points = new ArrayList<JSONObject>();
			points.add(from);
			for(int pi=0;pi<linkerPoints.size();pi++){
				points.add(linkerPoints.getJSONObject(pi));
			}
			points.add(to);
			
			// 计算所有线段的距离和
			double totalLength = 0;
			for(int pi=1;pi<points.size();pi++){
				JSONObject p1 = points.get(pi - 1);
				JSONObject p2 = points.get(pi);
				double d = measureDistance(p1, p2);
				totalLength += d;
			}
			
			// Example: from (0, 0) via (30, 0) to (30, 40) has segments 30 and 40; half of 70 is
			// 35, which is 5 into the second segment, so t = 5/40 = 0.125 and the midpoint is (30,
			// 5).
			double halfLength = totalLength / 2;// 一半的线段距离
			
			// 再次遍历计算，找到中点所在的线段
			double growLength = 0;
			for(int pi=1;pi<points.size();pi++){
				JSONObject p1 = points.get(pi - 1);
				JSONObject p2 = points.get(pi);
				double d = measureDistance(p1, p2);
				double temp = growLength + d;
				
				// With strict >, a midpoint falling exactly on a joint is taken from the next
				// segment at t = 0, which is the same joint.
				if(temp > halfLength){
					// 已经到中点所在线段位置
					double t = (halfLength - growLength) / d;// 中点在该线段上的比例
					// 根据线段的参数方程求出中点坐标：x=x1+t(x2-x1), y=y1+t(y2-y1)
					point.setX( (1 - t) * p1.getDouble("x") + t * p2.getDouble("x"));
					point.setY( (1 - t) * p1.getDouble("y") + t * p2.getDouble("y"));
					break;
				}

				growLength = temp;
			}
		}
		
		return point;
	}
	
	private double measureDistance(JSONObject p1, JSONObject p2) {
		double h = p2.getDouble("y") - p1.getDouble("y");
		double w = p2.getDouble("x") - p1.getDouble("x");
		return Math.sqrt(Math.pow(h, 2) + Math.pow(w, 2));// 勾股定理算两点间的距离
	}
	
	private Double measureDistance(Point2D.Double p1, Point2D.Double p2){
        double h = Math.abs(p2.y - p1.y);
        double w = Math.abs(p2.x - p1.x);
        return Math.sqrt(Math.pow(h, 2) + Math.pow(w, 2));// 勾股定理算两点间的距离
    }
	
	/**
	 * 绘制箭头。
	 * @param point 要绘制箭头的端点
	 * @param style 箭头样式
	 * @param pointAngle 当前端点的线条切线角度。
	 * @param color 箭头颜色
	 * @param linker 连接线元素
	 * @param linkerShapeId 指向的节点ID
	 * @param angle 端点的角度
	 */
	private void drawArrow(JSONObject point, String style, double pointAngle, Color color, JSONObject linker,String linkerShapeId,Double angle){
		this.graphics.setColor(color);
		Path2D.Double path = new Path2D.Double();// 绘制用的路径对象
		// Every style is built backward from this endpoint along pointAngle, so the marker sits on
		// the line just before the point; styles not listed, such as "none", draw nothing.
		double pointX = point.getDouble("x");//终点x
		double pointY = point.getDouble("y");//终点y

		//绘制普通箭头
		if(style.equals("normal")){
			double arrowLength = 12;	// 箭头长度
			double arrowAngle = Math.PI / 5;	// 箭头线相对于线条终点切线的角度
			// hypotenuse * cos(arrowAngle) = 12, so both wings reach 12 back along the line and
			// spread 12 * tan(PI/5), about 8.7, to each side.
			double hypotenuse = arrowLength / Math.cos(arrowAngle);	// 斜边长
			
			// 箭头左线点位置
			double leftArrowX = pointX - hypotenuse * Math.cos(pointAngle - arrowAngle);
			double leftArrowY = pointY - hypotenuse * Math.sin(pointAngle - arrowAngle);
			// 箭头右线点位置
			double rightArrowX = pointX - hypotenuse * Math.sin(Math.PI / 2 - pointAngle - arrowAngle);
			double rightArrowY = pointY - hypotenuse * Math.cos(Math.PI / 2 - pointAngle - arrowAngle);

			path.moveTo(leftArrowX, leftArrowY);	// 箭头线的左点
			path.lineTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.lineTo(rightArrowX, rightArrowY);	// 箭头线的右点

			graphics.draw(path);
		}
		//绘制实心箭头
		else if(style.equals("solidArrow")){
			double arrowLength = 12;
			double arrowAngle = Math.PI / 10;
			// With PI/10 the head is narrower: 12 back and 12 * tan(PI/10), about 3.9, to each
			// side; fill and outline use the same colour.
			double hypotenuse = arrowLength / Math.cos(arrowAngle);	// 斜边长
			
			// 箭头左右线点位置
			double leftArrowX = pointX - hypotenuse * Math.cos(pointAngle - arrowAngle);
			double leftArrowY = pointY - hypotenuse * Math.sin(pointAngle - arrowAngle);
			double rightArrowX = pointX - hypotenuse * Math.sin(Math.PI / 2 - pointAngle - arrowAngle);
			double rightArrowY = pointY - hypotenuse * Math.cos(Math.PI / 2 - pointAngle - arrowAngle);

			path.moveTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.lineTo(leftArrowX, leftArrowY);	// 箭头线的左点
			path.lineTo(rightArrowX, rightArrowY);	// 箭头线的右点
			path.lineTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.closePath();

			graphics.fill(path);
			graphics.draw(path);
		}
		//绘制空心箭头
		else if(style.equals("dashedArrow")){
			double arrowLength = 12;
			double arrowAngle = Math.PI / 10;
			double hypotenuse = arrowLength / Math.cos(arrowAngle);	// 斜边长
			
			// 箭头左右线点位置
			double leftArrowX = pointX - hypotenuse * Math.cos(pointAngle - arrowAngle);
			double leftArrowY = pointY - hypotenuse * Math.sin(pointAngle - arrowAngle);
			double rightArrowX = pointX - hypotenuse * Math.sin(Math.PI / 2 - pointAngle - arrowAngle);
			double rightArrowY = pointY - hypotenuse * Math.cos(Math.PI / 2 - pointAngle - arrowAngle);

			path.moveTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.lineTo(leftArrowX, leftArrowY);	// 箭头线的左点
			path.lineTo(rightArrowX, rightArrowY);	// 箭头线的右点
			path.lineTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.closePath();

			// 用白色填充箭头内部
			graphics.setColor(new Color(255, 255,255));
			graphics.fill(path);
			graphics.setColor(color);
			graphics.draw(path);
		}
		//绘制实心圆
		else if(style.equals("solidCircle")){
			double circleRadius = 4;
			// 圆心位置计算：
			double circleX = pointX - circleRadius * Math.cos(pointAngle);
			double circleY = pointY - circleRadius * Math.sin(pointAngle);
			// 圆边位置
			Ellipse2D.Double ellipse = new Ellipse2D.Double(
													circleX - circleRadius,	// x坐标
													circleY - circleRadius,	// y坐标
													2 * circleRadius,	// 宽
													2 * circleRadius	// 高
												);

			path = new Path2D.Double(ellipse);
			path.closePath();

			graphics.fill(path);	// 填充圆点
			graphics.draw(path);	// 绘制圆点边线
		}
		//绘制空心圆
		else if(style.equals("dashedCircle")){
			double circleRadius = 4;
			// 圆心位置计算：
			double circleX = pointX - circleRadius * Math.cos(pointAngle);
			double circleY = pointY - circleRadius * Math.sin(pointAngle);
			// 圆边位置
			Ellipse2D.Double ellipse = new Ellipse2D.Double(
													circleX - circleRadius,	// x坐标
													circleY - circleRadius,	// y坐标
													2 * circleRadius,	// 宽
													2 * circleRadius	// 高
												);
			path = new Path2D.Double(ellipse);
			path.closePath();

			graphics.setColor(new Color(255, 255, 255));// 填充色为白色
			graphics.fill(path);	// 填充圆点
			
			graphics.setColor(color);
			graphics.draw(path);	// 绘制圆点边线
		}
		//绘制实心菱形箭头
		else if(style.equals("solidDiamond")){
			double arrowLength = 8;
			double arrowAngle = Math.PI / 7;
			double hypotenuse = arrowLength / Math.cos(arrowAngle);	// 斜边长
			
			// 箭头左右线点位置
			double leftArrowX = pointX - hypotenuse * Math.cos(pointAngle - arrowAngle);
			double leftArrowY = pointY - hypotenuse * Math.sin(pointAngle - arrowAngle);
			double rightArrowX = pointX - hypotenuse * Math.sin(Math.PI / 2 - pointAngle - arrowAngle);
			double rightArrowY = pointY - hypotenuse * Math.cos(Math.PI / 2 - pointAngle - arrowAngle);
			// The far corner is 16 back along the line, twice the wing reach, so the diamond spans
			// from the tip to that corner.
			double lineX = pointX - arrowLength * 2 * Math.cos(pointAngle);
			double lineY = pointY - arrowLength * 2 * Math.sin(pointAngle);

			path.moveTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.lineTo(leftArrowX, leftArrowY);	// 箭头线的左点
			path.lineTo(lineX, lineY);	// 菱形的远端点
			path.lineTo(rightArrowX, rightArrowY);	// 箭头线的右点
			path.lineTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.closePath();

			graphics.fill(path);
			graphics.draw(path);
		}
		//绘制空心菱形箭头
		else if(style.equals("dashedDiamond")){
			double arrowLength = 8;
			double arrowAngle = Math.PI / 7;
			double hypotenuse = arrowLength / Math.cos(arrowAngle);	// 斜边长
			
			// 箭头左右线点位置
			double leftArrowX = pointX - hypotenuse * Math.cos(pointAngle - arrowAngle);
			double leftArrowY = pointY - hypotenuse * Math.sin(pointAngle - arrowAngle);
			double rightArrowX = pointX - hypotenuse * Math.sin(Math.PI / 2 - pointAngle - arrowAngle);
			double rightArrowY = pointY - hypotenuse * Math.cos(Math.PI / 2 - pointAngle - arrowAngle);
			double lineX = pointX - arrowLength * 2 * Math.cos(pointAngle);
			double lineY = pointY - arrowLength * 2 * Math.sin(pointAngle);

			path.moveTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.lineTo(leftArrowX, leftArrowY);	// 箭头线的左点
			path.lineTo(lineX, lineY);	// 菱形的远端点
			path.lineTo(rightArrowX, rightArrowY);	// 箭头线的右点
			path.lineTo(pointX, pointY);	// 箭头线的点，连接线的结束点
			path.closePath();

			graphics.setColor(new Color(255, 255, 255));// 填充色为白色
			graphics.fill(path);

			graphics.setColor(color);
			graphics.draw(path);
		}
		//绘制叉号箭头
		else if(style.equals("cross")){
			double arrowW = 6;
			double arrowL = 14;
			
			// offset is a 6 unit step across the line; the stroke runs from 6 to one side at the
			// tip to 6 to the other side 14 back. Example: pointAngle 0 at (100, 50) draws from
			// (100, 44) to (86, 56).
			double offsetX = arrowW * Math.cos(Math.PI / 2 - pointAngle);
			double offsetY = arrowW * Math.sin(Math.PI / 2 - pointAngle);

			double x1 = pointX + offsetX;
			double y1 = pointY - offsetY;
			
			double lineX = pointX - arrowL * Math.cos(pointAngle);
			double lineY = pointY - arrowL * Math.sin(pointAngle);
			
			double x2 = lineX - offsetX;
			double y2 = lineY + offsetY;

			path.moveTo(x1, y1);	// 叉号线的起点
			path.lineTo(x2, y2);	// 叉号线的终点
			graphics.draw(path);
		}
	}

	/**
	 * 得到连接线端点和线条的切线角度。<p>
	 * @param linker 线条元素JSON对象
	 * @param pointType 取得点的类型，值：from - 线条开始的点位置, to - 线条结束的点位置
	 * @return 角度，弧度值， PI = 180度
	 */
	private double getEndpointAngle(JSONObject linker, String pointType){

		// For curve and broken linkers, an explicit empty "points" array short-circuits to 0.
		// Without this, the curve and broken branches below would index an empty array.
		if(!"normal".equals(linker.getString("linkerType")) && linker.get("points") != null && linker.getJSONArray("points").size() == 0){
			// 折点集合存在但为空时，角度为0
			return 0;
		}

		// Returns the direction from the neighbouring point to this end, in radians from the
		// positive x axis turning clockwise on screen: right 0, down PI/2, left PI, up 3PI/2. The
		// neighbour is the other end for "normal" linkers and otherwise the nearest entry in
		// points, which for a curve is a control point.
		JSONObject from = linker.getJSONObject("from");
		JSONObject to = linker.getJSONObject("to");
		String linkerType = linker.getString("linkerType");
		JSONArray linkerPoints = null;// 连接线的中间折点集合
		// 查看连接线中是否有折点值
		if(linker.get("points") == null){
			linkerPoints = new JSONArray();
		}else{
			linkerPoints = linker.getJSONArray("points");
		}
		
		JSONObject point = null;
		if(pointType.equals("from")){
			point = from;
		}else{
			point = to;
		}
		JSONObject last = null;
		if(linkerType.equals("normal")){
			// 普通直接线路时
			if(pointType.equals("from")){
				last = to;
			}else{
				last = from;
			}
		}else{
			// 曲线或折线时，需要得到临近点的位置，再和当前点组合计算
			if(pointType.equals("from")){
				// 如果是开始点，则取第一个折点
				last = linkerPoints.getJSONObject(0);
			}else{
				// 如果是结束点，则取最后一个折点
				last = linkerPoints.getJSONObject(linkerPoints.size() - 1);
			}
		}

		double lastX = last.getDouble("x");
		double lastY = last.getDouble("y");
		double pointX = point.getDouble("x");
		double pointY = point.getDouble("y");
		
		// 得到的结果是从0到90度
		Double pointAngle = Math.atan(Math.abs(lastY - pointY) / Math.abs(lastX - pointX));
		
		// Example: neighbour (0, 0) and end (0, 10) give atan(10 / 0) = PI/2, which the first
		// branch keeps, pointing down; end (0, -10) reaches the last branch, 2PI - PI/2 = 3PI/2,
		// pointing up.
		if(pointX <= lastX && pointY > lastY){
			pointAngle = Math.PI - pointAngle;
		}else if(pointX < lastX && pointY <= lastY){
			pointAngle = Math.PI + pointAngle;
		}else if(pointX >= lastX && pointY < lastY){
			pointAngle = Math.PI * 2 - pointAngle;
		}
		
		return pointAngle;
	}
	
	/**
	 * Reads from the elements of the last draw call, so elements is null before draw has run.
	 */
	private JSONObject getShapeById(String id){
		return elements.getJSONObject(id);
	}

	public ChartImagePropertity getImagePropertity() {
		return imagePropertity;
	}

	public FontMetrics getAttrMetrics() {
		return attrMetrics;
	}
	/**
	 * Maps a text, font and box to its wrapped lines, height and vertical offset. It is created in
	 * the constructor and never cleared, so it grows with each distinct text and box across draw
	 * calls on this instance.
	 */
	private Map<TextMeasureKey, TextMeasureResult> textMeasureCache;
	/**
	 * Cache key for measureText. Position is not part of it, so equal text in equal boxes at
	 * different places shares one entry.
	 */
	private static class TextMeasureKey {
	    private final String text;
	    private final String fontFamily;
	    private final int fontSize;
	    private final double boxWidth;
	    private final double boxHeight;
	    private final String vAlign;        

	    public TextMeasureKey(String text, String fontFamily, int fontSize, double boxWidth, double boxHeight,
	        String vAlign) {
	        this.text = text;
	        this.fontFamily = fontFamily;
	        this.fontSize = fontSize;
	        this.boxWidth = boxWidth;
	        this.boxHeight = boxHeight;
	        this.vAlign = vAlign;
	    }
	    @Override
	    public boolean equals(Object obj) {
	        if (!(obj instanceof TextMeasureKey)) return false;
	        TextMeasureKey other = (TextMeasureKey) obj;
	        return text.equals(other.text)
	            && fontFamily.equals(other.fontFamily)
	            && fontSize == other.fontSize
	            && Double.compare(boxWidth, other.boxWidth) == 0
	            && Double.compare(boxHeight, other.boxHeight) == 0
	            && vAlign.equals(other.vAlign);
	    }
	    @Override
	    public int hashCode() {
	        // hashCode hashes the same six values that equals compares, joined into one string, so
	        // equal keys hash alike.
	        return (text + "|" + fontFamily + "|" + fontSize + "|" + boxWidth + "|" + boxHeight + "|" + vAlign).hashCode();
	    }
	}

	/**
	 * Wrapped lines, total height (line count times line height) and the top y of the text block.
	 */
	private static class TextMeasureResult {
	    public List<String> lines;
	    public double textHeight;
	    public double offsetY;

	    public TextMeasureResult(List<String> lines, double textHeight, double offsetY) {
	        this.lines = lines;
	        this.textHeight = textHeight;
	        this.offsetY = offsetY;
	    }
	}
	/**
	 * Wraps text to width tw and places the block in the th-tall box by vAlign: "top", "bottom",
	 * or anything else for centred. It returns lines, height and top y. The metrics come from a
	 * plain font on a scratch 10x10 image, so they do not depend on the main canvas transform.
	 */
	private TextMeasureResult measureText(double tx, double ty, double tw, double th, String text, String fontFamily, int fontSize,
	    double boxWidth, double boxHeight, String vAlign) {

	    TextMeasureKey key = new TextMeasureKey(
	        text,
	        fontFamily,
	        fontSize,
	        boxWidth,
	        boxHeight,
	        vAlign
	    );

	    // The cache stores offsetY relative to ty, so it is shifted by this call's ty.
	    if (textMeasureCache.containsKey(key)) {
	        TextMeasureResult cached = textMeasureCache.get(key);
	        // The shifted copy shares the cached lines list, so callers must only read it.
	        return new TextMeasureResult(cached.lines, cached.textHeight, cached.offsetY + ty);
	    }

	    // 不依赖 graphics 的文本测量
	    BufferedImage measureImg = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g = measureImg.createGraphics();
	    Font font = new Font(fontFamily, Font.PLAIN, fontSize);
	    FontMetrics fontMetrics = g.getFontMetrics(font);

	    List<String> lines = new ArrayList<String>();
	    String[] paragraphs = text.split("\\n", text.length());

	    for (int i = 0; i < paragraphs.length; i++) {
	        String p = paragraphs[i];
	        int pWidth = fontMetrics.stringWidth(p);
	        // A paragraph that fits stays whole, spaces included; only longer ones are split at
	        // single spaces, and every word but the last keeps its trailing space.
	        if (pWidth <= tw) {
	            lines.add(p);
	        } else {
	            String[] words = p.split(" ");
	            String line = "";
	            for (int j = 0; j < words.length; j++) {
	                String word = words[j];
	                if (j != words.length - 1) {
	                    word += " ";
	                }
	                int wordWidth = fontMetrics.stringWidth(word);
	                // A word wider than the box is broken character by character, continuing the
	                // current line; e.g. with room for 4 characters, the paragraph "ab cdefgh"
	                // gives "ab c", "defg" and a pending "h".
	                if (wordWidth > tw) {
	                    for (int wi = 0; wi < word.length(); wi++) {
	                        String testLine = line + word.charAt(wi);
	                        int testWidth = fontMetrics.stringWidth(testLine);
	                        if (testWidth > tw) {
	                            lines.add(line);
	                            line = word.charAt(wi) + "";
	                        } else {
	                            line = testLine;
	                        }
	                    }
	                } else {
	                    String testLine = line + word;
	                    int testWidth = fontMetrics.stringWidth(testLine);
	                    if (testWidth > tw) {
	                        lines.add(line);
	                        line = word;
	                    } else {
	                        line = testLine;
	                    }
	                }
	            }
	            if (line != "") {
	                lines.add(line);
	            }
	        }
	    }

	    // Example: three lines of height 16 give textHeight 48; in a 70 high box at ty 0, "top"
	    // starts at 0, "bottom" at 22 and the centred default at 35 - 24 = 11.
	    int lineH = fontMetrics.getHeight();
	    double textHeight = lineH * lines.size();
	    Double y;
	    if (vAlign.equals("top")) {
	        y = ty;
	    } else if (vAlign.equals("bottom")) {
	        y = ty + th - textHeight;
	    } else {
	        y = ty + th / 2D - textHeight / 2D;
	    }

	    TextMeasureResult result = new TextMeasureResult(lines, textHeight, y);
	    textMeasureCache.put(key, new TextMeasureResult(lines, textHeight, y - ty));
	    return result;
	}

	/**
	 * Maps marker names to path definition strings. Although declared last, instance field
	 * initializers run before the constructor body, so the constructor's puts find it created;
	 * each instance holds its own map.
	 */
	private final JSONObject SCHEMA_MARKERS = new JSONObject();
}
