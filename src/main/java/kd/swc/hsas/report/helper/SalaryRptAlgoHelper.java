/*
 * Builds algo data sets for the salary reports from plain rows.
 */
package kd.swc.hsas.report.helper;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public class SalaryRptAlgoHelper {

    /**
     * 根据元数据和行数据构建数据集，行数据为null时返回空数据集
     *
     * @param rowMeta 元数据
     * @param rows    行数据，每行的值与元数据字段顺序一致
     * @param algoKey algo标识
     * @return 数据集
     */
    public static DataSet buildDataSet(RowMeta rowMeta, List<Object[]> rows, String algoKey) {
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        if (rows != null) {
            rows.forEach(dataSetBuilder::append);
        }
        return dataSetBuilder.build();
    }

    /**
     * 报表数据类型对应的数据集字段类型
     *
     * @param dataType 报表列数据类型
     * @return 数据集字段类型
     */
    public static DataType getDataType(String dataType) {
        if (dataType == null) {
            return DataType.StringType;
        }
        switch (dataType) {
            case "amount":
            case "decimal":
                return DataType.BigDecimalType;
            case "integer":
                return DataType.IntegerType;
            case "date":
                return DataType.DateType;
            case "boolean":
                return DataType.BooleanType;
            case "currency":
                return DataType.LongType;
            default:
                return DataType.StringType;
        }
    }
}
