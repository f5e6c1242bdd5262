/*
 * Builds a salary detail report in batches so that large result sets are not loaded at once.
 * doQueryBatchBy pages through the query entity, reading only ids, employee numbers and sort
 * fields. It splits the ids into numbered batches, either of fixed size or along person
 * boundaries, and caches each batch as an algo DataSet keyed by page id and search flag. It then
 * forces one batch per doQuery call. doQuery reloads the cached ids for the current batch index,
 * builds the detail rows and numbers them after earlier batches. It adds per-employee subtotal
 * rows according to sumTypeSign, and on the last batch appends a grand total. Running state
 * (lastSeq, totalMap, empNumberSet, newOrderBy, lastBatchEndEmpNumber) is kept in queryInfo custom
 * parameters across calls.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.CalPersonQueryHelper;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsas.report.impl.SalaryDetailRptParamHandler;
import kd.swc.hsbp.business.report.ReportTplHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 算薪——薪资明细
 *
 */
@SdkDeprecated
public class SalaryDetailQueryRpt extends SalaryRptPageAbstractPlugin {

    private final Log LOGGER = LogFactory.getLog(SalaryDetailQueryRpt.class);

    /**
     * Custom-parameter keys in queryInfo: the employee number that ended the previous page, the
     * headcount entry inside the total map, and the map of running sums.
     */
    private final String CACHEKEY_LASTBATCHENDEMPNUMBER = "lastBatchEndEmpNumber";
    private final String CACHEKEY_COUNT = "count";
    private final String CACHEKEY_TOTALMAP = "totalMap";

