/*
 * Cancels each platform order through the JD cancel API, one HTTP POST per parameter, and gathers
 * a batch result. Every reply is logged and parsed as JSON; its success flag fills the per-order
 * result and the success count, and failures collect "order id：message" text. After the loop the
 * summary title holds the success and failure counts and the error text is joined.
 */
package kd.scm.mal.business.order.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.mal.business.order.entity.MalCancelEcOrdersAllResult;
import kd.scm.mal.business.order.entity.MalEcOrderCancelParam;
import kd.scm.mal.business.order.entity.MalEcOrderCancelResult;
import kd.scm.mal.business.order.service.MalEcOrderCancelService;

import net.sf.json.JSONObject;

/**
 * 通过京东订单取消接口逐个取消电商（子）订单
 */
public class MalEcOrderCancelServiceImpl implements MalEcOrderCancelService {
    private static final Log log = LogFactory.getLog(MalEcOrderCancelServiceImpl.class);
    private static final String CANCEL_URL = "https://bizapi.jd.com/api/order/cancel";

    @Override
    public MalCancelEcOrdersAllResult cancelEcOrders(List<MalEcOrderCancelParam> params) {
        MalCancelEcOrdersAllResult all = new MalCancelEcOrdersAllResult();
        List<String> errors = new ArrayList<>();
        for (MalEcOrderCancelParam param : params) {
            // The localized reason is loaded on each pass and sent with token and order id as a
            // form-style body.
            String reason = ResManager.loadKDString("同意取消", "MalEcOrderCancelServiceImpl_0", "scm-mal-business");
            String json = JDHttpsUtil.httpsJDPost(CANCEL_URL,
                    "token=" + param.getToken() + "&jdOrderId=" + param.getEcOrderId() + "&cancelReason=" + reason);
            log.info("MalEcOrderCancelServiceImpl.cancelEcOrders:" + json);
            JSONObject node = JSONObject.fromObject(json);
            // The reply's success field decides the outcome; the per-order result is added before
            // counting, so the list keeps request order.
            boolean success = node.getBoolean("success");
            all.getMalEcOrderCancelResults().add(new MalEcOrderCancelResult(param.getEcOrderId(), success));
            if (success) {
                all.setSuccessNum(all.getSuccessNum() + 1);
            } else {
                // optString gives an empty message when resultMessage is absent.
                errors.add(param.getEcOrderId() + "：" + node.optString("resultMessage"));
            }
        }
        // Example: three orders with two successes give counts 2 and 1; no failures give an empty
        // error message.
        all.setCancelResultMessageTitle(ResManager.loadKDString("取消电商订单成功{0}个，失败{1}个",
                "MalEcOrderCancelServiceImpl_1", "scm-mal-business", all.getSuccessNum(), errors.size()));
        all.setErrorMessage(String.join("；", errors));
        return all;
    }
}
