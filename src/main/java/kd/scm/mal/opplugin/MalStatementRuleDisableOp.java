/*
 * Disable operation plugin for statement rules. Before the transaction, it deletes the schedule
 * plan and then the job of every rule whose fetching approach is 1, and it clears both links on
 * the rule. beginOperationTransaction does nothing, and onPreparePropertys preloads the link
 * fields that cancel reads.
 */
package kd.scm.mal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.service.ServiceFactory;

/**
 * @Description 对账规则禁用插件
 *
 */
public final class MalStatementRuleDisableOp extends AbstractOperationServicePlugIn {

    private static final String JOB_DEFINE = "job_define";

    /**
     * 属性集合
     * @param e 操作插件属性集合
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("fetchingapproach");
        e.getFieldKeys().add(JOB_DEFINE);
        e.getFieldKeys().add("job_schedule");

    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        cancel(e.getDataEntities());
    }

    private void cancel(DynamicObject[] triggers) {
        for (DynamicObject trigger : triggers) {
            // Only fetching approach 1 gets a job and a plan from the enable plugin, so other
            // rules are left unchanged.
            if ("1".equals(trigger.get("fetchingapproach"))) {
                delJobSchedule(trigger);
        }
      }
    }

    /**
     * 删除调度计划和调度作业
     * @param trigger 执行对象
     */
    private void delJobSchedule(DynamicObject trigger) {
        // The plan is removed before the job it runs.
        delSch(trigger);
        delJob(trigger);
    }

    private void delJob(DynamicObject trigger) {
        DynamicObject job = trigger.getDynamicObject(JOB_DEFINE);
        if (job != null) {
            // The primary key is cast to String, which the dispatcher's delete call takes.
            ServiceFactory.getService(JobDispatcher.class).deleteJob((String) job.getPkValue());
            // Clearing the field means the rule no longer references a job that has been deleted.
            trigger.set(JOB_DEFINE, null);
        }
    }

    private void delSch(DynamicObject trigger) {
        DynamicObject schedule = trigger.getDynamicObject("job_schedule");
        if (schedule != null) {
            ServiceFactory.getService(JobDispatcher.class).deletePlan((String) schedule.getPkValue());
            // If a link is already null, that deletion is skipped, so disabling twice does not
            // fail here.
            trigger.set("job_schedule", null);
        }
    }
}
