// Stand-in for the host platform: the in-memory DataSet with its grouping, joining and row classes.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(Expr.key(row[i]));
        }
        return k;
    }

    private int[] indexes(String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = meta.getFieldIndex(names[i]);
        }
        return idx;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rest().size();
        }
        Set<Object> seen = new HashSet<>();
        int i = meta.getFieldIndex(field);
        for (Object[] r : rest()) {
            seen.add(Expr.key(r[i]));
        }
        return seen.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        Arrays.setAll(all, i -> i);
        Map<List<Object>, Object[]> out = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            out.putIfAbsent(key(r, all), r);
        }
        return new MemDataSet(meta, new ArrayList<>(out.values()));
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Boolean.TRUE.equals(e.eval(r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (func.test(new MemRow(meta, r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    private DataSet extend(boolean keepFields, Expr[] exprs, String[] names) {
        int kept = keepFields ? meta.getFieldCount() : 0;
        Field[] fields = Arrays.copyOf(meta.getFields(), kept + exprs.length);
        for (int i = 0; i < exprs.length; i++) {
            fields[kept + i] = new Field(names == null ? exprs[i].name : names[i], exprs[i].type);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] n = keepFields ? Arrays.copyOf(r, fields.length) : new Object[fields.length];
            for (int i = 0; i < exprs.length; i++) {
                n[kept + i] = exprs[i].eval(r);
            }
            out.add(n);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private Expr[] parse(String[] exprs) {
        Expr[] es = new Expr[exprs.length];
        for (int i = 0; i < es.length; i++) {
            es[i] = Expr.parse(exprs[i], meta);
        }
        return es;
    }

    @Override
    public DataSet select(String... exprs) {
        return extend(false, parse(exprs), null);
    }

    @Override
    public DataSet addField(String expr, String name) {
        return addFields(new String[] {expr}, new String[] {name});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] names) {
        return extend(true, parse(exprs), names);
    }

    @Override
    public DataSet addNullField(String... names) {
        String[] exprs = new String[names.length];
        Arrays.fill(exprs, "null");
        return addFields(exprs, names);
    }

    @Override
    public DataSet updateFields(String[] names, String[] exprs) {
        Expr[] es = parse(exprs);
        int[] idx = indexes(names);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] n = r.clone();
            for (int i = 0; i < idx.length; i++) {
                n[idx[i]] = es[i].eval(r);
            }
            out.add(n);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet orderBy(String[] items) {
        int[] idx = new int[items.length];
        boolean[] desc = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+");
            idx[i] = meta.getFieldIndex(parts[0]);
            desc[i] = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort((a, b) -> {
            for (int i = 0; i < idx.length; i++) {
                Object x = a[idx[i]];
                Object y = b[idx[i]];
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compare(x, y);
                if (c != 0) {
                    return desc[i] ? -c : c;
                }
            }
            return 0;
        });
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            // Each argument is cast to MemDataSet, so this stub can only merge DataSets it built
            // itself; any other implementation throws ClassCastException.
            out.addAll(((MemDataSet) o).rest());
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet map(MapFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(func.map(new MemRow(meta, r)));
        }
        return new MemDataSet(func.getResultRowMeta(), out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        int[] keyIdx = indexes(fields);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            groups.computeIfAbsent(key(r, keyIdx), k -> new ArrayList<>()).add(r);
        }
        List<Integer> sums = new ArrayList<>();
        return new GroupbyDataSet() {

            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(meta.getFieldIndex(field));
                return this;
            }

            @Override
            public DataSet finish() {
                Field[] fields = new Field[keyIdx.length + sums.size()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = meta.getField(i < keyIdx.length ? keyIdx[i] : sums.get(i - keyIdx.length));
                }
                List<Object[]> out = new ArrayList<>();
                for (List<Object[]> g : groups.values()) {
                    Object[] n = new Object[fields.length];
                    for (int i = 0; i < keyIdx.length; i++) {
                        n[i] = g.get(0)[keyIdx[i]];
                    }
                    for (int i = 0; i < sums.size(); i++) {
                        Object s = null;
                        for (Object[] r : g) {
                            Object v = r[sums.get(i)];
                            s = s == null ? v : v == null ? s : Expr.arith('+', s, v);
                        }
                        n[keyIdx.length + i] = s;
                    }
                    out.add(n);
                }
                return new MemDataSet(new RowMeta(fields), out);
            }

            @Override
            public DataSet reduceGroup(ReduceGroupFunctionWithCollector func) {
                List<Object[]> out = new ArrayList<>();
                for (List<Object[]> g : groups.values()) {
                    List<Row> rs = new ArrayList<>(g.size());
                    for (Object[] r : g) {
                        rs.add(new MemRow(meta, r));
                    }
                    func.reduce(rs.iterator(), out::add);
                }
                return new MemDataSet(func.getResultRowMeta(), out);
            }
        };
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        // As in union, the right side must be a MemDataSet made by this stub, or the cast throws.
        MemDataSet rds = (MemDataSet) right;
        List<String[]> on = new ArrayList<>();
        String[][] sel = {meta.getFieldNames(), rds.meta.getFieldNames()};
        return new JoinDataSet() {

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                on.add(new String[] {leftField, rightField});
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                sel[0] = leftFields;
                sel[1] = rightFields;
                return this;
            }

            @Override
            public DataSet finish() {
                int[] lk = new int[on.size()];
                int[] rk = new int[on.size()];
                for (int i = 0; i < lk.length; i++) {
                    lk[i] = meta.getFieldIndex(on.get(i)[0]);
                    rk[i] = rds.meta.getFieldIndex(on.get(i)[1]);
                }
                Map<List<Object>, List<Object[]>> byKey = new LinkedHashMap<>();
                for (Object[] r : rds.rest()) {
                    List<Object> k = key(r, rk);
                    if (!k.contains(null)) {
                        byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                    }
                }
                Set<Object[]> matched = Collections.newSetFromMap(new IdentityHashMap<>());
                int[] ls = indexes(sel[0]);
                int[] rs = rds.indexes(sel[1]);
                List<Object[]> out = new ArrayList<>();
                for (Object[] l : rest()) {
                    List<Object> k = key(l, lk);
                    List<Object[]> ms = k.contains(null) ? null : byKey.get(k);
                    if (ms == null) {
                        out.add(concat(pick(l, ls), new Object[rs.length]));
                        continue;
                    }
                    for (Object[] r : ms) {
                        matched.add(r);
                        out.add(concat(pick(l, ls), pick(r, rs)));
                    }
                }
                for (Object[] r : rds.rest()) {
                    if (!matched.contains(r)) {
                        out.add(concat(new Object[ls.length], pick(r, rs)));
                    }
                }
                Field[] fields = new Field[ls.length + rs.length];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = i < ls.length ? meta.getField(ls[i]) : rds.meta.getField(rs[i - ls.length]);
                }
                return new MemDataSet(new RowMeta(fields), out);
            }
        };
    }

    private static Object[] pick(Object[] row, int[] idx) {
        Object[] r = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            r[i] = row[idx[i]];
        }
        return r;
    }

    static final class MemRow implements Row {

        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        Object[] values() {
            return values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public String getString(int index) {
            return (String) DataType.convertValue(DataType.StringType, values[index]);
        }

        @Override
        public String getString(String field) {
            return getString(meta.getFieldIndex(field));
        }

        @Override
        public Long getLong(int index) {
            return (Long) DataType.convertValue(DataType.LongType, values[index]);
        }

        @Override
        public Long getLong(String field) {
            return getLong(meta.getFieldIndex(field));
        }

        @Override
        public Integer getInteger(int index) {
            return (Integer) DataType.convertValue(DataType.IntegerType, values[index]);
        }

        @Override
        public Integer getInteger(String field) {
            return getInteger(meta.getFieldIndex(field));
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, values[index]);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return getBigDecimal(meta.getFieldIndex(field));
        }

        @Override
        public Date getDate(String field) {
            return (Date) DataType.convertValue(DataType.DateType, values[meta.getFieldIndex(field)]);
        }
    }
}
