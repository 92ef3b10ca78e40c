/*
 * Turns a diagram definition held as JSON, given as a file or a string, into a Document model.
 * Both read methods pass the JSON text to constructDocument. It copies the meta id and the diagram
 * image, then builds a map of shapes from the element entries that carry a shapeStyle. Read or
 * parse failures are wrapped in PosParseException.
 */
package com.evvalio.apps.processon.posreader;

import com.evvalio.apps.processon.posreader.exception.PosParseException;
import com.evvalio.apps.processon.posreader.model.Document;
import com.evvalio.apps.processon.posreader.model.diagram.Diagram;
import com.evvalio.apps.processon.posreader.model.diagram.DiagramImage;
import com.evvalio.apps.processon.posreader.model.diagram.Elements;
import com.evvalio.apps.processon.posreader.model.diagram.InnerElements;
import com.evvalio.apps.processon.posreader.model.diagram.Shape;
import com.evvalio.apps.processon.posreader.model.diagram.ShapeProperty;
import com.evvalio.apps.processon.posreader.model.meta.Meta;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PosReader {

	/**
	 * The file's lines are joined with no separator, so line breaks are dropped before parsing.
	 * Only IOException is wrapped here; a parse error from constructDocument leaves this method
	 * unwrapped.
	 */
	public Document read(File posFile) throws PosParseException{
		StringBuffer defineBuffer = new StringBuffer();
		Document doc = null;
		try{
			FileReader reader = new FileReader(posFile);
			BufferedReader br = new BufferedReader(reader);
			String line = null;
			while ((line = br.readLine()) != null) {
				defineBuffer.append(line);
			}
			doc = constructDocument(defineBuffer.toString());
			reader.close();
			br.close();
		}catch(IOException e){
			throw new PosParseException("Can't parse pos definition.",e);
		}
		return doc;
	}
	
	/**
	 * Every exception is caught here, including malformed JSON and missing keys, so callers see
	 * only PosParseException.
	 */
	public Document read(String posFileDefine) throws PosParseException{
		Document doc = null;
		try{
			doc = constructDocument(posFileDefine);
		}catch(Exception e){
			throw new PosParseException("Can't parse pos definition.",e);
		}
		return doc;
	}
	
	/**
	 * The input must contain meta.id, diagram.image and diagram.elements.elements. If any of these
	 * objects is absent, a NullPointerException is thrown.
	 */
	private Document constructDocument(String jsonStr){
		JSONObject obj = JSONObject.parseObject(jsonStr);
		Document doc = new Document();
		String metaId = obj.getJSONObject("meta").getString("id");
		Meta meta = new Meta();
		meta.setId(metaId);
		doc.setMeta(meta);
		Diagram diagram = new Diagram();
		doc.setDiagram(diagram);
		DiagramImage image = JSONObject.toJavaObject(obj.getJSONObject("diagram").getJSONObject("image"), DiagramImage.class);
		
		diagram.setImage(image);
		Elements elements = new Elements();
		diagram.setElements(elements);
		InnerElements innerElements = new InnerElements();
		elements.setElements(innerElements);
		
		//获取各个元素的定义
		JSONObject elementsJO = obj.getJSONObject("diagram").getJSONObject("elements").getJSONObject("elements");
		// Shapes are keyed by each element's own "id" field, not by its key in the JSON map. Two
		// elements sharing an id leave only the later one.
		Map<String, Shape> shapes = new HashMap<String, Shape>();
		for(String key:elementsJO.keySet()){
			//取出元素对象
			JSONObject element = elementsJO.getJSONObject(key);
			//只处理带shapeStyle属性的图形元素
			if(element.containsKey("shapeStyle")){
				//元素
				Shape shape = new Shape();
				// The title is the text of the first textBlock entry, or "" when the array is
				// empty. Elements with a shapeStyle must have a textBlock array.
				shape.setTitle(element.getJSONArray("textBlock").isEmpty()?"":element.getJSONArray("textBlock").getJSONObject(0).getString("text"));
				
				ShapeProperty shapeProperty = new ShapeProperty();
				JSONObject propsJO = element.getJSONObject("props");
				// Angle, size and position are read as Double objects, so a missing key gives
				// null. A missing zindex gives 0 through getIntValue.
				shapeProperty.setAngle(propsJO.getDouble("angle"));
				shapeProperty.setH(propsJO.getDouble("h"));
				shapeProperty.setW(propsJO.getDouble("w"));
				shapeProperty.setX(propsJO.getDouble("x"));
				shapeProperty.setY(propsJO.getDouble("y"));
				shapeProperty.setZindex(propsJO.getIntValue("zindex"));
				shape.setProps(shapeProperty);
				shapes.put(element.getString("id"), shape);
			}
		}
		// The same map object is stored, so the Document holds only shapes and drops elements
		// without a shapeStyle.
		innerElements.setShapes(shapes);
		return doc;
	}
	
}
