/*
 * Recomputes, for one group of balance rows in the order the iterator yields them, each row's
 * opening, closing and year-to-date quantities into the "sp_"-prefixed columns, and tags each row
 * for insert, update or delete. The constructor resolves all column positions once from the
 * balance table definition. reduce then walks the group, carrying each row's closing balance into
 * the next row's opening value and adding in and out amounts into per-year totals. After the walk,
 * every row gets an end period taken from the next row's period, with 999999 on the last row. Rows
 * are passed to the collector only after that pass.
 */
package kd.bos.bal.business.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.entity.balance.BizDataType;

/**
 * 计算每个维度，每个年期的单据所有行数据。 
 */
class CalPerDataFunc extends ReduceGroupFunctionWithCollector{

	/**
	 * Prefix for the recomputed columns: each balance column is looked up with this prefix, so
	 * computed values sit beside the stored ones (qty becomes sp_qty).
	 */
	static final String SP_ = "sp_";
	/**
	 * Name of the output column that receives one of the three FLAG_HANDLE_* codes, set in reduce
	 * and possibly overwritten in reSetQtyCol4XDB.
	 */
	static final String FLAG_HANDLE = "flag_handle";
	static final int FLAG_HANDLE_ADD = 0; // 新增数据
	static final int FLAG_HANDLE_UPDATE = 1; // 更新数据
	static final int FLAG_HANDLE_DEL = 2; // 删除数据
	
	
	private static final long serialVersionUID = 2735272525180497811L;

	/**
	 * 输出数据的字段
	 */
	private RowMeta rowMeta;
	/** 原期初列 */
	private int [] idxQty;
	/** 输入列 */
	private int [] idxQtyIn;
	/** 输出列 */
	private int [] idxQtyOut;
	/** 结余列 */
	private int [] idxQtyBal;
	/** 年度输入列 */
	private int [] idxQtyYearIn;
	/**
	 * Parallel to idxQtyYearIn: for year-in column i, the position of the sp_ in column whose
	 * amounts are summed into it. It is only read where idxQtyYearIn[i] is not -1.
	 */
	private int [] idxQtyIn4Year;
	/** 年度输出列 */
	private int [] idxQtyYearOut;
	/**
	 * Parallel to idxQtyYearOut: for year-out column i, the position of the sp_ out column summed
	 * into it, read only where idxQtyYearOut[i] is not -1.
	 */
	private int [] idxQtyOut4Year;
	/** 期间列 */
	private int idxPeriod;
	/** 期间结束列 */
	private int idxEndPeriod;
	/** 余额期间结束列 */
	private int idxEndPeriodOfBal;
	/** 需要重置为0的字段 */
	private int [] idxReSetCols;
	// 分录id
	private int idxId; 
    // 操作标志列
    private int idxFlag;	
	
	/**
	 * @param rowMeta 结果集
	 * @param bal 余额表
	 * @param reSetCol4XDB 是否需要设置xdb库删除的字段值
	 */
	public CalPerDataFunc(RowMeta rowMeta, BalanceTB bal, boolean reSetCol4XDB) {
		this.rowMeta = rowMeta;
		buildIdx(bal, reSetCol4XDB);
	}
	
