package kd.swc.hsas.report.api;

import kd.bos.entity.report.ReportQueryParam;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;

/**
 * 工资薪金报表查询参数处理器接口提供给使用方自定义参数
 */
@SdkDeprecated
public interface SalaryRptParamHandler {
    /**
     * 处理报表查询参数
     *
     * @param reportQueryParam 查询入参
     * @return 返回报表处理器所需的查询参数
     */
    SalaryRptQueryInfo handleRptQueryParam(ReportQueryParam reportQueryParam);
}
