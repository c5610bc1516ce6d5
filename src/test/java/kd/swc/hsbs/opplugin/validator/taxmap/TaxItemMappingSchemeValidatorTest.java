/*
 * Tests TaxItemMappingSchemeValidator on schemes with a salary-to-tax grid (salarymapentry, "pre"
 * properties) and a tax-to-salary grid (taxmapentry, "after" properties). setUp stores salary
 * items of use org 10 and three schemes. The tests expect different checks by operation key: save,
 * submit and confirmchange check org permission; audit and enable check uniqueness, empty grids
 * and categories; unaudit is refused. With the importtype option, save checks import filters row
 * by row.
 */
package kd.swc.hsbs.opplugin.validator.taxmap;

import static java.util.Arrays.asList;
import static kd.swc.hsbs.opplugin.validator.ValidatorTestData.coll;
import static kd.swc.hsbs.opplugin.validator.ValidatorTestData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbs.opplugin.validator.ValidatorTestData;

class TaxItemMappingSchemeValidatorTest {

    private static final String EMPTY_GRID_MSG = "Error: 薪酬项目到个税项目设置分录或个税项目到薪酬项目设置分录为空，无法进行操作。";

    private static final String CATEGORY_MSG = "Error: “个税项目到薪酬项目设置”未包含“薪酬项目到个税项目设置”中的所有个税种类，请进行维护。";

    @BeforeEach
    void setUp() {
        SWCDataServiceHelper.clear();
        // Salary items 1 and 3 have country 86, item 2 has 0 and item 4 has 87, all with use org
        // 10.
        SWCDataServiceHelper.setRows("hsbs_salaryitem", asList(salaryItem(1L, 86L), salaryItem(2L, 0L),
            salaryItem(3L, 86L), salaryItem(4L, 87L)));
        // Stored scheme 1 is current with boid 110, the boid that scheme() gives an org-10 scheme.
        // Scheme 2 is in org 10 but not the current version. Scheme 3 is in org 20 with boid 500,
        // so an org-20 scheme built here has boid 120 and clashes with it.
        SWCDataServiceHelper.setRows("hsbs_taxprojscheme", asList(
            obj("id", 1L, "boid", 110L, "org", 10L, "country", 86L, "enable", "1", "iscurrentversion", "1"),
            obj("id", 2L, "boid", 300L, "org", 10L, "country", 86L, "enable", "1", "iscurrentversion", "0"),
            obj("id", 3L, "boid", 500L, "org", 20L, "country", 86L, "enable", "1", "iscurrentversion", "1")));
    }

    @Test
    void saveSubmitAndConfirmChangeNeedSalaryItemsWithinOrgPermission() {
        for (String operationKey : asList("save", "submit", "confirmchange")) {
            // Only the second scheme uses salary item 4, in row 1 of its tax-to-salary grid, and
            // it gets the one message.
            assertEquals(asList("2 Error: 个税项目到薪酬项目设置：第1行，薪酬项目S4不在当前算发薪管理组织权限中，请更换薪酬项目后再重新操作。"),
                run(operationKey, new OperateOption(), validScheme(), scheme(10L, coll(row("pre", 1, 1L, 7L, 21L)),
                    coll(row("after", 1, 4L, 7L, 22L)))));
        }
    }

    @Test
    void importChecksEachRowAgainstFilters() {
        // The tax item's data type is changed to id 2 while the salary item keeps 1, so import
        // reports the mismatch.
        DynamicObject otherDataType = row("after", 1, 3L, 7L, 22L);
        ((DynamicObject) otherDataType.get("aftertaxitem")).set("datatype", obj("id", 2L));
        assertEquals(asList("2 Error: 薪酬项目“S3”与个税项目“T22”的数据类型不一致，请重新检查后再导入数据。"),
            run("save", importOption(), validScheme(), scheme(10L, coll(row("pre", 1, 1L, 7L, 21L)), coll(otherDataType))));
    }

    @Test
    void auditAndEnableCheckUniquenessGridsAndCategoriesOnly() {
        for (String operationKey : asList("audit", "enable")) {
            // The org-20 scheme gets a uniqueness message, an empty tax grid message and a
            // category message. Its unstored salary item 9 gets no permission message on these
            // keys.
            assertEquals(asList("2 Error: 当前组织与国家/地区下已存在其他映射方案，请切换算发薪管理组织或修改已有方案。", "2 " + EMPTY_GRID_MSG,
                "2 " + CATEGORY_MSG), run(operationKey, new OperateOption(), validScheme(),
                    scheme(20L, coll(row("pre", 1, 9L, 7L, 21L)), new DynamicObjectCollection())));
        }
    }

    @Test
    void unauditIsRefusedForEveryBill() {
        assertEquals(asList("1 Error: 不支持反审核。", "2 Error: 不支持反审核。"),
            run("unaudit", new OperateOption(), validScheme(), validScheme()));
    }

    @Test
    void unusableTaxItemEndsTheSalaryToTaxRow() {
        // The disabled tax item is the only message for its row, even though salary item 9 is not
        // stored.
        DynamicObject disabledTaxItem = row("pre", 1, 9L, 7L, 21L);
        ((DynamicObject) disabledTaxItem.get("pretaxitem")).set("enable", "0");
        assertEquals(asList("1 Error: 无法找到个税项目编码为TI21的个税项目。请确认该数据已审核并处于可用状态。"),
            run("save", new OperateOption(), scheme(10L, coll(disabledTaxItem), coll(row("after", 1, 3L, 7L, 22L)))));
    }

