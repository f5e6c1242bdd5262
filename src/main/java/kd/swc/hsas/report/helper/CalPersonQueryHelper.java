/*
 * Reads the detail rows of one batch of calculated persons: the main fields from the report's query entity and the
 * salary item values from the calculation results (entity hsas_calresult, one row per person and item, the value
 * held as text). Each item becomes a column named <itemtype>_<itemid> whose values are parsed by the column's data
 * type, so that amounts and numbers can be summed.
 */
package kd.swc.hsas.report.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;

public class CalPersonQueryHelper {

    /**
     * 核算结果实体
     */
    private static final String ENTITY_CALRESULT = "hsas_calresult";

    /**
     * 构建明细数据集：主字段加上每个薪资项目一列
     *
     * @param queryEntityCode     查询实体
     * @param idList              本批次核算名单id
     * @param mainSelectFields    主字段
     * @param itemTypeToIdMap     项目类型对应的项目id
     * @param dataTypeMap         字段的数据类型
     * @param statisticsTagRelMap 统计维度对应的多选基础资料项，本程序中不设置，为空时不读取
     * @return 明细数据集
     */
    public DataSet buildDetailDataSet(String queryEntityCode, List<Long> idList, List<String> mainSelectFields,
            Map<String, List<Long>> itemTypeToIdMap, Map<String, String> dataTypeMap,
            Map<Long, List<Long>> statisticsTagRelMap) {
        // 主数据，id用于关联项目结果
        Set<String> selectFields = Sets.newLinkedHashSet(mainSelectFields);
        // The id is added only to join each main row to its item results; the linked set keeps the
        // main field order and drops a second id.
        selectFields.add("id");
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityCode);
        DynamicObjectCollection mainRows = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType,
                String.join(",", selectFields), new QFilter[] {new QFilter("id", "in", idList)}, null);

        List<String> itemFields = Lists.newArrayList();
        if (itemTypeToIdMap != null) {
            // Each item id becomes one column named type_id, e.g. type sal with id 1001 gives
            // sal_1001; a null map gives no item columns.
            itemTypeToIdMap.forEach((itemType, itemIds) -> itemIds.forEach(itemId -> itemFields.add(itemType + "_" + itemId)));
        }
        Map<Long, Map<String, Object>> itemValueMap = queryItemValues(idList, itemTypeToIdMap, itemFields, dataTypeMap);

        List<Field> fields = Lists.newArrayListWithExpectedSize(mainSelectFields.size() + itemFields.size());
        // Columns are the main fields and then the item fields, and the row filling below uses the
        // same positions; a field missing from dataTypeMap gets StringType.
        mainSelectFields.forEach(field -> fields.add(new Field(field, SalaryRptAlgoHelper.getDataType(dataTypeMap.get(field)))));
        itemFields.forEach(field -> fields.add(new Field(field, SalaryRptAlgoHelper.getDataType(dataTypeMap.get(field)))));

        List<Object[]> rows = Lists.newArrayListWithExpectedSize(mainRows.size());
        for (DynamicObject mainRow : mainRows) {
            // A person with no item results gets an empty map, so all of that row's item cells
            // stay null.
            Map<String, Object> itemValues = itemValueMap.getOrDefault(mainRow.getLong("id"), Maps.newHashMap());
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < mainSelectFields.size(); i++) {
                row[i] = mainRow.get(mainSelectFields.get(i));
            }
            for (int i = 0; i < itemFields.size(); i++) {
                // Item values start after the main fields: with 3 main fields, item column 0 goes
                // to index 3.
                row[mainSelectFields.size() + i] = itemValues.get(itemFields.get(i));
            }
            rows.add(row);
        }
        return SalaryRptAlgoHelper.buildDataSet(new RowMeta(fields.toArray(new Field[0])), rows, getClass().getName());
    }

    /**
     * 查询项目结果，按核算名单id分组，值按字段数据类型解析
     */
    private Map<Long, Map<String, Object>> queryItemValues(List<Long> idList, Map<String, List<Long>> itemTypeToIdMap,
            List<String> itemFields, Map<String, String> dataTypeMap) {
        Map<Long, Map<String, Object>> itemValueMap = Maps.newHashMapWithExpectedSize(idList.size());
        // Without item columns the result entity is not queried at all, which also covers a null
        // item map.
        if (itemFields.isEmpty()) {
            return itemValueMap;
        }
        QFilter filter = new QFilter("calpersonid", "in", idList);
        // Results are narrowed only by person and item type, so items of the same type that are
        // not in the scheme come back and are dropped by the set check below.
        filter.and("itemtype", "in", itemTypeToIdMap.keySet());
        QueryEntityType calResultType = (QueryEntityType) EntityMetadataCache.getDataEntityType(ENTITY_CALRESULT);
        DynamicObjectCollection results = HRQueryEntityHelper.getInstance().getQueryDyoColl(calResultType,
                "calpersonid,itemtype,itemid,value", new QFilter[] {filter}, null);
        Set<String> itemFieldSet = Sets.newHashSet(itemFields);
        for (DynamicObject result : results) {
            String itemField = result.getString("itemtype") + "_" + result.getLong("itemid");
            if (!itemFieldSet.contains(itemField)) {
                continue;
            }
            // If one person has two results for the same item, the one read later overwrites the
            // earlier.
            itemValueMap.computeIfAbsent(result.getLong("calpersonid"), key -> Maps.newHashMap())
                    .put(itemField, parseValue(result.getString("value"), dataTypeMap.get(itemField)));
        }
        return itemValueMap;
    }

    private Object parseValue(String value, String dataType) {
        // A null or empty text gives a null cell whatever the data type.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        switch (dataType) {
            case "amount":
            case "decimal":
                // The value is trimmed before parsing; text that is not a number throws
                // NumberFormatException, which is not caught here.
                return new BigDecimal(value.trim());
            case "integer":
                return Integer.valueOf(value.trim());
            case "date":
                try {
                    // SimpleDateFormat is lenient by default, so 2024-02-30 parses as 2024-03-01;
                    // text that does not start with such a date is rethrown as
                    // IllegalArgumentException carrying the raw value.
                    return new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
                } catch (ParseException e) {
                    throw new IllegalArgumentException("invalid date value: " + value, e);
                }
            case "boolean":
                // Only true, in any letter case, gives true; every other text gives false.
                return Boolean.valueOf(value.trim());
            default:
                // Other types keep the raw text, untrimmed.
                return value;
        }
    }
}
