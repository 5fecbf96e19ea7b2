/*
 * Wraps the goods found by a search. It keeps the list it is given and returns that same list
 * object from the getter.
 */
package kd.scm.mal.domain.model.search;

import java.util.List;
import java.util.Map;

public class MalSearchResult {
    /** one map per goods found, with "goodsid" and "number" */
    private final List<Map<String, Object>> resultData;

    public MalSearchResult(List<Map<String, Object>> resultData) { this.resultData = resultData; }
    public List<Map<String, Object>> getResultData() { return resultData; }
}
