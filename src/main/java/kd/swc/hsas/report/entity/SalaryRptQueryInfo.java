/*
 * Carries the settings of one salary report query between a parameter handler and the report
 * control: entity codes, paging sizes and timings, filters, select, sort and group fields, sum and
 * column info, and free-form custom parameters. Most members are plain accessors with no checks.
 * Several fields start with defaults (batch sizes of 5000 and 1000, a wait time of 45, an expiry
 * of 28,800,000 ms, zero and null columns shown), and the two maps start empty rather than null.
 * getOrderByStr builds and caches a sort string from orderByFieldMap, and isNeedWaitQueryBatchBy
 * compares the request's batch index with totalBatch and isLoadAll. Custom values go in through
 * addCustomPara and come back through getCustomPara.
 */
package kd.swc.hsas.report.entity;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;

public class SalaryRptQueryInfo implements Serializable {
    /**
     * Fixed so the serialized form stays stable; changing it makes instances serialized with the
     * old value fail to deserialize.
     */
    private static final long serialVersionUID = 4259350041532811645L;
    /**
     * 查询标识，用于存储idDataSet到缓存
     */
    private String queryTraceId;
    /**
     * 点击搜索标识
     */
    private String clickSearchFlag;
    /**
     * 打开方式
     */
    private String openWay;
    /**
     * 报表实体标识
     */
    private String reportEntityCode;
    /**
     * 权限实体标识
     */
    private String permEntityCode;
    /**
     * 查询实体标识
     */
    private String queryEntityCode;
    /**
     * 报表控件所在的pageId
     */
    private String pageId;
    /**
     * 单次从数据库中获取的数据,默认为5000
     */
    private int queryByBatchSize = 5000;
    /**
     * 一次最多返回的行数,默认为1000
     */
    private int batchSize = 1000;
    /**
     * 页面当前批次号等待时间，默认45
     */
    private int pageWaitTime = 45;
    /**
     * 主数据集ID数据存入缓存的过期时间，默认为8小时
     */
    private int idDataSetExpire = 8 * 3600 * 1000;
    /**
     * 总批次数量
     */
    private int totalBatch = 0;
    /**
     * 是否一次返回总结果
     */
    private boolean isLoadAll;
    /**
     * 是否按完整数据分批
     */
    private boolean batchByComplete;
    /**
     * 用于分组时，在数据集字段前拼接标识，区分分组字段是金额还是文本
     */
    private String sumTypeSign;
    /**
     * 是否显示合计
     */
    private boolean isShowTotal;
    /**
     * 是否显示为0的列，默认显示
     */
    private boolean isShowZeroCol = true;
    /**
     * 是否显示为null的列，默认显示
     */
    private boolean isShowNullCol = true;
    /**
     * 过滤条件
     */
    private List<QFilter> filters;
    /**
     * 复合过滤条件
     */
    private QFilter moreFilter;
    /**
     * select 参数，一般用于创建主数据集使用
     */
    private List<String> mainSelectFields;
    /**
     * 排序方式
     */
    private String orderByStr;
    /**
     * 排序字段，key:字段，value:排序方向
     */
    private Map<String, String> orderByFieldMap;
    /**
     * 分组字段
     */
    private List<String> groupByFields;
    /**
     * 需要关联加载的字段
     */
    private List<String> relateFields;
    /**
     * 需要合计的字段编码
     */
    private Set<String> sumFieldCodes;
    /**
     * 项目类型对应的项目id集合
     */
    private Map<String, List<Long>> itemTypeToIdMap;
    /**
     * 查询出的数据集元信息
     */
    private RowMeta rowMeta;
    /**
     * 数据集的数据类型，解析值时可以用上
     */
    private Map<String, String> dataTypeMap;
    /**
     * 报表列信息集合
     */
    private List<SalaryRptColumnInfo> salaryRptColumnInfoList;
    /**
     * 自定义参数，按照key-value的key在salaryRptParamHandler和报表控件内交互使用
     * 服务内使用时，需要使用addCustomPara添加入该map中，取该数据使用：getCustomPara
     */
    private Map<String, Object> customParaMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 统计维度-对应多选基础资料项统计项
     * key,统计维度，value为对应的多选基础资料项ID
     */
    private Map<Long, List<Long>> statisticsTagRelMap = Maps.newHashMapWithExpectedSize(16);

    public String getQueryTraceId() {
        return queryTraceId;
    }

    public void setQueryTraceId(String queryTraceId) {
        this.queryTraceId = queryTraceId;
    }

    public String getClickSearchFlag() {
        return clickSearchFlag;
    }

    public void setClickSearchFlag(String clickSearchFlag) {
        this.clickSearchFlag = clickSearchFlag;
    }

