// Host stand-in: the platform's full-text search add-on (app com.evvalio.apps.addons.es) is not rebuilt. The host
// registers its index and search ASLPs; an index is the rows of SYS_FULLSEARCH (one document a row, its fields as
// JSON). A file's text is read from the file (plain text, or Word/Excel/PowerPoint through POI). advancedSearch reads
// the bool/match/match_phrase query that the callers write and matches a field when it holds the query text.
package com.evvalio.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HostFullSearch {
    public static final String APP_ID = "com.evvalio.apps.addons.es";

    /** registers the search add-on's ASLPs (the add-on itself is not an app of the host) */
    static void register() {
        AppContext es = new AppContext(APP_ID, "全文检索", "");
        for (Class<?> c : HostFullSearch.class.getDeclaredClasses()) {
            if (ASLP.class.isAssignableFrom(c)) {
                String name = Character.toLowerCase(c.getSimpleName().charAt(0)) + c.getSimpleName().substring(1);
                ASLPPluginProfile p = new ASLPPluginProfile(name, c.getName(), "全文检索", null);
                p.setAppContext(es);
                HostRegistry.ASLPS.put(APP_ID + "/" + name, p);
            }
        }
    }

    private static void index(String index, String docId, JSONObject doc) {
        DBSql.update("DELETE FROM SYS_FULLSEARCH WHERE IDX=? AND DOCID=?", index, docId);
        DBSql.update("INSERT INTO SYS_FULLSEARCH (IDX, DOCID, DOC) VALUES (?,?,?)", index, docId, doc.toJSONString());
    }

    private static JSONArray array(Object o) {
        return o == null ? new JSONArray() : o instanceof JSONArray ? (JSONArray) o : JSON.parseArray(o.toString());
    }

    /** the text of a file: plain text, or what POI extracts from an Office file; "" when it cannot be read */
    static String text(File f) {
        String suffix = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
        try {
            if ("txt".equals(suffix)) {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
            try (org.apache.poi.POITextExtractor e = org.apache.poi.extractor.ExtractorFactory.createExtractor(f)) {
                return e.getText();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** whether the document matches the query clause (bool must/should/must_not, match, match_phrase, term) */
    static boolean matches(JSONObject clause, JSONObject doc) {
        if (clause.containsKey("bool")) {
            JSONObject bool = clause.getJSONObject("bool");
            for (Object c : array(bool.get("must"))) {
                if (!matches((JSONObject) c, doc)) {
                    return false;
                }
            }
            for (Object c : array(bool.get("must_not"))) {
                if (matches((JSONObject) c, doc)) {
                    return false;
                }
            }
            JSONArray should = array(bool.get("should"));
            int min = bool.containsKey("minimum_should_match") ? bool.getIntValue("minimum_should_match") : bool.containsKey("must") ? 0 : 1;
            int n = 0;
            for (Object c : should) {
                n += matches((JSONObject) c, doc) ? 1 : 0;
            }
            return should.isEmpty() || n >= min;
        }
        for (String kind : new String[]{"match", "match_phrase", "term"}) {
            JSONObject m = clause.getJSONObject(kind);
            if (m != null) {
                for (String field : m.keySet()) {
                    Object v = m.get(field);
                    String q = v instanceof JSONObject ? ((JSONObject) v).getString("query") : v == null ? null : v.toString();
                    String text = doc.getString(field);
                    if (q == null || q.trim().isEmpty() || text == null) {
                        return false;
                    }
                    // Unlike Elasticsearch, which splits match text into terms and matches a
                    // document holding any of them, this matches only when the field contains the
                    // whole trimmed query as one case-insensitive substring; term needs the whole
                    // field text to equal the query exactly.
                    if ("term".equals(kind) ? text.equals(q) : text.toLowerCase().contains(q.trim().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }
        }
        return clause.containsKey("match_all");
    }

    /** indexes documents given with their fields: contents is [{documentId, title, abstract, content, ...}] */
    public static class CreateIndexesByContent implements ASLP {
        public ResponseObject call(Map<String, Object> params) {
            String index = (String) params.get("index");
            int n = 0;
            for (Object o : array(params.get("contents"))) {
                JSONObject doc = (JSONObject) JSON.toJSON(o);
                index(index, doc.getString("documentId"), doc);
                n++;
            }
            return ResponseObject.newOkResponse().put("count", n);
        }
    }

    /** indexes files: documentsPath is [{documentPath, ...}], fileNames {name on disk: original name}; the title is the
     *  original name, the content the file's text, the document type its suffix */
    public static class CreateIndexesByFile implements ASLP {
        public ResponseObject call(Map<String, Object> params) {
            String index = (String) params.get("index");
            JSONObject names = params.get("fileNames") == null ? new JSONObject() : JSON.parseObject(params.get("fileNames").toString());
            int n = 0;
            for (Object o : array(params.get("documentsPath"))) {
                JSONObject doc = (JSONObject) JSON.toJSON(o);
                File f = new File(doc.getString("documentPath"));
                if (!f.isFile()) {
                    return ResponseObject.newErrResponse("文件不存在:" + f.getPath());
                }
                doc.put("title", names.getString(f.getName()) == null ? f.getName() : names.getString(f.getName()));
                doc.put("content", text(f));
                doc.put("documentType", f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase());
                index(index, doc.getString("documentPath"), doc);
                n++;
            }
            return ResponseObject.newOkResponse().put("count", n);
        }
    }

    /** the documents of the index that match the query (searchText: {"query":{..}}), page pageNo (from 1) of pageSize */
    public static class AdvancedSearch implements ASLP {
        public ResponseObject call(Map<String, Object> params) {
            JSONObject query = JSON.parseObject(params.get("searchText").toString()).getJSONObject("query");
            int pageNo = Math.max(1, Integer.parseInt(String.valueOf(params.getOrDefault("pageNo", 1))));
            int pageSize = Integer.parseInt(String.valueOf(params.getOrDefault("pageSize", 10)));
            List<JSONObject> hits = new ArrayList<>();
            // Hits come in DOCID order, not ranked by relevance score as Elasticsearch returns
            // them.
            for (String doc : DBSql.query("SELECT DOC FROM SYS_FULLSEARCH WHERE IDX=? ORDER BY DOCID", (rs, i) -> rs.getString(1), params.get("index"))) {
                JSONObject d = JSON.parseObject(doc);
                if (query == null || matches(query, d)) {
                    hits.add(d);
                }
            }
            JSONArray page = new JSONArray();
            for (int i = (pageNo - 1) * pageSize; i < Math.min(hits.size(), pageNo * pageSize); i++) {
                page.add(hits.get(i));
            }
            return ResponseObject.newOkResponse().put("result", page).put("total", hits.size());
        }
    }

    /** updates the fields given (title, abstract, content) of an indexed document */
    public static class UpdateIndex implements ASLP {
        public ResponseObject call(Map<String, Object> params) {
            String doc = DBSql.getString("SELECT DOC FROM SYS_FULLSEARCH WHERE IDX=? AND DOCID=?", params.get("index"), params.get("documentId"));
            if (doc == null) {
                return ResponseObject.newErrResponse("索引不存在:" + params.get("documentId"));
            }
            JSONObject d = JSON.parseObject(doc);
            for (String field : new String[]{"title", "abstract", "content"}) {
                if (params.containsKey(field)) {
                    d.put(field, params.get(field));
                }
            }
            index((String) params.get("index"), (String) params.get("documentId"), d);
            return ResponseObject.newOkResponse();
        }
    }

    /** removes the document of the path (documentPath) or id (documentId) from the index */
    public static class DeleteIndex implements ASLP {
        public ResponseObject call(Map<String, Object> params) {
            Object id = params.containsKey("documentPath") ? params.get("documentPath") : params.get("documentId");
            return ResponseObject.newOkResponse().put("count", DBSql.update("DELETE FROM SYS_FULLSEARCH WHERE IDX=? AND DOCID=?", params.get("index"), id));
        }
    }

    /** empties the index */
    public static class DeleteAllIndex implements ASLP {
        public ResponseObject call(Map<String, Object> params) {
            return ResponseObject.newOkResponse().put("count", DBSql.update("DELETE FROM SYS_FULLSEARCH WHERE IDX=?", params.get("index")));
        }
    }
}
