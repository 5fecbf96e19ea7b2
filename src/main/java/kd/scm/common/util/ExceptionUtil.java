/*
 * Turns errors into text: a throwable's full stack trace, operation info messages joined by
 * newlines, and per-bill failure lines from a push conversion.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        // Joins messages with "\n" and no trailing newline; an empty list gives an empty string.
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    /** One line "billno：message" per failed source bill. */
    public static String getBillPushReportsErrorMsg(ConvertOperationResult result) {
        // Each failed bill adds a line ending in "\n", joined with a full-width colon; when every
        // bill succeeds the result is empty.
        StringBuilder sb = new StringBuilder();
        for (SourceBillReport report : result.getBillReports()) {
            if (!report.isSuccess()) {
                sb.append(report.getBillNo()).append("：").append(report.getFailMessage()).append('\n');
            }
        }
        return sb.toString();
    }
}
