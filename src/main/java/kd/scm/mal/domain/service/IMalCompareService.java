/*
 * Declares the price compare service, which turns ordered goods and their comparable goods into
 * saved compare records.
 */
package kd.scm.mal.domain.service;

import java.util.Map;

import kd.scm.mal.domain.model.compare.MalAddCompareParam;

public interface IMalCompareService {

    /**
     * Writes one mal_compareprice record per goods of the param's map.
     *
     * @return goods id -> id of its compare record
     */
    Map<Long, Long> addComparePriceRecord(MalAddCompareParam param);
}
