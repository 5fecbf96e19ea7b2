// Stand-in for the e-commerce platforms' servers: the JD HTTP API, routed by the URL's path to the
// stand-in platform (EcpServer); nothing goes over the network.
package kd.scm.common.jd.util;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.scm.common.ecapi.EcpServer;

import net.sf.json.JSONObject;

public class JDHttpsUtil {

    /** Form body "k=v&..." with a token; answers JSON {success, resultMessage}. */
    public static String httpsJDPost(String url, String formData) {
        Map<String, String> form = new HashMap<>();
        for (String pair : formData.split("&")) {
            int eq = pair.indexOf('=');
            form.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        JSONObject res = new JSONObject();
        String message = "";
        try {
            if (!EcpServer.validToken(form.get("token"))) {
                throw new KDBizException("token无效");
            }
            if (!"/api/order/cancel".equals(URI.create(url).getPath())) {
                throw new KDBizException("不支持的接口：" + url);
            }
            EcpServer.cancel(null, form.get("jdOrderId"));
        } catch (KDBizException e) {
            message = e.getMessage();
        }
        res.put("success", message.isEmpty());
        res.put("resultMessage", message);
        return res.toString();
    }
}
