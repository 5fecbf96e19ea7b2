/*
 * Save-operation plugin for mall orders, which drives each save through several platform events
 * that share state through the operation option. When validators are added, orders with no bill
 * type get a fixed default. In the new mall version, goods are batch-loaded, a place-order
 * validator is registered, a goods snapshot is cached, and the cache keys are stored in the
 * option; in the old version, receipt and goods references are replaced with loaded objects.
 * Before the transaction, orders not yet sent to a non-self platform are submitted to it and
 * updated from the reply. Inside the transaction, amounts are recalculated. Afterwards,
 * goods-material mappings are synced, and on return the cached keys are removed.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResult;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResultSku;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.entity.MalSaveEcOrderResult;
import kd.scm.mal.business.placeorder.service.MalEcSubmitOrderService;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.domain.model.goods.MalCacheGoodsInfo;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.opplugin.validator.MalGoodsStatusValidator;
import kd.scm.mal.opplugin.validator.MalLicenseValidator;
import kd.scm.mal.opplugin.validator.MalOrderRowLimitValidator;
import kd.scm.mal.opplugin.validator.MalSaleableValidator;
import kd.scm.malcore.cache.CacheKeyHelper;
import kd.scm.malcore.cache.MalObjectCache;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 商城订单保存操作
 */