    public String getOpenWay() {
        return openWay;
    }

    @SdkDeprecated
    public void setOpenWay(String openWay) {
        this.openWay = openWay;
    }

    public String getReportEntityCode() {
        return reportEntityCode;
    }

    public void setReportEntityCode(String reportEntityCode) {
        this.reportEntityCode = reportEntityCode;
    }

    public String getPermEntityCode() {
        return permEntityCode;
    }

    public void setPermEntityCode(String permEntityCode) {
        this.permEntityCode = permEntityCode;
    }

    public String getQueryEntityCode() {
        return queryEntityCode;
    }

    public void setQueryEntityCode(String queryEntityCode) {
        this.queryEntityCode = queryEntityCode;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public int getQueryByBatchSize() {
        return queryByBatchSize;
    }

    public void setQueryByBatchSize(int queryByBatchSize) {
        this.queryByBatchSize = queryByBatchSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getTotalBatch() {
        return totalBatch;
    }

    /**
     * Read by isNeedWaitQueryBatchBy; with the default of 0, every batch index counts as past the
     * last batch, so callers wait unless isLoadAll is set.
     */
    public void setTotalBatch(int totalBatch) {
        this.totalBatch = totalBatch;
    }

    public boolean isLoadAll() {
        return isLoadAll;
    }

    /**
     * When true, isNeedWaitQueryBatchBy always answers false, whatever totalBatch holds.
     */
    public void setLoadAll(boolean loadAll) {
        isLoadAll = loadAll;
    }

    public boolean isBatchByComplete() {
        return batchByComplete;
    }

    public void setBatchByComplete(boolean batchByComplete) {
        this.batchByComplete = batchByComplete;
    }

    public String getSumTypeSign() {
        return sumTypeSign;
    }

    public void setSumTypeSign(String sumTypeSign) {
        this.sumTypeSign = sumTypeSign;
    }

    public boolean isShowTotal() {
        return isShowTotal;
    }

    public void setShowTotal(boolean showTotal) {
        isShowTotal = showTotal;
    }

    public boolean isShowZeroCol() {
        return isShowZeroCol;
    }

    public void setShowZeroCol(boolean showZeroCol) {
        isShowZeroCol = showZeroCol;
    }

    public boolean isShowNullCol() {
        return isShowNullCol;
    }

    public void setShowNullCol(boolean showNullCol) {
        isShowNullCol = showNullCol;
    }

    @SdkDeprecated
    public List<QFilter> getFilters() {
        return filters;
    }

    @SdkDeprecated
    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public QFilter getMoreFilter() {
        return moreFilter;
    }

    @SdkDeprecated
    public void setMoreFilter(QFilter moreFilter) {
        this.moreFilter = moreFilter;
    }

    public List<String> getMainSelectFields() {
        return mainSelectFields;
    }

    public void setMainSelectFields(List<String> mainSelectFields) {
        this.mainSelectFields = mainSelectFields;
    }

    /**
     * A non-null value here takes precedence over orderByFieldMap in getOrderByStr; setting null
     * makes the next getOrderByStr rebuild the string from the map.
     */
    public void setOrderByStr(String orderByStr) {
        this.orderByStr = orderByStr;
    }

    public Map<String, String> getOrderByFieldMap() {
        return orderByFieldMap;
    }

    /**
     * The map is read only while orderByStr is still null, so changing it after getOrderByStr has
     * cached a string has no effect unless orderByStr is reset to null.
     */
    public void setOrderByFieldMap(Map<String, String> orderByFieldMap) {
        this.orderByFieldMap = orderByFieldMap;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    public void setGroupByFields(List<String> groupByFields) {
        this.groupByFields = groupByFields;
    }

    public List<String> getRelateFields() {
        return relateFields;
    }

    public void setRelateFields(List<String> relateFields) {
        this.relateFields = relateFields;
    }

    public Set<String> getSumFieldCodes() {
        return sumFieldCodes;
    }

    public void setSumFieldCodes(Set<String> sumFieldCodes) {
        this.sumFieldCodes = sumFieldCodes;
    }

    public Map<String, List<Long>> getItemTypeToIdMap() {
        return itemTypeToIdMap;
    }

    public void setItemTypeToIdMap(Map<String, List<Long>> itemTypeToIdMap) {
        this.itemTypeToIdMap = itemTypeToIdMap;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Map<String, String> getDataTypeMap() {
        return dataTypeMap;
    }

    public void setDataTypeMap(Map<String, String> dataTypeMap) {
        this.dataTypeMap = dataTypeMap;
    }

    public List<SalaryRptColumnInfo> getSalaryRptColumnInfoList() {
        return salaryRptColumnInfoList;
    }

    public void setSalaryRptColumnInfoList(List<SalaryRptColumnInfo> salaryRptColumnInfoList) {
        this.salaryRptColumnInfoList = salaryRptColumnInfoList;
    }

    public int getPageWaitTime() {
        return pageWaitTime;
    }

    public void setPageWaitTime(int pageWaitTime) {
        this.pageWaitTime = pageWaitTime;
    }

    public int getIdDataSetExpire() {
        return idDataSetExpire;
    }

    /**
     * The default of 8 hours is held in milliseconds: 8 * 3600 * 1000 = 28,800,000, which fits in
     * an int.
     */
    public void setIdDataSetExpire(int idDataSetExpire) {
        this.idDataSetExpire = idDataSetExpire;
    }

    public Map<String, Object> getCustomParaMap() {
        return customParaMap;
    }

    /**
     * Stored by reference, so a non-empty map passed here receives later addCustomPara entries; a
     * null or empty map is swapped for a new one on the next addCustomPara.
     */
    public void setCustomParaMap(Map<String, Object> customParaMap) {
        this.customParaMap = customParaMap;
    }

    /**
     * 解析排序方式
     *
     * @return orderByStr
     */
    public String getOrderByStr() {
        // Built lazily on first call and then cached in the field, so later calls return the same
        // string without reading the map again.
        if (orderByStr == null) {
            if (!CollectionUtils.isEmpty(orderByFieldMap)) {
                StringBuilder builder = new StringBuilder();
                // Each entry becomes "field direction," in map iteration order; for example
                // {a=asc, b=desc} gives "a asc,b desc," before the trim below.
                orderByFieldMap.entrySet().forEach(obj ->
                        builder.append(obj.getKey()).append(' ').append(obj.getValue()).append(','));
                // Drops the trailing comma; the map is non-empty here, so the builder holds at
                // least one character and the substring bounds are valid.
                orderByStr = builder.substring(0, builder.length() - 1);
            } else {
                // A null or empty map yields an empty string, which is also cached, so callers
                // never receive null from this method.
                orderByStr = "";
            }
        }
        return orderByStr;
    }

    /**
     * 根据项目类型获取项目id集合
     *
     * @param itemType 项目类型
     * @return 项目id集合
     */
    public List<Long> getItemIdsByType(String itemType) {
        // Returns null both when the map is null or empty and when the type has no entry, so
        // callers cannot tell those cases apart.
        if (CollectionUtils.isEmpty(itemTypeToIdMap)) {
            return null;
        }
        return itemTypeToIdMap.get(itemType);
    }

    /**
     * 按批加载方案是否需等当前批次数据全部获取
     *
     * @param queryParam 查询参数
     * @return 是否需等批次数据全部查出
     */
    public boolean isNeedWaitQueryBatchBy(ReportQueryParam queryParam) {
        // 当前获取的批次
        int currentBatchIndex = queryParam.byBatchInfo().getCurrentBatchIndex();
        // 获取的批次超过最大批次数，且不是全部加载的，则需要等待
        if (currentBatchIndex >= totalBatch && !isLoadAll) {
            // For example, with totalBatch 3 and isLoadAll false, batch index 3 or higher returns
            // true and index 2 returns false; isLoadAll true always returns false.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 添加自定义参数
     *
     * @param key   记录的key
     * @param value 记录的数据
     */
    public void addCustomPara(String key, Object value) {
        // Recreates the map when it is null, which setCustomParaMap allows, and also when it is
        // empty, so an empty map passed to the setter is replaced rather than written into.
        if (CollectionUtils.isEmpty(this.customParaMap)) {
            this.customParaMap = Maps.newHashMapWithExpectedSize(16);
        }
        this.customParaMap.put(key, value);
    }

    /**
     * 获取自定义参数
     *
     * @param key  key
     * @param type 数据类型
     * @return 记录值
     */
    public <T> T getCustomPara(String key, Class<T> type) {
        // Gives null for a missing map, a missing key or a key mapped to null alike.
        if (CollectionUtils.isEmpty(customParaMap)) {
            return null;
        }
        Object value = customParaMap.get(key);
        if (value == null) {
            return null;
        }
        // The stored object is returned through an unchecked cast to T; the type argument is used
        // only to infer T and the value is not checked against it.
        return (T) value;
    }

    public Map<Long, List<Long>> getStatisticsTagRelMap() {
        return statisticsTagRelMap;
    }

    /**
     * The getter hands out this map itself, so callers can change its contents directly; after
     * setting null the getter returns null.
     */
    public void setStatisticsTagRelMap(Map<Long, List<Long>> statisticsTagRelMap) {
        this.statisticsTagRelMap = statisticsTagRelMap;
    }
}