	private void buildIdx(BalanceTB bal, boolean reSetCol4XDB) {
		String periodCol = bal.getPeriodCol();
		String endPeriodCol = bal.getEndPeriodCol();
		
		this.idxPeriod = this.rowMeta.getFieldIndex(periodCol);
		// idxEndPeriod points at the recomputed sp_ end period and idxEndPeriodOfBal at the stored
		// one; reSetQtyCol4XDB compares the two.
		this.idxEndPeriod = this.rowMeta.getFieldIndex(asSpCol(endPeriodCol));
		this.idxEndPeriodOfBal = this.rowMeta.getFieldIndex(endPeriodCol);
		
		// All four arrays are built from the INIT columns. For an init column qty they hold
		// sp_qty, sp_qty_in, sp_qty_out and sp_qty_bal, so position i in each array refers to the
		// same quantity.
		String [] qtys = bal.getColsByDataType(BizDataType.INIT).toArray(new String[0]);
		int len = qtys.length;
		this.idxQty = new int [len];
		this.idxQtyIn = new int [len];
		this.idxQtyOut = new int [len];
		this.idxQtyBal = new int [len];
		
		for (int i = 0; i < len; i++) {
			this.idxQty[i] = this.rowMeta.getFieldIndex(asSpCol(qtys[i]));
			this.idxQtyIn[i] = this.rowMeta.getFieldIndex(asSpCol(qtys[i] + "_in"));
			this.idxQtyOut[i] = this.rowMeta.getFieldIndex(asSpCol(qtys[i] + "_out"));
			this.idxQtyBal[i] = this.rowMeta.getFieldIndex(asSpCol(qtys[i] + "_bal"));
		}
		
		Set<String> yearInCols = bal.getColsByDataType(BizDataType.YEAR_IN);
		int colsSize = yearInCols.size();
		// The year-in arrays stay null when the table has no YEAR_IN columns. reduce then creates
		// no yearly map, and both year helpers skip this side.
		if (colsSize > 0) {
			this.idxQtyYearIn = new int [colsSize];
			this.idxQtyIn4Year = new int [colsSize];
			int i = 0;
			int idx;
			for (String yearInCol : yearInCols) {
				// A year-in column is paired with an init column by name: qty_yearin pairs with
				// qty and takes its sums from sp_qty_in. Without a pair, the slot is set to -1 and
				// ignored later.
				idx = findIdx(qtys, yearInCol, "_yearin");
				// 防止没有对应的列
				if(idx == -1){
					this.idxQtyYearIn[i] = -1;
					i++;
					continue;
				}
				this.idxQtyYearIn[i] = this.rowMeta.getFieldIndex(asSpCol(yearInCol));
				this.idxQtyIn4Year[i] = this.idxQtyIn[idx];
				i++;
			}
		}
		
		Set<String> yearOutCols = bal.getColsByDataType(BizDataType.YEAR_OUT);
		colsSize = yearOutCols.size();
		if (colsSize > 0) {
			this.idxQtyYearOut = new int [colsSize];
			this.idxQtyOut4Year = new int [colsSize];
			int i = 0;
			int idx;
			for (String yearOutCol : yearOutCols) {
				idx = findIdx(qtys, yearOutCol, "_yearout");
				if(idx == -1){
					this.idxQtyYearOut[i] = -1;
					i++;
					continue;
				}
				this.idxQtyYearOut[i] = this.rowMeta.getFieldIndex(asSpCol(yearOutCol));
				this.idxQtyOut4Year[i] = this.idxQtyOut[idx];
				i++;
			}
		}
		
		this.idxFlag = this.rowMeta.getFieldIndex(FLAG_HANDLE);
		this.idxId = this.rowMeta.getFieldIndex("id");
		// Reset positions use the bare balance column names, not the sp_ ones, so a row later
		// marked for deletion has its stored values zeroed.
		if (reSetCol4XDB) {
			String[] cols = bal.getColsByDataType(BizDataType.ENDPER, BizDataType.INIT, BizDataType.IN, BizDataType.OUT, 
					BizDataType.BAL, BizDataType.YEAR_IN, BizDataType.YEAR_OUT).toArray(new String[0]);
			int[] idxs = new int[cols.length];
			for (int i = 0; i < cols.length; i++) {
				idxs[i] = this.rowMeta.getFieldIndex(cols[i]);
			}
			this.idxReSetCols = idxs;
		}
	}
	
