/*
 * The shared pipeline that turns a report page's query parameter into a SalaryRptQueryInfo. It reads the page id
 * and form id, loads the display scheme picked in the filter panel, applies its advance settings, builds one column
 * info per scheme entry (with hooks before and after each column is added), adds the custom columns, derives the
 * queried fields, item ids, data types, sum fields and row meta from the queried columns, collects the sort fields
 * and parses the filter panel into query filters. Each step is a protected method so that the detail and difference
 * handlers can extend or replace it.
 */
package kd.swc.hsas.report.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptAmountFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptComboFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptDecimalFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;

/**
 * 薪资报表查询参数通用处理
 */
public class SalaryRptParamCommonHandler implements SalaryRptParamHandler {

    /**
     * 币别字段，金额按其格式化
     */
    private static final String CURRENCY_FIELD = "hsas_calpayrolltask.payrollgroupv.currency";

    /**
     * 数值类型，右对齐并参与合计
     */
    private static final Set<String> NUMBER_TYPES = Sets.newHashSet("amount", "decimal", "integer");

    /**
     * The steps run in a fixed order: the query info comes first because loadReportScheme reads
     * its custom parameters, columns are built before setQueryFields derives fields from them, and
     * filters come last as panel filters, then data-rule filters built from them, then extension
     * filters.
     */
    @Override
    public SalaryRptQueryInfo handleRptQueryParam(ReportQueryParam queryParam) {
        SalaryRptQueryInfo queryInfo = initSalaryReportQueryInfo(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject reportScheme = loadReportScheme(filterInfo, queryInfo);
        queryInfo.setQueryEntityCode(reportScheme.getString("queryentity"));
        loadAdvancedSetting(queryInfo, reportScheme);

        // 列信息
        List<SalaryRptColumnInfo> columnInfos = Lists.newArrayListWithExpectedSize(16);
        // Scheme entries are walked in stored order, and that becomes the column order.
        DynamicObjectCollection schemeEntries = reportScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject schemeEntry : schemeEntries) {
            SalaryRptColumnInfo columnInfo = createColumnInfo(schemeEntry);
            // afterCreateColumnInfo sees the list before the new column is in it and
            // decorateColumnInfo sees it after; both do nothing here.
            afterCreateColumnInfo(columnInfos, columnInfo, schemeEntry);
            columnInfos.add(columnInfo);
            decorateColumnInfo(columnInfos, columnInfo, schemeEntry, queryInfo);
        }
        // The returned list is the one kept, so an override may hand back a new list.
        columnInfos = addCustomColumnInfos(columnInfos);
        queryInfo.setSalaryRptColumnInfoList(columnInfos);
        // This runs on the final list, so the custom currency column is queried too.
        setQueryFields(queryInfo, columnInfos);

        // 排序
        Map<String, String> orderByFieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // A second pass over the same entries collects sort fields; the linked map keeps entry
        // order as sort priority, and a repeated fieldalias keeps its first position but takes the
        // later sort order.
        for (DynamicObject schemeEntry : schemeEntries) {
            String sortOrder = schemeEntry.getString("sortorder");
            if (!StringUtils.isEmpty(sortOrder)) {
                orderByFieldMap.put(schemeEntry.getString("fieldalias"), sortOrder);
            }
        }
        queryInfo.setOrderByFieldMap(addCustomOrderByField(queryInfo, orderByFieldMap));

        // 过滤条件
        List<QFilter> filters = parseFilters(filterInfo, queryInfo);
        // The data-rule builder gets the panel filters as they stand, and its result is appended
        // to that same list.
        filters.addAll(buildDataRuleFilter(filterInfo, queryInfo, filters));
        // Extensions add to the list in place, after all other filters.
        addExtFilter(queryParam, filters);
        queryInfo.setFilters(filters);
        return queryInfo;
    }

    /**
     * 初始化查询信息：页面id、报表及权限实体
     */
    protected SalaryRptQueryInfo initSalaryReportQueryInfo(ReportQueryParam queryParam) {
        SalaryRptQueryInfo queryInfo = new SalaryRptQueryInfo();
        Map<String, Object> customParam = queryParam.getCustomParam();
        queryInfo.setPageId((String) customParam.get("pageid"));
        String formId = (String) customParam.get("formid");
        // The form id serves as both the report and the permission entity code; the permission
        // code is passed to the org filter builder.
        queryInfo.setReportEntityCode(formId);
        queryInfo.setPermEntityCode(formId);
        return queryInfo;
    }

