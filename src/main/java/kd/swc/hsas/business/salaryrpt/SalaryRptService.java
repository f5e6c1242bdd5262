/*
 * Shared services of the salary reports: the cache keys of one search (each built from the click-search flag, so a
 * newer search never reads an older one's state), the scheme's advance settings, and the clean-up of a search whose
 * results are no longer wanted.
 */
package kd.swc.hsas.business.salaryrpt;

import kd.bos.algo.Algo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.salaryrpt.entity.SchemeAdvanceInfo;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class SalaryRptService {

    /**
     * 是否全部加载的缓存key
     */
    public static String getLoadAllCacheKey(String clickSearchFlag) {
        return "report_isLoadAll_" + clickSearchFlag;
    }

    /**
     * 总批次数的缓存key
     */
    public static String getTotalBatchCacheKey(String clickSearchFlag) {
        return "report_totalBatch_" + clickSearchFlag;
    }

    /**
     * 每批id数据集的缓存key前缀，后接从0开始的批次号
     */
    public static String getBatchIdCaCheKeyPre(String pageId, String clickSearchFlag) {
        return "salaryrpt_batchids_" + pageId + "_" + clickSearchFlag + "_";
    }

    /**
     * 获取方案的高级设置，方案未设置时返回null
     *
     * @param reportScheme 显示方案
     * @return 高级设置
     */
    public static SchemeAdvanceInfo getSchemeAdvanceInfo(DynamicObject reportScheme) {
        DynamicObject advanceSetting = reportScheme.getDynamicObject("advancesetting");
        if (advanceSetting == null) {
            return null;
        }
        SchemeAdvanceInfo schemeAdvanceInfo = new SchemeAdvanceInfo();
        schemeAdvanceInfo.setDiffValShow(advanceSetting.getBoolean("diffvalshow"));
        schemeAdvanceInfo.setDiffValShowName(advanceSetting.getString("diffvalshowname"));
        schemeAdvanceInfo.setDiffRateShow(advanceSetting.getBoolean("diffrateshow"));
        schemeAdvanceInfo.setDiffRateShowName(advanceSetting.getString("diffrateshowname"));
        schemeAdvanceInfo.setDiffValShowDiv(advanceSetting.getBoolean("diffvalshowdiv"));
        schemeAdvanceInfo.setChngRecShowDiv(advanceSetting.getBoolean("chngrecshowdiv"));
        return schemeAdvanceInfo;
    }

    /**
     * 清理一次查询的缓存：各批次的id数据集以及页面缓存中该查询的状态
     *
     * @param pageId          页面id
     * @param clickSearchFlag 点击搜索标识
     */
    public static void clearCache(String pageId, String clickSearchFlag) {
        String batchIdCacheKeyPre = getBatchIdCaCheKeyPre(pageId, clickSearchFlag);
        // 批次从0起连续缓存，取不到即已清理完
        for (int batchIndex = 0; ; batchIndex++) {
            try {
                Algo.getCacheDataSet(batchIdCacheKeyPre + batchIndex).close();
            } catch (Exception exception) {
                break;
            }
        }
        SWCPageCache pageCache = new SWCPageCache(pageId);
        pageCache.remove(getLoadAllCacheKey(clickSearchFlag));
        pageCache.remove(getTotalBatchCacheKey(clickSearchFlag));
        pageCache.saveChanges();
    }
}