	/**
	 * Returns the position in qtys of the first init column whose name plus suffixYear equals
	 * yearCol, or -1 when none matches.
	 */
	private int findIdx(String[] qtys, String yearCol, String suffixYear) {
		int len = qtys.length;
		for (int i = 0; i < len; i++) {
			if (yearCol.equals(qtys[i] + suffixYear)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The output keeps the input row layout, because reduce writes its results into columns that
	 * already exist.
	 */
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
	
	/**
	 * 计算当前行余额数据
	 * @param data
	 */
	private void setBalQty(Object[] data) {
		// Closing equals opening plus in minus out for each quantity; for example, opening 10, in
		// 5 and out 2 give 13. It must run after setInitQty so the opening already includes the
		// previous row's closing.
		int len = this.idxQty.length;
		BigDecimal qty;
		BigDecimal qtyIn;
		BigDecimal qtyOut;
		for (int i = 0; i < len; i++) {
			qty = (BigDecimal)DataType.convertValue(DataType.BigDecimalType, data[this.idxQty[i]]); 
			qtyIn = (BigDecimal)DataType.convertValue(DataType.BigDecimalType, data[this.idxQtyIn[i]]);
			qtyOut = (BigDecimal)DataType.convertValue(DataType.BigDecimalType, data[this.idxQtyOut[i]]);
			data[this.idxQtyBal[i]] = qty.add(qtyIn).subtract(qtyOut);
		}
	}
	
	/**
	 * 计算当前行期初数据
	 * @param datas 结果集
	 * @param row 当前行的坐标
	 */
	private void setInitQty(List<Object[]> datas, int row) {
		// Adds the previous row's closing balance to this row's own opening, so balances roll
		// forward: a previous closing of 13 and an own opening of 0 give 13. It requires row >= 1
		// and the previous row's balance already computed.
		Object[] currentRow = datas.get(row);
		Object[] preRow = datas.get(row - 1);
		int len = this.idxQty.length;
		for (int i = 0; i < len; i++) {
			currentRow[this.idxQty[i]] = ((BigDecimal)DataType.convertValue(DataType.BigDecimalType, currentRow[this.idxQty[i]]))
					.add(((BigDecimal)DataType.convertValue(DataType.BigDecimalType, preRow[this.idxQtyBal[i]])));
		}
	}
	
	@Override
	public void reduce(Iterator<Row> it, Collector ct) {
		// Rows are held until the group ends, because each row's end period depends on the row
		// that follows it.
		List<Object[]> datas = new ArrayList<>(60);
		// 年度数据
		Map<Integer, BigDecimal[]> yearInDatas = this.idxQtyYearIn == null ? null : new HashMap<>(8);
		Map<Integer, BigDecimal[]> yearOutDatas = this.idxQtyYearOut == null ? null : new HashMap<>(8);
		Object[] data;
		int i = 0;
		Long id;
		while (it.hasNext()) {
			data = RowUtil.toArray(it.next());
			id = (Long)DataType.convertValue(DataType.LongType, data[this.idxId]);
			// 没有 id 说明是新增数据
			data[this.idxFlag] = id == 0 ? FLAG_HANDLE_ADD : FLAG_HANDLE_UPDATE; 
			datas.add(data);
			// The row is added before setInitQty because that method reads it back from datas at
			// index i.
			if (i != 0) {
				// 非第一条数据 需要设置期初值
				setInitQty(datas, i);
			}
			setBalQty(data);
			// sumYearData must run first because it creates the year's totals array that
			// setYearData reads. Each row therefore receives a year-to-date total that includes
			// its own amounts.
			sumYearData(yearInDatas, yearOutDatas, data);
			setYearData(yearInDatas, yearOutDatas, data);
			i++;
		}
		// 加工期末期间字段
		setEndPeriod(datas);
		// Reset and collection wait until setEndPeriod has run, since the delete check compares
		// the newly set end period.
		for (Object[] rowData : datas) {
			reSetQtyCol4XDB(rowData);
			ct.collect(rowData);
		}
	}
	
	/**
	 * True when the recomputed end period differs from the stored one; both values are converted
	 * to Integer before subtracting.
	 */
	private boolean endPeriodNotEquals(Object[] rowData) {
		return ((Integer)DataType.convertValue(DataType.IntegerType, rowData[this.idxEndPeriod]))
		 - ((Integer)DataType.convertValue(DataType.IntegerType, rowData[this.idxEndPeriodOfBal])) != 0;
	}
	
	private void reSetQtyCol4XDB(Object[] rowData) {
		// Active only when the object was built with reSetCol4XDB. A row whose end period changed
		// gets its stored balance columns zeroed and is flagged for deletion.
		if (this.idxReSetCols != null && endPeriodNotEquals(rowData)) {
            for (int idxReSetCol : this.idxReSetCols) {
                rowData[idxReSetCol] = 0;
            }
			rowData[this.idxFlag] = FLAG_HANDLE_DEL;
		}
	}
	
	/**
	 * 加工期末期间字段
	 * @param datas
	 */
	private void setEndPeriod(List<Object[]> datas) {
		int len = datas.size();
		Object[] data;
		for (int i = 0; i < len; i++) {
			data = datas.get(i);
			// Each row's range ends where the next row's range begins, and the last row gets the
			// open end 999999. Periods 202301, 202303 and 202305 get end periods 202303, 202305
			// and 999999.
			if (i == len - 1) {
				data[this.idxEndPeriod] = 999999;
			} else {
				data[this.idxEndPeriod] = datas.get(i + 1)[this.idxPeriod];
			}
		}
	}
	
	/**
	 * 解析年度和期间信息 仅保留年度位即可 月/日都改成0
	 * @param val
	 * @return
	 */
	private Integer parseYearInfo(Object val) {
		// Integer division drops the last two digits, so 202307 becomes 202300 and all periods of
		// one year share a key.
		return ((Integer)DataType.convertValue(DataType.IntegerType, val)).intValue()/100 * 100;
	}
	
	/**
	 * 设置每期的年度和累计数
	 * @param yearInDatas
	 * @param yearOutDatas
	 * @param rowData
	 */
	private void setYearData(Map<Integer, BigDecimal[]> yearInDatas, Map<Integer, BigDecimal[]> yearOutDatas, Object[] rowData) {
		// Copies the running totals for the row's year into its year columns, skipping slots
		// marked -1. The year is parsed once and reused for the out side.
		Integer year = null;
		if (this.idxQtyYearIn != null) {
			year = parseYearInfo(rowData[this.idxPeriod]);
			BigDecimal[] yearInData = yearInDatas.get(year);
			int len = this.idxQtyYearIn.length;
			for (int i = 0; i < len; i++) {
				if (this.idxQtyYearIn[i] >= 0) {
					rowData[this.idxQtyYearIn[i]] = yearInData[i];
				}
			}
		}
		if (this.idxQtyYearOut != null) {
			year = year == null ? parseYearInfo(rowData[this.idxPeriod]) : year;
			BigDecimal[] yearOutData = yearOutDatas.get(year);
			int len = this.idxQtyYearOut.length;
			for (int i = 0; i < len; i++) {
				if (this.idxQtyYearOut[i] >= 0) {
					rowData[this.idxQtyYearOut[i]] = yearOutData[i];
				}
			}
		}
	}
	
	private BigDecimal[] initYearQty(int len) {
		BigDecimal[] zeroData = new BigDecimal[len];
		for (int i = 0; i < len; i++) {
			zeroData[i] = BigDecimal.ZERO;
		}
		return zeroData;
	}
	
	/**
	 * 按年合计数值
	 * @param rowData
	 */
	private void sumYearData(Map<Integer, BigDecimal[]> yearInDatas, Map<Integer, BigDecimal[]> yearOutDatas, Object[] rowData) {
		// Adds this row's in and out amounts to its year's totals, starting a new year at zeros.
		// For example, in amounts of 5 in 202301 and 3 in 202302 give totals of 5 and then 8,
		// while a 202401 row starts a fresh total.
		Integer year = null;
		if (this.idxQtyYearIn != null && yearInDatas != null) {
			year = parseYearInfo(rowData[this.idxPeriod]);
			BigDecimal[] yearInData = yearInDatas.computeIfAbsent(year, key -> initYearQty(this.idxQtyYearIn.length));
			int len = this.idxQtyYearIn.length;
			for (int i = 0; i < len; i++) {
				if (this.idxQtyYearIn[i] >= 0) {
					yearInData[i] = yearInData[i].add((BigDecimal)DataType.convertValue(DataType.BigDecimalType, rowData[this.idxQtyIn4Year[i]]));				
				}
			}
		}
		if (this.idxQtyYearOut != null && yearOutDatas != null) {
			year = year == null ? parseYearInfo(rowData[this.idxPeriod]) : year;
			BigDecimal[] yearOutData = yearOutDatas.computeIfAbsent(year, key -> initYearQty(this.idxQtyYearOut.length));
			int len = this.idxQtyYearOut.length;
			for (int i = 0; i < len; i++) {
				if (this.idxQtyYearOut[i] >= 0) {
					yearOutData[i] = yearOutData[i].add((BigDecimal)DataType.convertValue(DataType.BigDecimalType, rowData[this.idxQtyOut4Year[i]]));				
				}
			}
		}		
	}
	
	private String asSpCol(String col) {
		return SP_ + col;
	}
}
