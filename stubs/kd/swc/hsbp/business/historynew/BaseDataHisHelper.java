/*
 * Stand-in for the salary platform library's helper of versioned base data, which no registry
 * serves.
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

/**
 * 历史版本基础资料
 */
public class BaseDataHisHelper {

    /**
     * Keeps only the current version of versioned base data.
     */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", "1");
    }
}
