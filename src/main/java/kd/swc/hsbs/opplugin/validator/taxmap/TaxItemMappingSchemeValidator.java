/*
 * Validates tax item mapping scheme bills for the save, submit, audit, enable and confirm-change
 * operations, and rejects every unaudit. validate dispatches on the operation key to
 * saveValidator. For each bill, saveValidator checks that no other enabled scheme exists for the
 * same org and country and that both entry grids have rows. It then walks the salary-to-tax
 * entries and the tax-to-salary entries row by row. The two entry walkers return the tax category
 * ids they saw, and a final check requires every pre-tax category to appear among the post-tax
 * ones. Problems are only collected through addErrorMessage, so one bill can gather many messages
 * and no check stops the batch.
 */
package kd.swc.hsbs.opplugin.validator.taxmap;

import com.google.common.collect.HashBasedTable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 个税项目映射方案-整单校验
 */
public class TaxItemMappingSchemeValidator extends SWCDataBaseValidator {

    /**
     * Operation key shared by the switch in validate and the isSave test in saveValidator, so
     * confirm-change gets the same checks as save and submit.
     */
    private static final String CONFIRMCHANGE = "confirmchange";

    /**
     * Ids compared with the caltaxtype id of the chosen tax item during import. Salary-to-tax rows
     * must use SIT_CALTAXTYPE_SUBMITTAX and tax-to-salary rows must use SIT_CALTAXTYPE_TAXRETURN;
     * any other value rejects the row.
     */
    private static final Long SIT_CALTAXTYPE_SUBMITTAX = 1102850557313347584L;
    private static final Long SIT_CALTAXTYPE_TAXRETURN = 1102850747902521344L;