    /**
     * 加载过滤面板所选的显示方案，方案实体取自定义参数schemeEntity，默认为明细表方案
     */
    protected DynamicObject loadReportScheme(FilterInfo filterInfo, SalaryRptQueryInfo queryInfo) {
        // The rptscheme item must be in the panel; its value may be a loaded scheme, whose primary
        // key is used, or a bare id.
        Object scheme = filterInfo.getFilterItem("rptscheme").getValue();
        Object schemeId = scheme instanceof DynamicObject ? ((DynamicObject) scheme).getPkValue() : scheme;
        String schemeEntity = queryInfo.getCustomPara("schemeEntity", String.class);
        // An empty or absent schemeEntity custom parameter falls back to the detail report scheme
        // entity.
        return BusinessDataServiceHelper.loadSingle(schemeId,
                StringUtils.isEmpty(schemeEntity) ? "hsas_sadetailrptdipschm" : schemeEntity);
    }

    /**
     * 加载方案的高级设置：汇总方式(默认"1")与是否显示合计
     */
    protected void loadAdvancedSetting(SalaryRptQueryInfo salRptQueryInfo, DynamicObject reportScheme) {
        String sumType = reportScheme.getString("sumtype");
        // An empty sum type falls back to "1".
        salRptQueryInfo.setSumTypeSign(StringUtils.isEmpty(sumType) ? "1" : sumType);
        salRptQueryInfo.setShowTotal(reportScheme.getBoolean("isshowtotal"));
    }

    /**
     * 根据方案分录创建列信息
     *
     * @param schemeEntry 方案分录
     * @return 列信息
     */
    protected SalaryRptColumnInfo createColumnInfo(DynamicObject schemeEntry) {
        String dataType = schemeEntry.getString("datatype");
        // Every scheme column starts out queried, shown and not frozen; the hooks or later steps
        // may change that.
        SalaryRptColumnInfo columnInfo = new SalaryRptColumnInfo(schemeEntry.getString("fieldalias"),
                schemeEntry.getString("fieldname"), schemeEntry.getInt("width"), dataType, true, false);
        String itemType = schemeEntry.getString("itemtype");
        // Only entries with an item type become item columns, and only then is itemid read, so a
        // non-item column keeps item id 0.
        if (!StringUtils.isEmpty(itemType)) {
            columnInfo.setItem(true);
            columnInfo.setItemType(itemType);
            columnInfo.setItemId(schemeEntry.getLong("itemid"));
        }
        columnInfo.setGroupBy(schemeEntry.getBoolean("isgroupby"));
        String parentHeader = schemeEntry.getString("parentheader");
        if (!StringUtils.isEmpty(parentHeader)) {
            // A scheme entry holds at most one parent header, stored as a one-element list.
            columnInfo.setParentHeaders(Lists.newArrayList(parentHeader));
        }
        // Numbers align right and everything else aligns left, including a null data type, because
        // the set's contains returns false for null.
        columnInfo.setAlignment(NUMBER_TYPES.contains(dataType) ? "right" : "left");
        columnInfo.setFormatInfo(createFormatInfo(dataType, schemeEntry));
        return columnInfo;
    }

    /**
     * Only amount, decimal and combofield columns get format info, and other types get null; every
     * amount takes the same currency field constant.
     */
    private SalaryRptFormatInfo createFormatInfo(String dataType, DynamicObject schemeEntry) {
        switch (dataType) {
            case "amount":
                return new SalaryRptAmountFormatInfo(CURRENCY_FIELD);
            case "decimal":
                return new SalaryRptDecimalFormatInfo(schemeEntry.getInt("scale"));
            case "combofield":
                List<ValueMapItem> valueMapItems = Lists.newArrayList();
                // Combo items keep their stored order, each with its value and its name.
                for (DynamicObject comboItem : schemeEntry.getDynamicObjectCollection("comboitems")) {
                    valueMapItems.add(new ValueMapItem("", comboItem.getString("value"),
                            new LocaleString(comboItem.getString("name"))));
                }
                return new SalaryRptComboFormatInfo(valueMapItems);
            default:
                return null;
        }
    }

