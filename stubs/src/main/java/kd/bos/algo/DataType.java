// Stand-in for the host platform: column types of a DataSet and conversion of values between them.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.datatype.NumericType;

public abstract class DataType {

    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType IntegerType = new NumericType("Integer");
    public static final DataType LongType = new NumericType("Long");
    public static final DataType BigDecimalType = new NumericType("BigDecimal");
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType("Date");
    public static final DataType TimestampType = new kd.bos.algo.datatype.DateType("Timestamp");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static Object convertValue(DataType type, Object v) {
        if (v == null) {
            return null;
        }
        if (type == StringType) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
        }
        if (type == BooleanType) {
            return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
                : Boolean.valueOf(v.toString().trim()) || "1".equals(v.toString().trim());
        }
        if (type == DateType || type == TimestampType) {
            Date d = v instanceof Date ? (Date) v : parseDate(v.toString());
            return type == TimestampType && !(d instanceof Timestamp) ? new Timestamp(d.getTime()) : d;
        }
        BigDecimal n = v instanceof BigDecimal ? (BigDecimal) v
            : v instanceof Long || v instanceof Integer ? BigDecimal.valueOf(((Number) v).longValue())
            : v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO)
            : new BigDecimal(v.toString().trim());
        if (type == IntegerType) {
            return n.intValue();
        } else if (type == LongType) {
            return n.longValue();
        }
        return n;
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }
}
