/*
 * Serves the model-conversion pages: it renders the main page with session and workspace values
 * and returns JSON lists of conversion history. History records for a workspace are loaded and
 * sorted newest first by operation time. Each record is then joined with its detail rows to build
 * one numbered summary row. A separate call returns the raw detail rows for a single history id.
 */
package com.evvalio.apps.coe.pal.modelconvert.web;

import com.evvalio.apps.coe.pal.modelconvert.dao.HistoryRecordDao;
import com.evvalio.apps.coe.pal.modelconvert.dao.HistoryRecordDetailDao;
import com.evvalio.apps.coe.pal.modelconvert.model.HistoryRecord;
import com.evvalio.apps.coe.pal.modelconvert.model.HistoryRecordDetail;
import com.evvalio.apps.coe.pal.modelconvert.model.vo.HistoryRecordVo;
import com.evvalio.apps.coe.pal.modelconvert.util.ConvertUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ModelConvertWeb extends ActionWeb {

    private UserContext _uc;

    public ModelConvertWeb() {
    }

    public ModelConvertWeb(UserContext userContext) {
        super(userContext);
        this._uc = userContext;
    }

    public String mainPage(UserContext uc, String wsId, String teamId) {
        this._uc = uc;
        return getHomePage(uc, wsId, teamId);
    }

    public String getHomePage(UserContext uc, String wsId, String teamId) {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", uc.getSessionId());
        data.put("wsId", wsId);
        data.put("teamId", teamId);

        // settingParam is a JSON copy of the three entries put above, so it must come after them;
        // it does not contain itself because toJSON runs before this put.
        data.put("settingParam", JSON.toJSON(data));
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.modelconvert", "main.htm", data);
    }

    public String getHistoryRecordInfo(String wsId, String teamId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        HistoryRecordDao historyRecordDao = new HistoryRecordDao();
        HistoryRecordDetailDao historyRecordDetailDao = new HistoryRecordDetailDao();
        List<HistoryRecord> list = historyRecordDao.getHistoryRecordListByWsId(wsId);
        // newest operation first
        list = list.stream().sorted((d1, d2) -> {
            // Each time is formatted to a seconds-precision string and parsed back, so times that
            // differ only below one second compare equal; a parse failure also makes the pair
            // compare equal.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = null;
            try {
                date1 = sdf.parse(UtilDate.datetimeFormat(d1.getOperationTime()));
                Date date2 = sdf.parse(UtilDate.datetimeFormat(d2.getOperationTime()));
                // Comparing date2 to date1 gives descending order, so a record at 10:05 sorts
                // ahead of one at 09:30.
                return Long.compare(date2.getTime(), date1.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return 0;
        }).collect(Collectors.toList());
        JSONArray resultList = new JSONArray();
        // Numbers start at 1 in sorted order, so serial number 1 is always the newest record.
        long serialNumber = 0;
        for (HistoryRecord historyRecord : list) {
            HistoryRecordVo historyRecordVo = new HistoryRecordVo();
            historyRecordVo.setHistoryId(historyRecord.getId());
            historyRecordVo.setWsId(historyRecord.getWsId());
            historyRecordVo.setSerialNumber(String.valueOf(++serialNumber));
            // The readable conversion type is chosen from the record's source and target method
            // pair.
            historyRecordVo.setConvertType(ConvertUtil.matchConvertType(historyRecord.getSourceMethod(), historyRecord.getTargetMethod()).getDesc());
            historyRecordVo.setOperationTime(UtilDate.datetimeFormat(historyRecord.getOperationTime()));
            historyRecordVo.setOperator(historyRecord.getOperator());
            // The operator's display name is looked up through the organisation API once per
            // record.
            historyRecordVo.setOperatorName(SDK.getORGAPI().getUser(historyRecord.getOperator()).getUserName());
            // Detail rows are fetched by this history record's id.
            List<HistoryRecordDetail> details = historyRecordDetailDao.getHistoryRecordDetailListByWsId(historyRecord.getId());
            List<String> nameList = details.stream().map(detail -> {
                return detail.getRepositoryName();
            }).collect(Collectors.toList());
            // Repository names are joined with the ideographic comma, for example "A、B", and
            // convertCount is the number of detail rows, here 2.
            String nameStr = String.join("、", nameList);
            historyRecordVo.setRepositoryNames(nameStr);
            historyRecordVo.setConvertCount(String.valueOf(details.size()));
            resultList.add(historyRecordVo.toJSONObject());
        }
        ro.put("recordList", resultList);
        return ro.toString();
    }

    public String getHistoryRecordDetailInfo(String historyId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        HistoryRecordDetailDao historyRecordDetailDao = new HistoryRecordDetailDao();
        // The detail rows for the given history id are returned unchanged under "detailList".
        List<HistoryRecordDetail> list = historyRecordDetailDao.getHistoryRecordDetailListByWsId(historyId);
        ro.put("detailList", list);

        return ro.toString();
    }

}