    // 分批一次性加载
    @Override
    protected DataSet doQueryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo,
        boolean isLoadAll) {
        // queryByBatchSize is the row limit of each id query page; batchSize is the target number
        // of ids per cached batch, which person batching may exceed to keep one employee together.
        int queryByBatchSize = queryInfo.getQueryByBatchSize();
        int batchSize = queryInfo.getBatchSize();
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache
            .getDataEntityType(queryInfo.getQueryEntityCode());
        String selectFields = getSelectFields(queryInfo);
        // Copied so that the empnumber filter added for load-all does not change the filter list
        // held by queryInfo.
        List<QFilter> filters = Lists.newArrayList(queryInfo.getFilters());
        LOGGER.info("[rpt]SalaryDetailQueryRpt doQueryBatchBy filters:{}", filters);
        timeLog.logStart("SalaryDetailQueryRpt doQueryBatchBy queryId");
        // Linked map keeps batches in ascending 1-based batch number, the order in which they are
        // cached.
        Map<Integer, List<Long>> batchIdMap = Maps.newLinkedHashMapWithExpectedSize(16);
        int totalSize = 0, totalBatch = 0;
        if (isLoadAll) {
            int firstPassTotalBatch = queryInfo.getTotalBatch();
            // Before the counters are reset, this adds the resume filter built from the employee
            // number left by the first pass.
            addEndPersonNumFilter(queryInfo, filters);
            // In mode "1" the first page was already batched by the first pass, so paging resumes
            // at that offset; e.g. with a page size of 5000, the load-all pass starts at row 5000.
            // Person mode instead clears the last employee number, because the empnumber filter
            // already skips earlier employees.
            if (queryInfo.getSumTypeSign().equals("1")) {
                totalSize = queryByBatchSize;
            } else {
                queryInfo.addCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, "");
            }
            // Reads page after page, advancing the offset by rows fetched, until a page comes back
            // short or null; countTotalBatch continues numbering from queryInfo's total, hence
            // setTotalBatch after every page.
            for (int pageNum = 0; true; pageNum++) {
                if (isNoUseQuery(queryInfo)) {
                    return null;
                }
                DynamicObjectCollection idCollection =
                    HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields,
                        filters.toArray(new QFilter[0]), queryInfo.getOrderByStr(), totalSize,
                        queryByBatchSize);
                if (idCollection == null) {
                    break;
                }
                totalBatch = countTotalBatch(idCollection, queryInfo, batchIdMap, batchSize,
                    selectFields, isLoadAll, pageNum);
                queryInfo.setTotalBatch(totalBatch);
                totalSize += idCollection.size();
                if (idCollection.size() < queryByBatchSize) {
                    break;
                }
            }
            if (isNoUseQuery(queryInfo)) {
                return null;
            }
            // When the first pass's full page already held every row, the batch listed for the page
            // to wait on gets no ids; it is counted as an empty last batch that carries the total.
            if (queryInfo.getTotalBatch() == firstPassTotalBatch) {
                queryInfo.setTotalBatch(firstPassTotalBatch + 1);
            }
        } else {
            // First, partial pass: only the first page is read and batched.
            DynamicObjectCollection idCollection =
                HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields,
                    filters.toArray(new QFilter[0]), queryInfo.getOrderByStr(), 0,
                    queryByBatchSize);
            if (idCollection != null) {
                totalSize = idCollection.size();
                totalBatch = countTotalBatch(idCollection, queryInfo, batchIdMap, batchSize,
                    selectFields, isLoadAll, 0);
                queryInfo.setTotalBatch(totalBatch);
            }
        }
        logger.info(
            "[rpt]SalaryDetailQueryRpt doQueryBatchBy ClickSearchFlag {}- totalSize {} - totalBatch：{}",
            queryInfo.getClickSearchFlag(), totalSize, totalBatch);
        cacheBatchIds(queryInfo, batchIdMap);
        // A first page shorter than the page size already holds every row, so the query is marked
        // fully loaded and that state is cached for later calls.
        if (!isLoadAll && totalSize < queryByBatchSize) {
            queryInfo.setLoadAll(true);
            cacheIsLoadAll(queryInfo);
        } else {
            queryInfo.setLoadAll(isLoadAll);
        }
        // 强制计算一批, 轮询调用doQuery
        queryParam.byBatchInfo().setCountPerBatch(1);
        // 以防万一，其它不应该进来
        List<Long> queryByIds = Lists.newArrayListWithCapacity(0);
        // Only the first pass builds a batch list from the batch count; the load-all pass hands an
        // empty id list to buildBatchDataSet. While the background load runs, one more batch is
        // listed for the page to wait on; once everything is loaded there is nothing to wait for.
        if (!isLoadAll) {
            queryByIds = rebuildBatchIds(queryInfo.isLoadAll() ? totalBatch : totalBatch + 1);
        }
        return buildBatchDataSet(queryByIds);
    }

    @Override
    protected void beforeDoQueryBatchBy(SalaryRptQueryInfo queryInfo) {

        // For entities whose release info reports a KSQL data source, order-by keys are rewritten
        // with ReportTplHelper before the batch query uses them.
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache
            .getDataEntityType(queryInfo.getQueryEntityCode());

        // 如果存在多语字段和基础资料排序字段，需要转化成排序和关联查询的名称
        if (isKsqlQueryType(queryEntityType.getName())) {
            resetOrderByFieldMap(queryInfo);
        }

    }

    /**
     * 是否KSQL查询类型的实体
     *
     * @return: boolean
     */
    private boolean isKsqlQueryType(String name) {

        // Looks up release info by entity name through the hrcs query service; missing info counts
        // as not KSQL.
        DynamicObject data = (DynamicObject)SWCMServiceUtils.invokeHRMPService(
            "hrcs", "IHRCSQueryService",
            "getEntityReleaseInfoByName", new Object[] {name});
        if (data == null) {
            return false;
        }

        String dataSourceType = data.getString("datasourcetype");
        if ("KSQL".equals(dataSourceType)) {
            return true;
        }
        return false;
    }

    /**
     * 重写排序规则
     *
     * @param queryInfo
     */
    private void resetOrderByFieldMap(final SalaryRptQueryInfo queryInfo) {
        // Nothing to rewrite when there is no ordering.
        Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
        if (orderByFieldMap == null || orderByFieldMap.size() == 0) {
            return;
        }

        SWCPageCache pageCache = new SWCPageCache(queryInfo.getPageId());

        // The page cache flag forbidUseIdOrder, when true, keeps the original sort keys untouched.
        Boolean forbidUseIdOrder = pageCache.get("forbidUseIdOrder", Boolean.class);
        // 禁用id排序时不重写
        if (forbidUseIdOrder != null && forbidUseIdOrder) {
            // 直接返回
            return;
        }
        // One map is passed to every getOrderByKey call so they all share it.
        Map<String, MainEntityType> entityTypeMap = Maps.newHashMapWithExpectedSize(16);
        // Linked map keeps the sort priority of the original keys; two fields that rewrite to the
        // same key collapse into one entry holding the later direction.
        Map<String, String> newOrderByFieldMap =
            Maps.newLinkedHashMapWithExpectedSize(orderByFieldMap.size());
        for (Map.Entry<String, String> entry : orderByFieldMap.entrySet()) {
            String fieldCode = entry.getKey();

            // 获取排序字段
            String orderBy = ReportTplHelper.getOrderByKey(fieldCode, entityTypeMap);
            newOrderByFieldMap.put(orderBy, entry.getValue());
        }

        queryInfo.setOrderByFieldMap(newOrderByFieldMap);
    }

    @Override
    protected DataSet doQuery(ReportQueryParam reportQueryParam, Object paramObj,
        SalaryRptQueryInfo queryInfo) {
        // No batches means no matching rows, so an empty DataSet with the report's row meta is
        // returned instead of reading the cache.
        int totalBatch = queryInfo.getTotalBatch();
        if (totalBatch < 1) {
            LOGGER.info("[rpt]SalaryDetailQueryRpt doQuery this query no data ...");
            return SalaryRptAlgoHelper.buildDataSet(queryInfo.getRowMeta(), null,
                getClass().getName());
        }
        if (isNoUseQuery(queryInfo)) {
            LOGGER.info("[rpt]SalaryDetailQueryRpt doQuery isNoUseQuery ...");
            throw new KDBizException(ResManager.loadKDString("本次查询结果已过期，请重新查询。",
                "SalaryDetailQueryRpt_4", "swc-hsas-report", new Object[0]));
        }
        // The batch index is 0-based while batch numbers start at 1, so batch 1 is read from cache
        // suffix 0, matching the key minus one used in cacheBatchIds.
        int currentBatchIndex = reportQueryParam.byBatchInfo().getCurrentBatchIndex();
        String cacheId = SalaryRptService
            .getBatchIdCaCheKeyPre(queryInfo.getPageId(), queryInfo.getClickSearchFlag())
            + currentBatchIndex;
        if (reportQueryParam.getCustomParam().containsKey("export_wait_time_out")) {
            LOGGER.info("[rpt]SalaryDetailQueryRpt doQuery export_wait_time_out cacheId:{}...",
                cacheId);
            throw new KDBizException(ResManager.loadKDString("查询数据量太大，等待查询结果超时，请稍后再试。",
                "SalaryDetailQueryRpt_3", "swc-hsas-report", new Object[0]));
        }
        // An empty or unreadable cache entry is reported as still loading rather than as an empty
        // page, except for the empty last batch of a fully loaded query.
        List<Long> idList = getCurrentBatchInfo(cacheId);
        if (idList == null && queryInfo.isLoadAll() && currentBatchIndex == totalBatch - 1) {
            idList = Lists.newArrayListWithCapacity(0);
        } else if (idList == null || idList.isEmpty()) {
            LOGGER.info(
                "[rpt]SalaryDetailQueryRpt doQuery cacheId:{}, idList is null or empty, return null.",
                cacheId);
            throw new KDBizException(ResManager.loadKDString("获取第{0}批数据失败，后台仍在查询，请稍后再试。",
                "SalaryDetailQueryRpt_0", "swc-hsas-report", new Object[] {currentBatchIndex}));
        }
        LOGGER.info("[rpt]SalaryDetailQueryRpt doQuery cacheId:{}, idList size {}", cacheId,
            idList.size());
        timeLog.logStart("[rpt]SalaryDetailQueryRpt doQuery queryDetail");
        // Sort fields are appended to the main select list, changing the list held by queryInfo,
        // so that the later orderBy can find them in the detail set.
        List<String> mainSelectFieldList = queryInfo.getMainSelectFields();
        Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
        if (orderByFieldMap != null) {
            for (String orderFiled : orderByFieldMap.keySet()) {
                if (!mainSelectFieldList.contains(orderFiled)) {
                    mainSelectFieldList.add(orderFiled);
                }
            }
        }
        DataSet detailDataSet = new CalPersonQueryHelper().buildDetailDataSet(
            queryInfo.getQueryEntityCode(), idList, mainSelectFieldList,
            queryInfo.getItemTypeToIdMap(), queryInfo.getDataTypeMap(),
            queryInfo.getStatisticsTagRelMap());
        timeLog.logEnd("[rpt]SalaryDetailQueryRpt doQuery queryDetail");
        // rowtype 1 marks detail rows; subtotal rows use 2 and the total row 3, and mode "2" sorts
        // on this column.
        detailDataSet = detailDataSet.addField("1", "rowtype");
        String[] orderBy = getOrderBy(queryInfo);
        if (orderBy != null) {
            detailDataSet = detailDataSet.orderBy(orderBy);
        }
        // Numbering happens before subtotals are added, so only detail rows get a seq value.
        detailDataSet = addSeq(queryInfo, detailDataSet, idList.size());
        // The subtotal builder receives a copy because modes "0" and "2" close their input; the
        // original stays open for the totals and is closed in addTotalDataSet.
        DataSet resultSet = addSubTotalDataSet(queryInfo, detailDataSet.copy(), orderBy);
        return addTotalDataSet(resultSet, detailDataSet, queryInfo, currentBatchIndex);
    }

    private int countTotalBatch(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo,
        Map<Integer, List<Long>> batchIdMap, int batchSize, String selectFields, boolean isLoadAll,
        int pageNum) {
        int totalBatch;
        // Mode "1" splits ids purely by count; every other mode keeps each employee's records
        // inside one batch.
        if (queryInfo.getSumTypeSign().equals("1")) {
            totalBatch = collectionBatchBy(idCollection, queryInfo, batchIdMap, batchSize);
        } else {
            totalBatch = collectionPersonBatchBy(idCollection, queryInfo, batchIdMap, batchSize,
                isLoadAll, selectFields, pageNum);
        }
        return totalBatch;
    }

    private DataSet addSeq(SalaryRptQueryInfo queryInfo, DataSet detailDataSet, int size) {
        // lastSeq persists in queryInfo, so numbering continues from the previous call. For
        // example, batch sizes 3 then 2 give seq 1 to 3, then 4 to 5.
        Integer lastSeq = queryInfo.getCustomPara("lastSeq", Integer.class);
        if (lastSeq == null) {
            lastSeq = 0;
        }
        queryInfo.addCustomPara("lastSeq", size + lastSeq);
        // A running balance over a constant 1 yields 1..n within the batch; adding lastSeq offsets
        // it, and the result is cast to string for the seq column.
        detailDataSet = detailDataSet.addField("1", "seqnumber").addBalanceField("seqnumber",
            "balance");
        detailDataSet = detailDataSet.addField("balance + " + lastSeq, "balance");
        detailDataSet = detailDataSet.addField("cast(balance as string)", "seq");
        return detailDataSet.removeFields("seqnumber").removeFields("balance");
    }

    /**
     * 按sql自动分页
     *
     * @param idCollection
     * @param batchIdMap
     * @param batchSize
     * @return
     */
    private int collectionBatchBy(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo,
        Map<Integer, List<Long>> batchIdMap, int batchSize) {
        // Continues from the batch count already in queryInfo and opens a new batch at index 0, so
        // each page starts its own batch. For example, with batchSize 2, five ids and a prior
        // total of 0 this produces 1:[a,b], 2:[c,d], 3:[e] and returns 3.
        List<Long> batchIds = Lists.newArrayListWithExpectedSize(batchSize);
        int totalBatch = queryInfo.getTotalBatch();
        for (int i = 0; i < idCollection.size(); i++) {
            if (i == 0 || batchIds.size() == batchSize) {
                totalBatch += 1;
                batchIds = Lists.newArrayListWithExpectedSize(batchSize);
                batchIdMap.put(totalBatch, batchIds);
            }
            batchIds.add(idCollection.get(i).getLong("id"));
        }
        return totalBatch;
    }

    /**
     * 自行分页
     *
     * @param idCollection
     * @param batchIdMap
     * @param batchSize
     * @param isLoadAll
     * @return
     */
    private int collectionPersonBatchBy(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo,
        Map<Integer, List<Long>> batchIdMap, int batchSize, boolean isLoadAll, String selectFields,
        int pageNum) {
        // Carries the last employee across pages so a person continuing on the next page stays in
        // the current batch.
        String lastEmpNumber = queryInfo.getCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, String.class);
        lastEmpNumber = lastEmpNumber == null ? "" : lastEmpNumber;
        int totalBatch = queryInfo.getTotalBatch();
        // Reuses the list of the current last batch, so a new page keeps filling it until a person
        // boundary allows a new batch.
        List<Long> batchIds = batchIdMap.computeIfAbsent(totalBatch,
            ky -> Lists.newArrayListWithExpectedSize(batchSize));
        // 最后一个人员的记录id
        Set<Long> lastEmpNumberIds = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < idCollection.size(); i++) {
            DynamicObject dyn = idCollection.get(i);
            String currEmpNumber = dyn.getString("empnumber");
            boolean firstRcdOfFirstBatch = pageNum == 0 && i == 0;

            // A new batch starts only when the employee changes and the current batch already has
            // batchSize ids, or at the very first record. For example, with batchSize 2, records
            // A,A,A,B give [A,A,A] and [B].
            if (firstRcdOfFirstBatch || !lastEmpNumber.equals(currEmpNumber)) {
                // 记录人员
                lastEmpNumberIds = Sets.newHashSetWithExpectedSize(16);

                // 超过一批的上限, 则另起一批
                if (firstRcdOfFirstBatch || batchIds.size() >= batchSize) {
                    totalBatch += 1;
                    batchIds = batchIdMap.computeIfAbsent(totalBatch,
                        ky -> Lists.newArrayListWithExpectedSize(batchSize));
                }
            }
            Long id = dyn.getLong("id");
            batchIds.add(id);
            lastEmpNumberIds.add(id);
            lastEmpNumber = currEmpNumber;
        }
        // On the partial first pass a full page may have cut the last employee's records off at
        // the page limit. That employee's ids are removed and all their records are fetched again,
        // so the batch holds the whole person.
        if (!isLoadAll && idCollection.size() >= queryInfo.getQueryByBatchSize()
            && !CollectionUtils.isEmpty(batchIds)) {
            // 去掉最后一个人员的记录，再补全该人员的全部记录
            batchIds.removeAll(lastEmpNumberIds);
            addPersonData(queryInfo, batchIds, lastEmpNumber, selectFields);
        }

        // Saved so addEndPersonNumFilter can make the load-all pass resume after this employee.
        queryInfo.addCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, lastEmpNumber);
        return totalBatch;
    }

    private DataSet addSubTotalDataSet(SalaryRptQueryInfo queryInfo, DataSet detailDataSet,
        String[] orderBy) {
        DataSet resultSet = null;
        // Mode "1" returns detail rows only, "0" only subtotal rows, "2" detail rows plus
        // subtotals; any other value yields null.
        switch (queryInfo.getSumTypeSign()) {
            case "1":
                // 合计
                return detailDataSet;
            case "0":
                // 小计
                resultSet = buildSubTotalDataSet(detailDataSet, queryInfo);
                break;
            case "2":
                // The builder closes its input, so it gets a copy and the detail rows stay open
                // for the union.
                DataSet subTotalDataSet = buildSubTotalDataSet(detailDataSet.copy(), queryInfo);
                resultSet = detailDataSet.union(subTotalDataSet);
                break;
            default:
                break;
        }
        if (orderBy != null && resultSet != null) {
            resultSet = resultSet.orderBy(orderBy);
        }
        return resultSet;
    }

    private String[] getOrderBy(SalaryRptQueryInfo queryInfo) {
        // A blank sort string means no ordering is applied anywhere in doQuery.
        String orderByStr = queryInfo.getOrderByStr();
        if (StringUtils.isEmpty(orderByStr)) {
            return null;
        }
        String[] orderBy = orderByStr.split(",");
        // Mode "2" inserts rowtype as the third sort key, so a subtotal row (2) sorts after the
        // detail rows (1) sharing the first two keys. For example, "a,b,c" becomes a,b,rowtype,c;
        // at least two sort fields are expected. The result is kept in queryInfo for later
        // batches.
        if (queryInfo.getSumTypeSign().equals("2")) {
            String[] newOrderBy = queryInfo.getCustomPara("newOrderBy", String[].class);
            if (newOrderBy == null) {
                newOrderBy = new String[orderBy.length + 1];
                for (int i = 0; i < newOrderBy.length; i++) {
                    if (i < 2) {
                        newOrderBy[i] = orderBy[i];
                    } else if (i == 2) {
                        newOrderBy[i] = "rowtype";
                    } else {
                        newOrderBy[i] = orderBy[i - 1];
                    }
                }
                queryInfo.addCustomPara("newOrderBy", newOrderBy);
            }
            return newOrderBy;
        } else {
            return orderBy;
        }
    }

    private List<Long> getCurrentBatchInfo(String cacheId) {
        CachedDataSet idDataSet;
        try {
            // Any cache read failure is logged and turned into null, which doQuery reports as a
            // batch still loading.
            idDataSet = Algo.getCacheDataSet(cacheId);
        } catch (Exception exception) {
            LOGGER.info("SalaryDetailQueryRpt getCurrentBatchInfo getCacheDataSet(cacheId:{}) error : ",
                cacheId, exception);
            return null;
        }
        // Reads every cached row and keeps only its id column, in cached order.
        List<Row> list = idDataSet.getList(0, idDataSet.getRowCount());
        List<Long> idList = Lists.newArrayListWithExpectedSize(idDataSet.getRowCount());
        list.forEach(obj -> idList.add(obj.getLong("id")));
        return idList;
    }

    /**
     * 合计
     *
     * @param resultSet
     * @param detailDataSet
     * @param queryInfo
     * @param currentBatchIndex
     * @return
     */
    private DataSet addTotalDataSet(DataSet resultSet, DataSet detailDataSet,
        SalaryRptQueryInfo queryInfo, int currentBatchIndex) {
        try {
            if (!queryInfo.isShowTotal()) {
                return resultSet;
            }
            // Totals are accumulated on every batch, but the total row is only appended on the
            // last batch index (totalBatch - 1) and only once all rows are loaded.
            Map<String, Object> totalRowInfoMap = cacheTotalRowInfo(detailDataSet, queryInfo);
            if (currentBatchIndex == (queryInfo.getTotalBatch() - 1) && queryInfo.isLoadAll()) {
                DataSet totalDataSet = buildTotalDataSet(detailDataSet, totalRowInfoMap);
                try {
                    resultSet = resultSet.union(totalDataSet);
                } finally {
                    if (totalDataSet != null) {
                        totalDataSet.close();
                    }

                }
            }
        } finally {
            // The uncopied detail set from doQuery is always closed here, including when totals
            // are hidden.
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
        return resultSet;
    }

    /**
     * 构建合计dataset
     *
     * @param dataSet
     * @param totalRowInfoMap
     * @return
     */
    private DataSet buildTotalDataSet(DataSet dataSet, Map<String, Object> totalRowInfoMap) {
        // Builds one select expression per field. seq carries the total label, empnumber the
        // headcount followed by the person label, and rowtype 3. Summed values become literals, so
        // a sum of 1234.50 becomes "1234.50 fieldName"; toPlainString avoids exponent notation in
        // that literal, and every other field is null.
        String totalStr = ResManager.loadKDString("总计", "SalaryDetailQueryRpt_1",
            "swc-hsas-report", new Object[0]);
        String personStr = ResManager.loadKDString("人数", "SalaryDetailQueryRpt_2",
            "swc-hsas-report", new Object[0]);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        String[] totalFieldNames = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            Object itemValue = totalRowInfoMap.get(fieldName);
            if (fieldName.equals("seq")) {
                fieldName = "'" + totalStr + "' " + "seq";
            } else if (fieldName.equals("empnumber")) {
                // 如果汇总字段有工号，则用来输出人数
                fieldName = "'" + totalRowInfoMap.get(CACHEKEY_COUNT) + personStr + "' as "
                    + "empnumber";
            } else if (fieldName.equals("rowtype")) {
                fieldName = "3 rowtype";
            } else if (itemValue != null) {
                if (itemValue instanceof BigDecimal) {
                    itemValue = ((BigDecimal)itemValue).toPlainString();
                }
                fieldName = itemValue + " " + fieldName;
            } else {
                // 其他字段全部置为null
                fieldName = "null " + fieldName;
            }
            totalFieldNames[i] = fieldName;
        }
        // The detail set is grouped with no keys before the literal-only select builds the total
        // row.
        dataSet = dataSet.groupBy().finish();
        return dataSet.select(totalFieldNames);
    }

    private Map<String, Object> cacheTotalRowInfo(DataSet detailDataSet,
        SalaryRptQueryInfo queryInfo) {
        // The map is created once and stored in queryInfo, so later batches add to the same
        // running totals.
        Map<String, Object> totalRowInfoMap = queryInfo.getCustomPara(CACHEKEY_TOTALMAP, Map.class);
        if (CollectionUtils.isEmpty(totalRowInfoMap)) {
            totalRowInfoMap = Maps
                .newLinkedHashMapWithExpectedSize(queryInfo.getSumFieldCodes().size() + 1);
            queryInfo.addCustomPara(CACHEKEY_TOTALMAP, totalRowInfoMap);
        }
        // 数字字段求合
        itemValueCount(detailDataSet.copy(), queryInfo, totalRowInfoMap);
        // 统计人数
        fileNumberCount(detailDataSet.copy(), queryInfo, totalRowInfoMap);
        return totalRowInfoMap;
    }

    // 数字字段求合
    private void itemValueCount(DataSet detailDataSet, SalaryRptQueryInfo queryInfo,
        Map<String, Object> totalRowInfoMap) {
        try {

            Set<String> sumFieldCodes = queryInfo.getSumFieldCodes();
            // Sums each field per currency and adds every currency group into the same running
            // total; the currency entry ends up holding the last group's value.
            GroupbyDataSet groupbyDataSet = detailDataSet.groupBy(
                new String[] {"hsas_calpayrolltask.payrollgroupv.currency"});

            //按字段求和
            if (!CollectionUtils.isEmpty(sumFieldCodes)) {
                sumFieldCodes.forEach(groupbyDataSet::sum);
            }
            DataSet totalDataSet = groupbyDataSet.finish();
            for (Row row : totalDataSet) {
                BigDecimal currentValue;
                for (String sumFieldCode : sumFieldCodes) {
                    Object oldValue = totalRowInfoMap.get(sumFieldCode);
                    if (oldValue == null) {
                        oldValue = new BigDecimal(0);
                    }
                    // Null sums count as zero, so a batch without values leaves the running total
                    // unchanged.
                    currentValue = row.getBigDecimal(sumFieldCode) == null ? new BigDecimal(0)
                        : row.getBigDecimal(sumFieldCode);
                    currentValue = currentValue.add((BigDecimal)oldValue);
                    totalRowInfoMap.put(sumFieldCode, currentValue);
                }
                totalRowInfoMap.put("hsas_calpayrolltask.payrollgroupv.currency",
                    row.get("hsas_calpayrolltask.payrollgroupv.currency"));
            }

        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
    }

    private void fileNumberCount(DataSet detailDataSet, SalaryRptQueryInfo queryInfo,
        Map<String, Object> totalRowInfoMap) {
        try {
            int empNumberCount;
            // In mode "1" an employee can span batches, so distinct employee numbers are kept in a
            // set that persists across batches. Other modes add the page's distinct count to the
            // prior count, relying on person batching to keep each employee in one batch. For
            // example, pages holding A,B and then C give 2 + 1 = 3.
            if (queryInfo.getSumTypeSign().equals("1")) {
                //如果是合计，需要过滤掉重复的人
                Set<String> empNumberSet =
                    queryInfo.getCustomPara("empNumberSet", Set.class);
                if (empNumberSet == null) {
                    empNumberSet = Sets.newHashSetWithExpectedSize(16);
                    queryInfo.addCustomPara("empNumberSet", empNumberSet);
                }
                collectEmpNum(detailDataSet, empNumberSet);
                empNumberCount = empNumberSet.size();
            } else {
                Set<String> currPageEmpNumberSet = Sets.newHashSetWithExpectedSize(16);
                collectEmpNum(detailDataSet, currPageEmpNumberSet);
                Object oldPersonCount = totalRowInfoMap.get(CACHEKEY_COUNT) == null ? 0
                    : totalRowInfoMap.get(CACHEKEY_COUNT);
                empNumberCount = currPageEmpNumberSet.size() + (int)oldPersonCount;
            }
            totalRowInfoMap.put(CACHEKEY_COUNT, empNumberCount);
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
    }

    private void collectEmpNum(DataSet detailDataSet, Set<String> empNumberSet) {
        // Null arguments and blank employee numbers are skipped, so they never count as a person.
        if (detailDataSet == null || empNumberSet == null) {
            return;
        }
        for (Row row : detailDataSet) {
            String empNumber = row.getString("empnumber");
            if (StringUtils.isEmpty(empNumber)) {
                continue;
            }
            empNumberSet.add(empNumber);
        }
    }

    private DataSet buildSubTotalDataSet(DataSet detailDataSet, SalaryRptQueryInfo queryInfo) {
        try {
            Set<String> sumFieldCodes = queryInfo.getSumFieldCodes();
            // The loaded label already includes quotes, so it enters the select expression as a
            // string literal.
            String subTotalStr = ResManager.loadKDString("'小计'",
                "MonthlyDeptSalaryQueryRpt_1", "swc-hsas-report", new Object[0]);
            // One subtotal row per employee number, employee id and currency, holding the sums of
            // the configured fields.
            GroupbyDataSet subTotalGroupBy = detailDataSet.groupBy(
                new String[] {"empnumber", "hsas_employee.id",
                    "hsas_calpayrolltask.payrollgroupv.currency"});
            if (!CollectionUtils.isEmpty(sumFieldCodes)) {
                sumFieldCodes.forEach(subTotalGroupBy::sum);
            }
            subTotalGroupBy.maxP("hsas_calpayrolltask.payrollgroupv.currency", "name",
                "name");
            DataSet subTotalDataSet = subTotalGroupBy.finish();
            // Keeps grouping, summed and name columns, labels seq, sets rowtype 2 and nulls every
            // other column, so the subtotal rows match the detail layout for the union.
            String[] fieldNames = detailDataSet.getRowMeta().getFieldNames();
            String[] subTotalFieldNames = new String[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                String fieldName = fieldNames[i];
                if (fieldName.equals("seq")) {
                    fieldName = subTotalStr + " " + "seq";
                } else if (fieldName.equals("rowtype")) {
                    fieldName = "2 rowtype";
                } else if (!sumFieldCodes.contains(fieldName)
                    && !fieldName.equals("empnumber")
                    && !fieldName.equals("hsas_calpayrolltask.payrollgroupv.currency")
                    && !fieldName.equals("name")
                    && !fieldName.equals("hsas_employee.id")) {
                    fieldName = "null " + fieldName;
                }
                subTotalFieldNames[i] = fieldName;
            }
            return subTotalDataSet.select(subTotalFieldNames);
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
    }

    private void addEndPersonNumFilter(SalaryRptQueryInfo queryInfo,
        List<QFilter> filters) {
        String lastBatchEndEmpNumber =
            queryInfo.getCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, String.class);
        // Only person batching with a remembered employee adds the filter. Its direction follows
        // the empnumber sort (">" for ASC, "<" otherwise), and empnumber must be in the sort map.
        if (!queryInfo.getSumTypeSign().equals("1")
            && !StringUtils.isEmpty(lastBatchEndEmpNumber)) {
            Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
            String employeeSortType = orderByFieldMap.get("empnumber");
            String comparator = employeeSortType.equals("ASC") ? ">" : "<";
            filters.add(new QFilter("empnumber", comparator,
                lastBatchEndEmpNumber));
        }
    }

    private void addPersonData(SalaryRptQueryInfo queryInfo, List<Long> batchIds,
        String lastEmpNumber, String selectFields) {
        // Starts from the original filters and pins one employee number, fetching all of that
        // person's records without a page limit.
        List<QFilter> filters = Lists.newArrayList(queryInfo.getFilters());
        filters.add(new QFilter("empnumber", "=", lastEmpNumber));
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache
            .getDataEntityType(queryInfo.getQueryEntityCode());
        DynamicObjectCollection idCollection =
            HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields,
                filters.toArray(new QFilter[0]), queryInfo.getOrderByStr());
        for (DynamicObject obj : idCollection) {
            batchIds.add(obj.getLong("id"));
        }
    }

    private void cacheBatchIds(SalaryRptQueryInfo queryInfo, Map<Integer, List<Long>> batchIdMap) {
        String pageId = queryInfo.getPageId();
        // The cache keys are built from pageId, so a blank pageId is rejected before anything is
        // cached.
        if (StringUtils.isEmpty(pageId)) {
            throw new KDBizException(
                "SalaryDetailQueryRpt cacheBatchIds : pageId can not null when cache idDataSet.");
        }
        if (CollectionUtils.isEmpty(batchIdMap)) {
            return;
        }
        for (Map.Entry<Integer, List<Long>> batchEntry : batchIdMap.entrySet()) {
            DataSet idDataSet = buildBatchDataSet(batchEntry.getValue());
            try {
                if (idDataSet != null) {
                    CacheHint cacheHint = CacheHint.getDefault();
                    cacheHint.setTimeout(queryInfo.getIdDataSetExpire());
                    // The key minus one gives the 0-based batch index that doQuery appends to the
                    // same prefix; the entry expires after getIdDataSetExpire.
                    cacheHint.setCacheId(
                        SalaryRptService.getBatchIdCaCheKeyPre(queryInfo.getPageId(),
                            queryInfo.getClickSearchFlag()) + (batchEntry.getKey() - 1));
                    idDataSet.cache(cacheHint);
                    logger.info(
                        "[rpt]SalaryDetailQueryRpt cacheBatchIds cacheHint：" + cacheHint.getCacheId());
                }
            } finally {
                if (idDataSet != null) {
                    // The local DataSet is closed after cache() has been called on it.
                    idDataSet.close();
                }
            }
        }
    }

    private String getSelectFields(SalaryRptQueryInfo queryInfo) {
        // Computed once per query and stored in queryInfo. It is id, empnumber and employee id
        // plus every sort key; the HashSet makes the column order arbitrary and drops duplicates.
        String batchBySelectFields = queryInfo.getCustomPara("batchBySelectFields", String.class);
        if (batchBySelectFields == null) {
            Set<String> selectFields = Sets.newHashSet("id", "empnumber",
                "hsas_employee.id");
            Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
            if (orderByFieldMap != null) {
                orderByFieldMap.entrySet().forEach(obj -> selectFields.add(obj.getKey()));
            }
            batchBySelectFields = String.join(",", selectFields);
            queryInfo.addCustomPara("batchBySelectFields", batchBySelectFields);
        }
        return batchBySelectFields;
    }

    @Override
    protected SalaryRptParamHandler getRptQueryParamHandler() {
        return new SalaryDetailRptParamHandler();
    }
}
