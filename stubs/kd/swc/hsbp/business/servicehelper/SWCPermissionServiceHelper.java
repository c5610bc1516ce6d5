/*
 * Stand-in for the salary platform library's permission service, which no registry serves: base
 * data is usable by the org that it names in useorg.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

/**
 * 薪酬权限服务
 */
public class SWCPermissionServiceHelper {

    /**
     * The filter that keeps the base data the org may use.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }
}
