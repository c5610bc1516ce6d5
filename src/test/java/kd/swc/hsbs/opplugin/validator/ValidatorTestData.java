/*
 * Builds data objects and entry collections for validator tests and runs a validator through
 * ValidatorRunner.run. The tests therefore compare the same "position level: text" lines that the
 * example runner prints, or the single "refused:" line.
 */
package kd.swc.hsbs.opplugin.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbs.example.ValidatorRunner;

/**
 * 校验器测试数据：按示例运行器的方式构造数据并执行校验器
 */
public final class ValidatorTestData {

    /**
     * Only static helpers; no instances.
     */
    private ValidatorTestData() {
    }

    /**
     * A data object from name and value pairs.
     */
    public static DynamicObject obj(Object... namesAndValues) {
        DynamicObject dynamicObject = new DynamicObject();
        // Arguments alternate name then value: obj("id", 1L, "number", "x") sets two properties. A
        // name that is not a String throws ClassCastException, and an odd count throws on the last
        // name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            dynamicObject.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return dynamicObject;
    }

    public static DynamicObjectCollection coll(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // Rows keep the argument order, which is the order of the entry rows.
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /**
     * Runs the validator as the host does; one line a message, as the example runner prints it.
     */
    public static List<String> run(AbstractValidator validator, String operationKey, OperateOption option,
        DynamicObject... dataEntities) {
        // Each object gets a new wrapper in argument order, so the first argument is reported as
        // position 1.
        return ValidatorRunner.run(validator, operationKey, option,
            Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
    }
}
