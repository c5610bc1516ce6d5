/*
 * Tests the number validator on save and the release validator on release for calculation-table
 * transfer schemes. Before each test, setUp sets the "tr_" prefix property and stores a single
 * bos_formmeta row with number tr_bonus, which the release tests expect to be reported as an
 * existing number. Each test compares the exact ordered lines from ValidatorTestData.run.
 */
package kd.swc.hsbs.opplugin.validator.basedata.caltabletransch;

import static java.util.Arrays.asList;
import static kd.swc.hsbs.opplugin.validator.ValidatorTestData.coll;
import static kd.swc.hsbs.opplugin.validator.ValidatorTestData.obj;
import static kd.swc.hsbs.opplugin.validator.ValidatorTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CalTableTranSchValidatorTest {

    /**
     * The expected lines carry the level and colon exactly as ValidatorRunner.run formats them.
     */
    private static final String PREFIX_MSG = "FatalError: 转存实体编码应以“tr_”开头，请检查。";

    private static final String PATTERN_MSG = "FatalError: 转存实体编码仅允许输入小写字母、数字和下划线。";

    @BeforeEach
    void setUp() {
        // The prefix comes from a system property, so it is set before each test; the expected
        // messages assume "tr_".
        System.setProperty("swc.trans.schnumberpre", "tr_");
        SWCDataServiceHelper.clear();
        // The only stored number, tr_bonus, is the one the release test expects to clash.
        SWCDataServiceHelper.setRows("bos_formmeta", asList(obj("id", 900L, "number", "tr_bonus")));
    }

    @Test
    void numberStartsWithPrefixAndHoldsOnlyLowerCaseLettersDigitsAndUnderscores() {
        // Digits and underscores after the prefix pass, so only the second entity, which lacks
        // "tr_", gets a message.
        assertEquals(asList("2 " + PREFIX_MSG), run(new CalTableTranSchNumberValidator(), "save", new OperateOption(),
            obj("number", "tr_salary_2026"), obj("number", "salary_2026")));
    }

    @Test
    void nullNumberGetsPrefixMessageAndUpperCaseGetsPatternMessage() {
        // An entity with no number at all gets the prefix message; "tr_Salary" has the prefix but
        // an upper-case letter, so it gets the pattern message.
        assertEquals(asList("1 " + PREFIX_MSG, "2 " + PATTERN_MSG),
            run(new CalTableTranSchNumberValidator(), "save", new OperateOption(), obj(), obj("number", "tr_Salary")));
    }

    @Test
    void releaseNeedsItemsWaitingStatusAndNewNumber() {
        // Both entities have status "A" and items; only tr_bonus matches the stored number, so
        // only entity 2 is reported.
        assertEquals(asList("2 FatalError: 实体编码已存在。"), run(new CalTableTranSchReleaseValidator(), "release",
            new OperateOption(), release("tr_salary", "A", coll(obj("id", 1L))), release("tr_bonus", "A", coll(obj("id", 2L)))));
    }

    @Test
    void missingItemsIsOnlyFatalMessageAndOtherStatusIsError() {
        // The empty item list is the only message for entity 1, even though its status "B" is not
        // "A"; entity 2 has items, so its status "C" gives an Error-level line.
        assertEquals(asList("1 FatalError: 未设置转存项目，请添加。", "2 Error: 仅支持对“待发布”状态的数据进行发布。"),
            run(new CalTableTranSchReleaseValidator(), "release", new OperateOption(),
                release("tr_bonus", "B", new DynamicObjectCollection()), release("tr_tax", "C", coll(obj("id", 3L)))));
    }

    private static DynamicObject release(String number, String status,
        DynamicObjectCollection items) {
        return obj("number", number, "releasestatus", status, "itementry", items);
    }
}
