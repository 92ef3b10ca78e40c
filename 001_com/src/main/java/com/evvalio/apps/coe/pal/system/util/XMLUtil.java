/*
 * Static helpers that load, save and create dom4j documents; read and write failures are logged
 * and turned into null or false instead of exceptions, so callers must check the returned value.
 */
package com.evvalio.apps.coe.pal.system.util;

import com.evvalio.apps.coe.pal.system.logger.CoeLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML文件读写（建模方法的diagram.*.xml等）
 */
public class XMLUtil {

    /**
     * 读取XML文件，文件不存在或不是合法XML时返回null
     */
    public static Document readXML(String path) {
        File file = new File(path);
        // A missing file returns null without logging, while a parse failure logs first and then
        // returns null; the caller cannot tell the two apart from the result.
        if (!file.exists()) {
            return null;
        }
        try {
            SAXReader reader = new SAXReader();
            reader.setEncoding("UTF-8");
            return reader.read(file);
        } catch (Exception e) {
            CoeLogger.err("读取XML文件失败:" + path + "," + e.getMessage());
            return null;
        }
    }

    /**
     * 以UTF-8写出XML文件，所在目录不存在时创建
     */
    public static boolean writeXml(Document document, String path) {
        File file = new File(path);
        // getParentFile is null for a bare file name, so the directory step is skipped; the result
        // of mkdirs is not checked, and a directory that could not be made shows up as the open
        // below failing.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Pretty printing adds indentation and line breaks, so a file read and written back may
        // differ in whitespace.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        // try-with-resources closes the stream after the flush and also when writing fails, in
        // which case false is returned.
        try (OutputStream out = new FileOutputStream(file)) {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.flush();
            return true;
        } catch (Exception e) {
            CoeLogger.err("写入XML文件失败:" + path + "," + e.getMessage());
            return false;
        }
    }

    /**
     * 创建只有根元素的文档，根元素带一个属性
     */
    public static Document createDocument(String rootName, String attrName, String attrValue) {
        Document document = DocumentHelper.createDocument();
        // The declared encoding matches the UTF-8 that writeXml uses, so a document built here and
        // saved through writeXml states the encoding it is written in.
        document.setXMLEncoding("UTF-8");
        document.addElement(rootName).addAttribute(attrName, attrValue);
        return document;
    }
}
