/*
 * Stand-in for the salary platform library's metadata utility, which no registry serves: entity
 * metadata is read from the stored rows of bos_formmeta.
 */
package kd.swc.hsbp.business.metadata;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 元数据工具
 */
public class MetadataUtils {

    /**
     * True when an entity of that number already exists.
     */
    public static boolean checkNumber(String number) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_formmeta");
        return !helper.queryOriginalCollection("id", new QFilter[] {new QFilter("number", "=", number)}).isEmpty();
    }
}
