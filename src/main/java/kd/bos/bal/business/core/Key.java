/*
 * Identifies a row by its key string and carries the column values it was built from. Equality and
 * hashing use only keyStr, so two keys with the same string but different column maps are equal.
 */
package kd.bos.bal.business.core;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class Key implements Serializable {

	private static final long serialVersionUID = 1L;

	private String keyStr;

	private Map<String, Object> colValues;

	private Map<String, Object> rddColValues;

	/**
	 * Wraps the column map in an unmodifiable view, while the setters store maps as given.
	 */
	Key(final String keyStr, final Map<String, Object> colValues) {
		super();
		this.keyStr = keyStr;
		this.colValues = Collections.unmodifiableMap(colValues);
	}

	Key() {

	}

	public String getkeyStr() {
		return keyStr;
	}

	Map<String, Object> getRddColValues() {
		return rddColValues;
	}

	void setRddColValues(Map<String, Object> rddColValues) {
		this.rddColValues = rddColValues;
	}

	public Map<String, Object> getColValues() {
		return colValues;
	}

	void setColValues(Map<String, Object> colValues) {
		this.colValues = colValues;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((keyStr == null) ? 0 : keyStr.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Key other = (Key) obj;
		if (keyStr == null) {
			if (other.keyStr != null) {
				return false;
			}
		} else if (!keyStr.equals(other.keyStr)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Key [keyStr=" + keyStr + ", colValues=" + colValues + "]";
	}

}
