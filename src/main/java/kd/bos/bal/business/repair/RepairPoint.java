/*
 * Carries the two positions of an incremental check and turns them into a JSON string and back.
 */
package kd.bos.bal.business.repair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 增量检查的点位：已检查到的ID和检查开始时间
 */
public class RepairPoint {

	private long idPoint;
	private long timePoint;

	public RepairPoint(long idPoint, long timePoint) {
		this.idPoint = idPoint;
		this.timePoint = timePoint;
	}

	public long getIdPoint() {
		return idPoint;
	}

	public void setIdPoint(long idPoint) {
		this.idPoint = idPoint;
	}

	public long getTimePoint() {
		return timePoint;
	}

	public void setTimePoint(long timePoint) {
		this.timePoint = timePoint;
	}

	/**
	 * Output has the keys idPoint and timePoint as numbers, the same keys buildRepairPoint reads.
	 */
	public String toJsonStr() {
		JSONObject json = new JSONObject();
		json.put("idPoint", idPoint);
		json.put("timePoint", timePoint);
		return json.toJSONString();
	}

	/**
	 * A blank string gives null, and a missing key reads as 0, so {"idPoint":5} gives idPoint 5
	 * and timePoint 0.
	 */
	public static RepairPoint buildRepairPoint(String jsonStr) {
		if (StringUtils.isBlank(jsonStr)) {
			return null;
		}
		JSONObject json = JSON.parseObject(jsonStr);
		return new RepairPoint(json.getLongValue("idPoint"), json.getLongValue("timePoint"));
	}

	@Override
	public String toString() {
		return toJsonStr();
	}
}
