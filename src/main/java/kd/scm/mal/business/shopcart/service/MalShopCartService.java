/*
 * Contract for merging a batch of goods and quantities into the current user's saved cart rows.
 */
package kd.scm.mal.business.shopcart.service;

import java.util.List;

import kd.scm.mal.business.shopcart.vo.MalAddCartParam;

public interface MalShopCartService {

    /** Puts the goods into the current user's cart, adding to the qty of goods already there. */
    void batchAddToCart(List<MalAddCartParam> params);
}
