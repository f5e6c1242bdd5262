/*
 * Runs a paged report as a quick first query followed by a background load of the rest.
 * queryBatchBy either replays an earlier run of the same search from the page cache, or runs the
 * subclass query synchronously and, when not everything was loaded, starts a one-off background
 * task for the remainder. Page requests through query poll the cached info once per second until
 * the requested batch may be read, then delegate to doQuery. Cache entries are keyed by page id
 * and click-search flag, and a background run writes its state only while its flag is still the
 * page's latest.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬福利统一报表页面处理基类
 */
public abstract class SalaryRptPageAbstractPlugin extends SalaryRptBaseAbstractPlugin {
	
	protected static final Log logger = LogFactory.getLog(SalaryRptPageAbstractPlugin.class);
	
	public SalaryRptPageAbstractPlugin() {
		super();
	}
	
	/**
	 * 页面查询时<br>
	 */
	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
		// 每次查询条数，可通过系统参数配置
		String systemParamKey = "SALARYDETAIL_RPT_MAXROWCOUNTCACHED";
		CustomParam customParam = new CustomParam();
		customParam.getSearchKeySet().add(systemParamKey);
		Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		// A missing parameter falls back to "-1", and any value not above zero leaves the batch
		// settings unchanged. A non-numeric value makes parseInt throw.
		String maxRowCountCachedStr = MapUtils.getString(systemParam, systemParamKey, "-1");
		Integer maxRowCountCached = Integer.parseInt(maxRowCountCachedStr);
		if (maxRowCountCached > 0) {
			queryParam.byBatchInfo().setMaxRowCountCached(maxRowCountCached);
		}
		beforeDoQueryBatchBy(queryInfo);
		
		// 判断是否需要重新查询
		if (!isReQuery(queryInfo)) {
			// Replaying an earlier run returns one placeholder row per batch, for example three
			// rows when totalBatch is 3.
			return buildBatchDataSet(rebuildBatchIds(queryInfo.getTotalBatch()));
		}
		
		timeLog.logStart("SalaryRptPageAbstractPlugin doQueryBatchBy first");
		// The false flag marks the synchronous first run, and the same queryInfo object is then
		// handed to the background task.
		DataSet dataSet = doQueryBatchBy(queryParam, queryInfo, false);
		timeLog.logEnd("SalaryRptPageAbstractPlugin doQueryBatchBy first");
		// The background load starts only when the first run did not already load everything.
		if (!queryInfo.isLoadAll()) {
			asynQueryBatchBy(queryParam, queryInfo);
		}
		
