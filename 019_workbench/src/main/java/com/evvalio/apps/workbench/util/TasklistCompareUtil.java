/*
 * Sorts lists of running tasks, history tasks, process instances and delegations in place with
 * Collections.sort, using one anonymous comparator per public method. Most orders compare one
 * field and break ties by a time, newest first: begin time for running tasks, end time for history
 * tasks and creation time for processes. Type orders first turn each item into a group name, taken
 * from the process definition cache or, for EAI tasks, from the task's extension fields, and then
 * compare the names with a Chinese-locale Collator. The methods keep no state between calls, and
 * because they are instance methods each sort needs an object, whose constructor sets a JVM-wide
 * sort property.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.alibaba.fastjson.JSON;

import java.net.URLDecoder;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TasklistCompareUtil {
    /**
     * Sets java.util.Arrays.useLegacyMergeSort, a JVM-wide property that asks the JDK to sort
     * objects, Collections.sort included, with its older merge sort instead of TimSort, so
     * TimSort's check that throws IllegalArgumentException on inconsistent comparator results is
     * not made; it is set again on every construction and affects sorting anywhere in the process.
     */
    public TasklistCompareUtil(){
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
    }
    /**
     * Oldest begin time first, with no second key: Collections.sort is stable, so tasks with equal
     * begin times keep their input order.
     */
    public void sortByTaskBeginTimeAsc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                // The operand whose compareTo is called must have a non-null value or the sort
                // throws NullPointerException, and this holds for every comparator in this class.
                return o1.getBeginTime().compareTo(o2.getBeginTime());
            }
        });
    }

    /**
     * Newest first, because swapping the operands reverses the order.
     */
    public void sortByTaskBeginTimeDesc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                return o2.getBeginTime().compareTo(o1.getBeginTime());
            }
        });
    }

    /**
     * Owners compare by their own natural order, not by the Collator, and equal owners put the
     * newest begin time first because the tie compares o2 to o1.
     */
    public void sortByTaskOwnerAsc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                int i = o1.getOwner().compareTo(o2.getOwner());
                if (i == 0)
                    return o2.getBeginTime().compareTo(o1.getBeginTime());
                else
                    return i;
            }
        });
    }

    /**
     * 待办人所在部门ID正序排列
     *
     * @param list
     */
    public void sortByTaskOwnerDeptAsc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                // Orders by the department id value itself, ascending, so department names play no
                // part.
                int i = o1.getOwnerDepartmentId().compareTo(o2.getOwnerDepartmentId());
                if (i == 0)
                    return o2.getBeginTime().compareTo(o1.getBeginTime());
                else
                    return i;
            }
        });
    }

    public void sortByTaskPriorityDesc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                // Priorities compare as text, descending: for priorities 3 and 12, '3' beats '1'
                // at the first character, so 3 comes first; equal text falls back to the newest
                // begin time.
                int i = (o2.getPriority() + "").compareTo(o1.getPriority() + "");

                if (i == 0)
                    return o2.getBeginTime().compareTo(o1.getBeginTime());
                else
                    return i;
            }
        });
    }

    public void sortByTaskTypeAsc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                // EAI tasks sort by ext1, or for the worklist type by the URL-decoded group name
                // in ext3's JSON; if that parse fails, ext1 is kept.
                String o1type = "";
                if (o1.isEAITask()) {
                    o1type = o1.getExt1();
                    if ("AWS5.2-Worklist".equals(o1type)) {
                        try {
                            // Example: an ext3 of {"processGroupName":"HR%20Forms"} yields HR
                            // Forms; a null ext3, a missing key or a bad % escape throws inside
                            // the try and leaves ext1.
                            o1type = JSON.parseObject(o1.getExt3()).getString("processGroupName");
                            o1type = URLDecoder.decode(o1type, "UTF-8");
                        } catch (Exception e) {
                            o1type = o1.getExt1();
                        }
                    }
                } else {
                    // Non-EAI tasks use their definition's group name; if the cache has no model
                    // for the id, the raw group id is compared in its place, so such tasks fall
                    // into the name order by their id text.
                    ProcessDefinition model = ProcessDefCache.getInstance().getModel(o1.getProcessDefId());
                    o1type = (model != null) ? model.getProcessGroupName() : o1.getProcessGroupId();
                }
                String o2type = "";
                if (o2.isEAITask()) {
                    o2type = o2.getExt1();
                    if ("AWS5.2-Worklist".equals(o2type)) {
                        try {
                            o2type = JSON.parseObject(o2.getExt3()).getString("processGroupName");
                            o2type = URLDecoder.decode(o2type, "UTF-8");
                        } catch (Exception e) {
                            o2type = o2.getExt1();
                        }
                    }
                } else {
                    ProcessDefinition model = ProcessDefCache.getInstance().getModel(o2.getProcessDefId());
                    o2type = (model != null) ? model.getProcessGroupName() : o2.getProcessGroupId();
                }
                int i = 0;
                //采用中文比较器
                Collator instance = Collator.getInstance(java.util.Locale.CHINA);
                // The Collator ranks names by the Chinese locale's collation rules rather than by
                // raw character codes, so its order can differ from String.compareTo on the same
                // names.
                i = instance.compare(o1type, o2type);

                // Tasks in the same group name are listed newest begin time first.
                if (i == 0)
                    return o2.getBeginTime().compareTo(o1.getBeginTime());
                else
                    return i;
            }
        });
    }

    /**
     * Ascending by IOBD in its natural order, then newest begin time; the IOR, IOS and IOC sorts
     * below repeat this shape with their own field.
     */
    public void sortByTaskIOBDAsc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                int i = o1.getIOBD().compareTo(o2.getIOBD());
                if (i == 0)
                    return o2.getBeginTime().compareTo(o1.getBeginTime());
                else
                    return i;
            }
        });
    }

    public void sortByTaskIORAsc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                // With equal IOR values and begin times t1 earlier than t2, the t2 task comes
                // first.
                int i = o1.getIOR().compareTo(o2.getIOR());
                if (i == 0)
                    return o2.getBeginTime().compareTo(o1.getBeginTime());
                else
                    return i;
            }
        });
    }

    public void sortByTaskIOSAsc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                // The IOS value decides first, then the begin time, newest first.
                int i = o1.getIOS().compareTo(o2.getIOS());
                if (i == 0)
                    return o2.getBeginTime().compareTo(o1.getBeginTime());
                else
                    return i;
            }
        });
    }

    public void sortByTaskIOCAsc(List<TaskInstance> list) {
        Collections.sort(list, new Comparator<TaskInstance>() {
            @Override
            public int compare(TaskInstance o1, TaskInstance o2) {
                // The IOC value decides first, then the begin time, newest first.
                int i = o1.getIOC().compareTo(o2.getIOC());
                if (i == 0)
                    return o2.getBeginTime().compareTo(o1.getBeginTime());
                else
                    return i;
            }
        });
    }

    /**
     * History IO sorts run descending by swapping the operands and break ties by the newest end
     * time rather than the begin time; IOS, IOC and IOBD below follow this shape.
     */
    public void sortByHistoryIORDesc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                int i = o2.getIOR().compareTo(o1.getIOR());
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    public void sortByHistoryIOSDesc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // With equal IOS values and end times e1 earlier than e2, the e2 task comes first.
                int i = o2.getIOS().compareTo(o1.getIOS());
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    public void sortByHistoryIOCDesc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // The IOC value is descending, and equal values put the latest end time first.
                int i = o2.getIOC().compareTo(o1.getIOC());
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    public void sortByHistoryIOBDDesc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // The IOBD value is descending, and equal values put the latest end time first.
                int i = o2.getIOBD().compareTo(o1.getIOBD());
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    public void sortByHistoryCreateTimeDesc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // Both history create-time sorts compare end time, this one newest first; the tie
                // branch repeats the same comparison, so equal end times stay in their current
                // relative order.
                int i = o2.getEndTime().compareTo(o1.getEndTime());
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    public void sortByHistoryCreateTimeAsc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // This ascending variant orders by oldest end time first.
                int i = o1.getEndTime().compareTo(o2.getEndTime());
                if (i == 0)
                    return o1.getEndTime().compareTo(o2.getEndTime());
                else
                    return i;
            }
        });
    }

    /**
     * Each task's group name is worked out exactly as in the running-task type sort, EAI worklist
     * JSON in ext3 included, and then collated with the Chinese locale.
     */
    public void sortByHistoryTaskTypeAsc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                String o1type = "";
                if (o1.isEAITask()) {
                    o1type = o1.getExt1();

                    if ("AWS5.2-Worklist".equals(o1type)) {
                        try {
                            o1type = JSON.parseObject(o1.getExt3()).getString("processGroupName");
                            o1type = URLDecoder.decode(o1type, "UTF-8");
                        } catch (Exception e) {
                            o1type = o1.getExt1();
                        }
                    }
                } else {
                    // Without a cached model the group id stands in, so ids and names are collated
                    // together in one order.
                    ProcessDefinition model = ProcessDefCache.getInstance().getModel(o1.getProcessDefId());
                    o1type = (model != null) ? model.getProcessGroupName() : o1.getProcessGroupId();
                }
                String o2type = "";
                if (o2.isEAITask()) {
                    o2type = o2.getExt1();
                    if ("AWS5.2-Worklist".equals(o2type)) {
                        try {
                            o2type = JSON.parseObject(o2.getExt3()).getString("processGroupName");
                            o2type = URLDecoder.decode(o2type, "UTF-8");
                        } catch (Exception e) {
                            o2type = o2.getExt1();
                        }
                    }
                } else {
                    ProcessDefinition model = ProcessDefCache.getInstance().getModel(o2.getProcessDefId());
                    o2type = (model != null) ? model.getProcessGroupName() : o2.getProcessGroupId();
                }
                int i = 0;
                //采用中文比较器
                Collator instance = Collator.getInstance(java.util.Locale.CHINA);
                i = instance.compare(o1type, o2type);
                // History tasks with equal names put the latest end time first, unlike the
                // begin-time tie of running tasks.
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    public void sortByHistoryTaskOwnerAsc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // Owners ascend in their natural order, with ties broken by the latest end time.
                int i = o1.getOwner().compareTo(o2.getOwner());
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    /**
     * 已办人所在部门ID正序排列
     *
     * @param list
     */
    public void sortByHistoryTaskOwnerDeptAsc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // Department ids ascend as plain values, with ties broken by the latest end time.
                int i = o1.getOwnerDepartmentId().compareTo(o2.getOwnerDepartmentId());
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    public void sortByHistoryTaskTitleAsc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // Titles use their natural order, not the Collator, so unlike the type sorts they
                // get no locale-aware ordering.
                int i = o1.getTitle().compareTo(o2.getTitle());
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    public void sortByHistoryTaskPriorityAsc(List<HistoryTaskInstance> list) {
        Collections.sort(list, new Comparator<HistoryTaskInstance>() {
            @Override
            public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
                // Priorities compare as text, ascending, so 1, 2 and 10 come out as 1, 10, 2;
                // equal text falls back to the latest end time.
                int i = (o1.getPriority() + "").compareTo(o2.getPriority() + "");
                if (i == 0)
                    return o2.getEndTime().compareTo(o1.getEndTime());
                else
                    return i;
            }
        });
    }

    /**
     * Process instances have no EAI case: the name comes from the cached definition or, failing
     * that, from the group id, and ties put the newest creation time first.
     */
    public void sortByProcessTaskTypeAsc(List<ProcessInstance> list) {
        Collections.sort(list, new Comparator<ProcessInstance>() {
            @Override
            public int compare(ProcessInstance o1, ProcessInstance o2) {
                String o1type = "";
                ProcessDefinition model = ProcessDefCache.getInstance().getModel(o1.getProcessDefId());
                o1type = (model != null) ? model.getProcessGroupName() : o1.getProcessGroupId();
                String o2type = "";
                ProcessDefinition model2 = ProcessDefCache.getInstance().getModel(o2.getProcessDefId());
                o2type = (model2 != null) ? model2.getProcessGroupName() : o2.getProcessGroupId();
                Collator instance = Collator.getInstance(java.util.Locale.CHINA);
                int i = instance.compare(o1type, o2type);
                if (i == 0)
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                else
                    return i;
            }
        });
    }

    public void sortByProcessTaskStateAsc(List<ProcessInstance> list) {
        Collections.sort(list, new Comparator<ProcessInstance>() {
            @Override
            public int compare(ProcessInstance o1, ProcessInstance o2) {
                // isEnd is compared as the text false or true; since false sorts first, running
                // processes come before ended ones, each part newest first.
                int i = (o1.isEnd() + "").compareTo(o2.isEnd() + "");
                if (i == 0)
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                else
                    return i;
            }
        });
    }

    public void sortByProcessCreateTimeDesc(List<ProcessInstance> list) {
        Collections.sort(list, new Comparator<ProcessInstance>() {
            @Override
            public int compare(ProcessInstance o1, ProcessInstance o2) {
                // Newest creation first; the tie branch repeats the same comparison and returns
                // zero, so equal times keep their input order under the stable sort.
                int i = o2.getCreateTime().compareTo(o1.getCreateTime());
                if (i == 0)
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                else
                    return i;
            }
        });
    }

    /**
     * Equal creation times give zero and so keep their input order.
     */
    public void sortByProcessCreateTimeAsc(List<ProcessInstance> list) {
        Collections.sort(list, new Comparator<ProcessInstance>() {
            @Override
            public int compare(ProcessInstance o1, ProcessInstance o2) {
                // This orders by oldest creation time first.
                return o1.getCreateTime().compareTo(o2.getCreateTime());
            }
        });
    }

    /**
     * Process IO sorts are descending, with ties broken by the newest creation time; the IOBD, IOR
     * and IOC sorts below share this shape.
     */
    public void sortByProcessIOSDesc(List<ProcessInstance> list) {
        Collections.sort(list, new Comparator<ProcessInstance>() {
            @Override
            public int compare(ProcessInstance o1, ProcessInstance o2) {
                int i = o2.getIOS().compareTo(o1.getIOS());
                if (i == 0)
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                else
                    return i;
            }
        });
    }

    public void sortByProcessIOBDDesc(List<ProcessInstance> list) {
        Collections.sort(list, new Comparator<ProcessInstance>() {
            @Override
            public int compare(ProcessInstance o1, ProcessInstance o2) {
                // The IOBD value is descending, and equal values put the most recently created
                // process first.
                int i = o2.getIOBD().compareTo(o1.getIOBD());
                if (i == 0)
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                else
                    return i;
            }
        });
    }

    public void sortByProcessIORDesc(List<ProcessInstance> list) {
        Collections.sort(list, new Comparator<ProcessInstance>() {
            @Override
            public int compare(ProcessInstance o1, ProcessInstance o2) {
                // With equal IOR values and creation times c1 earlier than c2, the c2 process
                // comes first.
                int i = o2.getIOR().compareTo(o1.getIOR());
                if (i == 0)
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                else
                    return i;
            }
        });
    }

    public void sortByProcessIOCDesc(List<ProcessInstance> list) {
        Collections.sort(list, new Comparator<ProcessInstance>() {
            @Override
            public int compare(ProcessInstance o1, ProcessInstance o2) {
                // The IOC value is descending, and equal values put the most recently created
                // process first.
                int i = o2.getIOC().compareTo(o1.getIOC());
                if (i == 0)
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                else
                    return i;
            }
        });
    }

    /**
     * Delegations sort newest creation first with no second key, so equal times keep their input
     * order.
     */
    public void sortByDelegationCreateTimeDesc(List<DelegationModel> list) {
        Collections.sort(list, new Comparator<DelegationModel>() {
            @Override
            public int compare(DelegationModel o1, DelegationModel o2) {
                return o2.getCreateTime().compareTo(o1.getCreateTime());
            }
        });
    }
}
