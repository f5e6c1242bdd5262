/*
 * Stand-in for the platform class kd.bos.algo.DataType: the column types a data set field can
 * declare. Here it is only a label; values are plain Java objects.
 */
package kd.bos.algo;

public enum DataType {
	LongType, IntegerType, StringType, BigDecimalType, DateType, BooleanType
}