		return dataSet;
	}
	
	/**
	 * Hook run before the cache check; empty by default.
	 */
	protected void beforeDoQueryBatchBy(SalaryRptQueryInfo queryInfo) {
	
	}
	
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o, SalaryRptQueryInfo queryInfo) {
		// Counts one-second waits. With a wait time of 5, the check passes for counts 0 to 5, so
		// six sleeps happen before the seventh check throws.
		int count = 0;
		while (queryInfo.isNeedWaitQueryBatchBy(reportQueryParam)) {
			try {
				// 最多等待getPageWaitTime次，每次1S
				if (count > queryInfo.getPageWaitTime()) {
					logger.info("[rpt]wait queryBatchBy {} timed out index:{}...", queryInfo.getPageWaitTime()
							, reportQueryParam.byBatchInfo().getCurrentBatchIndex());
					throw new KDBizException(ResManager.loadKDString("获取第{0}批数据失败，后台仍在查询，请稍后再试。", "SalaryDetailQueryRpt_0", "swc-hsas-report", reportQueryParam.byBatchInfo().getCurrentBatchIndex()));
				}
				// Each pass reloads the info from the cache, which picks up load-all state from
				// the background task, and updates the shared field so later calls see the same
				// info. An interrupt is only logged, and the loop goes on without counting.
				Thread.sleep(1000);
				queryInfo = this.getCacheQueryInfo(queryInfo.getPageId());
				super.queryInfo = queryInfo;
				count++;
			} catch (InterruptedException e) {
				logger.info("[rpt]SalaryRptPageAbstractPlugin query error :", e);
			}
		}
		return doQuery(reportQueryParam, o, queryInfo);
	}
	
	/**
	 * 启动一个线程异步查询数据
	 */
	protected void asynQueryBatchBy(final ReportQueryParam queryParam, final SalaryRptQueryInfo queryInfo) {
		// The task runs once on a thread pool. It runs the remaining query with the async flag set
		// and then records load-all and total batch for this search.
		ThreadPools.executeOnce("kd.swc.hsas.report.web.SalaryRptPageAbstractPlugin.asynQueryBatchBy", () -> {
			DataSet dataSetAll = null;
			try {
				timeLog.logStart("SalaryRptPageAbstractPlugin asynQueryBatchBy");
				// 查询数据
				timeLog.logStart("SalaryRptPageAbstractPlugin asynQueryBatchBy doQueryBatchBy");
				dataSetAll = doQueryBatchBy(queryParam, queryInfo, true);
				timeLog.logEnd("SalaryRptPageAbstractPlugin asynQueryBatchBy doQueryBatchBy");
				
				cacheIsLoadAll(queryInfo);
				// 判断最后一次查询是否是无用查询，是就做下清理动作
				if (isNoUseQuery(queryInfo)) {
					logger.info("SalaryRptPageAbstractPlugin asynQueryBatchBy isNoUseQuery = true , to clearCache ...");
					SalaryRptService.clearCache(queryInfo.getPageId(), queryInfo.getClickSearchFlag());
				}
				timeLog.logEnd("SalaryRptPageAbstractPlugin asynQueryBatchBy");
			} finally {
				// dataSetAll is only closed when it is not null.
				if (dataSetAll != null) {
					dataSetAll.close();
				}
			}
		});
	}
	
	protected boolean isReQuery(SalaryRptQueryInfo queryInfo) {
		// 已经查询过一次后就不需要再查询了，赋予所需的返回值
		String pageId = queryInfo.getPageId();
		SWCPageCache pageCache = new SWCPageCache(pageId);
		String clickSearchFlag = queryInfo.getClickSearchFlag();
		// The load-all entry for this flag exists only after an earlier run of the same search,
		// and its presence alone decides that no new query is needed.
		Integer totalBatch = pageCache.get(SalaryRptService.getTotalBatchCacheKey(clickSearchFlag), Integer.class);
		Boolean isLoadAll = pageCache.get(SalaryRptService.getLoadAllCacheKey(clickSearchFlag), boolean.class);
		if (isLoadAll != null) {
			if (totalBatch != null && totalBatch > 0) {
				try {
					// Reading the first batch's cached data set confirms the results still exist;
					// if that read throws, the user is told the results expired.
					Algo.getCacheDataSet(SalaryRptService.getBatchIdCaCheKeyPre(queryInfo.getPageId(), queryInfo.getClickSearchFlag()) + 0);
				} catch (Exception exception) {
					throw new KDBizException(ResManager.loadKDString("查询结果已过期，请重新查询或刷新数据。", "SalaryRptPageAbstractPlugin_0", "swc-hsas-report"));
				}
				queryInfo.setTotalBatch(totalBatch);
			}
			queryInfo.setLoadAll(isLoadAll);
			logger.info("[rpt]SalaryRptPageAbstractPlugin isReQuery clickSearchFlag:{} totalBatch:{}...", clickSearchFlag, totalBatch);
			return false;
		}
		return true;
	}
	
	protected void cacheIsLoadAll(SalaryRptQueryInfo queryInfo) {
		String pageId = queryInfo.getPageId();
		SWCPageCache pageCache = new SWCPageCache(pageId);
		String clickSearchFlag = queryInfo.getClickSearchFlag();
		String newClickFlag = pageCache.get("last_click_search_flag", String.class);
		// Only the search that is still the page's latest may write, so a slow older run cannot
		// overwrite a newer search's state.
		if (!StringUtils.equals(newClickFlag, clickSearchFlag)) {
			return;
		}

		pageCache.put(SalaryRptService.getLoadAllCacheKey(clickSearchFlag), queryInfo.isLoadAll());
		pageCache.put(SalaryRptService.getTotalBatchCacheKey(clickSearchFlag), queryInfo.getTotalBatch());
		pageCache.saveChanges();
	}

	@Override
	protected String getLoadAllCacheKey(SalaryRptQueryInfo queryInfo) {
		// Keying by click flag makes the base getCacheQueryInfo read the same entries that
		// cacheIsLoadAll writes.
		return SalaryRptService.getLoadAllCacheKey(queryInfo.getClickSearchFlag());
	}

	@Override
	protected String getTotalBatchCacheKey(SalaryRptQueryInfo queryInfo) {
		return SalaryRptService.getTotalBatchCacheKey(queryInfo.getClickSearchFlag());
	}

	/**
	 * 根据明细表查询条件,查询数据
	 *
	 * @param queryParam
	 * @param queryInfo
	 * @param isAsync
	 * @return
	 */
	protected abstract DataSet doQueryBatchBy(final ReportQueryParam queryParam, final SalaryRptQueryInfo queryInfo, boolean isAsync);
	
	/**
	 * 获取报表所需数据
	 *
	 * @param reportQueryParam
	 * @param o
	 * @param queryInfo
	 * @return
	 */
	protected abstract DataSet doQuery(ReportQueryParam reportQueryParam, Object o, SalaryRptQueryInfo queryInfo);

	protected List<Long> rebuildBatchIds(int totalBatch) {
		// The ids are all 0; only their count, one per batch, carries information.
		List<Long> queryByIds = Lists.newArrayListWithCapacity(totalBatch);
		for (int i = 0; i < totalBatch; i++) {
			queryByIds.add(0L);
		}
		return queryByIds;
	}

	protected DataSet buildBatchDataSet(List<Long> ids) {
		// An empty or null list yields no data set, for example when totalBatch is 0.
		if (CollectionUtils.isEmpty(ids)) {
			return null;
		}

		logger.info("SalaryDetailQueryRpt buildBatchDataSet ids：" + ids.size());
		// One long column named "id", built on an Algo instance named after the runtime class.
		RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType)});
		DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName())
				.createDataSetBuilder(rowMeta);
		for (Object id : ids) {
			dataSetBuilder.append(new Object[]{id});
		}

		return dataSetBuilder.build();
	}
	
	/**
	 * 判断本次查询是否已被页面上更新的查询取代
	 *
	 * @param queryInfo
	 * @return
	 */
	protected boolean isNoUseQuery(SalaryRptQueryInfo queryInfo) {
		SWCPageCache pageCache = new SWCPageCache(queryInfo.getPageId());
		String oldClickSearchFlag = queryInfo.getClickSearchFlag();
		String newClickSearchFlag = pageCache.get("last_click_search_flag", String.class);
		// An empty flag counts as superseded, as does any flag that differs from the page's
		// latest, including when no latest flag is cached.
		if (StringUtils.isEmpty(oldClickSearchFlag) || !StringUtils.equals(oldClickSearchFlag, newClickSearchFlag)) {
			logger.info("[rpt]SalaryRptPageAbstractPlugin isNoUseQuery oldClickSearchFlag{} - newClickSearchFlag{}...", oldClickSearchFlag, newClickSearchFlag);
			return true;
		}
		return false;
	}
}
