// Stand-in for the e-commerce platforms' servers: JD access tokens kept by the stand-in platform (ecp_token).
package kd.scm.common.jd.util;

import kd.scm.common.ecapi.EcpServer;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class JDAccessTokenUtil {

    public static String getAccessTokenByOrgID(String orgId, String tenantId) {
        return EcpServer.token(EcPlatformEnum.ECPLATFORM_JD.getVal(), orgId);
    }
}
