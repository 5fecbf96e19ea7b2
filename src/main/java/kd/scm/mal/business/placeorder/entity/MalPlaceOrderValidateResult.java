/*
 * Collects validation messages; an empty list means every check passed.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

public class MalPlaceOrderValidateResult {
    private final List<String> errorInfos = new ArrayList<>();

    public List<String> getErrorInfos() { return errorInfos; }
}
