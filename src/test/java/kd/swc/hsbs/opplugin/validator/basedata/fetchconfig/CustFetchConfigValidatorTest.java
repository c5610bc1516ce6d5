/*
 * Tests CustFetchConfigValidator for each operation key. Save checks parameter names and repeats.
 * Enable checks fetch items already used by other enabled configurations and refuses a batch.
 * Disable and delete check the stored enable value by id. setUp stores three configurations: id 1
 * with enable "10", id 2 with "1" and id 3 with "0". The disable and delete tests show that id 1
 * may be deleted but not disabled, while id 2 may be disabled but not deleted.
 */
package kd.swc.hsbs.opplugin.validator.basedata.fetchconfig;

import static java.util.Arrays.asList;
import static kd.swc.hsbs.opplugin.validator.ValidatorTestData.coll;
import static kd.swc.hsbs.opplugin.validator.ValidatorTestData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbs.opplugin.validator.ValidatorTestData;

class CustFetchConfigValidatorTest {

    private static final String DISABLE_MSG = "Error: 只能禁用已启用的数据。";

    private static final String DELETE_MSG = "Error: 只有待启用的数据才可以删除,启用过的数据只能禁用。";

    @BeforeEach
    void setUp() {
        SWCDataServiceHelper.clear();
        // Configurations 2 and 3 each share one output parameter with configuration 1, which
        // drives the enable test.
        SWCDataServiceHelper.setRows("hsbs_custfetchconfig", asList(
            obj("id", 1L, "enable", "10", "fetchfieldentry", coll(output(11L, "bonus", "Bonus"), output(12L, "base_pay", "Base pay"))),
            obj("id", 2L, "enable", "1", "fetchfieldentry", coll(output(21L, "bonus", "Bonus"))),
            obj("id", 3L, "enable", "0", "fetchfieldentry", coll(output(31L, "base_pay", "Base pay")))));
    }

    @Test
    void saveChecksParameterNames() {
        // "2pay" starts with a digit, so only configuration 2 is reported.
        assertEquals(asList("2 Error: 出参“2pay”命名不合法。"), run("save",
            config(1L, coll(output(11L, "bonus", "Bonus")), coll(input("emp_id", "Employee"))),
            config(2L, coll(output(21L, "2pay", "Pay")), new DynamicObjectCollection())));
    }

    @Test
    void saveReportsRepeatedParameterBeforeRecordingItsNameAndRepeatedNames() {
        // Param "a" repeats at row 2, so that row is reported and its name "Y" is not recorded.
        // "Y" then appears once, at row 3, and only "X", at rows 1 and 4, repeats. Output messages
        // come before the input message for "9in".
        DynamicObjectCollection outputs = coll(output(1L, "a", "X"), output(2L, "a", "Y"), output(3L, "b", "Y"),
            output(4L, "c", "X"));
        assertEquals(asList("1 Error: 出参“a”不能重复。", "1 Error: 出参名称“X”不能重复。", "1 Error: 入参“9in”命名不合法。"),
            run("save", config(1L, outputs, coll(input("9in", "N")))));
    }

    @Test
    void enableRefusesFetchItemsFilledByAnotherEnabledConfig() {
        // The entries carry only ids; the names come from stored configuration 1, and only bonus
        // is used by the enabled configuration 2.
        DynamicObject config = config(1L, coll(obj("id", 11L), obj("id", 12L)), new DynamicObjectCollection());
        assertEquals(asList("1 FatalError: 存在以下取数项目已经被使用：[Bonus]，请确认后重试。"), run("enable", config));
        // Configuration 2 excludes itself, and enable "10" on configuration 1 does not count as
        // enabled, so nothing is reported.
        assertEquals(Collections.emptyList(), run("enable", config(2L, coll(obj("id", 21L)), new DynamicObjectCollection())));
    }

    @Test
    void disableOnlyEnabledConfig() {
        assertEquals(asList("1 " + DISABLE_MSG), run("disable", obj("id", 1L), obj("id", 2L)));
    }

    @Test
    void deleteOnlyConfigWaitingToBeEnabled() {
        assertEquals(asList("2 " + DELETE_MSG), run("delete", obj("id", 1L), obj("id", 2L)));
    }

    @Test
    void batchEnableAndUnstoredConfigsAreRefused() {
        // Two entities on enable refuse the whole operation, so no per-entity lines are printed.
        assertEquals(asList("refused: 不允许批量启用，请重新选择数据。"), run("enable", obj("id", 1L), obj("id", 2L)));
        // Id 9 is not stored, and it gets the same message as a stored configuration in the wrong
        // state.
        assertEquals(asList("1 " + DISABLE_MSG), run("disable", obj("id", 9L)));
        assertEquals(asList("1 " + DELETE_MSG), run("delete", obj("id", 9L)));
    }

    /**
     * A new validator each call, because a validator keeps adding to its message list and never
     * clears it.
     */
    private static List<String> run(String operationKey, DynamicObject... dataEntities) {
        return ValidatorTestData.run(new CustFetchConfigValidator(), operationKey, new OperateOption(), dataEntities);
    }

    private static DynamicObject config(long id, DynamicObjectCollection outputs, DynamicObjectCollection inputs) {
        return obj("id", id, "fetchfieldentry", outputs, "inputfieldentry", inputs);
    }

    private static DynamicObject output(long id, String param, String name) {
        return obj("id", id, "outputparam", param, "outputparamname", name);
    }

    private static DynamicObject input(String param, String name) {
        return obj("inputparam", param, "inputparamname", name);
    }
}
