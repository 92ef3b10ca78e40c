/*
 * Parses an export XML file into a dom4j Document with SAXReader. It can swap every external
 * entity for empty input so a missing DTD does not stop the read.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * ARIS导出XML读取
 */
public class XMLUtil {

	/**
	 * 读取XML文件
	 * @param path 文件路径
	 * @param ignoreDtd 为true时不加载文件声明的DTD（ARIS导出文件引用的ARIS-Export.dtd不随文件提供）
	 */
	public static Document readXML(String path, boolean ignoreDtd) throws DocumentException, FileNotFoundException {
		SAXReader reader = new SAXReader();
		if (ignoreDtd) {
			// Every external entity resolves to an empty reader, so parsing goes on without the
			// referenced DTD. Anything that DTD would declare is then unavailable.
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		}
		try (InputStream in = new FileInputStream(new File(path))) {
			return reader.read(in);
		} catch (IOException e) {
			// The catch also covers opening the file in the resource declaration. A missing file
			// therefore reaches the caller as a DocumentException wrapping the original error.
			throw new DocumentException(e.getMessage(), e);
		}
	}
}
