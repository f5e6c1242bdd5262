/*
 * Adjusts the shared salary report query setup for the difference report, which compares a current
 * period with a previous period. Each item column is split into current, previous and difference
 * columns. The scheme's advance settings decide whether the difference column shows and whether a
 * growth-rate column follows it. loadAdvancedSetting stores those settings on the query info under
 * KEY_SCHEMEADVANCEINFO and decorateColumnInfo reads them back, so the settings apply only when
 * the first runs before the second. No time filter is added, and extension plugins may add query
 * filters.
 */
package kd.swc.hsas.report.impl;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDiffRptQueryExtPlugin;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.business.salaryrpt.entity.SchemeAdvanceInfo;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.web.SalaryDiffRptQueryExtPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryDiffRptParamHandler extends SalaryRptParamCommonHandler {
    private static final Log LOGGER = LogFactory.getLog(SalaryDiffRptParamHandler.class);

    /**
     * Key under which loadAdvancedSetting stores the scheme advance settings and
     * decorateColumnInfo reads them.
     */
    public static final String KEY_SCHEMEADVANCEINFO = "schemeAdvanceInfo";

    @Override
    protected SalaryRptQueryInfo initSalaryReportQueryInfo(ReportQueryParam queryParam) {
        SalaryRptQueryInfo queryInfo = super.initSalaryReportQueryInfo(queryParam);
        // Records the scheme entity code as a custom parameter on the query info, after the base
        // class has built it.
        queryInfo.addCustomPara("schemeEntity", "hsas_sadiffrptdipschm");
        return queryInfo;
    }

    @Override
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
        // The event wraps the query parameter and the filter list, and the plugin call returns
        // null because only its effect on the event matters.
        SalaryRptQueryParamEvent paramEvent = new SalaryRptQueryParamEvent(queryParam, filters);
        ISalaryDiffRptQueryExtPlugin rptQueryExtPlugin = new SalaryDiffRptQueryExtPlugin();

        HRPluginProxy<ISalaryDiffRptQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                rptQueryExtPlugin, ISalaryDiffRptQueryExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDiffRptQueryExtPlugin#addExtFilter", null);
        hrPluginProxy.callReplaceIfPresent(
                proxy -> {
                    proxy.addExtFilter(paramEvent);
                    return null;
                });
    }

    @Override
    protected void buildTimeFilter(List<QFilter> filterList, FilterInfo filterInfo) {
        // 不添加时间过滤条件
    }

    /**
     * 调用父类方法处理列信息，对于薪资项目，将其拆成本期、往期和差值三列。
     *
     * @param schemeEntry 单据体每一行的信息
     */
    @Override
    protected void afterCreateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo, DynamicObject schemeEntry) {
        // The base class finishes the column first, so the caption, field code and item flags
        // checked below are already set.
        super.afterCreateColumnInfo(columnInfos, columnInfo, schemeEntry);

        // 对比类型是根据结果对比，没有实际的对应值，因此不查询
        if ("changeflag".equals(columnInfo.getFieldCode())) {
            // 没有对应的值
            columnInfo.setQuery(false);

            // 设置提示
            columnInfo.setTip(ResManager.loadKDString(
                    "根据本期查询到的汇总结果，与往期查询到的汇总结果进行对比，如果某一个维度值，本期有，往期没有，则本期变动标识为“新增”；如果本期没有，往期有，则本期变动标识为“减少”。", "SalaryDiffRptParamHandler_1",
                    "swc-hsas-report"));
        }

        // 判断是否是薪资项目列
        if(columnInfo.isGroupBy() || !columnInfo.isItem()){
            // Group-by and non-item columns keep the single column from the base class; only item
            // columns are split.
            return;
        }

        // A non-empty caption gets a trailing space before it becomes the parent header. An empty
        // caption falls back to the item id as text, so an id of 0 is logged and gives the header
        // "0".
        String fieldCode = columnInfo.getFieldCode();
        String headerName = columnInfo.getCaption();
        if (StringUtil.isEmptyString(headerName)) {
            // 没有名字，将薪资项目ID作为表头名称
            long itemId = columnInfo.getItemId();
            if(itemId == 0L) {
                LOGGER.info("[difrpt]SalaryDiffRptParamHandler afterCreateColumnInfo itemId is null...  fieldCode:{}", fieldCode);
            }
            headerName = String.valueOf(itemId);
        } else {
            headerName += " ";
        }

        // The item name becomes the last parent header. The split columns take this column's
        // parent headers, so all of them sit under the item name.
        List<String> headers = columnInfo.getParentHeaders();
        if (headers == null) {
            headers = Lists.newArrayListWithExpectedSize(1);
            columnInfo.setParentHeaders(headers);
        }

        headers.add(headerName);

        // 后缀类型，一个是本期(_tar), 一个是往期(_src)
        String[] suffixes = {"_tar", "_src"};
        String[] captions = {
                ResManager.loadKDString("本期", "SalaryDiffRptParamHandler_tar", "swc-hsas-report"),
                ResManager.loadKDString("往期", "SalaryDiffRptParamHandler_src", "swc-hsas-report")
        };
        // createColumnInfo takes its field code from fieldalias. For field code "x" this makes
        // "x_tar" captioned as the current period and "x_src" captioned as the previous period,
        // and neither is queried.
        for (int i = 0; i < suffixes.length; i++) {
            // 将字段别名设置为字段编码 + 后缀，这样创建列信息的fieldCode将会为该值
            schemeEntry.set("fieldalias", fieldCode + suffixes[i]);
            SalaryRptColumnInfo column = super.createColumnInfo(schemeEntry);
            column.setQuery(false);
            column.setCaption(captions[i]);
            column.setParentHeaders(columnInfo.getParentHeaders());
            columnInfos.add(column);
        }

        // 恢复
        schemeEntry.set("fieldalias", fieldCode);

        // 原列作为差值列
        columnInfo.setCaption(ResManager.loadKDString("差值", "SalaryDiffRptParamHandler_diff", "swc-hsas-report"));
    }

    @Override
    protected void decorateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo,
            DynamicObject schemeEntry, SalaryRptQueryInfo salRptQueryInfo) {
        // Runs after the base decoration. Only item columns, which now carry the difference
        // caption, are changed below.
        super.decorateColumnInfo(columnInfos, columnInfo, schemeEntry, salRptQueryInfo);

        // 非薪资项目不需要特殊处理
        if(columnInfo.isGroupBy() || !columnInfo.isItem()){
            return;
        }
        // 判断是否需要按照高级设置显示列
        SchemeAdvanceInfo schemeAdvanceInfo = salRptQueryInfo.getCustomPara(KEY_SCHEMEADVANCEINFO, SchemeAdvanceInfo.class);
        // Null only when nothing was stored under the key. The difference column then keeps its
        // default caption and visibility, and no growth-rate column is added.
        if (schemeAdvanceInfo == null) {
            return;
        }
        // When shown, a configured name replaces the default difference caption and an empty name
        // keeps it; when not shown, the column is hidden, not removed.
        if(schemeAdvanceInfo.isDiffValShow()) {
            // 设置列名称
            String diffValShowName = schemeAdvanceInfo.getDiffValShowName();
            if (!SWCStringUtils.isEmpty(diffValShowName)) {
                // 设置列名
                columnInfo.setCaption(diffValShowName);
            }
            columnInfo.setHide(false);
        }else {
            // 隐藏这一列
            columnInfo.setHide(true);
        }

        // The growth-rate column gets the field code plus "_diffRate", takes its alignment and
        // parent headers from the difference column, and falls back to a default caption. It is
        // marked as non-item, so the item checks in this class skip it.
        if(schemeAdvanceInfo.isDiffRateShow()) {
            String diffRateShowName = schemeAdvanceInfo.getDiffRateShowName();
            if(SWCStringUtils.isEmpty(diffRateShowName)) {
                diffRateShowName = ResManager.loadKDString("增长率", "SalaryDiffRptParamHandler_diffRate", "swc-hsas-report");
            }
            SalaryRptColumnInfo diffRate = new SalaryRptColumnInfo(columnInfo.getFieldCode() + "_diffRate", diffRateShowName,
                    60, "text", false, false);
            diffRate.setItem(false);
            diffRate.setAlignment(columnInfo.getAlignment());
            diffRate.setParentHeaders(columnInfo.getParentHeaders());
            columnInfos.add(diffRate);
        }
    }

    @Override
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        // The base columns are added to the same list, and the sequence column is then inserted at
        // index 0 and frozen so it stays first.
        super.addCustomColumnInfos(columnInfos);

        String seqCaption = ResManager.loadKDString("序号", "SalaryDiffRptParamHandler_5", "swc-hsas-report");
        SalaryRptColumnInfo seqCol = new SalaryRptColumnInfo("seq", seqCaption, 60, "text", false, false);
        seqCol.setFreeze(true);
        columnInfos.add(0, seqCol);


        // The change-flag code column is always appended last.
        SalaryRptColumnInfo changeFlagCodeCol = new SalaryRptColumnInfo("changeFlagCode", "changeFlagCode", 60, "text", false, true);
        columnInfos.add(changeFlagCodeCol);
        return columnInfos;
    }

    @Override
    protected void loadAdvancedSetting(SalaryRptQueryInfo salRptQueryInfo, DynamicObject reportScheme) {
        super.loadAdvancedSetting(salRptQueryInfo, reportScheme);

        // A missing setting is replaced by a default SchemeAdvanceInfo, so once this method has
        // run, decorateColumnInfo always finds a non-null value under the key.
        SchemeAdvanceInfo schemeAdvanceInfo = SalaryRptService.getSchemeAdvanceInfo(reportScheme);
        if (schemeAdvanceInfo == null) {
            LOGGER.info("[diffrpt]SalaryDiffRptParamHandler loadAdvancedSetting schemeAdvanceInfo is null.");
            // 填充一个默认值
            schemeAdvanceInfo = new SchemeAdvanceInfo();
        }

        salRptQueryInfo.addCustomPara(KEY_SCHEMEADVANCEINFO, schemeAdvanceInfo);
    }
}
