/*
 * fastjson value filter that rewrites four properties of a delegation model while it is serialized
 * and passes every other value through unchanged. beginTime and endTime become the formatted time
 * and its alias joined by "|". delegateUser becomes each user id followed by its names in angle
 * brackets. scope becomes an array of value/name objects resolved through the process, user-task
 * and role caches. delegateReason has "<" escaped. The serializer calls process once per property,
 * and obj must be a DelegationModel whenever one of these names comes in.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.sql.Timestamp;
import java.util.List;

public class DelegationJsonProcessor implements ValueFilter {

    /**
     * If formatting a time or building the scope array throws, the exception is swallowed and
     * control falls through to the later checks, which end by returning the raw property value.
     */
    @Override
    public Object process(Object obj, String propertyName, Object propertyValue) {
        if ("beginTime".equals(propertyName) || "endTime".equals(propertyName)) {
            DelegationModel delegationModel = (DelegationModel) obj;
            try {
                // The Timestamp is read again from the model rather than taken from propertyValue,
                // and the result has the form "formatted|alias".
                Timestamp timeStamp = "beginTime".equals(propertyName) ? delegationModel.getBeginTime() : delegationModel.getEndTime();

                String timeString = UtilDate.dateFormat(timeStamp);
                String aliasDate = UtilDate.getAliasDate(timeStamp);
                return timeString + "|" + aliasDate;
            } catch (Exception e) {
            }
        }
        if ("delegateUser".equals(propertyName)) {
            DelegationModel delegationModel = (DelegationModel) obj;
            // Ids are split on single spaces, so "u1 u2" becomes "u1<names of u1> u2<names of
            // u2>". The separator is appended after every entry but the last. Unlike the time and
            // scope branches, this one has no catch, so an exception here reaches the serializer.
            String[] delegateUsers = delegationModel.getDelegateUser().split(" ");
            StringBuffer delegateUserStr = new StringBuffer();
            int length = delegateUsers.length;
            for (int i = 0; i < length; i++) {
                String delegateUser = delegateUsers[i];
                delegateUserStr.append(delegateUser + "<" + SDK.getORGAPI().getUserNames(delegateUser) + ">");
                if (i != length - 1) {
                    delegateUserStr.append(" ");
                }
            }
            return delegateUserStr.toString();
        }
        if ("scope".equals(propertyName)) {
            DelegationModel delegationModel = (DelegationModel) obj;
            try {
                List<DelegationScopeModel> list = delegationModel.getScope();
                JSONArray scopeArray = new JSONArray();
                // Each scope entry's resource id is copied to "value", and "name" is chosen by the
                // model's scope type.
                for (DelegationScopeModel model : list) {
                    JSONObject scopeObj = new JSONObject();
                    String processDefId = model.getResourceId();
                    scopeObj.put("value", processDefId);
                    // Type "3" ids may have the form "processDefId|userTaskId". With the separator
                    // and a known task, the name is "process name/task name". Without the
                    // separator, or when the task is not found, the name is a fallback label
                    // followed by the raw id.
                    if ("3".equals(delegationModel.getScopeType())) {
                    	ProcessDefinition processDefinition = (ProcessDefinition) ProcessDefCache.getInstance().getModel(
                                processDefId.split("\\|")[0]);
                        if(processDefId.contains("|")){
                            UserTaskModel userTaskModel = UserTaskDefUtil.getModel(processDefId.split("\\|")[0], processDefId.split("\\|")[1]);
                            if(userTaskModel == null){
                                scopeObj.put("name", "AWS5流程模型:" + processDefId);
                            }else{
                                scopeObj.put("name", processDefinition.getNameI18N() + "/" + userTaskModel.getNameI18N());
                            }
                        }else{
                            scopeObj.put("name", "AWS5流程模型:" + processDefId);
                        }
                    } else if ("4".equals(delegationModel.getScopeType())) {
                        // Type "4" ids are role ids. An unknown role gets a role label prefix
                        // followed by the id.
                        RoleModel role = RoleCache.getModel(processDefId);
                        if (role != null) {
                            scopeObj.put("name", role.toName());
                        } else {
                            scopeObj.put("name", "角色:" + processDefId);
                        }
                    } else {
                        // Any other scope type treats the whole id as a process definition id and
                        // names it with the versioned process name in the language of the current
                        // request's user.
                        ProcessDefinition processDefinition = (ProcessDefinition) ProcessDefCache.getInstance().getModel(
                                processDefId);
                        if (processDefinition == null) {
                            scopeObj.put("name", "AWS5流程模型:" + processDefId);
                        } else {
                            scopeObj.put("name", ProcessDefVersionUtil.getProcessNameOfVersion(
                                    DispatcherRequest.getUserContext().getLanguage(), processDefinition));
                        }
                    }
                    scopeArray.add(scopeObj);
                }
                return scopeArray;
            } catch (Exception e) {

            }
        }
        if ("delegateReason".equals(propertyName) && propertyValue != null) {
            // Only "<" is escaped, so "a<b" becomes "a&lt;b"; a null reason passes through unchanged.
            return propertyValue.toString().replaceAll("<", "&lt;");
        }
        return propertyValue;
    }

}
