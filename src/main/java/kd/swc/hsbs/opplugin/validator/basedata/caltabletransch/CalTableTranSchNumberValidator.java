/*
 * Checks the "number" field of each entity against two rules. It must start with the scheme number
 * prefix, which TransCaltableCommonHelper.getSchNumberPre() returns once for the whole batch. It
 * must also consist only of lowercase letters, digits and underscores. A null or wrongly prefixed
 * number gets a fatal error that quotes the prefix, and a correctly prefixed number that breaks
 * the pattern gets a different fatal error.
 */
package kd.swc.hsbs.opplugin.validator.basedata.caltabletransch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 转存实体编码校验器
 */
public class CalTableTranSchNumberValidator extends SWCDataBaseValidator {

    /**
     * 小写字母、数字、_
     */
    private static Pattern pattern = Pattern.compile("^[a-z0-9_]+$");

    /**
     * 实体编码规则：以方案编码前缀开头、仅允许输入小写的字母、数字和下划线
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }
        // The prefix is read once here and used by every entity in the loop.
        String schNumberPre = TransCaltableCommonHelper.getSchNumberPre();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data =  extendedDataEntity.getDataEntity();
            // 实体编码
            String number = data.getString("number");
            // 判断“转存实体”——“实体编码”字段是否以方案编码前缀开头
            if (number != null && number.startsWith(schNumberPre)) {
                // matches() tests the whole string against the anchored pattern, and the prefix
                // itself is part of that string. If the prefix contained an uppercase letter,
                // every number that starts with it would still fail here.
                Matcher matcher = pattern.matcher(number);
                boolean isFit =  matcher.matches();
                if (!isFit) {
                    this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("转存实体编码仅允许输入小写字母、数字和下划线。", "CalTableTranSchNumberValidator_2", "swc-hsbs-opplugin"));
                }
            } else {
                // A null number also lands here, so it gets the prefix message rather than the
                // pattern message.
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("转存实体编码应以“{0}”开头，请检查。", "CalTableTranSchNumberValidator_0", "swc-hsbs-opplugin", schNumberPre));
            }
        }
    }
}