    /**
     * 列信息创建后、加入列集合前的处理
     */
    protected void afterCreateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo,
            DynamicObject schemeEntry) {
    }

    /**
     * 列信息加入列集合后的处理
     */
    protected void decorateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo,
            DynamicObject schemeEntry, SalaryRptQueryInfo salRptQueryInfo) {
    }

    /**
     * 添加自定义列：没有币别列时添加隐藏的币别列，金额按其格式化
     */
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        // The currency column is added, hidden but queried and 120 wide, only when no column
        // already uses its field code; a scheme that lists it keeps its own visibility.
        if (columnInfos.stream().noneMatch(columnInfo -> CURRENCY_FIELD.equals(columnInfo.getFieldCode()))) {
            // Data type currency maps to a long field in the row meta.
            columnInfos.add(new SalaryRptColumnInfo(CURRENCY_FIELD, CURRENCY_FIELD, 120, "currency", true, true));
        }
        return columnInfos;
    }

    /**
     * 由查询的列得出主查询字段、项目、数据类型、合计字段及数据集元信息
     */
    private void setQueryFields(SalaryRptQueryInfo queryInfo, List<SalaryRptColumnInfo> columnInfos) {
        List<String> mainSelectFields = Lists.newArrayList();
        Map<String, List<Long>> itemTypeToIdMap = Maps.newHashMap();
        Map<String, String> dataTypeMap = Maps.newHashMap();
        Set<String> sumFieldCodes = Sets.newHashSet();
        List<Field> fields = Lists.newArrayList();
        for (SalaryRptColumnInfo columnInfo : columnInfos) {
            // Columns that are not queried get no data type, no row-meta field and no select
            // field.
            if (!columnInfo.isQuery()) {
                continue;
            }
            String fieldCode = columnInfo.getFieldCode();
            dataTypeMap.put(fieldCode, columnInfo.getDataType());
            fields.add(new Field(fieldCode, SalaryRptAlgoHelper.getDataType(columnInfo.getDataType())));
            if (!columnInfo.isItem()) {
                // Non-item columns go to the main select and are never summed, even when numeric.
                mainSelectFields.add(fieldCode);
                continue;
            }
            // Item ids are grouped by type in column order, e.g. item columns of type sal with ids
            // 1 and 2 give {sal=[1, 2]}.
            itemTypeToIdMap.computeIfAbsent(columnInfo.getItemType(), key -> Lists.newArrayList())
                    .add(columnInfo.getItemId());
            // Only numeric item columns become sum fields.
            if (NUMBER_TYPES.contains(columnInfo.getDataType())) {
                sumFieldCodes.add(fieldCode);
            }
        }
        queryInfo.setMainSelectFields(mainSelectFields);
        queryInfo.setItemTypeToIdMap(itemTypeToIdMap);
        queryInfo.setDataTypeMap(dataTypeMap);
        queryInfo.setSumFieldCodes(sumFieldCodes);
        // The row meta follows the column order, with item and main fields mixed as they stand in
        // the list.
        queryInfo.setRowMeta(new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * 添加自定义排序字段
     */
    protected Map<String, String> addCustomOrderByField(SalaryRptQueryInfo salRptQueryInfo,
            Map<String, String> orderByFieldMap) {
        // The scheme's sort map is returned unchanged.
        return orderByFieldMap;
    }

    /**
     * 解析过滤面板的条件，未选择的条件不加入
     */
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo) {
        // The time filter goes first, then the others in the listed order; a builder that returns
        // null adds nothing, as happens when a panel filter is left empty.
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(16);
        buildTimeFilter(filters, filterInfo);
        Stream.of(SalaryRptQueryParamHelper.buildCurrencyFilter(filterInfo),
                SalaryRptQueryParamHelper.buildOrgFilter(filterInfo, salaryQueryInfo.getPermEntityCode()),
                SalaryRptQueryParamHelper.buildLaborRelTypeFilter(filterInfo),
                SalaryRptQueryParamHelper.buildCalStatusFilter(filterInfo),
                SalaryRptQueryParamHelper.buildOnholdStatusFilter(filterInfo),
                SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "payrollgroup",
                        "hsas_calpayrolltask.payrollgroup"))
                .filter(Objects::nonNull).forEach(filters::add);
        return filters;
    }

    /**
     * 构建时间过滤条件
     */
    protected void buildTimeFilter(List<QFilter> filterList, FilterInfo filterInfo) {
        QFilter timeFilter = SalaryRptQueryParamHelper.buildTimeFilter(filterInfo);
        // A null time filter adds nothing.
        if (timeFilter != null) {
            filterList.add(timeFilter);
        }
    }

    /**
     * 构建数据规则过滤条件，此处未配置数据规则
     */
    protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo,
            List<QFilter> pageInfoFilters) {
        // The list is new and empty, so the addAll in handleRptQueryParam adds nothing here.
        return Lists.newArrayList();
    }

    /**
     * 添加扩展过滤条件
     */
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
    }
}