    @Override
    public void validate() {
        // The base checks run first; keys not listed below fall to default and get nothing beyond
        // them.
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "enable":
            case CONFIRMCHANGE:
                this.saveValidator(dataEntities);
                break;
            case "unaudit":
                // Unaudit is refused for every selected bill whatever its data, with one message
                // per entity.
                for (ExtendedDataEntity entity : dataEntities) {
                    String errorMsg = ResManager.loadKDString("不支持反审核。",
                        "TaxItemMappingSchemeValidator_8", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, errorMsg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验同一组织下、同一国家/地区下，只能存在一个映射方案
     */
    private void checkDataOnlyOne(ExtendedDataEntity entity) {
        DynamicObject obj = entity.getDataEntity();
        Long boId = obj.getLong("boid");
        Long orgId = obj.getLong("org.id");
        Long countryId = obj.getLong("country.id");
        // The query excludes rows sharing this bill's boid, so saving or changing the same scheme
        // again does not count itself as a conflict; any other enabled match adds one error.
        DynamicObjectCollection taxItemMappingInfo = getTaxItemMappingInfo(orgId, countryId, boId);
        if (taxItemMappingInfo.size() > 0) {
            String errorMsg = ResManager.loadKDString("当前组织与国家/地区下已存在其他映射方案，请切换算发薪管理组织或修改已有方案。",
                "TaxItemMappingSchemeValidator_2", "swc-hsbs-opplugin", new Object[0]);
            this.addErrorMessage(entity, errorMsg);
        }
    }

    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        // Import mode is detected only by the presence of the importtype option variable, not by
        // its value. It turns off the uniqueness query and the in-grid duplicate checks, and turns
        // on the field filter checks and the overlap checks.
        boolean isImport = this.getOption().containsVariable("importtype");
        // <组织ID,国家ID,项目ID集合>
        HashBasedTable<Long, Long, Set<Long>> orgIdAndCountryIdToSalaryItemIdSet = HashBasedTable.create();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject obj = entity.getDataEntity();
            // salarymapentry is the salary-to-tax grid, read through pre* fields; taxmapentry is
            // the tax-to-salary grid, read through after* fields.
            DynamicObjectCollection salaryItemMapEntrys = obj.getDynamicObjectCollection("salarymapentry");
            DynamicObjectCollection taxItemMapEntrys = obj.getDynamicObjectCollection("taxmapentry");
            // 单据校验
            if (!isImport) {
                // 同组织同国家下创建映射单据
                this.checkDataOnlyOne(entity);
            }
            Long orgId = obj.getLong("org.id");
            Long countryId = obj.getLong("country.id");
            // Only save, submit and confirmchange count as saving. For audit and enable the status
            // and permission checks are skipped, and the empty set given below is never consulted.
            boolean isSave = "save".equals(getOperateKey()) || "submit".equals(getOperateKey())
                || CONFIRMCHANGE.equals(getOperateKey());
            Set<Long> hasOrgPermsItemIdSet;
            if (isSave) {
                // 获取当前组织权限内的薪酬项目id
                hasOrgPermsItemIdSet = orgIdAndCountryIdToSalaryItemIdSet.get(orgId, countryId);
                // Permitted item ids are cached per (org, country) pair for the whole batch, so
                // ten bills of one org and country cost one query, not ten; the cached set is
                // shared by those bills and none of the checks modify it.
                if (hasOrgPermsItemIdSet == null) {
                    hasOrgPermsItemIdSet = this.getSalaryItemWhitchHasOrgPerms(orgId, countryId);
                    orgIdAndCountryIdToSalaryItemIdSet.put(orgId, countryId, hasOrgPermsItemIdSet);
                }
            } else {
                hasOrgPermsItemIdSet = new HashSet<>(0);
            }
            // 子单据校验
            this.checkEntryMustInput(entity, salaryItemMapEntrys, taxItemMapEntrys);

            // Both walkers run whatever errors the bill already has, and their returned category
            // sets feed the containment check at the end of the loop.
            Set<Long> preTaxCategoryIdSet =
                this.checkSalaryItemToTaxItemEntry(entity, salaryItemMapEntrys, isImport, hasOrgPermsItemIdSet, isSave);
            Set<Long> afterTaxCategoryIdSet =
                this.checkTaxItemToSalaryItemEntry(entity, taxItemMapEntrys, isImport, hasOrgPermsItemIdSet, isSave);
            // Overlap checks run only for import saves. Each call pairs a grouping field with a
            // value field, for example salary item with tax payer type. Each call can report
            // repeats inside the imported rows and clashes with rows already stored.
            if (isSave && isImport) {
                this.checkImportOverlap(entity, salaryItemMapEntrys, "presalaryitem.id", "pretaxcategory.taxpayertype.id",
                    ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，导入的薪酬项目对应的纳税人类型在导入模板中存在重复数据，请检查导入数据。",
                        "TaxItemMappingSchemeValidator_49", "swc-hsbs-opplugin", new Object[0]),
                    ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，导入的薪酬项目对应的纳税人类型不能与已有数据相同，请检查导入数据。",
                        "TaxItemMappingSchemeValidator_50", "swc-hsbs-opplugin", new Object[0]));
                this.checkImportOverlap(entity, salaryItemMapEntrys, "pretaxcategory.id", "pretaxitem.id",
                    ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，导入的个税种类和个税项目在导入模板中存在重复数据，请检查导入数据。",
                        "TaxItemMappingSchemeValidator_51", "swc-hsbs-opplugin", new Object[0]),
                    ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，导入的个税种类和个税项目不能与已有数据完全相同，请检查导入数据。",
                        "TaxItemMappingSchemeValidator_52", "swc-hsbs-opplugin", new Object[0]));
                this.checkImportOverlap(entity, taxItemMapEntrys, "aftersalaryitem.id", "aftertaxcategory.taxpayertype.id",
                    ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，导入的薪酬项目对应的纳税人类型在导入模板中存在重复数据，请检查导入数据。",
                        "TaxItemMappingSchemeValidator_53", "swc-hsbs-opplugin", new Object[0]),
                    ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，导入的薪酬项目对应的纳税人类型不能与已有数据相同，请检查导入数据。",
                        "TaxItemMappingSchemeValidator_54", "swc-hsbs-opplugin", new Object[0]));
                this.checkImportOverlap(entity, taxItemMapEntrys, "aftertaxcategory.id", "aftertaxitem.id",
                    ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，导入的个税种类和个税项目在导入模板中存在重复数据，请检查导入数据。",
                        "TaxItemMappingSchemeValidator_55", "swc-hsbs-opplugin", new Object[0]),
                    ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，导入的个税种类和个税项目不能与已有数据完全相同，请检查导入数据。",
                        "TaxItemMappingSchemeValidator_56", "swc-hsbs-opplugin", new Object[0]));
            }
            // Runs for every operation; when the salary-to-tax grid is empty the pre-tax set is
            // empty and nothing is reported here.
            checkAfterEntryContainPreEntryTaxCategory(preTaxCategoryIdSet, afterTaxCategoryIdSet, entity);
        }
    }

    /**
     * Reports at most one error per bill, since the loop stops at the first pre-tax category
     * missing from the post-tax set. Example: pre {A, B} with post {A} gives one message, while
     * pre {A} with post {A, C} passes, because extra post-tax categories are allowed.
     */
    private void checkAfterEntryContainPreEntryTaxCategory(Set<Long> preTaxCategoryIdSet,
        Set<Long> afterTaxCategoryIdSet, ExtendedDataEntity entity) {
        for (Long id : preTaxCategoryIdSet) {
            if (!afterTaxCategoryIdSet.contains(id)) {
                String errorMsg = ResManager.loadKDString(
                    "“个税项目到薪酬项目设置”未包含“薪酬项目到个税项目设置”中的所有个税种类，请进行维护。",
                    "TaxItemMappingSchemeValidator_57", "swc-hsbs-opplugin", new Object[0]);
                this.addErrorMessage(entity, errorMsg);
                break;
            }
        }
    }

    /**
     * Selects salary items with enable "1" and status "C" whose country is 0 or the scheme's
     * country, further limited by the base-data filter SWCPermissionServiceHelper returns for the
     * org. The result is the set of salary item ids an entry may use when saving.
     */
    private Set<Long> getSalaryItemWhitchHasOrgPerms(Long orgId, Long countryId) {
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and("country", "in", new Long[] {0L, countryId});
        filter.and(useOrgFilter);
        return getSalaryItemIdSet(filter);
    }

    /**
     * Fetches only the id column of hsbs_salaryitem, so duplicate ids collapse in the set. An
     * empty result gives an empty set, which makes every saving entry fail the permission check.
     */
    private Set<Long> getSalaryItemIdSet(QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[] {filter});
        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    private void checkEntryMustInput(ExtendedDataEntity entity, DynamicObjectCollection salaryItemMapEntrys,
        DynamicObjectCollection taxItemMapEntrys) {
        // Adds a single error when either grid has no rows, even when both are empty.
        if (salaryItemMapEntrys.size() == 0 || taxItemMapEntrys.size() == 0) {
            String errorMsg = ResManager.loadKDString("薪酬项目到个税项目设置分录或个税项目到薪酬项目设置分录为空，无法进行操作。",
                "TaxItemMappingSchemeValidator_1", "swc-hsbs-opplugin", new Object[0]);
            this.addErrorMessage(entity, errorMsg);
        }
    }

    /**
     * Walks the tax-to-salary grid and returns every aftertaxcategory id it saw, including ids
     * from rejected rows, because the id is collected before any check. The checks run in a fixed
     * order, and the first failure adds one message and continue skips the rest of that row. A row
     * therefore reports at most one problem here and takes no part in the duplicate tracking.
     */
    private Set<Long> checkTaxItemToSalaryItemEntry(ExtendedDataEntity entity,
        DynamicObjectCollection taxItemMapEntrys, boolean isImport, Set<Long> hasOrgPermsItemIdSet, boolean isSave) {
        // Raw tables keyed by (salary item id, tax payer type id) and by (tax category id, tax
        // item id); each cell holds the seq values of the rows that used that pair so far.
        HashBasedTable taxPayerTypeTable = HashBasedTable.create();
        List taxPayerTypeSeqList = null;
        HashBasedTable taxItemTable = HashBasedTable.create();
        List taxItemSeqList = null;
        Set<Long> afterTaxCategoryIdSet = new HashSet<>(16);
        long countryId = entity.getDataEntity().getLong("country.id");
        String orgName = entity.getDataEntity().getString("org.name");
        // 1-based position in the grid, used only in the manual permission message; the duplicate
        // messages cite the entry's seq field instead.
        int index = 0;
        for (DynamicObject taxItemMapEntry : taxItemMapEntrys) {
            index++;
            afterTaxCategoryIdSet.add(taxItemMapEntry.getLong("aftertaxcategory.id"));
            Long salaryItemId = taxItemMapEntry.getLong("aftersalaryitem.id");
            Long taxPayerTypeId = taxItemMapEntry.getLong("aftertaxcategory.taxpayertype.id");
            String salaryItemName = taxItemMapEntry.getString("aftersalaryitem.name");
            String taxItemName = taxItemMapEntry.getString("aftertaxitem.name");
            // 导入场景
            if (isImport) {
                // 国家/地区不一致标签
                if ("2".equals(taxItemMapEntry.getString("aftersalaryitem.areatype"))
                    && taxItemMapEntry.getLong("aftersalaryitem.country.id") != countryId) {
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，薪酬项目“{0}”的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_42", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, salaryItemName));
                    continue;
                }
                // 2.个税标签:个税结果项目 1.计算区段:税后
                if (!("2".equals(taxItemMapEntry.getString("aftersalaryitem.taxtag"))
                    && "1".equals(taxItemMapEntry.getString("aftersalaryitem.calblock")))) {
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，应使用个税标签为个税结果项目且计算区段为税后的薪酬项目，薪酬项目“{0}”不符合过滤条件，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_43", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, salaryItemName));
                    continue;
                }
                // 用途:税局返回
                if (!(SIT_CALTAXTYPE_TAXRETURN == taxItemMapEntry.getLong("aftertaxitem.caltaxtype.id"))) {
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，应使用用途为“税局返回”的个税项目，个税项目“{0}”不符合过滤条件，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_44", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName));
                    continue;
                }
                // 个税项目国家标签
                if ("1".equals(taxItemMapEntry.getString("aftertaxitem.countrytype"))
                    && taxItemMapEntry.getLong("aftertaxitem.country.id") != countryId) {
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，个税项目“{0}”的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_45", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName));
                    continue;
                }
                // 数据类型不一致
                if (taxItemMapEntry.getLong("aftersalaryitem.datatype.id") != taxItemMapEntry.getLong(
                    "aftertaxitem.datatype.id")) {
                    String errorMsg = ResManager.loadKDString("薪酬项目“{0}”与个税项目“{1}”的数据类型不一致，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_46", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity,
                        MessageFormat.format(errorMsg, salaryItemName, taxItemName));
                    continue;
                }
                // 个税项目的个税种类中应包含所选个税种类
                DynamicObjectCollection taxCategories = taxItemMapEntry.getDynamicObjectCollection("aftertaxitem.taxcategories");
                // Reads the ids of the tax item's taxcategories through fbasedataid_id and
                // requires the row's chosen category among them. A tax item with no categories
                // rejects every row that uses it.
                Set<Long> taxCategoryiesIdSet =
                    taxCategories.stream().map(taxCategory -> taxCategory.getLong("fbasedataid_id")).collect(Collectors.toSet());
                if (!taxCategoryiesIdSet.contains(taxItemMapEntry.getLong("aftertaxcategory.id"))) {
                    String errorMsg = ResManager.loadKDString("个税项目到薪酬项目设置中，个税项目“{0}”未包含个税种类“{1}”，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_47", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName,
                            taxItemMapEntry.getString("aftertaxcategory.name")));
                    continue;
                }
            }
            // If the salary item or the tax item lacks enable "1" and status "C", the row is
            // rejected and reported by the item's number.
            if (isSave) {
                // 薪酬项目不能是无效数据
                if (!"1".equals(taxItemMapEntry.getString("aftersalaryitem.enable"))
                    || !"C".equals(taxItemMapEntry.getString("aftersalaryitem.status"))) {
                    String errorMsg = ResManager.loadKDString(
                        "无法找到薪酬项目编码为{0}的薪酬项目。请确认该数据已审核并处于可用状态。",
                        "TaxItemMappingSchemeValidator_24", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg,
                        taxItemMapEntry.getString("aftersalaryitem.number")));
                    continue;
                }
                // 个税项目状态不可用
                if (!"1".equals(taxItemMapEntry.getString("aftertaxitem.enable"))
                    || !"C".equals(taxItemMapEntry.getString("aftertaxitem.status"))) {
                    String errorMsg = ResManager.loadKDString(
                        "无法找到个税项目编码为{0}的个税项目。请确认该数据已审核并处于可用状态。",
                        "TaxItemMappingSchemeValidator_25", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg,
                        taxItemMapEntry.getString("aftertaxitem.number")));
                    continue;
                }
            }
            // 薪酬项目没有权限
            if (isSave && !hasOrgPermsItemIdSet.contains(salaryItemId)) {
                String errorMsg;
                if (!isImport) {
                    errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置：第{0}行，薪酬项目{1}不在当前算发薪管理组织权限中，请更换薪酬项目后再重新操作。",
                        "TaxItemMappingSchemeValidator_10", "swc-hsbs-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, index, salaryItemName);
                } else {
                    errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，薪酬项目“{0}”不在创建组织“{1}”权限内，不符合过滤条件，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_41", "swc-hsbs-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, salaryItemName, orgName);
                }
                this.addErrorMessage(entity, errorMsg);
                continue;
            }
            // Duplicate tracking runs only outside import, where checkImportOverlap covers it
            // instead. Example: rows with seq 1, 3 and 5 share a salary item and tax payer type.
            // Row 1 creates [1], row 3 makes [1, 3] and reports it, and row 5 makes [1, 3, 5] and
            // reports again, so n matching rows give n-1 messages.
            if (!isImport) {
                // 纳税人类型+薪酬项目不能重复
                taxPayerTypeSeqList = (List) taxPayerTypeTable.get(salaryItemId, taxPayerTypeId);
                if (taxPayerTypeSeqList == null) {
                    taxPayerTypeSeqList = new ArrayList(10);
                    taxPayerTypeSeqList.add(taxItemMapEntry.getInt("seq"));
                } else if (taxPayerTypeSeqList.size() > 0) {
                    taxPayerTypeSeqList.add(taxItemMapEntry.getInt("seq"));
                    String errorMsg = ResManager.loadKDString("个税项目到薪酬项目设置中，第{0}行薪酬项目对应的纳税人类型不能相同。",
                        "TaxItemMappingSchemeValidator_5", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxPayerTypeSeqList.toString()));
                }
                // The put matters only the first time; later rows change the same list in place.
                taxPayerTypeTable.put(salaryItemId, taxPayerTypeId, taxPayerTypeSeqList);
                // 个税种类+个税项目不能重复
                Long afterTaxCategoryId = taxItemMapEntry.getLong("aftertaxcategory.id");
                Long afterTaxItemId = taxItemMapEntry.getLong("aftertaxitem.id");
                taxItemSeqList = (List) taxItemTable.get(afterTaxCategoryId, afterTaxItemId);
                if (taxItemSeqList == null) {
                    taxItemSeqList = new ArrayList(10);
                    taxItemSeqList.add(taxItemMapEntry.getInt("seq"));
                } else if (taxItemSeqList.size() > 0) {
                    taxItemSeqList.add(taxItemMapEntry.getInt("seq"));
                    String errorMsg = ResManager.loadKDString("个税项目到薪酬项目设置中，第{0}行个税种类和个税项目不能重复。",
                        "TaxItemMappingSchemeValidator_6", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemSeqList.toString()));
                }
                taxItemTable.put(afterTaxCategoryId, afterTaxItemId, taxItemSeqList);
            }
        }
        return afterTaxCategoryIdSet;
    }

    /**
     * Rows whose id is 0 are checked as imported rows and all others as stored rows, per the
     * inline labels. For each key1 value the method keeps the key2 values of imported rows and of
     * stored rows. It flags any repeat among imported rows and any key2 shared between imported
     * and stored rows, whatever the row order. Example for salary item S: stored (S,T1), then
     * imported (S,T2), (S,T2) and (S,T1) sets both flags. Each call adds at most one message per
     * flag.
     */
    private void checkImportOverlap(ExtendedDataEntity entity, DynamicObjectCollection entrys, String key1, String key2,
        String importDataOverlapMsg, String totalDataOverlapMsg) {
        Map<Long, Set<Long>> newMap = new HashMap<>(entrys.size());
        Map<Long, Set<Long>> oldMap = new HashMap<>(entrys.size());
        boolean isImportDataOverlap = false;
        boolean isTotalDataOverlap = false;
        for (DynamicObject entry : entrys) {
            // Stops early once both flags are set, since further rows cannot add messages.
            if (isImportDataOverlap && isTotalDataOverlap) {
                break;
            }
            Long value1 = entry.getLong(key1);
            Long value2 = entry.getLong(key2);
            Set<Long> newIdSet = newMap.get(value1);
            Set<Long> oldIdSet = oldMap.get(value1);
            if (newIdSet == null) {
                newIdSet = new HashSet<>(16);
                newMap.put(value1, newIdSet);
            }
            if (oldIdSet == null) {
                oldIdSet = new HashSet<>(16);
                oldMap.put(value1, oldIdSet);
            }
            if (entry.getLong("id") == 0L) {
                // 导入数据校验
                if (!newIdSet.add(value2)) {
                    isImportDataOverlap = true;
                }
                // 总数据校验
                if (oldIdSet.contains(value2)) {
                    isTotalDataOverlap = true;
                }
            } else {
                // Stored rows are added without a repeat check, so duplicates among stored rows
                // are never reported here.
                oldIdSet.add(value2);
                // 总数据校验
                if (newIdSet.contains(value2)) {
                    isTotalDataOverlap = true;
                }
            }
        }
        if (isImportDataOverlap) {
            this.addErrorMessage(entity, importDataOverlapMsg);
        }
        if (isTotalDataOverlap) {
            this.addErrorMessage(entity, totalDataOverlapMsg);
        }
    }

    /**
     * Same steps as checkTaxItemToSalaryItemEntry, applied to the salary-to-tax grid through the
     * presalaryitem, pretaxcategory and pretaxitem fields. The filters are the opposite ones: tax
     * tag "1" with calc block "0", and caltaxtype SIT_CALTAXTYPE_SUBMITTAX. Returns every
     * pretaxcategory id seen, collected before any check, for the containment check in
     * saveValidator.
     */
    private Set<Long> checkSalaryItemToTaxItemEntry(ExtendedDataEntity entity,
        DynamicObjectCollection salaryItemMapEntrys, boolean isImport, Set<Long> hasOrgPermsItemIdSet, boolean isSave) {
        HashBasedTable taxPayerTypeTable = HashBasedTable.create();
        List taxPayerTypeSeqList = null;
        HashBasedTable taxItemTable = HashBasedTable.create();
        List taxItemSeqList = null;
        long countryId = entity.getDataEntity().getLong("country.id");
        String orgName = entity.getDataEntity().getString("org.name");
        Set<Long> preTaxCategoryIdSet = new HashSet<>(16);
        int index = 0;
        for (DynamicObject salaryItemMapEntry : salaryItemMapEntrys) {
            index++;
            preTaxCategoryIdSet.add(salaryItemMapEntry.getLong("pretaxcategory.id"));
            Long salaryItemId = salaryItemMapEntry.getLong("presalaryitem.id");
            Long taxPayerTypeId = salaryItemMapEntry.getLong("pretaxcategory.taxpayertype.id");
            String salaryItemName = salaryItemMapEntry.getString("presalaryitem.name");
            String taxItemName = salaryItemMapEntry.getString("pretaxitem.name");

            // 导入场景
            if (isImport) {
                //国家/地区不一致标签
                if (("2".equals(salaryItemMapEntry.getString("presalaryitem.areatype")))
                    && (salaryItemMapEntry.getLong("presalaryitem.country.id") != countryId)) {
                    String errorMsg =
                        ResManager.loadKDString("薪酬项目到个税项目设置中，薪酬项目“{0}”的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再导入数据。",
                            "TaxItemMappingSchemeValidator_37", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, salaryItemName));
                    continue;
                }
                // 1.个税标签:个税源项目 0.计算区段:税前
                if (!("1".equals(salaryItemMapEntry.getString("presalaryitem.taxtag"))
                    && "0".equals(salaryItemMapEntry.getString("presalaryitem.calblock")))) {
                    String errorMsg =
                        ResManager.loadKDString("薪酬项目到个税项目设置中，应使用个税标签为个税源项目且计算区段为税前的薪酬项目，薪酬项目“{0}”不符合过滤条件，请重新检查后再导入数据。",
                            "TaxItemMappingSchemeValidator_38", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, salaryItemName));
                    continue;
                }
                // 用途:提交税局
                if (!(SIT_CALTAXTYPE_SUBMITTAX == salaryItemMapEntry.getLong("pretaxitem.caltaxtype.id"))) {
                    String errorMsg =
                        ResManager.loadKDString("薪酬项目到个税项目设置中，应使用用途为“提交税局”的个税项目，个税项目“{0}”不符合过滤条件，请重新检查后再导入数据。",
                            "TaxItemMappingSchemeValidator_39", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName));
                    continue;
                }
                // 个税项目国家/地区校验
                if ("1".equals(salaryItemMapEntry.getString("pretaxitem.countrytype"))
                    && salaryItemMapEntry.getLong("pretaxitem.country.id") != countryId) {
                    String errorMsg =
                        ResManager.loadKDString(
                            "薪酬项目到个税项目设置中，个税项目“{0}”的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再导入数据。",
                            "TaxItemMappingSchemeValidator_40", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName));
                    continue;
                }
                // 薪酬项目与个税项目数据类型校验
                if (salaryItemMapEntry.getLong("presalaryitem.datatype.id") != salaryItemMapEntry.getLong(
                    "pretaxitem.datatype.id")) {
                    String errorMsg = ResManager.loadKDString("薪酬项目“{0}”与个税项目“{1}”的数据类型不一致，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_46", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity,
                        MessageFormat.format(errorMsg, salaryItemName, taxItemName));
                    continue;
                }
                // 个税项目的个税种类中应包含所选个税种类
                DynamicObjectCollection taxCategories = salaryItemMapEntry.getDynamicObjectCollection("pretaxitem.taxcategories");
                // The row's chosen category must be among the tax item's own categories; an empty
                // category list rejects the row.
                Set<Long> taxCategoryiesIdSet =
                    taxCategories.stream().map(taxCategory -> taxCategory.getLong("fbasedataid_id")).collect(Collectors.toSet());
                if (!taxCategoryiesIdSet.contains(salaryItemMapEntry.getLong("pretaxcategory.id"))) {
                    String errorMsg =
                        ResManager.loadKDString("薪酬项目到个税项目设置中，个税项目“{0}”未包含个税种类“{1}”，请重新检查后再导入数据。",
                            "TaxItemMappingSchemeValidator_48", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName,
                            salaryItemMapEntry.getString("pretaxcategory.name")));
                    continue;
                }
            }
            //薪酬项目无效、个税项目无效
            if (isSave) {
                if (!"1".equals(salaryItemMapEntry.getString("presalaryitem.enable"))
                    || !"C".equals(salaryItemMapEntry.getString("presalaryitem.status"))) {
                    String errorMsg =
                        ResManager.loadKDString(
                            "无法找到薪酬项目编码为{0}的薪酬项目。请确认该数据已审核并处于可用状态。",
                            "TaxItemMappingSchemeValidator_24", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg,
                        salaryItemMapEntry.getString("presalaryitem.number")));
                    continue;
                }
                if (!"1".equals(salaryItemMapEntry.getString("pretaxitem.enable"))
                    || !"C".equals(salaryItemMapEntry.getString("pretaxitem.status"))) {
                    String errorMsg =
                        ResManager.loadKDString(
                            "无法找到个税项目编码为{0}的个税项目。请确认该数据已审核并处于可用状态。",
                            "TaxItemMappingSchemeValidator_25", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg,
                        salaryItemMapEntry.getString("pretaxitem.number")));
                    continue;
                }
            }
            //薪酬项目没有权限过滤
            if (isSave && !hasOrgPermsItemIdSet.contains(salaryItemId)) {
                String errorMsg;
                if(!isImport){
                     errorMsg = ResManager.loadKDString(
                            "薪酬项目到个税项目设置：第{0}行，薪酬项目{1}不在当前算发薪管理组织权限中。请更换薪酬项目后重新操作。",
                        "TaxItemMappingSchemeValidator_9", "swc-hsbs-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, index, salaryItemName);
                }else{
                     errorMsg = ResManager.loadKDString("薪酬项目到个税项目设置中，薪酬项目“{0}”不在创建组织“{1}”权限内，不符合过滤条件，请重新检查后再导入数据。",
                        "TaxItemMappingSchemeValidator_36", "swc-hsbs-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, salaryItemName, orgName);
                }
                this.addErrorMessage(entity, errorMsg);
                continue;
            }
            // Uses the same seq-list tracking as the tax-to-salary walker. The tables are local to
            // this call, so a pair repeated across the two grids is not reported.
            if (!isImport) {
                // 纳税人类型+薪酬项目不能重复
                taxPayerTypeSeqList = (List) taxPayerTypeTable.get(salaryItemId, taxPayerTypeId);
                if (taxPayerTypeSeqList == null) {
                    taxPayerTypeSeqList = new ArrayList(10);
                    taxPayerTypeSeqList.add(salaryItemMapEntry.getInt("seq"));
                } else if (taxPayerTypeSeqList.size() > 0) {
                    taxPayerTypeSeqList.add(salaryItemMapEntry.getInt("seq"));
                    String errorMsg = ResManager.loadKDString("薪酬项目到个税项目设置中，第{0}行薪酬项目对应的纳税人类型不能相同。",
                        "TaxItemMappingSchemeValidator_3", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxPayerTypeSeqList.toString()));
                }
                taxPayerTypeTable.put(salaryItemId, taxPayerTypeId, taxPayerTypeSeqList);
                // 个税种类+个税项目不能完全相同
                Long preTaxCategoryId = salaryItemMapEntry.getLong("pretaxcategory.id");
                Long preTaxItemId = salaryItemMapEntry.getLong("pretaxitem.id");
                taxItemSeqList = (List) taxItemTable.get(preTaxCategoryId, preTaxItemId);
                if (taxItemSeqList == null) {
                    taxItemSeqList = new ArrayList(10);
                    taxItemSeqList.add(salaryItemMapEntry.getInt("seq"));
                } else if (taxItemSeqList.size() > 0) {
                    taxItemSeqList.add(salaryItemMapEntry.getInt("seq"));
                    String errorMsg = ResManager.loadKDString("薪酬项目到个税项目设置中，第{0}行个税种类和个税项目不能完全相同。",
                        "TaxItemMappingSchemeValidator_4", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemSeqList.toString()));
                }
                taxItemTable.put(preTaxCategoryId, preTaxItemId, taxItemSeqList);
            }
        }
        return preTaxCategoryIdSet;
    }

    /**
     * Looks up hsbs_taxprojscheme rows with the same org and country, a different boid and enable
     * "1", with the filter also passed through BaseDataHisHelper.addHisCurrFilter. Only ids are
     * fetched, because the caller only tests whether any row came back.
     */
    private DynamicObjectCollection getTaxItemMappingInfo(Long orgId, Long countryId, Long boId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("country", "=", countryId);
        filter.and("boid", "!=", boId);
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[] {filter});
        return result;
    }

}
