/*
 * Holds a peak value with an attribute for each time key, in insertion order and capped at maxSize
 * entries, evicting the oldest once the cap is passed. Attributes set for a time with no peak yet
 * wait in a separate capped map and are applied when that time's peak arrives; otherwise the
 * default attribute is used. Repeated peaks for one time keep the largest value.
 */
package com.fc2.pow2p.pgnet.agent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PGNetPeakData extends LinkedHashMap<Long, PGNetPeakData.PeakData> {
	private static final long serialVersionUID = 1L;
	
	public final static class PeakData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public final double peakValue;
		public final DataAttribute dataAttribute;
		
		public PeakData(double peakValue, DataAttribute dataAttribute) {
			this.peakValue = peakValue;
			this.dataAttribute = dataAttribute;
		}
	}
	
	private final int maxSize;
	
	private static final class AttribMap extends LinkedHashMap<Long, DataAttribute> {
		private static final long serialVersionUID = 1L;
		private final int maxSize;
		private AttribMap(int maxSize) {
			super(maxSize);
			this.maxSize = maxSize;
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, DataAttribute> eldest) {
			// Evicts the oldest entry once size passes maxSize, e.g. with maxSize 3 inserting a
			// fourth key drops the first.
			if (size() > maxSize) {
				return true;
			}
			return false;
		}
		
	}
	private final AttribMap attribMap;         // 属性だけが設定されてピークデータが記録されていない時間帯につける属性
	private DataAttribute defaultAttribute = DataAttribute.INACTIVE;          // 属性が未設定の場合の属性
	
	public static enum DataAttribute {
		ACTIVE,
		PEAK,
		INACTIVE,
		NOISE,
		ERROR
	}
	
	public PGNetPeakData(int maxSize) {
		super(maxSize);
		this.maxSize = maxSize;
		this.attribMap = new AttribMap(maxSize);
	}
	
	public void setDefaultAttribute(DataAttribute defaultAttribute){
		this.defaultAttribute = defaultAttribute;
	}
	
	public void setAttribute(long time, DataAttribute dataAttribute){
		PeakData peak = this.get(time);
		if (peak == null){
			attribMap.put(time, dataAttribute);
		} else {
			// PeakData is immutable, so the entry is replaced; putting an existing key keeps its
			// place in insertion order.
			put(time, new PeakData(peak.peakValue, dataAttribute));
		}
	}
	
	public void setPeak(long time, double value){
		PeakData current = get(time);
		if(current == null) {
			if (attribMap.containsKey(time)){
				put(time, new PeakData(value, attribMap.get(time)));
			} else {
				put(time, new PeakData(value, defaultAttribute));
			}
		} else {
			// A smaller or equal value leaves the stored peak and its attribute unchanged.
			if(value > current.peakValue) {
				put(time, new PeakData(value, current.dataAttribute));
			}
		}
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<Long, PeakData> eldest) {
		if (size() > maxSize) {
			return true;
		}
		return false;
	}
	
}
