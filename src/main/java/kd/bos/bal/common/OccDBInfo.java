/*
 * Pairs a balance name with an occurrence database as an immutable value.
 */
package kd.bos.bal.common;

import java.util.Objects;

/**
 * 余额表与其发生库（单据所在库）。
 */
public class OccDBInfo {

	public final String balName;
	public final String occDb;

	public OccDBInfo(String balName, String occDb) {
		this.balName = balName;
		this.occDb = occDb;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash cover both fields and accept nulls, so equal pairs collapse into one
		// entry of a set or one key of a map.
		if (!(o instanceof OccDBInfo)) {
			return false;
		}
		OccDBInfo other = (OccDBInfo) o;
		return Objects.equals(balName, other.balName) && Objects.equals(occDb, other.occDb);
	}

	@Override
	public int hashCode() {
		return Objects.hash(balName, occDb);
	}
}