public class MalOrderSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(MalOrderSaveOp.class.getName());

    /**
     * Option variable holding a JSON list of cache keys; cacheGoodsInfo writes it and
     * onReturnOperation reads it to clear the same entries.
     */
    private static final String CACHE_KEYS = "cacheKeys";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All fields are loaded because later steps read platform, entry goods, qty, supplier,
        // material, receipt and bill type.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Read once for the batch, so every order in one save follows the same version branch.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        for (ExtendedDataEntity obj : e.getValidExtDataEntities()) {
            DynamicObject malOrderDyn = obj.getDataEntity();
            String platform = malOrderDyn.getString("platform");
            // 与电商平台交互  如果是新版本   电商平台的父订单id为0，并且不是自营电商  需要与电商平台交互
            if (defaultMalVersion && malOrderDyn.getLong("ecorderid_id") == 0
                    && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                // The submit service is resolved per platform; when none is registered, the order
                // is saved without being sent to the platform.
                MalEcSubmitOrderService malEcSubmitOrderService = MalBusinessFactory.serviceOf(MalEcSubmitOrderService.class, platform);
                if (malEcSubmitOrderService != null) {
                    // 提交订单 并保存电商的父子订单数据
                    MalEcSubmitOrderResult malEcSubmitOrderResult =
                            malEcSubmitOrderService.submitEcOrder(malEcSubmitOrderService.prepareSubmitOrderParam(malOrderDyn));
                    // Persists the platform's parent order and any split child orders; the saved
                    // records are then used to write ids back onto the mall order.
                    MalSaveEcOrderResult malSaveEcOrderResult = malEcSubmitOrderService.saveEcSplitOrder(malEcSubmitOrderResult);
                    updateMalOrderByEcSubmitResult(malEcSubmitOrderResult, malOrderDyn, malSaveEcOrderResult);
                }
            }
        }
    }

    /**
     * 使用提交电商的结果更新商城订单
     *
     * @param malEcSubmitOrderResult
     * @param malOrderDyn
     * @param malSaveEcOrderResult
     */
    private void updateMalOrderByEcSubmitResult(MalEcSubmitOrderResult malEcSubmitOrderResult, DynamicObject malOrderDyn, MalSaveEcOrderResult malSaveEcOrderResult) {
        String platform = malOrderDyn.getString("platform");
        // 京东订单状态重置
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            // Pay type 4 starts the order in the CONFIRM state; any other pay type starts it in
            // CREATE.
            if (malOrderDyn.getInt("paytype") == 4) {
                malOrderDyn.set("jdorderstatus", JDOrderStatusEnum.CONFIRM.getName());
            } else {
                malOrderDyn.set("jdorderstatus", JDOrderStatusEnum.CREATE.getName());
            }
        }
        // 更新父订单
        DynamicObject ecOrderDyn = malSaveEcOrderResult.getParentEcOrder();
        // The platform order id is written for every platform, not only the JD ones.
        malOrderDyn.set("jdorderid", malEcSubmitOrderResult.getEcOrderId());
        // Setting both the id and the object links the parent platform order, and a later save of
        // this order then sees a nonzero ecorderid_id and skips resubmission.
        malOrderDyn.set("ecorderid_id", ecOrderDyn.getPkValue());
        malOrderDyn.set("ecorderid", ecOrderDyn);
        MalEcSubmitOrderService malEcSubmitOrderService = MalBusinessFactory.serviceOf(MalEcSubmitOrderService.class, platform);
        if (malEcSubmitOrderService != null) {
            String orderStatusFieldKey = malEcSubmitOrderService.getOrderStatusFieldKey();
            // The status value is read from the saved parent order using the field key the
            // platform service reports, and EmalStatusUtil maps it to the mall order status
            // number.
            malOrderDyn.set("orderstatus", EmalStatusUtil.getNumber(ecOrderDyn.get(orderStatusFieldKey).toString(), "1", platform));
        }
        // 更新子订单
        for (DynamicObject entry : malOrderDyn.getDynamicObjectCollection("entryentity")) {
            Long goodsId = entry.getLong("goods_id");
            // Each entry is matched against every returned SKU by goods id; entries with no
            // matching SKU keep their values, and entries sharing a goods id all receive the same
            // values.
            for (MalEcSubmitOrderResultSku sku : malEcSubmitOrderResult.getMalEcSubmitOrderResultSkuList()) {
                if (goodsId.equals(sku.getGoodsId())) {
                    if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                            || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)
                            || EcPlatformEnum.ECPLATFORM_XY.getVal().equals(platform)) {
                        // Only JD, JD Pro and XY replies overwrite the entry's tax price; other
                        // platforms keep the price already on the entry.
                        entry.set("taxprice", sku.getTaxPrice());
                    }
                    // An empty tax rate in the reply leaves the entry's existing rate in place.
                    if (!ObjectUtils.isEmpty(sku.getTaxRate())) {
                        entry.set("taxrate", sku.getTaxRate());
                    }
                    // 苏宁拆单 每个sku单独对应一个订单
                    if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(platform)) {
                        // The child-order map is keyed by the goods id as a string, so each Suning
                        // entry links to the child order created for its SKU.
                        DynamicObject ecChildDyn = malSaveEcOrderResult.getSplitKeyAndChildEcOrder().get(goodsId.toString());
                        entry.set("order_id", ecChildDyn.getLong("id"));
                        entry.set("order", ecChildDyn.getLong("id"));
                    } else {
                        // Platforms that do not split link every matched entry to the single
                        // parent order.
                        entry.set("order_id", ecOrderDyn.getPkValue());
                        entry.set("order", ecOrderDyn.getPkValue());
                    }
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Recalculation runs inside the transaction, after the before-transaction step has written
        // platform tax prices back, so the amounts reflect those prices.
        reCalculateMalOrderPrice(dynamicObjects);
    }

    // 按供应商是否有尾差重新计算订单金额
    private void reCalculateMalOrderPrice(DynamicObject[] dynamicObjects) {
        // supplierIsHasTailDiff----------key为供应商, values 为 true/false (是否有尾差)
        OperateOption option = this.getOption();
        // Without this option variable, no recalculation is done and the amounts are saved as they
        // came in.
        if (option.containsVariable("supplierIsHasTailDiffMap")) {
            // The JSON maps supplier id strings to the text "true" or "false"; the values are
            // compared as strings, not booleans.
            Map<String, String> supplierIsHasTailDiffMap = (Map<String, String>) SerializationUtils.fromJsonString(option.getVariableValue("supplierIsHasTailDiffMap"), Map.class);
            for (DynamicObject malOrderDyn : dynamicObjects) {
                String isHasTailDiff = "false";
                DynamicObjectCollection entryEntities = malOrderDyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntities) {
                    String supplierId = entry.getString("supplier_id");
                    if (StringUtils.isNotEmpty(supplierId) && supplierIsHasTailDiffMap.containsKey(supplierId)) {
                        // The last entry whose supplier is in the map decides; for example,
                        // entries for supplier A ("true") then B ("false") leave "false", so
                        // reCalBill is used.
                        isHasTailDiff = supplierIsHasTailDiffMap.get(supplierId);
                    }
                }
                if ("true".equals(isHasTailDiff)) {
                    // A supplier with a tail difference gets amounts derived from the
                    // tax-inclusive amount; otherwise the bill is recalculated normally.
                    Cal4DynamicObj.calByTaxAmount(malOrderDyn, "entryentity");
                } else {
                    Cal4DynamicObj.reCalBill(malOrderDyn, "entryentity");
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Initial capacity is the order count times 16; for example, 3 orders give 48.
        Map<Long, Long> prodAndMaterialMap = new HashMap<>(e.getDataEntities().length << 4);
        for (DynamicObject obj : e.getDataEntities()) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                // 收集商品和物料的对应关系
                if ((0L != entry.getLong("goods_id")) && (0L != entry.getLong("material_id"))) {
                    prodAndMaterialMap.put(entry.getLong("goods_id"), entry.getLong("material_id"));
                }
            }
        }
        // 同步商品和物料对应关系
        if (!prodAndMaterialMap.isEmpty()) {
            log.info("更新商品物料对应关系表信息:" + prodAndMaterialMap);
            // Sync failures are logged and swallowed, so the already committed save is reported as
            // successful.
            try {
                DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmMatMappingService",
                        "syncProdMaterialMapping", new Object[]{prodAndMaterialMap});
            } catch (Exception exception) {
                log.error(ExceptionUtil.getStackTrace(exception));
            }
        }
    }

    /**
     * 逻辑：1.如果单据类型为空，则使用默认类型，否则使用当前的单据类型  2. 加载所有校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The default bill type is loaded once by its fixed id and reused for every order that has
        // none.
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(1317361223599179776L, "bos_billtype");
        for (DynamicObject malOrderDyn : e.getDataEntities()) {
            if (malOrderDyn.getLong("billtype_id") == 0) {
                malOrderDyn.set("billtype_id", 1317361223599179776L);
                malOrderDyn.set("billtype", billType);
            }
        }
        // 1. 加载所有校验器
        if (MalOrderUtil.getDefaultMalVersion()) {
            // 分离商品数据相关校验器   可抽象成校验器组
            // 授权检查
            e.addValidator(new MalLicenseValidator());
            // 状态检查
            e.addValidator(new MalGoodsStatusValidator());
            // 可售检查
            e.addValidator(new MalSaleableValidator());
            // 自选限量检查
            e.addValidator(new MalOrderRowLimitValidator());
            DynamicObject[] dataEntities = e.getDataEntities();
            List<String> cacheKeys = new ArrayList<>();
            // 待查询的商品
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(dataEntities.length * 16);
            // 商品对应的数量 用于查询库存时使用
            Map<Long, BigDecimal> goodsIdToQtyMap = new HashMap<>();
            // These are overwritten for each order, so after the loop they hold the last order's
            // organization and address, which the validator then uses for all goods.
            long depOrgId = 0;
            Long adminDivision = 0L;
            for (DynamicObject malOrderDyn : dataEntities) {
                DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
                depOrgId = malOrderDyn.getLong("deporg.id");
                adminDivision = malOrderDyn.getLong("receipt.address");
                for (DynamicObject entry : entryCol) {
                    // Price comes from the platform API, and the entry quantity is also used as
                    // the stock-query quantity, so the stock check is made against the ordered
                    // amount.
                    MalMatGoodsInitParam malMatGoodsInitParam = MalMatGoodsInitParam.buildGeneralParam(
                            entry.getLong("goods_id"), malOrderDyn.getString("platform"), entry.getBigDecimal("qty"), malOrderDyn.getString("receipt.address"), depOrgId);
                    // 价格从接口获取
                    malMatGoodsInitParam.setQueryPriceFromApi(true);
                    // 用于查询库存的数量
                    malMatGoodsInitParam.setQtyForQueryStock(entry.getBigDecimal("qty"));
                    malMatGoodsInitParams.add(malMatGoodsInitParam);
                    // Keyed by goods id, so two rows with the same goods keep only the later row's
                    // quantity for validation.
                    goodsIdToQtyMap.put(entry.getLong("goods_id"), entry.getBigDecimal("qty"));
                    // 存储到分布式缓存
                    cacheKeys.add(CacheKeyHelper.keyForGlobalSession(entry.getString("goods_id")));
                }
            }
            // 依赖层获取商品的所有信息
            final long orgId = depOrgId;
            // Goods are fetched here, when validators are added, so the validator below and the
            // cache snapshot share the same loaded data.
            final Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
            final Long finalAdminDivision = adminDivision;
            // The anonymous validator captures final copies of the organization, address, goods
            // map and quantities built above.
            AbstractValidator placeOrderValidator = new AbstractValidator() {
                @Override
                public void validate() {
                    MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
                    MalPlaceOrderValidateOption malPlaceOrderValidateOption = new MalPlaceOrderValidateOption();
                    // Minimum order quantity is not checked here, while stock and minimum package
                    // quantity are, and at most 10 suppliers are allowed per validation.
                    malPlaceOrderValidateOption.setValidateMinOrderQty(false);
                    malPlaceOrderValidateOption.setValidateStock(true);
                    malPlaceOrderValidateOption.setValidateMinPackageQty(true);
                    malPlaceOrderValidateOption.setMaxSupplierCount(10);
                    MalAdminDivisionInfo adminDivisionInfo = malReceiptService.getAdminDivisionInfoByAdminDivisionId(finalAdminDivision);
                    List<MalPlaceOrderValidateParam> malPlaceOrderValidateParams = new ArrayList<>(malGoodsMap.size());
                    for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
                        MalPlaceOrderValidateParam malPlaceOrderValidateParam = new MalPlaceOrderValidateParam();
                        malPlaceOrderValidateParam.setGoodsId(entry.getKey());
                        malPlaceOrderValidateParam.setMalGoods(entry.getValue());
                        malPlaceOrderValidateParam.setQty(goodsIdToQtyMap.get(entry.getKey()));
                        malPlaceOrderValidateParam.setOrgId(orgId);
                        malPlaceOrderValidateParam.setMalAdminDivisionInfo(adminDivisionInfo);
                        malPlaceOrderValidateParams.add(malPlaceOrderValidateParam);
                    }
                    MalPlaceOrderValidateResult malPlaceOrderValidateResult = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).validateGoods(malPlaceOrderValidateParams, malPlaceOrderValidateOption);
                    if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
                        // All errors are joined with ";" and a line break and thrown as one
                        // exception, which fails the operation instead of marking single rows.
                        throw new KDBizException(String.join(";" + System.lineSeparator(), malPlaceOrderValidateResult.getErrorInfos()));
                    }
                }
            };
            e.addValidator(placeOrderValidator);

            // The snapshot is written before validation runs and is cleared in onReturnOperation
            // through the keys stored in the option.
            cacheGoodsInfo(cacheKeys, malGoodsMap);
        } else {
            // Old-version path: sets business types from the purchase type and then resolves
            // references in bulk rather than one record at a time.
            MalBizFowUtil.setBizTypeByPurtype(Arrays.asList(e.getDataEntities()));
            Set<Long> receiptIdSet = new HashSet<>(16);
            Set<Long> goodsIdSet = new HashSet<>(32);
            for (DynamicObject malOrderDyn : e.getDataEntities()) {
                // Only orders with a non-blank receipt contribute ids, and only those orders get
                // their receipt replaced below.
                if (StringUtils.isNotBlank(malOrderDyn.get("receipt"))) {
                    receiptIdSet.add(malOrderDyn.getLong("receipt"));
                }
                DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryCol) {
                    if (StringUtils.isNotBlank(entry.get("goods"))) {
                        goodsIdSet.add(entry.getLong("goods"));
                    }
                }
            }
            // Addresses and goods are each loaded in one cached batch call, and the returned maps
            // are keyed by primary id.
            Map<Object, DynamicObject> malAddressDynMap = BusinessDataServiceHelper.loadFromCache(receiptIdSet.toArray()
                    , "mal_address");
            Map<Object, DynamicObject> goodsDynMap = BusinessDataServiceHelper.loadFromCache(goodsIdSet.toArray(),
                    "pmm_prodmanage");
            for (DynamicObject malOrderDyn : e.getDataEntities()) {
                if (StringUtils.isNotBlank(malOrderDyn.get("receipt"))) {
                    malOrderDyn.set("receipt", malAddressDynMap.get(malOrderDyn.getLong("receipt")));
                }
                DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryCol) {
                    // Each entry's goods reference is replaced with the loaded goods object looked
                    // up by its id.
                    entry.set("goods", goodsDynMap.get(entry.getLong("goods")));
                }
            }
        }
    }

    /**
     * Stores price, tax and minimum-quantity data for each loaded goods item under a
     * global-session key built from its id, then saves the key list into the option for later
     * removal.
     */
    private void cacheGoodsInfo(List<String> cacheKeys, Map<Long, MalGoods> malGoodsMap) {
        MalObjectCache<MalCacheGoodsInfo> goodsInfoCache = getGoodsInfoCache();
        for (MalGoods malGoods : malGoodsMap.values()) {
            MalCacheGoodsInfo malCacheGoodsInfo = new MalCacheGoodsInfo();
            malCacheGoodsInfo.setGoodsId(malGoods.getId());
            malCacheGoodsInfo.setProductNumber(malGoods.getProductNumber());
            malCacheGoodsInfo.setMinOrderQty(malGoods.getMinOrderQty());
            malCacheGoodsInfo.setPrice(malGoods.getPrice());
            malCacheGoodsInfo.setTaxPrice(malGoods.getTaxPrice());
            malCacheGoodsInfo.setTaxRate(malGoods.getTaxRate());
            malCacheGoodsInfo.setEcPrice(malGoods.getEcPrice());
            goodsInfoCache.put(CacheKeyHelper.keyForGlobalSession(String.valueOf(malGoods.getId())), malCacheGoodsInfo);
        }
        this.getOption().setVariableValue(CACHE_KEYS, SerializationUtils.toJsonString(cacheKeys));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Only the new-version branch wrote cache keys, so the old version has nothing to clear.
        if (MalOrderUtil.getDefaultMalVersion()) {
            String cacheKeys = this.getOption().getVariableValue(CACHE_KEYS);
            // A blank value means cacheGoodsInfo never ran for this operation, and removal is
            // skipped.
            if (StringUtils.isNotBlank(cacheKeys)) {
                List<String> cacheKeyList = (List<String>) SerializationUtils.fromJsonString(cacheKeys, List.class);
                MalObjectCache<MalCacheGoodsInfo> goodsInfoCache = getGoodsInfoCache();
                goodsInfoCache.remove(cacheKeyList.toArray(new String[0]));
            }
        }
    }

    private MalObjectCache<MalCacheGoodsInfo> getGoodsInfoCache() {
        // Every call returns the cache for MalCacheGoodsInfo, so the put and remove steps work on
        // the same store.
        return MalObjectCache.get(MalCacheGoodsInfo.class);
    }
}
