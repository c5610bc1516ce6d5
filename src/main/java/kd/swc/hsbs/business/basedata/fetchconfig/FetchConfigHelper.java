/*
 * Queries saved custom fetch configurations of the entity hsbs_custfetchconfig through
 * SWCDataServiceHelper. One method loads the id and enable fields of the configurations with the
 * given ids. The other checks the chosen entry rows of one configuration: it gathers the output
 * parameters of every other enabled configuration, keeps the display names of the chosen rows
 * whose output parameter is among them, and returns "3" with those names, or "1" when there are
 * none.
 */
package kd.swc.hsbs.business.basedata.fetchconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;

/**
 * 客户自定义取数配置查询
 */
public class FetchConfigHelper {

    private static final String CUST_FETCH_CONFIG = "hsbs_custfetchconfig";

    /**
     * 按id查询已保存的取数配置
     * @param ids 取数配置id
     * @return 取数配置，含id和enable
     */
    public DynamicObject[] selectCustFetchConfigList(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CUST_FETCH_CONFIG);
        // An "in" filter with an empty id list matches no row, so the result is empty.
        return helper.queryOriginalCollection("id,enable", new QFilter[] {new QFilter("id", "in", ids)})
            .toArray(new DynamicObject[0]);
    }

    /**
     * 校验取数配置的分录对应的取数项目是否已被其他启用的取数配置使用
     * @param entryIds fetchfieldentry分录id
     * @param configId 取数配置id
     * @return 结果"3"及已被使用的取数项目名称；否则"1"
     */
    public static FetchItemCheckResultVo checkBatchFetchItemEnableByEntryIds(List<Long> entryIds, Long configId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CUST_FETCH_CONFIG);
        // The configuration itself is excluded, so its own entries never count as used; only
        // enable "1" counts as enabled.
        QFilter otherEnabled = new QFilter("enable", "=", "1").and("id", "!=", configId);
        Set<String> usedFetchItems = helper.queryOriginalCollection("fetchfieldentry", new QFilter[] {otherEnabled})
            .stream().flatMap(config -> config.getDynamicObjectCollection("fetchfieldentry").stream())
            .map(entry -> entry.getString("outputparam")).collect(Collectors.toSet());
        List<String> fetchItemList = new ArrayList<>();
        // In the fetch-config tests, configuration 1 holds bonus and base_pay, and the enabled
        // configuration 2 holds bonus. Configuration 3 also holds base_pay but has enable "0". So
        // checking entries 11 and 12 yields only "Bonus".
        for (DynamicObject config : helper.queryOriginalCollection("fetchfieldentry",
            new QFilter[] {new QFilter("id", "=", configId)})) {
            for (DynamicObject entry : config.getDynamicObjectCollection("fetchfieldentry")) {
                // getLong returns a long that is boxed to Long, so entryIds must hold Long values
                // for contains to match. A name is added once for each matching row, so names can
                // repeat.
                if (entryIds.contains(entry.getLong("id")) && usedFetchItems.contains(entry.getString("outputparam"))) {
                    fetchItemList.add(entry.getString("outputparamname"));
                }
            }
        }
        return new FetchItemCheckResultVo(fetchItemList.isEmpty() ? "1" : "3", fetchItemList);
    }
}
