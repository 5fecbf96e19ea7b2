/*
 * Search entry point for mall goods, taking search criteria and an extra context object.
 */
package kd.scm.mal.business.search.service;

import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;

public interface MalSearchService {

    /**
     * Searches the goods on shelf.
     *
     * @param context not used by this module's searches (callers pass null)
     */
    MalSearchResult search(MalSearchParam param, Object context);
}