    @Test
    void saveChecksSchemeVersionsGridsRepeatedPairsAndCategories() {
        // Rows 1 and 2 are identical, giving both repeat messages. Row 3's category 8 is missing
        // from the tax grid, which holds only 7. The second scheme with both grids empty gets only
        // the empty-grid message.
        DynamicObjectCollection salaryRows = coll(row("pre", 1, 1L, 7L, 21L), row("pre", 2, 1L, 7L, 21L),
            row("pre", 3, 2L, 8L, 23L));
        assertEquals(asList("1 Error: 薪酬项目到个税项目设置中，第[1, 2]行薪酬项目对应的纳税人类型不能相同。",
            "1 Error: 薪酬项目到个税项目设置中，第[1, 2]行个税种类和个税项目不能完全相同。", "1 " + CATEGORY_MSG, "2 " + EMPTY_GRID_MSG),
            run("save", new OperateOption(), scheme(10L, salaryRows, coll(row("after", 1, 3L, 7L, 22L))),
                scheme(10L, new DynamicObjectCollection(), new DynamicObjectCollection())));
    }

    @Test
    void importEndsRowAtFirstFailedFilterAndChecksOverlaps() {
        // Row 1 fails the area type, country and tax tag at once, yet only the country message
        // appears, because the row ends at its first failed filter.
        DynamicObject otherCountry = row("pre", 1, 9L, 7L, 20L);
        DynamicObject salaryItem = (DynamicObject) otherCountry.get("presalaryitem");
        salaryItem.set("areatype", "2");
        salaryItem.set("country", obj("id", 87L));
        salaryItem.set("taxtag", "2");
        // A nonzero id marks a stored row, so its item 2 clashes with existing data. Rows 2 and 3
        // share item 2 and clash within the import. Row 5's item 8 is not stored and fails the org
        // permission check.
        DynamicObject stored = row("pre", 4, 2L, 7L, 23L);
        stored.set("id", 555L);
        DynamicObjectCollection salaryRows = coll(otherCountry, row("pre", 2, 2L, 7L, 21L), row("pre", 3, 2L, 7L, 22L),
            stored, row("pre", 5, 8L, 7L, 26L));
        assertEquals(asList(
            "1 Error: 薪酬项目到个税项目设置中，薪酬项目“S9”的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再导入数据。",
            "1 Error: 薪酬项目到个税项目设置中，薪酬项目“S8”不在创建组织“Org10”权限内，不符合过滤条件，请重新检查后再导入数据。",
            "1 Error: 薪酬项目到个税项目设置中，导入的薪酬项目对应的纳税人类型在导入模板中存在重复数据，请检查导入数据。",
            "1 Error: 薪酬项目到个税项目设置中，导入的薪酬项目对应的纳税人类型不能与已有数据相同，请检查导入数据。"),
            run("save", importOption(), scheme(10L, salaryRows, coll(row("after", 1, 3L, 7L, 22L)))));
    }

    /**
     * A new validator per call, since messages accumulate in a validator.
     */
    private static List<String> run(String operationKey, OperateOption option, DynamicObject... dataEntities) {
        return ValidatorTestData.run(new TaxItemMappingSchemeValidator(), operationKey, option, dataEntities);
    }

    private static OperateOption importOption() {
        OperateOption option = new OperateOption();
        // The "importtype" variable switches save to the import checks.
        option.setVariableValue("importtype", "new");
        return option;
    }

    private static DynamicObject salaryItem(long id, long countryId) {
        return obj("id", id, "enable", "1", "status", "C", "country", countryId, "useorg", 10L);
    }

    /**
     * A scheme of org 10 whose rows pass every check.
     */
    private static DynamicObject validScheme() {
        return scheme(10L, coll(row("pre", 1, 1L, 7L, 21L)), coll(row("after", 1, 3L, 7L, 22L)));
    }

    private static DynamicObject scheme(long orgId, DynamicObjectCollection salaryRows, DynamicObjectCollection taxRows) {
        // boid is 100 plus the org id, so org 10 gives 110. The org name "Org10" appears in the
        // import permission message.
        return obj("boid", 100L + orgId, "org", obj("id", orgId, "name", "Org" + orgId), "country", obj("id", 86L),
            "salarymapentry", salaryRows, "taxmapentry", taxRows);
    }

    /**
     * A new grid row, "pre" for the salary-to-tax grid or "after" for the tax-to-salary grid, with
     * items that pass the filters of that grid.
     */
    private static DynamicObject row(String grid, int seq, long salaryItemId, long categoryId, long taxItemId) {
        // The grid prefixes every property name, for example "presalaryitem". The pre flag chooses
        // the tax tag, calculation block and calculation tax type of that grid. Row id 0 marks a
        // new row, and the tax item's taxcategories list holds the row's own category id.
        boolean pre = "pre".equals(grid);
        return obj("id", 0L, "seq", seq,
            grid + "salaryitem", obj("id", salaryItemId, "name", "S" + salaryItemId, "number", "SI" + salaryItemId,
                "enable", "1", "status", "C", "areatype", "1", "taxtag", pre ? "1" : "2", "calblock", pre ? "0" : "1",
                "datatype", obj("id", 1L)),
            grid + "taxcategory", obj("id", categoryId, "name", "C" + categoryId, "taxpayertype", obj("id", 3L)),
            grid + "taxitem", obj("id", taxItemId, "name", "T" + taxItemId, "number", "TI" + taxItemId, "enable", "1",
                "status", "C", "caltaxtype", obj("id", pre ? 1102850557313347584L : 1102850747902521344L),
                "countrytype", "0", "datatype", obj("id", 1L), "taxcategories", coll(obj("fbasedataid_id", categoryId))));
    }
}
