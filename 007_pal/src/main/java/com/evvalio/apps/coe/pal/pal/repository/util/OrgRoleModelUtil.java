/*
 * Builds the tree and table data for "org" category models, where each model is listed inside
 * virtual year and month folders that are derived from its dates rather than stored as real
 * folders. A virtual folder id encodes its date and the real parent id, as "date-year-YYYY-pid" or
 * "date-month-YYYY-MM-pid". The methods that handle these ids parse them back with fixed substring
 * offsets. Tree requests (getUsedPalRepositoryTreeDataByPid) and table requests
 * (getPalRoleLevelRepositoryChildData) both gather the permitted, in-use org models under the real
 * parent and apply the create-user, org and method filters. Both then bucket each model by the
 * latest create date recorded for its version id. Breadcrumb paths re-insert the same virtual
 * folders, so the path matches where the model appears in the tree.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Has no fields and only static methods; every lookup goes to the repository, method, process and
 * cooperation caches or managers, and intermediate results are passed between methods as
 * arguments.
 */
public class OrgRoleModelUtil {
    /**
     * 获取零时目录下级目录数据
     *
     * @param uc
     * @param wsId
     * @param teamId
     * @param pid
     * @param createUserList
     * @param orgIdList
     * @param methodIdList
     * @return
     */
    public static JSONArray getUsedPalRepositoryTreeDataByPid(UserContext uc, String wsId, String teamId, String pid, JSONArray createUserList, JSONArray orgIdList, JSONArray methodIdList) {
        // Without a team this set stays empty, and getPermUseModels then skips permission
        // filtering entirely, so an empty set here means "no restriction" rather than "nothing
        // allowed".
        Set<String> permVerIds = new HashSet<>();
        if (UtilString.isNotEmpty(teamId)) {
            permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, uc.getUID(), null, null);
        }

