/*
 * Runs purchase scheme, shopping cart and address operations against mal_misc.json: scheme save
 * and addcart, cart save raising a price monitor event, address save checks, and the repairjdadr
 * job. Results are read back from the store; cart quantities are found by goods id and stripped of
 * trailing zeros so 5.00 compares as 5.
 */
package kd.scm.mal.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.scm.mal.JobTestSupport;

class SchemeCartAddressTest extends JobTestSupport {
    @BeforeEach
    void seed() {
        seed("mal_misc.json");
    }

    private static String cartQty(long goodsId) {
        // Returns the first cart row's quantity for the goods, or null when it has none, which
        // tests use to show a goods was not added.
        return all("mal_shopcart").stream().filter(r -> r.getLong("goods.id") == goodsId)
                .map(r -> r.getBigDecimal("qty").stripTrailingZeros().toPlainString()).findFirst().orElse(null);
    }

    private static String units() {
        // List toString gives "[a, b, c]" with null for a row without a unit.
        return values(rec("mal_purscheme", 801).getDynamicObjectCollection("goodsentry"), "unit").toString();
    }

    @Test
    void schemeSaveFillsMissingUnitFromGoods() {
        assertTrue(run("mal_purscheme", "save", 801).isSuccess());
        // The first two goods rows end with unit 31, while the third stays null.
        assertEquals("[31, 31, null]", units());
    }

    @Test
    void addCartAddsAllGoodsWithTheirQuantities() {
        assertTrue(run("mal_purscheme", "addcart", 801).isSuccess());
        // Each scheme row's qty is carried to the cart (5, 4 and 6), and the third cart row gets
        // goodsource 1.
        assertEquals(Arrays.asList("5", "4", "6"), Arrays.asList(cartQty(501), cartQty(502), cartQty(503)));
        assertEquals("1", all("mal_shopcart").get(2).getString("goodsource"));
    }

    @Test
    void addCartSelectedGoodsAndStockCheck() {
        // selectedGoodsIds limits the add to 502 and 503, so 501 gets no cart row.
        assertTrue(run("mal_purscheme", "addcart", 801, "selectedGoodsIds=502,503").isSuccess());
        assertEquals(Arrays.asList(null, "4", "6"), Arrays.asList(cartQty(501), cartQty(502), cartQty(503)));

        seed("mal_misc.json");
        DynamicObject scheme = rec("mal_purscheme", 801);
        // Raising the first row's qty to 9 and ecp_goods 601's stock to 3 makes both goods fail,
        // and each message gives ordered against available quantity: 9 against 8, and 4 against 3.
        scheme.getDynamicObjectCollection("goodsentry").get(0).set("qty", 9);
        Store.put(scheme);
        put("ecp_goods", 601, "stock", 3);
        OperationResult result = run("mal_purscheme", "addcart", 801);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("G501库存不足，下单数量9，可用库存8"), errors(result));
        assertTrue(errors(result).contains("100503库存不足，下单数量4，可用库存3"), errors(result));
        assertEquals("1", cartQty(502));
        // goods not selected are not checked
        assertTrue(run("mal_purscheme", "addcart", 801, "selectedGoodsIds=502").isSuccess());
    }

    @Test
    void cartSaveTriggersPriceMonitorForPlatformGoods() {
        // Saving two carts raises one bec_event whose source JSON lists only goods 503.
        assertTrue(run("mal_shopcart", "save", "901,902").isSuccess());
        DynamicObject event = all("bec_event").get(0);
        assertEquals("pmm_ecgoods.pricemonitor", event.getString("eventnumber"));
        assertEquals("{\"goodsIds\":[503]}", event.getString("source"));

        seed("mal_misc.json");
        // Cart 901 alone raises no event.
        assertTrue(run("mal_shopcart", "save", 901).isSuccess());
        assertTrue(all("bec_event").isEmpty());
    }

    @Test
    void addressSaveChecksDivisionLevels() {
        // Saving all addresses succeeds for 1001 and 1002 only, with one incomplete-division
        // message.
        OperationResult result = run("mal_address", "save", "all");
        assertEquals(Arrays.asList(1001L, 1002L), result.getSuccessPkIds());
        assertEquals("请填写完整“省市区”。", errors(result));
    }

    @Test
    void addressSaveRules() {
        // address holds a division id; 12 with a bad phone and email gives both messages in that
        // order, while 11 passes those checks but fails the division level check.
        put("mal_address", 1003, "address", 12, "phone", "123", "email", "x@");
        assertEquals("填写的联系方式有误，请重新填写您的手机号码或固定电话。 | 邮箱格式不对。", errors(run("mal_address", "save", 1003)));
        put("mal_address", 1003, "address", 11, "phone", "0755-1234567", "email", "x@y.cn");
        assertEquals("请填写完整“省市区”。", errors(run("mal_address", "save", 1003)));
        // Division 31 passes the level check, so the disabled-default rule is reached next.
        put("mal_address", 1003, "address", 31, "default", true, "enable", false);
        assertEquals("地址已禁用，不允许设为默认地址。", errors(run("mal_address", "save", 1003)));
        // With no address left as default, saving 1002 fails with the message asking for one
        // default address.
        put("mal_address", 1001, "default", false);
        put("mal_address", 1003, "default", false);
        assertEquals("请保存一个默认地址。", errors(run("mal_address", "save", 1002)));
    }

    @Test
    void repairJdAddressFromPlatformCodes() {
        // With 706 renamed, repairing all leaves only the first address with a code, and the other
        // two hold a single space.
        put("ecp_address", 706, "name", "福田区");
        assertTrue(run("mal_address", "repairjdadr", "all").isSuccess());
        assertEquals("[1_72_2799_0,  ,  ]", values(all("mal_address"), "jdaddressnum").toString());

        seed("mal_misc.json");
        // From a fresh seed 1002 is repaired to a four-part code; the operation's result itself is
        // not checked.
        run("mal_address", "repairjdadr", 1002);
        assertEquals("19_1607_4773_62960", rec("mal_address", 1002).getString("jdaddressnum"));
    }
}
