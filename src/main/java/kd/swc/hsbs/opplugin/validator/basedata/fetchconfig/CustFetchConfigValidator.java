/*
 * Chooses checks for custom fetch-function configs based on the operation key. Save checks every
 * output and input parameter row for a valid name, a repeated parameter or a repeated display
 * name. Enable accepts a single entity and asks FetchConfigHelper whether its fetch items are
 * already in use. Disable and delete load the stored "enable" value for all selected ids in one
 * query and compare it with "1" or "10". Any other key adds nothing beyond the base validate().
 */
package kd.swc.hsbs.opplugin.validator.basedata.fetchconfig;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.cal.helper.ParamHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 客户自定义函数参数参数校验器
 */
public class CustFetchConfigValidator extends SWCDataBaseValidator {

    /**
     * 保存：出参、入参命名需合法且不能重复，出参名称、入参名称不能重复
     * 启用：不允许批量启用，取数项目不能已被使用
     * 禁用：仅启用状态的取数配置可以禁用
     * 删除：仅待启用状态的取数配置可以删除
     */
    @Override
    public void validate() {
        // The base-class checks run first, and messages from the switch are added after whatever
        // they record.
        super.validate();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            case "save":
                checkSaveFetchConfig(dataEntities);
                break;
            case "enable":
                // Throwing stops the whole operation instead of marking one row, so only a
                // single-entity batch reaches the enable check below.
                if (dataEntities.length > 1) {
                    throw new KDBizException(ResManager.loadKDString("不允许批量启用，请重新选择数据。", "FetchConfigValidator_11", "swc-hsbs-opplugin"));
                }
                checkFetchItemConfig(dataEntities[0]);
                break;
            case "disable":
                checkFetchConfigDisable(dataEntities);
                break;
            case "delete":
                checkDeleteFetchConfig(dataEntities);
                break;
            default:
                break;
        }
    }

    /***
     * 取数项目已被使用时不允许启用
     * @param dataEntity 自定义函数数据实体
     */
    private void checkFetchItemConfig(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        Long configId = dynamicObject.getLong("id");
        DynamicObjectCollection calItemMatchEntry = dynamicObject.getDynamicObjectCollection("fetchfieldentry");
        // The ids of all fetchfieldentry rows are sent to the helper in one call, together with
        // the config id.
        List<Long> entryIdList = calItemMatchEntry.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        FetchItemCheckResultVo fetchItemCheckResultVo = FetchConfigHelper.checkBatchFetchItemEnableByEntryIds(entryIdList, configId);
        // Only result "3" counts as failure here. MessageFormat fills {0} with the list of fetch
        // items already in use that the helper returns.
        if (SWCStringUtils.equals("3", fetchItemCheckResultVo.getResult())) {
            this.addFatalErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("存在以下取数项目已经被使用：{0}，请确认后重试。", "CustFetchConfigEdit_22", "swc-hsbs-formplugin"), fetchItemCheckResultVo.getFetchItemList()));
        }
    }

    /***
     * 保存时  验证自定义函数参数命名是否合法、是否有重复的
     * @param dataEntities 数据包含有自定义函数参数项的实体
     */
    private void checkSaveFetchConfig(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection("fetchfieldentry");
            // New sets for each entity mean duplicates are only detected within one config, not
            // across the batch.
            Set<String> outParamSet = new HashSet<>(dynamicObjectCollection.size());
            Set<String> outParamNameSet = new HashSet<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String outPutParam = dynamicObject.getString("outputparam");
                String outPutParamName = dynamicObject.getString("outputparamname");
                // The checks run in order: name validity, repeated parameter, then repeated
                // display name. For example, given rows (a, X) and (a, Y), the second row is
                // reported as a repeated parameter and its name Y is never recorded.
                if (!ParamHelper.isValidParameterName(outPutParam)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("出参“{0}”命名不合法。", "CustFetchConfigValidator_1", "swc-hsbs-opplugin", outPutParam));
                    continue;
                }
                if (outParamSet.contains(outPutParam)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("出参“{0}”不能重复。", "CustFetchConfigValidator_2", "swc-hsbs-opplugin", outPutParam));
                    continue;
                }
                // The parameter is recorded before the display-name check. So given rows (a, X)
                // and (b, X), b is recorded while X is reported as a repeated name.
                outParamSet.add(outPutParam);
                if (outParamNameSet.contains(outPutParamName)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("出参名称“{0}”不能重复。", "CustFetchConfigValidator_3", "swc-hsbs-opplugin", outPutParamName));
                    continue;
                }
                outParamNameSet.add(outPutParamName);
            }
            // These sets use the output row count only as an initial capacity, which does not
            // limit how many input rows they can hold.
            Set<String> inParamSet = new HashSet<>(dynamicObjectCollection.size());
            Set<String> inParamNameSet = new HashSet<>(dynamicObjectCollection.size());
            // Input rows use separate sets, so an input parameter may share a name with an output
            // parameter without any error.
            DynamicObjectCollection inputEntry = dataEntity.getDataEntity().getDynamicObjectCollection("inputfieldentry");
            for (DynamicObject dynamicObject : inputEntry) {
                String inPutParam = dynamicObject.getString("inputparam");
                String inputParamName = dynamicObject.getString("inputparamname");
                if (!ParamHelper.isValidParameterName(inPutParam)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("入参“{0}”命名不合法。", "CustFetchConfigValidator_0", "swc-hsbs-opplugin", inPutParam));
                    continue;
                }
                if (inParamSet.contains(inPutParam)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("入参“{0}”不能重复。", "CustFetchConfigValidator_4", "swc-hsbs-opplugin", inPutParam));
                    continue;
                }
                inParamSet.add(inPutParam);
                if (inParamNameSet.contains(inputParamName)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("入参名称“{0}”不能重复。", "CustFetchConfigValidator_5", "swc-hsbs-opplugin", inputParamName));
                    continue;
                }
                inParamNameSet.add(inputParamName);
            }
        }
    }

    /***
     * 自定义函数删除功能校验器，仅支持删除待启用的数据
     * @param dataEntities 待删除的数据实体
     */
    private void checkDeleteFetchConfig(ExtendedDataEntity[] dataEntities) {
        // The state is checked against stored records loaded by id, not against the values
        // submitted with the operation.
        List<Long> pkIds = Arrays.stream(dataEntities).map(param -> param.getDataEntity().getLong("id")).collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectCustFetchConfigList(pkIds);
        Map<Long, String> fetchConfigMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(key -> key.getLong("id"), value -> value.getString("enable")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");
            // If an id has no stored record, type is null, which fails the comparison below and
            // gets the delete error.
            String type = fetchConfigMap.get(id);
            // "10" is the only stored value that allows deletion.
            if (!StringUtils.equals("10", type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有待启用的数据才可以删除,启用过的数据只能禁用。", "CustFetchConfigValidator_6", "swc-hsbs-opplugin"));
            }
        }
    }


    /***
     * 自定义函数禁用功能校验器，仅支持禁用已启用的数据
     * @param dataEntities 待禁用的数据实体
     */
    private void checkFetchConfigDisable(ExtendedDataEntity[] dataEntities) {
        List<Long> pkIds = Arrays.stream(dataEntities).map(param -> param.getDataEntity().getLong("id")).collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectCustFetchConfigList(pkIds);
        Map<Long, String> fetchConfigMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(key -> key.getLong("id"), value -> value.getString("enable")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");
            // As in the delete check, a missing stored record gives null, which fails the
            // comparison and gets the disable error.
            String type = fetchConfigMap.get(id);
            // "1" is the only stored value that allows disabling.
            if (!StringUtils.equals("1", type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只能禁用已启用的数据。", "CalResultFetchConfigValidator_4", "swc-hsbs-opplugin"));
            }
        }
    }
}
