/*
 * Enable operation plugin for statement rules. Before the transaction, it gives each rule whose
 * fetching approach is 1 a scheduled job and a plan. createJob first saves a task definition
 * numbered after the rule. It then creates a business job that carries the rule's key as its
 * trigger parameter and references that task definition. createSchedule then builds a plan for
 * that job from the rule's start, end, repeat mode and cycle count. Both are enabled, and their
 * ids are stored in job_define and job_schedule, which the disable plugin reads to delete them.
 */
package kd.scm.mal.opplugin;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * @Description 对账规则启用插件，为自动取数的规则创建调度作业和调度计划
 *
 */
public final class MalStatementRuleEnableOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalStatementRuleEnableOp.class.getName());
    private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";
    private static final String TYPE_EVENT = "event";
    private static final String TRIGGER = "trigger";
    private static final String NUMBER = "number";
    private static final String REPEATMODE = "repeatmode";
    private static final String JOB_DEFINE = "job_define";
    private static final String CYCLENUM = "cyclenum";
    private static final String PREFIX_MAL = "mal_";
    private static final String FETCHING_APPROACH = "fetchingapproach";


    /**
     * 属性集合
     * @param e 操作插件属性集合
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Preloads the rule fields read when building the task definition, the job and the plan.
        e.getFieldKeys().add(FETCHING_APPROACH);
        e.getFieldKeys().add("event");
        e.getFieldKeys().add(JOB_DEFINE);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("job_schedule");
        e.getFieldKeys().add("schedule");
        e.getFieldKeys().add("starttime");
        e.getFieldKeys().add("endtime");
        e.getFieldKeys().add("handler");
        e.getFieldKeys().add("job_define");
        e.getFieldKeys().add("exe_job_user");
        e.getFieldKeys().add(REPEATMODE);
        e.getFieldKeys().add(CYCLENUM);
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        submit(e.getDataEntities());
    }

    private void submit(DynamicObject[] triggers) {
        for (DynamicObject trigger : triggers) {
            if ("1".equals(trigger.get(FETCHING_APPROACH))) {
                createJobSchedule(trigger);
            }
        }

    }

    private void createJobSchedule(DynamicObject trigger) {
        // The job must exist first, because the plan is created with its id.
        String jobId = createJob(trigger);
        log.info("createJobSchedule.jobId:" + jobId);
        String scheduleId = createSchedule(trigger, jobId);
        log.info("createJobSchedule.scheduleId:" + scheduleId);
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // The new job and plan are enabled explicitly, right after they are created.
        scheduleManager.enableJob(jobId);
        scheduleManager.enableSchedule(scheduleId);
        trigger.set(JOB_DEFINE, jobId);
        trigger.set("job_schedule", scheduleId);
    }

    private String createSchedule(DynamicObject trigger, String jobId) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setName(
                ResManager.loadKDString("{0}（此任务为电商对账规则自动创建，请勿修改）",
                        "MalStatementRuleEnableOp_0", "scm-mal-opplugin",
                        new Object[]{trigger.getString("name")}));
        // The plan and the job share the number "mal_" plus the rule number; for example, rule
        // R001 gives mal_R001.
        String number = PREFIX_MAL + trigger.getString(NUMBER);
        planInfo.setNumber(number);
        planInfo.setStartTime(getStartTime(trigger));
        planInfo.setEndTime(getEndTime(trigger));
        // valueOf needs the stored text to equal an enum constant name exactly. Any other text
        // throws IllegalArgumentException, and null throws NullPointerException.
        planInfo.setRepeatMode(getRepeatMode(trigger.getString(REPEATMODE)));
        planInfo.setDaysExp("");
        // The cycle count is passed as the plan's period between repeats.
        planInfo.setPeriod(trigger.getInt(CYCLENUM));
        String planId = ScheduleServiceHelper.createPlan(planInfo);
        // Reloads the new plan as sch_schedule so a fixed description can be stored on it. If the
        // plan cannot be loaded, its id is still returned.
        final DynamicObject schScheduleDyn = BusinessDataServiceHelper.loadSingle(planId, "sch_schedule");
        if (schScheduleDyn != null) {
            String msg = ResManager.loadKDString("此任务为电商对账规则自动创建，请勿修改。",
                    "MalStatementRuleEnableOp_1", "scm-mal-opplugin", new Object[0]);
            schScheduleDyn.set("description", msg);
            SaveServiceHelper.update(schScheduleDyn);
        }
        return planId;
    }

    private RepeatModeEnum getRepeatMode(String repeatmode) {
        return RepeatModeEnum.valueOf(repeatmode);
    }

    private Calendar getStartTime(DynamicObject trigger) {

        Date start = trigger.getDate("starttime");
        if (start == null) {
            // With no start time set, the plan starts 24 hours before now, that is, now minus
            // 86,400,000 ms.
            start = new Timestamp(System.currentTimeMillis() - 24 * 3600 * 1000L);
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        return calendar;
    }

    private Calendar getEndTime(DynamicObject trigger) {
        Date end = trigger.getDate("endtime");
        if (end == null) {
            // With no end time set, the plan ends 3,650 days from now, ignoring leap days. The int
            // product 315,360,000 fits, and the 1000L makes the final multiplication long, since
            // 315,360,000,000 ms overflows int.
            end = new Timestamp(System.currentTimeMillis() + 365 * 10 * 24 * 3600 * 1000L);
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(end);
        return calendar;
    }

    private String createJob(DynamicObject trigger) {
        JobInfo jobInfo = new JobInfo();
        // Reuses the id already held in job_define when the rule has one; otherwise a new global
        // long id is generated.
        String id = trigger.getString("job_define_id");
        if (StringUtils.isBlank(id)) {
            id = String.valueOf(DBServiceHelper.genGlobalLongId());
        }
        jobInfo.setId(id);
        jobInfo.setName(trigger.getString("name"));
        String number = PREFIX_MAL + trigger.getString(NUMBER);
        jobInfo.setNumber(number);
        jobInfo.setJobType(JobType.BIZ);
        // The task definition is saved before the job, so its id can be set on the job.
        jobInfo.setTaskDefineId(createTaskDefine(trigger));
        DynamicObject exeJobUserDyn = trigger.getDynamicObject("exe_job_user");
        // The job runs as the chosen exe_job_user, or as the current user when none is set.
        if (exeJobUserDyn != null) {
            jobInfo.setRunByUserId(exeJobUserDyn.getLong("id"));
        } else {
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        }

        Map<String, Object> params = new HashMap<>();
        // The rule's primary key is passed to the job under the key "trigger".
        params.put(TRIGGER, trigger.getPkValue());
        jobInfo.setParams(params);
        String jobId = ScheduleServiceHelper.createJob(jobInfo);
        // As with the plan, the created job is reloaded so the same fixed description can be saved
        // on it.
        final DynamicObject jobDyn = BusinessDataServiceHelper.loadSingle(jobId, "sch_job");
        if (jobDyn != null) {
            String msg = ResManager.loadKDString("此任务为电商对账规则自动创建，请勿修改。",
                    "MalStatementRuleEnableOp_1", "scm-mal-opplugin", new Object[0]);
            jobDyn.set("description", msg);
            SaveServiceHelper.update(jobDyn);
        }
        return jobId;
    }

    private String createTaskDefine(DynamicObject trigger) {
        // Task definitions are found by the rule number plus "_task"; for example, R001 gives
        // R001_task.
        QFilter filter = new QFilter(NUMBER, "=",
                trigger.getString(NUMBER) + "_task");
        DynamicObject[] taskDefines = BusinessDataServiceHelper.load(ENTITY_SCH_TASKDEFINE,
                "id,name,number,modifytime,classname,appid,paramentry,paramentry.paramname,paramentry.paramtype",
                new QFilter[]{filter});

        DynamicObject taskDefine;
        // If none is found, a new one is created. If several are found, the first one returned is
        // kept and the rest are deleted, so only one definition holds that number.
        if (taskDefines == null || taskDefines.length == 0) {
            taskDefine = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
        } else {
            taskDefine = taskDefines[0];
            // 保留第一个，删除编号重复的多余sch_taskdefine
            final Set<Object> needDelPks = new HashSet<>(taskDefines.length);
            for (int i = 1; i < taskDefines.length; i++) {
                needDelPks.add(taskDefines[i].getPkValue());
            }
            if (!needDelPks.isEmpty()) {
                log.info("删除多余的sch_taskdefine:" + needDelPks);
                DeleteServiceHelper.delete(ENTITY_SCH_TASKDEFINE, new QFilter[]{new QFilter("id", "in", needDelPks)});
            }

        }
        // These fields are overwritten every time, so a reused definition takes the rule's current
        // name and handler class.
        taskDefine.set(NUMBER, trigger.getString(NUMBER) + "_task");
        taskDefine.set("name", trigger.getString("name"));
        taskDefine.set("classname", trigger.getString("handler"));
        taskDefine.set("appid", "mal");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", ENTITY_SCH_TASKDEFINE,
                new DynamicObject[]{taskDefine}, MalBizFowUtil.createDefaultOpiton());
        // The save result is passed to CommonUtil.check before the first success id is read as the
        // task definition id.
        CommonUtil.check(operationResult);
        return String.valueOf(operationResult.getSuccessPkIds().get(0));
    }

}
