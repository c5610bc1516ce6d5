/*
 * Runs three release checks on each entity in a fixed order. First, the "itementry" collection
 * must not be empty. Second, "releasestatus" must be "A". Third, the number must not already exist
 * according to MetadataUtils.checkNumber. A failure in either of the first two skips the rest for
 * that entity, so each entity gets at most one message from those two checks. The status failure
 * is a plain error, while the other two are fatal.
 */
package kd.swc.hsbs.opplugin.validator.basedata.caltabletransch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.metadata.MetadataUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 转存实体发布数据校验
 */
public class CalTableTranSchReleaseValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data =  extendedDataEntity.getDataEntity();
            // 1.判断是否设置了转存项目
            DynamicObjectCollection accMemberEntry = data.getDynamicObjectCollection("itementry");
            // The continue skips the status and number checks, because an entity without items
            // cannot be released anyway.
            if (accMemberEntry.size() <= 0) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("未设置转存项目，请添加。", "CalTableTranSchReleaseValidator_1", "swc-hsbs-opplugin"));
                continue;
            }

            // 2.判断数据是否待发布状态
            String status = extendedDataEntity.getDataEntity().getString("releasestatus");
            // A null status fails this comparison, so it gets the same error as any status other
            // than "A".
            if (!"A".equals(status)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅支持对“待发布”状态的数据进行发布。", "CalTableTranSchReleaseValidator_2", "swc-hsbs-opplugin"));
                continue;
            }

            // 3.是否已存在相同number数据
            String number = data.getString("number");
            // Only entities that have items and status "A" get here, and each such entity triggers
            // its own existence check.
            boolean isExists =  MetadataUtils.checkNumber(number);
            if (isExists) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("实体编码已存在。", "CalTableTranSchNumberValidator_1", "swc-hsbs-opplugin"));
            }
        }
    }
}
