/*
 * Returns one page of borrow records applied for by a single user, keeping only rows whose STATUS
 * and ISEND match a fixed condition. The page can be narrowed by a CARDNAME substring and sorted
 * on one of three allowed columns. A second query with the same conditions, but no ordering or
 * paging, counts every match. The count goes into the public totalRecords field instead of being
 * returned, so a caller reads that field after queryBorrow returns.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.util.List;

public class BorrowService {

    /**
     * Overwritten by each queryBorrow call with the match count across all pages; it stays 0 until
     * the first call.
     */
    public long totalRecords = 0;

    @SuppressWarnings("unchecked")
    public List<BO> queryBorrow(String uid, int curPage, int rowsPerPage, String sortIndx, String sortDir, String filter) {
        // Pages are 1-based. A zero or negative page number or page size raises AWSException
        // carrying the rejected value.
        if (curPage <= 0) {
            throw new AWSException("参数错误：" + curPage);
        }
        if (rowsPerPage <= 0) {
            throw new AWSException("参数错误：" + rowsPerPage);
        }

        // Zero-based offset of the page's first row; for example, page 3 with 20 rows per page
        // starts at row (3-1)*20 = 40.
        int firstRow = (curPage - 1) * rowsPerPage;
        BOQueryAPI<BO> boQueryAPI =
                SDK.getBOAPI().query("BO_ACT_KMS_BORROW").addQuery("APPLYUSER=", uid)
                        .addQuery(
                                " (STATUS IN ('申请中','审批中','同意') OR (STATUS = '不同意' AND ISEND = 0))",
                                null);
        if (!UtilString.isEmpty(filter)) {
            boQueryAPI = boQueryAPI.addQuery("CARDNAME LIKE ", "%" + filter + "%");
        }
        // Sorting is applied only when both sort arguments are set, the direction is exactly "up"
        // (ascending) or "down" (descending), and the column is CARDNAME, CREATEDATE or STATUS,
        // matched case-insensitively. Any other input keeps the default order, and only fixed
        // column names reach orderBy.
        if (!UtilString.isEmpty(sortIndx) && !UtilString.isEmpty(sortDir) && (sortDir.equals("up") || sortDir.equals("down"))) {
            if (sortIndx.equalsIgnoreCase("CARDNAME")) {
                if (sortDir.equals("up")) {
                    boQueryAPI = (BOQueryAPI<BO>) boQueryAPI.orderBy("CARDNAME").asc();
                } else if (sortDir.equals("down")) {
                    boQueryAPI = (BOQueryAPI<BO>) boQueryAPI.orderBy("CARDNAME").desc();
                }
            } else if (sortIndx.equalsIgnoreCase("CREATEDATE")) {
                if (sortDir.equals("up")) {
                    boQueryAPI = (BOQueryAPI<BO>) boQueryAPI.orderBy("CREATEDATE").asc();
                } else if (sortDir.equals("down")) {
                    boQueryAPI = (BOQueryAPI<BO>) boQueryAPI.orderBy("CREATEDATE").desc();
                }
            } else if (sortIndx.equalsIgnoreCase("STATUS")) {
                if (sortDir.equals("up")) {
                    boQueryAPI = (BOQueryAPI<BO>) boQueryAPI.orderBy("STATUS").asc();
                } else if (sortDir.equals("down")) {
                    boQueryAPI = (BOQueryAPI<BO>) boQueryAPI.orderBy("STATUS").desc();
                }
            }
        }

        List<BO> boList = boQueryAPI.listPage(firstRow, rowsPerPage);

        // The total is counted with the same conditions, including the CARDNAME filter when given.
        BOQueryAPI<BO> countQueryAPI = SDK.getBOAPI().query("BO_ACT_KMS_BORROW").addQuery("APPLYUSER=", uid)
                .addQuery(
                        " (STATUS IN ('申请中','审批中','同意') OR (STATUS = '不同意' AND ISEND = 0))",
                        null);
        if (!UtilString.isEmpty(filter)) {
            countQueryAPI = countQueryAPI.addQuery("CARDNAME LIKE ", "%" + filter + "%");
        }
        totalRecords = countQueryAPI.count();

        return boList;
    }

}
