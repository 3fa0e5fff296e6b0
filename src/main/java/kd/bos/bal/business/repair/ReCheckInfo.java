/*
 * Pairs a bill id with a dimension key string for a later recheck.
 */
package kd.bos.bal.business.repair;

/**
 * 修复引起的余额表需要后续校验的单据信息
 */
class ReCheckInfo {
	final long billId;	// 单据id
	final String key;  // 维度
	ReCheckInfo(long billId, String key) {
		this.billId = billId;
		this.key = key;
	}
}
