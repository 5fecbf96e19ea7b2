// Stand-in for the e-commerce platforms' servers: access tokens kept by the stand-in platform (ecp_token).
package kd.scm.common.ecapi.jd;

import kd.scm.common.ecapi.EcpServer;

public class JDAccessTokenUtil {

    public static String getValidToken(String invoiceOrgId, String platform) {
        return EcpServer.token(platform, invoiceOrgId);
    }
}
