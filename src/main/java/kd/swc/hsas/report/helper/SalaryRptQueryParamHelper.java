/*
 * Turns the values a user picked in a salary report's filter panel (FilterInfo) into QFilter
 * conditions for the report query: period or date ranges, currency, permitted organizations, labor
 * relation types, calculation and hold statuses, generic base-data ids, and employee number or
 * name. Each builder reads its filter item through getIdListFromFilterInfo or
 * getStrListFromFilterInfo, which return a set that may be empty but is never null. Builders for
 * optional criteria return null when nothing was picked, so callers must skip null results when
 * combining them, while the two status builders fall back to default sets and always return a
 * condition. The organization builder also consults the permission service, so its condition stays
 * within the orgs the user may see.
 */
package kd.swc.hsas.report.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.report.common.SalaryRptUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SalaryRptQueryParamHelper {
    /**
     * 构建时间过滤
     *
     * @param filterInfo 过滤信息
     * @return QFilter 过滤条件
     */
    public static QFilter buildTimeFilter(FilterInfo filterInfo) {
        // The value must be non-null, since a Java switch on a null String throws
        // NullPointerException; a value other than A, B or C leaves the filter null.
        String periodType = filterInfo.getString("period");
        QFilter filter = null;
        switch (periodType) {
            case "A":
                // Keeps tasks whose date span overlaps the chosen range: task start on or before
                // the range end and task end on or after the range start.
                filter = new QFilter("hsas_calpayrolltask.STARTDATE",
                        "<=", filterInfo.getDate("belongenddate"));
                filter.and("hsas_calpayrolltask.ENDDATE", ">=",
                        filterInfo.getDate("belongstartdate"));
                break;
            case "B":
                // Half-open range on belongperiod, from getMonthFirstDay of startperiod with
                // offset 0 up to, but excluding, getMonthFirstDay of endperiod with offset 1.
                filter = new QFilter("belongperiod", ">=",
                        SalaryRptUtils.getMonthFirstDay(filterInfo.getDate("startperiod"), 0));
                filter.and("belongperiod", "<",
                        SalaryRptUtils.getMonthFirstDay(filterInfo.getDate("endperiod"), 1));
                break;
            case "C":
                // An empty selection yields an "in" condition over an empty set rather than null.
                Set<Long> periodIdList = getIdListFromFilterInfo(filterInfo, "calperiod");
                filter = new QFilter("calperiod", "in", periodIdList);
                break;
            default:
                break;
        }
        return filter;
    }

    /**
     * 构建时间过滤-期间
     * 过滤期间是按月进行
     * 如：1月-3月的过滤，过滤条件是大于等于1月且小于4月的数据
     *
     * @param filterInfo 过滤信息
     * @return QFilter 过滤条件
     */
    public static QFilter buildPeriodFilter(FilterInfo filterInfo) {
        QFilter filter = new QFilter("belongperiod", ">=", filterInfo.getDate("startperiod"));
        Date endDate = filterInfo.getDate("endperiod");
        // Moving endperiod forward one month turns the inclusive last month into the exclusive
        // upper bound used on the next line.
        endDate = SWCDateTimeUtils.addMonth(endDate, 1);
        filter.and("belongperiod", "<", endDate);
        return filter;
    }

    /**
     * 构建币别过滤条件
     *
     * @param filterInfo 过滤信息
     * @return QFilter 过滤条件
     */
    public static QFilter buildCurrencyFilter(FilterInfo filterInfo) {
        // Always returns a condition; the currency id is compared by equality, so only one
        // currency can be chosen.
        return new QFilter("hsas_calpayrolltask.payrollgroupv.currency", "=", filterInfo.getLong("calcurrency"));
    }

    /**
     * 构建组织过滤条件(条件中的组织与有权限的组织取交集)
     *
     * @param filterInfo 过滤信息
     * @return QFilter 过滤条件
     */
    public static QFilter buildOrgFilter(FilterInfo filterInfo, String entityCode) {
        Set<Long> orgList = getIdListFromFilterInfo(filterInfo, "org");
        // With no org selected, no org condition is added and the permission service is not
        // consulted.
        if (CollectionUtils.isEmpty(orgList)) {
            return null;
        }
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", entityCode);
        // Without all-org permission, the selection is cut down to permitted orgs; for example,
        // selected {1,2,3} and permitted [2,3,4] give {2,3}, and a selection with no permitted org
        // gives an empty set, which matches no rows.
        if (!permOrgs.hasAllOrgPerm()) {
            // 获取条件中的组织 有权限过滤组织
            List<Long> hasPermOrgList = permOrgs.getHasPermOrgs();
            if (hasPermOrgList != null) {
                Set<Long> hasPermOrgs = new HashSet<>(hasPermOrgList);
                if (CollectionUtils.isEmpty(orgList)) {
                    orgList = hasPermOrgs;
                } else {
                    orgList = orgList.stream().filter(obj -> hasPermOrgs.contains(obj)).collect(Collectors.toSet());
                }
            } else {
                // 权限结果为null则代表根本没有权限的组织
                orgList = new HashSet<>(0);
            }
        } else if (CollectionUtils.isEmpty(orgList)) {
            return null;
        }
        // With all-org permission the user's selection passes through unchanged.
        return new QFilter("hsas_calpayrolltask.org", "in", orgList);
    }

    /**
     * 构建劳动关系类型过滤条件
     *
     * @param filterInfo 过滤信息
     * @return QFilter 过滤条件
     */
    public static QFilter buildLaborRelTypeFilter(FilterInfo filterInfo) {
        Set<Long> laborRelTypeList = getIdListFromFilterInfo(filterInfo, "laborreltype");
        if (CollectionUtils.isEmpty(laborRelTypeList)) {
            return null;
        }
        return new QFilter("hsas_empentrel.laborreltype", "in", laborRelTypeList);
    }

    /**
     * 构建核算状态过滤条件
     *
     * @param filterInfo 过滤信息
     * @return QFilter 过滤条件
     */
    public static QFilter buildCalStatusFilter(FilterInfo filterInfo) {
        Set<String> calStatusList = getStrListFromFilterInfo(filterInfo, "calstatus");
        // 未选择核算状态时使用默认状态
        if (CollectionUtils.isEmpty(calStatusList)) {
            // The default set means an unselected status still restricts the query instead of
            // returning all statuses.
            calStatusList = Sets.newHashSet("2", "14", "3", "11", "7", "12", "4", "10");
        }
        return new QFilter("calstatus", "in", calStatusList);
    }

    /**
     * 过滤暂缓发放
     *
     * @param filterInfo 参数信息
     * @return 查询参数
     */
    public static QFilter buildOnholdStatusFilter(FilterInfo filterInfo) {
        Set<String> onholdStatusSet = getStrListFromFilterInfo(filterInfo, "onholdstatus");
        if (CollectionUtils.isEmpty(onholdStatusSet)) {
            // With nothing selected, the default {"0","1"} becomes "is null or blank or in {0,1}"
            // below.
            onholdStatusSet = Sets.newHashSet("0", "1");
        }
        // 包含"0"时，空值和空格也一并作为该状态过滤
        QFilter filter;
        // "0" matches its own value as well as null and blank; for example {"0"} alone gives
        // "is null or blank or in {0}".
        if (onholdStatusSet.contains("0")) {
            filter = new QFilter("onholdstatus", "is null", null);
            filter.or("onholdstatus", "=", " ");
            filter.or("onholdstatus", "in", onholdStatusSet);
        } else {
            filter = new QFilter("onholdstatus", "in", onholdStatusSet);
        }
        return filter;
    }

    /**
     * 构建基础资料id过滤条件
     *
     * @param filterInfo 过滤信息
     * @return QFilter 过滤条件
     */
    public static QFilter buildBaseDataIdFilter(FilterInfo filterInfo, String formFieldCode, String filterFieldCode) {
        // formFieldCode names the filter panel item to read and filterFieldCode names the query
        // field to match, so one method serves any base-data filter.
        Set<Long> baseDataIds = getIdListFromFilterInfo(filterInfo, formFieldCode);
        if (CollectionUtils.isEmpty(baseDataIds)) {
            return null;
        }
        return new QFilter(filterFieldCode, "in", baseDataIds);
    }


    /**
     * 构建查询员工信息（工号+姓名）
     *
     * @param filterInfo 过滤信息
     * @return QFilter 过滤条件
     */
    public static QFilter buildPersonFilter(FilterInfo filterInfo) {
        String personFieldStr = filterInfo.getString("personfield");
        if (StringUtils.isEmpty(personFieldStr)) {
            return null;
        }
        // String.split drops trailing empty pieces, so "zhang;" yields one piece and takes the
        // like branch, while "001;002" yields two and takes the "in" branch.
        String[] personFilters = personFieldStr.split(";");
        QFilter qFilter = null;
        if (personFilters.length == 1) {
            // 输入的是模糊的值，需要like查询
            String personStr = '%' + personFilters[0] + '%';
            qFilter = new QFilter("empnumber", "like", personStr);
            qFilter.or("name", "like", personStr);
        } else {
            // 输入的是用分号隔开的精确的值，只需要in查询值
            ArrayList<String> personStrList = Lists.newArrayList(personFilters);
            // Each piece must match an employee number or name exactly; pieces are not trimmed, so
            // surrounding spaces become part of the value.
            qFilter = new QFilter("empnumber", "in", personStrList);
            qFilter.or("name", "in", personStrList);
        }
        return qFilter;
    }


    /**
     * 从报表筛选条件中获取基础资料id
     *
     * @param filterInfo 报表筛选条件
     * @param key        筛选条件的FieldCode
     * @return Set<Long>
     */
    public static Set<Long> getIdListFromFilterInfo(FilterInfo filterInfo, String key) {
        Set<Long> idList = Sets.newHashSetWithExpectedSize(16);
        FilterItemInfo filterItemInfo = filterInfo.getFilterItem(key);
        if (Objects.isNull(filterItemInfo)) {
            // A missing filter item gives an empty set rather than null, which lets every caller
            // test with CollectionUtils.isEmpty alone.
            return idList;
        }
        if (filterItemInfo.getValue() instanceof DynamicObjectCollection) {
            DynamicObjectCollection values = (DynamicObjectCollection) filterItemInfo.getValue();
            if (!Objects.isNull(values)) {
                // Reads the "id" of each picked row for multi-select base data; duplicates
                // collapse because the result is a set.
                idList = values.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
            }
            return idList;
        }
        // 单选基础资料
        if (filterItemInfo.getValue() instanceof DynamicObject) {
            DynamicObject value = (DynamicObject) filterItemInfo.getValue();
            if (!Objects.isNull(value)) {
                idList.add(value.getLong("id"));
            }
        }
        // A value of any other type, including null, leaves the set empty.
        return idList;
    }

    /**
     * 从报表筛选条件中获取字符串值
     * 值以,号分隔
     *
     * @param filterInfo 报表筛选条件
     * @param key        筛选条件的FieldCode
     * @return Set<String>
     */
    public static Set<String> getStrListFromFilterInfo(FilterInfo filterInfo, String key) {
        Set<String> strSet = Sets.newHashSetWithExpectedSize(16);
        FilterItemInfo filterItemInfo = filterInfo.getFilterItem(key);
        if (filterItemInfo != null) {
            // The item's value must be a String, or the cast throws ClassCastException; a null
            // value is allowed and gives an empty set.
            String values = (String) filterItemInfo.getValue();
            if (!StringUtils.isEmpty(values)) {
                String[] splitValues = values.split(",");
                // Empty pieces are dropped, so "2,,3" gives {"2","3"} and a lone "," gives an
                // empty set.
                strSet = Arrays.stream(splitValues).filter(str -> !StringUtils.isEmpty(str)).collect(Collectors.toSet());
            }
        }
        return strSet;
    }


}
