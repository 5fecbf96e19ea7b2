// Stand-in for the e-commerce platforms' servers: JD address codes, matched in the stand-in
// platform's ecp_address records.
package kd.scm.common.ecapi.jd;

import kd.scm.common.ecapi.EcpServer;

public class JdApiUtil {

    /** JSON {provinceId, cityId, countyId, townId (null when no town matches)}; unmatched addresses throw. */
    public static String getAddressJonString(String fullAddress) {
        return EcpServer.addressCodes(fullAddress);
    }
}
