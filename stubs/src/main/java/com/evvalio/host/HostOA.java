// Stand-in for an outside service: the OA system's web service (SOAP) that the publisher and the data migration jobs
// push read items (待阅) to, served by the host at /r/oa (the integration settings readurl and taskurl point at it).
// Each read item is a row of HOST_OA_MESSAGE, one a recipient; updateRead marks one read.
package com.evvalio.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;

public class HostOA {

    /** answers a SOAP request: service (in0 the read item as JSON, userList the recipients) or updateRead (in1 the item's data id) */
    public static String answer(byte[] request) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        if (doc.getElementsByTagNameNS("*", "updateRead").getLength() > 0) {
            int n = DBSql.update("UPDATE HOST_OA_MESSAGE SET READSTATE=1, READTIME=CURRENT_TIMESTAMP WHERE ID=?", text(doc, "in1"));
            return envelope("updateReadResponse", String.valueOf(n > 0));
        }
        JSONObject item = JSONObject.parseObject(text(doc, "in0"));
        JSONArray data = new JSONArray();
        for (String user : item.getString("userList") == null ? new String[0] : item.getString("userList").split(",")) {
            if (!user.trim().isEmpty()) {
                String id = UUIDGener.getUUID();
                DBSql.update("INSERT INTO HOST_OA_MESSAGE (ID, ACTION, USERID, SENDER, DEPTNO, TITLE, SOURCEID, PCURL, READSTATE, CREATETIME) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, CURRENT_TIMESTAMP)", id, item.getString("action"), user.trim(), item.getString("user"),
                        item.getString("dept"), item.getString("title"), item.getString("dataid"), item.getString("pcurl"));
                data.add(new JSONObject().fluentPut("user", user.trim()).fluentPut("dataid", id));
            }
        }
        JSONObject out = new JSONObject().fluentPut("status", String.valueOf(!data.isEmpty())).fluentPut("data", data);
        return envelope("serviceResponse", "<![CDATA[" + out.toJSONString() + "]]>");
    }

    private static String text(Document doc, String name) {
        NodeList l = doc.getElementsByTagNameNS("*", name);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    private static String envelope(String response, String out) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + response + "><out>" + out
                + "</out></" + response + "></soap:Body></soap:Envelope>";
    }
}