        if (UtilString.isNotEmpty(pid)) {
            // A year id such as "date-year-2024-abc" has a 10-character prefix, so the year is at
            // 10..14, a dash is at 14 and the real parent id starts at 15; expanding a year yields
            // month folders one level below the real parent.
            if (pid.startsWith("date-year-")) {
                // 按月拆分
                int year = Integer.parseInt(pid.substring(10, 14));
                String realPid = pid.substring(15);
                // If the real parent is no longer cached, the branch falls through to the empty
                // array at the end.
                PALRepositoryModel model = PALRepositoryCache.getCache().get(realPid);
                if (model != null) {
                    List<String> months = getMonthList(uc, wsId, teamId, pid, createUserList, orgIdList, methodIdList, permVerIds, realPid, year);
                    return list2Json(months, wsId, pid, realPid, model.getLevel() + 1, "month");
                }

            } else if (pid.startsWith("date-month-")) {
                // 查询下级数据

                int year = Integer.parseInt(pid.substring(11, 15));
                // A month id such as "date-month-2024-03-abc" has an 11-character prefix: year
                // 11..15, month 16..18 ("03" parses to 3), real parent from 19; these offsets hold
                // only for the four-digit year and two-digit month that createMonthId produces.
                int month = Integer.parseInt(pid.substring(16, 18));
                String realPid = pid.substring(19);
                PALRepositoryModel model = PALRepositoryCache.getCache().get(realPid);
                if (model != null) {
                    List<PALRepositoryModel> tmpList = getModelListByMonth(uc, wsId, teamId, pid, createUserList, orgIdList, methodIdList, permVerIds, realPid, year, month);
                    // Model rows sit two levels below the real parent, one below the month folder
                    // that contains them.
                    return list2Json(uc, tmpList, wsId, pid, model.getLevel() + 2);
                }

            } else if (pid.length() >= 36) {
                PALRepositoryModel model = PALRepositoryCache.getCache().get(pid);
                if (model != null) {
                    //查询模型目录
                    List<String> years = getYearList(uc, wsId, teamId, pid, createUserList, orgIdList, methodIdList, permVerIds);
                    return list2Json(years, wsId, pid, pid, model.getLevel(), "year");
                }

            }
        }
        // Empty ids, short non-date ids and ids whose directory is not cached all produce an empty
        // array.
        return new JSONArray();
    }

    /**
     * Returns the permitted, filtered models whose version's latest create date falls in the given
     * year and month, sorted oldest first. For example, under March 2024, versions dated
     * 2024-03-20 and 2024-03-02 come back as 03-02 then 03-20, while a version dated 2024-04-01 is
     * dropped because it has no entry in the filtered map.
     */
    private static List<PALRepositoryModel> getModelListByMonth(UserContext uc, String wsId, String teamId, String pid, JSONArray createUserList, JSONArray orgIdList, JSONArray methodIdList, Set<String> permVerIds, String realPid, int year, int month) {
        List<PALRepositoryModel> tmpList = getPermUseModels(uc, wsId, teamId, realPid, permVerIds);
        tmpList = PALFrameworkFilterUtil.filter(tmpList, createUserList, orgIdList, methodIdList);
        if (CollectionUtils.isNotEmpty(tmpList)) {
            // 查询最大版本
            Map<String, Timestamp> maxVersionMap = getPermMaxVersionMap(uc, wsId, teamId, realPid);
            // 过滤数据
            Map<String, Timestamp> tmpMap = maxVersionMap.entrySet().stream()
                    .filter(entry -> {
                        // Calendar.MONTH is zero-based, hence the +1; both Calendar and
                        // Timestamp.toLocalDateTime use the default time zone, so these buckets
                        // agree with the month strings built by getMonthsOptimized.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(entry.getValue());
                        return cal.get(Calendar.YEAR) == year &&
                                (cal.get(Calendar.MONTH) + 1) == month;
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            //查询数据
            tmpList = tmpList.stream().filter(m -> tmpMap.containsKey(m.getVersionId())).collect(Collectors.toList());
            //排序
            tmpList = tmpList.stream()
                    .sorted(Comparator.comparing(m -> tmpMap.get(m.getVersionId())))
                    .collect(Collectors.toList());
        }
        // When no model passes the permission and user/org/method filters, the empty list is
        // returned without looking up any dates.
        return tmpList;
    }

    /**
     * Uses the same candidates as getModelListByMonth but only matches the year, then returns the
     * distinct "yyyy-MM" strings sorted; the zero padding makes string order chronological, e.g.
     * "2024-02" sorts before "2024-11".
     */
    private static List<String> getMonthList(UserContext uc, String wsId, String teamId, String pid, JSONArray createUserList, JSONArray orgIdList, JSONArray methodIdList, Set<String> permVerIds, String realPid, int year) {
        //校验年份下有效模型
        List<String> months = new ArrayList<>();
        List<PALRepositoryModel> tmpList = getPermUseModels(uc, wsId, teamId, realPid, permVerIds);
        tmpList = PALFrameworkFilterUtil.filter(tmpList, createUserList, orgIdList, methodIdList);
        if (CollectionUtils.isNotEmpty(tmpList)) {
            // 查询最大版本
            Map<String, Timestamp> maxVersionMap = getPermMaxVersionMap(uc, wsId, teamId, realPid);


            // 过滤数据
            Map<String, Timestamp> tmpMap = maxVersionMap.entrySet().stream()
                    .filter(entry -> {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(entry.getValue());
                        return cal.get(Calendar.YEAR) == year;
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            //查询数据
            tmpList = tmpList.stream().filter(m -> tmpMap.containsKey(m.getVersionId())).collect(Collectors.toList());
            //查询月份
            Set<String> monthSet = getMonthsOptimized(tmpList, m -> tmpMap.get(m.getVersionId()));
            months = new ArrayList<>(monthSet);
            // 排序
            Collections.sort(months);
        }
        // An empty list here means the year folder shows no months, and the caller renders nothing
        // for it.
        return months;
    }

    /**
     * Buckets models directly under the real directory by year. Version ids missing from the date
     * map give a null timestamp, which getYearsOptimized skips. The years are sorted as strings,
     * which matches numeric order for four-digit years.
     */
    private static List<String> getYearList(UserContext uc, String wsId, String teamId, String pid, JSONArray createUserList, JSONArray orgIdList, JSONArray methodIdList, Set<String> permVerIds) {
        List<String> years = new ArrayList<>();
        List<PALRepositoryModel> tmpList = getPermUseModels(uc, wsId, teamId, pid, permVerIds);
        tmpList = PALFrameworkFilterUtil.filter(tmpList, createUserList, orgIdList, methodIdList);
        if (CollectionUtils.isNotEmpty(tmpList)) {
            // 查询最大版本
            Map<String, Timestamp> maxVersionMap = getPermMaxVersionMap(uc, wsId, teamId, pid);
            //查询年份
            Set<Integer> yearSet = getYearsOptimized(tmpList, m -> maxVersionMap.get(m.getVersionId()));
            years = yearSet.stream().map(String::valueOf).collect(Collectors.toList());
            //排序
            Collections.sort(years);
        }
        return years;
    }

    /**
     * Converts real models into tree nodes. Each node is keyed by its trimmed version id, while
     * currId carries the model's own id; the name is resolved through I18n, using the model name
     * as the key.
     */
    private static JSONArray list2Json(UserContext uc, List<PALRepositoryModel> list, String wsId, String pid, int level) {
        JSONArray jsonArray = new JSONArray();
        for (PALRepositoryModel model : list) {
            JSONObject object = new JSONObject();
            object.put("id", model.getVersionId().trim());
            object.put("currId", model.getId());
            object.put("pid", pid);
            // The process level number comes from the model id and workspace, then is trimmed like
            // the other text fields.
            object.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());
            object.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", uc.getLanguage(), model.getName()).trim());
            object.put("wsId", model.getWsId());
            object.put("isSystemFile", model.isSystemFile());
            object.put("plMethodId", model.getMethodId().trim());

            JSONObject icon = new JSONObject();
            object.put("folder", true);

            // Icon choice goes as follows. The "default" method uses its registered icon. A known
            // folder method uses its own icon. A known non-folder method gets one of two fixed
            // icon pairs, depending on whether it is an org role/normal method, and the node is
            // marked as not a folder.
            if ("default".equals(model.getMethodId())) {
                JSONObject methodIcon = PALMethodManager.getInstance().getPALMethodIconById(model.getMethodId());
                if (methodIcon != null) {
                    icon.put("icon", methodIcon.getString("code"));
                    icon.put("color", methodIcon.getString("color"));
                }
            } else {
                PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
                if (methodModel != null) {
                    if (methodModel.isFolder()) {
                        JSONObject methodIcon = PALMethodManager.getInstance().getPALMethodIconById(model.getMethodId());
                        icon.put("icon", methodIcon.getString("code"));
                        icon.put("color", methodIcon.getString("color"));
                    } else {
                        if (methodModel.getId().equals("org.role") || methodModel.getId().equals("org.normal")) {
                            icon.put("icon", "&#xe6f9;");
                            icon.put("color", "#ef7b40");
                        } else {
                            icon.put("icon", "&#xe705;");
                            icon.put("color", "#8E8E8E");
                        }
                        object.put("folder", false);
                    }
                }
            }

            // Fallback for nodes that still have no icon, which happens for the "default" method
            // without a registered icon or for a method id that is not in the method cache.
            if (icon.isEmpty()) {
                if (model.getMethodId().equals("org.role") || model.getMethodId().equals("org.normal")) {
                    icon.put("icon", "&#xe6f9;");
                    icon.put("color", "#ef7b40");
                } else {
                    icon.put("icon", "&#xe621;");
                    icon.put("color", "#FFB718");
                }
            }

            object.put("icon", icon);
            // Model nodes are always leaves with childCount 0, even when their method is a folder,
            // so the tree stops at the models listed under a month.
            object.put("leaf", true);
            object.put("childCount", 0);
            object.put("plLevel", model.getLevel());
            object.put("plOrdexIndex", model.getOrderIndex());
            object.put("plDiagramUrl", model.getDiagramUrl());
            object.put("isDrops", model.isSystemFile());
            object.put("isPublish", model.isPublish());
            object.put("isStop", model.isStop());
            object.put("isApproval", model.isApproval());
            object.put("ext1", model.getExt1());
            object.put("ext2", model.getExt2());
            object.put("ext3", model.getExt3());
            object.put("ext4", model.getExt4());
            object.put("isUse", model.isUse());
            object.put("plCategory", model.getMethodCategory());
            object.put("versionId", model.getVersionId());
            object.put("orderIndex", model.getOrderIndex());
            object.put("isBottomLevel", model.isBottomLevel());
            object.put("createUser", model.getCreateUser());
            object.put("modifyUser", model.getModifyUser());
            jsonArray.add(object);
        }
        return jsonArray;
    }

    /**
     * Builds virtual year or month folder nodes from the sorted date strings. They carry
     * placeholder status values, category "org", the "default" method icon and isVirtual set to
     * true.
     */
    private static JSONArray list2Json(List<String> list, String wsId, String pid, String realPid, int plLevel, String type) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i);
            JSONObject object = new JSONObject();
            // For "year" the value is like "2024" and gives "date-year-2024-pid"; otherwise the
            // value is "yyyy-MM", and the two-argument createMonthId gives
            // "date-month-2024-03-pid".
            String id = "year".equals(type) ? createYearId(value, realPid) : createMonthId(value, realPid);
            object.put("id", id);
            object.put("currId", id);
            object.put("pid", pid);
            // plNo, plOrdexIndex and orderIndex are 1-based positions in the already sorted list,
            // so the first year or month gets 1.
            object.put("plNo", i + 1);
            object.put("name", value);
            object.put("wsId", wsId);
            object.put("isSystemFile", true);
            object.put("plMethodId", "default");
            object.put("isVirtual", true);
            JSONObject icon = new JSONObject();
            object.put("folder", true);
            JSONObject methodIcon = PALMethodManager.getInstance().getPALMethodIconById("default");
            if (methodIcon != null) {
                icon.put("icon", methodIcon.getString("code"));
                icon.put("color", methodIcon.getString("color"));
            }
            object.put("icon", icon);
            // Not a leaf and a childCount of 1 let the client offer expansion; the real children
            // are fetched later by sending this date-prefixed id back as pid.
            object.put("leaf", false);
            object.put("childCount", 1);
            List<PALRepositoryModel> children = null;
            object.put("plLevel", plLevel);
            object.put("plOrdexIndex", i + 1);
            object.put("plDiagramUrl", "");
            object.put("isDrops", false);
            object.put("isPublish", false);
            object.put("isStop", false);
            object.put("isApproval", false);
            object.put("isUse", true);
            object.put("ext1", "");
            object.put("ext2", "");
            object.put("ext3", "");
            object.put("ext4", "");
            object.put("plCategory", "org");
            object.put("versionId", id);
            object.put("orderIndex", i + 1);
            object.put("isBottomLevel", false);
            object.put("createUser", "");
            object.put("modifyUser", "");
            result.add(object);
        }
        return result;
    }

    /**
     * Returns the distinct years of the extracted timestamps, ignoring nulls; for example,
     * timestamps in 2023-05, 2024-01 and 2024-07 give {2023, 2024}.
     */
    public static <T> Set<Integer> getYearsOptimized(List<T> items, Function<T, Timestamp> extractor) {
        final int PARALLEL_THRESHOLD = 5000;
        // Above 5000 items the work runs in a parallel stream, and toCollection gives each worker
        // its own HashSet before merging them, so the result equals the sequential loop; the
        // extractor must tolerate concurrent calls in that case.
        if (items.size() > PARALLEL_THRESHOLD) {
            return items.parallelStream()
                    .map(extractor)
                    .filter(Objects::nonNull)
                    .map(Timestamp::toLocalDateTime)
                    .map(LocalDateTime::getYear)
                    .collect(Collectors.toCollection(() -> new HashSet<>(items.size() / 2)));
        }

        Set<Integer> years = new HashSet<>(items.size());
        for (T item : items) {
            Timestamp ts = extractor.apply(item);
            if (ts != null) {
                years.add(ts.toLocalDateTime().getYear());
            }
        }
        return years;
    }

    /**
     * Same scheme as getYearsOptimized, but the keys are "%d-%02d" strings, e.g. March 2024 gives
     * "2024-03". This exact string is later embedded in month ids and parsed back with fixed
     * offsets.
     */
    public static <T> Set<String> getMonthsOptimized(List<T> items, Function<T, Timestamp> extractor) {
        final int PARALLEL_THRESHOLD = 5000;
        if (items.size() > PARALLEL_THRESHOLD) {
            return items.parallelStream()
                    .map(extractor)
                    .filter(Objects::nonNull)
                    .map(Timestamp::toLocalDateTime)
                    .map(dt -> String.format("%d-%02d", dt.getYear(), dt.getMonthValue()))
                    .collect(Collectors.toCollection(() -> new HashSet<>(items.size() / 2)));
        }

        Set<String> months = new HashSet<>(items.size());
        for (T item : items) {
            Timestamp ts = extractor.apply(item);
            if (ts != null) {
                LocalDateTime dt = ts.toLocalDateTime();
                months.add(String.format("%d-%02d", dt.getYear(), dt.getMonthValue()));
            }
        }
        return months;
    }


    /**
     * Collects the models under pid and keeps those in the "org" category that are in use. When a
     * team is given, their version id must also be in permVerIds.
     */
    private static List<PALRepositoryModel> getPermUseModels(UserContext uc, String wsId, String teamId, String pid, Set<String> permVerIds) {
        String categoryId = "org";
        List<PALRepositoryModel> list = new ArrayList<>();
        Set<String> ids = new HashSet<>();

        // The cache call fills list (and ids) with the models found under pid; only list is read
        // afterwards.
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, pid, list, ids);
        if (UtilString.isEmpty(teamId)) {
            return list.stream().filter(m -> categoryId.equals(m.getMethodCategory()) && m.isUse()).collect(Collectors.toList());
        } else {
            List<PALRepositoryModel> result = new ArrayList<>();


            // In team mode an empty permission set yields no models at all, which makes every
            // year, month and model list empty.
            if (CollectionUtils.isNotEmpty(permVerIds)) {
                return list.stream().filter(m -> categoryId.equals(m.getMethodCategory()) && m.isUse() && permVerIds.contains(m.getVersionId())).collect(Collectors.toList());
            } else {
                return new ArrayList<>();
            }

        }
    }

    /**
     * Maps each version id under pid to the latest create date among the org models with that
     * version. The merge keeps the later timestamp, e.g. 2023-05-01 and 2024-02-10 give
     * 2024-02-10. In-use status is not filtered, so the dates of unused versions also count. The
     * team permissions are fetched again here instead of taking the caller's set.
     */
    private static Map<String, Timestamp> getPermMaxVersionMap(UserContext uc, String wsId, String teamId, String pid) {
        String categoryId = "org";
        List<PALRepositoryModel> list = new ArrayList<>();
        Set<String> ids = new HashSet<>();

        PALRepositoryCache.getAllChildrenModelsByPid(wsId, pid, list, ids);
        if (UtilString.isEmpty(teamId)) {
            return list.stream().filter(m -> categoryId.equals(m.getMethodCategory()))
                    .collect(Collectors.toMap(PALRepositoryModel::getVersionId, PALRepositoryModel::getCreateDate, (existing, replacement) -> existing.after(replacement) ? existing : replacement));
        } else {
            List<PALRepositoryModel> result = new ArrayList<>();
            Set<String> permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, uc.getUID(), null, null);
            if (CollectionUtils.isNotEmpty(permVerIds)) {
                return list.stream().filter(m -> categoryId.equals(m.getMethodCategory()) && permVerIds.contains(m.getVersionId()))
                        .collect(Collectors.toMap(PALRepositoryModel::getVersionId, PALRepositoryModel::getCreateDate, (existing, replacement) -> existing.after(replacement) ? existing : replacement));
            } else {
                return new HashMap<>();
            }
        }
    }


    /**
     * True for the fixed org directory (category "org", method "default" and the fixed name
     * literal), or for an uncached id carrying the "date-" prefix; null or empty ids give false.
     */
    public static boolean isOrgVirtualOrFixDir(String repositoryId) {
        if (UtilString.isNotEmpty(repositoryId)) {
            PALRepositoryModel model = PALRepositoryCache.getCache().get(repositoryId);
            if (model != null) {
                if ("org".equals(model.getMethodCategory())
                        && "default".equals(model.getMethodId())
                        && "角色模型".equals(model.getName())) {
                    return true;
                }
            } else {
                // The "date-" prefix covers both year and month ids, which never exist in the
                // repository cache.
                if (repositoryId.startsWith("date-")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the model is in the "org" category and its direct parent is the fixed directory
     * (method "default" with the fixed name); only the direct parent is checked, so deeper
     * descendants give false.
     */
    public static boolean isOrgRoleModel(String repositoryId) {
        PALRepositoryModel model = PALRepositoryCache.getCache().get(repositoryId);
        if (model != null) {
            String pid = model.getParentId();
            PALRepositoryModel parentModel = PALRepositoryCache.getCache().get(pid);

            if (parentModel != null) {
                if ("org".equals(model.getMethodCategory())
                        && "default".equals(parentModel.getMethodId())
                        && "角色模型".equals(parentModel.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds breadcrumb entries, each with id, name and versionId, for real and virtual ids so
     * that the path mirrors the year/month tree.
     */
    public static JSONArray getOrgRoleModelVirtualPath(String id) {
        if (id.startsWith("date-year-")) {
            // Same offsets as in getUsedPalRepositoryTreeDataByPid; the real directory's path is
            // extended with a single year entry.
            int year = Integer.parseInt(id.substring(10, 14));
            String realPid = id.substring(15);
            JSONArray path = CoeProcessLevelUtil.getRepositoryPath(realPid);
            JSONObject yearObj = new JSONObject();
            yearObj.put("id", id);
            yearObj.put("name", year);
            yearObj.put("versionId", id);
            path.add(yearObj);
            return path;
        } else if (id.startsWith("date-month-")) {
            int year = Integer.parseInt(id.substring(11, 15));
            // The month stays a two-digit string, so the month entry is named "2024-03" and the
            // year entry's id is rebuilt with createYearId.
            String month = id.substring(16, 18);
            String realPid = id.substring(19);
            JSONArray path = CoeProcessLevelUtil.getRepositoryPath(realPid);

            JSONObject yearObj = new JSONObject();
            String yearId = createYearId(year + "", realPid);
            yearObj.put("id", yearId);
            yearObj.put("name", year);
            yearObj.put("versionId", yearId);
            path.add(yearObj);

            JSONObject monthObj = new JSONObject();
            monthObj.put("id", id);
            monthObj.put("name", year + "-" + month);
            monthObj.put("versionId", id);
            path.add(monthObj);
            return path;
        } else if (isOrgRoleModel2(id)) {
            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
            // Reads every cached model sharing this version id and takes their latest create date,
            // which is the same rule the tree uses. That places the year and month crumbs where
            // the model is listed.
            List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(model.getVersionId());
            Map<String, Timestamp> map = list.stream()
                    .collect(
                            Collectors.toMap(
                                    PALRepositoryModel::getVersionId,
                                    PALRepositoryModel::getCreateDate,
                                    (existing, replacement) -> existing.after(replacement) ? existing : replacement
                            )
                    );
            Timestamp ts = map.get(model.getVersionId());
            LocalDateTime localDateTime = ts.toLocalDateTime();
            String year = localDateTime.getYear() + "";
            int month = localDateTime.getMonthValue();
            String formattedMonth = String.format("%02d", month);
            JSONArray path = CoeProcessLevelUtil.getRepositoryPath(id);


            JSONObject yearObj = new JSONObject();
            String yearId = createYearId(year, model.getParentId());
            yearObj.put("id", yearId);
            yearObj.put("name", year);
            yearObj.put("versionId", yearId);
            // Inserts before the last element and then does the same for the month. A path like
            // [root, dir, model] becomes [root, dir, year, model] and then [root, dir, year,
            // month, model].
            path.add(path.size() - 1, yearObj);

            JSONObject monthObj = new JSONObject();
            String monthId = createMonthId(year, formattedMonth, model.getParentId());
            monthObj.put("id", monthId);
            monthObj.put("name", year + "-" + formattedMonth);
            monthObj.put("versionId", monthId);
            path.add(path.size() - 1, monthObj);

            return path;
        } else {
            // Ids that are neither virtual nor org role models get the plain repository path.
            return CoeProcessLevelUtil.getRepositoryPath(id);
        }
    }

    /**
     * Applies the same parent-directory test as isOrgRoleModel; the path builder calls this one.
     */
    private static boolean isOrgRoleModel2(String id) {
        PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
        if (model != null) {
            String pid = model.getParentId();
            PALRepositoryModel parentModel = PALRepositoryCache.getCache().get(pid);
            if (parentModel != null) {
                if ("org".equals(model.getMethodCategory())
                        && "default".equals(parentModel.getMethodId())
                        && "角色模型".equals(parentModel.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the JSON for the list view of one node: breadcrumb path, a mainRepository entry for
     * the node itself, tableData rows for its children, and fixed feature flags. A real directory
     * lists years, a year lists months, and a month lists models.
     */
    public static String getPalRoleLevelRepositoryChildData(UserContext uc, String wsId, String teamId, String id, String createUsers, String orgIds, String methodIds) {
        // The three filters arrive as JSON array strings; null or empty strings become empty
        // arrays before reaching PALFrameworkFilterUtil.
        JSONArray createUserList = UtilString.isNotEmpty(createUsers) ? JSONArray.parseArray(createUsers) : new JSONArray();
        JSONArray orgIdList = UtilString.isNotEmpty(orgIds) ? JSONArray.parseArray(orgIds) : new JSONArray();
        JSONArray methodIdList = UtilString.isNotEmpty(methodIds) ? JSONArray.parseArray(methodIds) : new JSONArray();

        ResponseObject ro = ResponseObject.newOkResponse();

        // The path is put on the response first; for non-virtual ids the put further down replaces
        // it, after team filtering where a team is given.
        JSONArray repositoryPathData = getOrgRoleModelVirtualPath(id);


        ro.put("repositoryPathData", repositoryPathData);
        // 主目录或文件数据
        if (id.startsWith("date-year-") || id.startsWith("date-month-")) {
            // 固定或零时目录
            JSONObject object1 = new JSONObject();
            object1.put("index", 0);
            object1.put("id", id);
            object1.put("versionId", id);
            object1.put("methodId", "default");
            object1.put("methodName", I18nRes.findValue("com.evvalio.apps.coe.pal", "default"));
            object1.put("folder", true);
            object1.put("isPublish", false);
            object1.put("desc", "");
            object1.put("isFavorite", false);
            object1.put("updateUser", "");
            object1.put("updateDate", "");
            JSONObject iconObj = PALMethodManager.getInstance().getPALMethodIconById("default");
            JSONObject icon = new JSONObject();
            icon.put("code", iconObj.getString("code"));
            icon.put("color", iconObj.getString("color"));
            object1.put("icon", icon);
            object1.put("isOlderVersion", false);
            object1.put("havingWritePerm", false);
            object1.put("havingRemovePerm", false);
            object1.put("havingVersionManagePerm", false);
            object1.put("isVirtual", true);
            if (id.startsWith("date-year-")) {
                int year = Integer.parseInt(id.substring(10, 14));
                String realPid = id.substring(15);
                object1.put("pid", realPid);

                object1.put("name", year);
            } else if (id.startsWith("date-month-")) {
                int year = Integer.parseInt(id.substring(11, 15));
                int month = Integer.parseInt(id.substring(16, 18));
                String realPid = id.substring(19);
                object1.put("pid", realPid);
                // The name is built from the parsed ints, so "date-month-2024-03-x" shows "2024-3"
                // here, while the breadcrumb shows "2024-03".
                object1.put("name", year + "-" + month);
            }
            ro.put("mainRepository", object1);
        } else {
            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
            // A 36-or-more-character id missing from the cache returns an error response
            // immediately; shorter uncached ids carry on without a main entry.
            if (id.length() >= 36 && model == null) {
                return ResponseObject.newErrResponse("模型文件查询失败").toString();
            }
            int index = 0;
            // With a team, breadcrumb entries whose id has 36 or more characters are dropped when
            // their version is not in the user's data permissions; virtual date entries are always
            // kept.
            if (UtilString.isNotEmpty(teamId)) {
                JSONArray tempArr = new JSONArray();
                Set<String> permVerIds = CoeCooperationAPIManager.getInstance().getUserDataPermission(teamId, uc.getUID(), false);
                for (int i = 0; i < repositoryPathData.size(); i++) {
                    JSONObject currObj = repositoryPathData.getJSONObject(i);
                    String pathId = currObj.getString("id");
                    if (pathId.length() >= 36 && (!permVerIds.contains(currObj.getString("versionId")))) {
                        continue;
                    }
                    tempArr.add(currObj);
                }
                repositoryPathData = tempArr;
            }

            ro.put("repositoryPathData", repositoryPathData);

            //权限数据集成 协作空间信息-权限
            CoeCooperationAPIManager.getInstance().queryCooperationMemberActionPerm(teamId, uc.getUID(), ro);

            // 方法图标
            JSONObject methodIcons = new JSONObject();
            JSONArray tempArr = new JSONArray();

            // Only ids of 36 or more characters get a real main entry, so for shorter ids
            // mainRepository stays unset.
            if (id.length() >= 36) {
                JSONObject object2 = new JSONObject();
                object2.put("index", index++);
                object2.put("id", model.getId());
                object2.put("pid", model.getParentId());
                object2.put("versionId", model.getVersionId());
                object2.put("name", model.getName());
                object2.put("methodId", model.getMethodId());
                object2.put("methodName", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId()));
                PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
                // The folder flag defaults to true and takes the method model's folder flag only
                // when the method id is found.
                object2.put("folder", true);
                if (methodModel != null) {
                    object2.put("folder", methodModel.isFolder());
                }
                object2.put("isPublish", model.isPublish());
                object2.put("desc", model.getDesc());
                object2.put("isFavorite", CoeProcessLevelUtil.isCommonRepository(uc, wsId, model.getVersionId()));
                // Shows the modifier's user name when the org API finds the user, otherwise the
                // stored value itself.
                object2.put("updateUser", SDK.getORGAPI().getUser(model.getModifyUser()) == null ? model.getModifyUser() : SDK.getORGAPI().getUser(model.getModifyUser()).getUserName());
                object2.put("updateDate", UtilDate.datetimeFormat(model.getModifyDate()));

                // methodIcons caches each method's icon for the rest of this call, so each method
                // id is looked up at most once here.
                if (!methodIcons.containsKey(model.getMethodId())) {
                    JSONObject iconObj = PALMethodManager.getInstance().getPALMethodIconById(model.getMethodId());
                    methodIcons.put(model.getMethodId(), iconObj);
                }
                JSONObject icon = new JSONObject();
                JSONObject iconObj = methodIcons.getJSONObject(model.getMethodId());
                icon.put("code", iconObj.getString("code"));
                icon.put("color", iconObj.getString("color"));
                object2.put("icon", icon);
                ResponseObject res = ResponseObject.newOkResponse();

                //权限数据集成 协作空间信息-权限
                CoeCooperationAPIManager.getInstance().queryCooperationFileActionPerm(teamId, uc.getUID(), model.getVersionId(), res);
                // The three permission keys are added only when the file permission query left a
                // non-empty data map; otherwise the entry has no such keys.
                Map data = (Map) res.getData();
                if (data != null && !data.isEmpty()) {
                    object2.put("isOlderVersion", false);
                    object2.put("havingWritePerm", data.get("havingWritePerm"));
                    object2.put("havingRemovePerm", data.get("havingRemovePerm"));
                    object2.put("havingVersionManagePerm", data.get("havingVersionManagePerm"));
                }

                ro.put("mainRepository", object2);
            }
        }

        int index = 0;
        // The table uses getPermRepositoryVersionIds, which is a different source from
        // getUserDataPermission used above for filtering the path.
        Set<String> permVerIds = new HashSet<>();
        if (UtilString.isNotEmpty(teamId)) {
            permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, uc.getUID(), null, null);
        }


        JSONObject methodIcons = new JSONObject();
        JSONArray tableData = new JSONArray();

        // Year id: its months become virtual folder rows.
        if (id.startsWith("date-year-")) {
            int year = Integer.parseInt(id.substring(10, 14));
            String realPid = id.substring(15);
            List<String> monthList = getMonthList(uc, wsId, teamId, id, createUserList, orgIdList, methodIdList, permVerIds, realPid, year);
            for (String month : monthList) {
                JSONObject subObj = new JSONObject();
                subObj.put("index", index++);
                // A month "2024-03" gives "date-month-2024-03-realPid", the same id the tree
                // builds, so selecting it in either view reaches the month branch below.
                String monthId = createMonthId(month, realPid);
                subObj.put("id", monthId);
                subObj.put("pid", id);
                subObj.put("wsId", wsId);
                subObj.put("versionId", monthId);
                subObj.put("name", month);
                subObj.put("category", "org");
                subObj.put("methodId", "default");
                subObj.put("methodName", I18nRes.findValue("com.evvalio.apps.coe.pal", "default"));
                subObj.put("folder", true);
                // childSize 1 marks virtual folders as having content, while model rows use 0.
                subObj.put("childSize", 1);
                subObj.put("desc", "");
                subObj.put("isFavorite", false);
                subObj.put("updateUser", "");
                subObj.put("updateDate", "");

                JSONObject subIconObj = PALMethodManager.getInstance().getPALMethodIconById("default");
                JSONObject subIcon = new JSONObject();
                subIcon.put("code", subIconObj.getString("code"));
                subIcon.put("color", subIconObj.getString("color"));
                subObj.put("icon", subIcon);
                subObj.put("isVirtual", true);


                JSONObject versionStatus = new JSONObject();
                versionStatus.put("id", monthId);
                versionStatus.put("isUse", true);
                versionStatus.put("isPublish", false);
                versionStatus.put("isStop", false);
                versionStatus.put("isApproval", false);
                versionStatus.put("versionNo", "");
                versionStatus.put("name", month);
                subObj.put("versionStatus", versionStatus);
                subObj.put("createUser", "");
                subObj.put("modifyUser", "");

                subObj.put("isOlderVersion", false);
                subObj.put("havingWritePerm", false);
                subObj.put("havingRemovePerm", false);
                subObj.put("havingVersionManagePerm", false);
                tableData.add(subObj);
            }
        } else if (id.startsWith("date-month-")) {

            // 查询下级数据

            int year = Integer.parseInt(id.substring(11, 15));
            int month = Integer.parseInt(id.substring(16, 18));
            String realPid = id.substring(19);
            // Month id: rows are the models whose latest version date falls in that month, oldest
            // first.
            List<PALRepositoryModel> subList = getModelListByMonth(uc, wsId, teamId, id, createUserList, orgIdList, methodIdList, permVerIds, realPid, year, month);
            for (PALRepositoryModel subModel : subList) {
                JSONObject subObj = new JSONObject();
                subObj.put("index", index++);
                subObj.put("id", subModel.getId());
                subObj.put("pid", subModel.getParentId());
                subObj.put("wsId", subModel.getWsId());
                subObj.put("versionId", subModel.getVersionId());
                subObj.put("name", subModel.getName());
                subObj.put("category", subModel.getMethodCategory());
                subObj.put("methodId", subModel.getMethodId());
                subObj.put("methodName", I18nRes.findValue("com.evvalio.apps.coe.pal", subModel.getMethodId()));
                PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(subModel.getMethodId());
                subObj.put("folder", true);
                if (methodModel != null) {
                    subObj.put("folder", methodModel.isFolder());
                }
                subObj.put("childSize", 0);
                subObj.put("desc", subModel.getDesc());
                subObj.put("isFavorite", CoeProcessLevelUtil.isCommonRepository(uc, wsId, subModel.getVersionId()));
                subObj.put("updateUser", SDK.getORGAPI().getUser(subModel.getModifyUser()) == null ? subModel.getModifyUser() : SDK.getORGAPI().getUser(subModel.getModifyUser()).getUserName());
                subObj.put("updateDate", UtilDate.datetimeFormat(subModel.getModifyDate()));

                if (!methodIcons.containsKey(subModel.getMethodId())) {
                    JSONObject subIconObj = PALMethodManager.getInstance().getPALMethodIconById(subModel.getMethodId());
                    methodIcons.put(subModel.getMethodId(), subIconObj);
                }
                JSONObject subIcon = new JSONObject();
                JSONObject subIconObj = methodIcons.getJSONObject(subModel.getMethodId());
                subIcon.put("code", subIconObj.getString("code"));
                subIcon.put("color", subIconObj.getString("color"));
                subObj.put("icon", subIcon);

                JSONObject versionStatus = new JSONObject();

                // The version status of a model linked to a BPMS process comes from its process
                // definition versions; other models use PAL versions with the same version id.
                boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(subModel.getId(), true);
                if (isCorrelateBpms) {
                    String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(subModel.getId(), true);
                    String appId = ProcessDefCache.getInstance().get(processDefId).getAppId();
                    List<ProcessDefinition> versionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefId);
                    // Every in-use version overwrites the same keys, so the last in-use one in
                    // list order wins; if none is in use, versionStatus stays an empty object.
                    for (ProcessDefinition processDefinition : versionList
                    ) {
                        String plId = PALRepositoryQueryAPIManager.getInstance().queryPlIdByPlAwsId(processDefinition.getId());
                        // Process versions without a linked PAL model are skipped.
                        if (UtilString.isEmpty(plId)) {
                            continue;
                        }
                        PALRepositoryModel m = PALRepositoryCache.getCache().get(plId);
                        if (!m.isUse()) {
                            continue;
                        }

                        versionStatus.put("versionNo", VersionUtil.getVersionStrV(processDefinition.getVersionNo()));
                        versionStatus.put("name", processDefinition.getName());
                        versionStatus.put("isUse", m.isUse());
                        versionStatus.put("isPublish", m.isPublish());
                        versionStatus.put("isStop", m.isStop());
                        versionStatus.put("isApproval", m.isApproval());
                        versionStatus.put("id", m.getId());
                    }
                } else {
                    // Same last-in-use-wins rule over the cached PAL models sharing this model's
                    // version id; null entries are skipped.
                    PALRepositoryModel m = PALRepositoryCache.getCache().get(subModel.getId());
                    List<PALRepositoryModel> versions = PALRepositoryCache.getByVersionId(m.getVersionId());
                    for (PALRepositoryModel mo : versions) {
                        if (mo == null || !mo.isUse()) {
                            continue;
                        }
                        versionStatus.put("id", mo.getId());
                        versionStatus.put("isUse", mo.isUse());
                        versionStatus.put("isPublish", mo.isPublish());
                        versionStatus.put("isStop", mo.isStop());
                        versionStatus.put("isApproval", mo.isApproval());
                        versionStatus.put("versionNo", VersionUtil.getVersionStrV(mo.getVersion()));
                        versionStatus.put("name", mo.getName());
                    }
                }
                subObj.put("versionStatus", versionStatus);
                subObj.put("createUser", subModel.getCreateUser());
                subObj.put("modifyUser", subModel.getModifyUser());
                ResponseObject res = ResponseObject.newOkResponse();

                //权限数据集成 协作空间信息-权限
                CoeCooperationAPIManager.getInstance().queryCooperationFileActionPerm(teamId, uc.getUID(), subModel.getVersionId(), res);
                Map data = (Map) res.getData();
                if (data != null && !data.isEmpty()) {
                    subObj.put("isOlderVersion", false);
                    subObj.put("havingWritePerm", data.get("havingWritePerm"));
                    subObj.put("havingRemovePerm", data.get("havingRemovePerm"));
                    subObj.put("havingVersionManagePerm", data.get("havingVersionManagePerm"));
                }
                tableData.add(subObj);
            }
        } else {
            // Any other id, normally a real directory, lists its years as virtual folder rows
            // whose ids embed this id as the real parent.
            List<String> yearList = getYearList(uc, wsId, teamId, id, createUserList, orgIdList, methodIdList, permVerIds);
            for (String year : yearList) {
                JSONObject subObj = new JSONObject();
                subObj.put("index", index++);
                String yearId = createYearId(year, id);
                subObj.put("id", yearId);
                subObj.put("pid", id);
                subObj.put("wsId", wsId);
                subObj.put("versionId", yearId);
                subObj.put("name", year);
                subObj.put("category", "org");
                subObj.put("methodId", "default");
                subObj.put("methodName", I18nRes.findValue("com.evvalio.apps.coe.pal", "default"));
                subObj.put("folder", true);
                subObj.put("childSize", 1);
                subObj.put("desc", "");
                subObj.put("isFavorite", false);
                subObj.put("updateUser", "");
                subObj.put("updateDate", "");

                JSONObject subIconObj = PALMethodManager.getInstance().getPALMethodIconById("default");
                JSONObject subIcon = new JSONObject();
                subIcon.put("code", subIconObj.getString("code"));
                subIcon.put("color", subIconObj.getString("color"));
                subObj.put("icon", subIcon);
                subObj.put("isVirtual", true);

                JSONObject versionStatus = new JSONObject();
                versionStatus.put("id", yearId);
                versionStatus.put("isUse", true);
                versionStatus.put("isPublish", false);
                versionStatus.put("isStop", false);
                versionStatus.put("isApproval", false);
                versionStatus.put("versionNo", "");
                versionStatus.put("name", year);
                subObj.put("versionStatus", versionStatus);
                subObj.put("createUser", "");
                subObj.put("modifyUser", "");

                subObj.put("isOlderVersion", false);
                subObj.put("havingWritePerm", false);
                subObj.put("havingRemovePerm", false);
                subObj.put("havingVersionManagePerm", false);
                tableData.add(subObj);
            }
        }



        // These flags are fixed to false and the category to "org" for every node this method
        // serves.
        ro.put("processLinkInstall", false);
        ro.put("outputPrInstall", false);
        ro.put("onlineDocInstall", false);
        ro.put("isClickTreeRoot", false);
        ro.put("category", "org");
        ro.put("modelConvertInstall", false);
        ro.put("subProcessAppVisible", false);
        boolean batchAppVisible = false;
        String batchDlg = "";
        ro.put("batchAppVisible", batchAppVisible);
        ro.put("batchDlg", batchDlg);
        ro.put("tableData", tableData);
        return ro.toString();
    }

    /**
     * Example: year "2024" and parent "abc" give "date-year-2024-abc", which is parsed with the
     * offsets 10..14 and 15.
     */
    private static String createYearId(String year, String realPid) {
        return "date-year-" + year + "-" + realPid;
    }

    /**
     * Builds the same "date-month-YYYY-MM-pid" shape from separate parts; the month must already
     * be two digits for the fixed parsing offsets to hold.
     */
    private static String createMonthId(String year, String month, String realPid) {
        return "date-month-" + year + "-" + month + "-" + realPid;
    }

    /**
     * Expects the month as a "yyyy-MM" string, as produced by getMonthsOptimized, so "2024-03" and
     * "abc" give "date-month-2024-03-abc".
     */
    private static String createMonthId(String month, String realPid) {
        return "date-month-" + month + "-" + realPid;
    }

    /**
     * Returns an OK response whose only added entry is isVirtual set to true; none of the
     * arguments are read.
     */
    public static String getPalProcessLevelRepositoryDetailData(UserContext uc, String wsId, String teamId, String id) {
        ResponseObject ro = ResponseObject.newOkResponse();

        ro.put("isVirtual", true);
        return ro.toString();
    }
}
