/*
 * Checks dose readings against a fixed table of alert definitions and, when one is exceeded,
 * returns an immutable object describing it. Six AlertDef entries are built once into a TreeSet
 * ordered by descending integer code, and lookup maps from code to names are derived from that
 * set. Each entry pairs a category, a severity and a measure with a ratio threshold and an
 * additive threshold. getInstance walks the set in that order and returns the first definition
 * whose measure exceeds both thresholds. toString fills that definition's message template with
 * the matched value and the base value.
 */
package com.fc2.pow2p.pgnet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * アラート情報の詳細。<br/><br/>
 * <ul>
 * <li>内部状態が固定で値オブジェクトとして振る舞う</li>
 * <li>種別・重大度・対象品目から算出したint値のコードを保持する</li>
 * </ul>
 */
@SuppressWarnings("hiding")
public class PGAlertInfo {

	/** 警告の種別 */
	public enum Category {
		/** 注意報 */
		WARNING("注意報", "注意"),
		/** 警報 */
		ALERT("警報", "警報"),
		;
		private final String shortName;
		private final String fullName;
		Category(String shortName, String fullName) {
			this.shortName = shortName;
			this.fullName = fullName;
		}
		/**
		 * 略称を取得
		 * @return 例 : "注意報", "警報"
		 */
		public String getShortName() {return shortName;}
		
		/**
		 * フル名称を取得
		 * @return 例 : "注意", "警報"
		 */
		public String getFullName() {return fullName;}
	}
	
	/** 警告の対象品目 */
	public enum KeyField {
		/** 検査対象物に関する部分 : コード 00 */
		RAW("瞬間データ", "30分平均線量"),
		/** コード 01 */
		ROLLING_AVARAGE_6("短時間平均", "3時間平均線量"),
		/** コード 10 */
		ROLLING_AVARAGE_48("日平均", "24時間平均線量"),
		;
		private final String shortName;
		private final String fullName;
		KeyField(String shortName, String fullName) {
			this.shortName = shortName;
			this.fullName = fullName;
		}
		public String getShortName() {return shortName;}
		public String getFullName() {return fullName;}
	}
	
	/** 警告の重大度 */
	public enum Severity {
		LIGHTEST("あれ？", "ちょいやば"),
		LIGHTER("あれれ？", "ちょいやば"),
		LIGHT("あれれれ？", "ちょいやば"),
		LIGHT_MEDIUM("すこしちゅうい", "やば"),
		MEDIUM("ちゅうい", "やば"),
		MEDIUM_HEAVY("ややちゅうい", "やば"),
		HEAVY("む？", "きけん"),
		HEAVYER("むむ？", "きけん"),
		HEAVYEST("むむむ？", "きけん"),
		;
		private final String warningShortName;
		private final String alertShortName;
		Severity(String warningShortName, String alertShortName) {
			this.warningShortName = warningShortName;
			this.alertShortName = alertShortName;
		}
		public String getWarningShortName() {return warningShortName;}
		public String getAlertShortName() {return alertShortName;}
		
		/**
		 * Returns the alert label for ALERT and the warning label for any other category.
		 */
		public String getShortName(Category category) {
			return (category == Category.ALERT) ? getAlertShortName() : getWarningShortName();
		}
	}
	
	/** アラートの仕様設計を保持するクラス定義。
	 * アラート情報の定義内容と、別のアラート情報定義の同一性を評価するためのラッパー */
	private static class AlertDef implements Comparable<AlertDef> {
		
		private final Category category;
		private final Severity severity;
		private final KeyField keyField;
		/**
		 * The identity of the definition: equals, hashCode and compareTo use this value alone, so
		 * two definitions with the same category, severity and key field count as duplicates.
		 */
		private final int code;
		
		/** 判定値・外れ由来率 */
		private final BigDecimal rateThreshold;
		
		/** 判定値・変化由来重み */
		private final BigDecimal valueThreshold;
		
		private final String shortName;

		/**
		 * A String.format pattern that reads its arguments by the positional indexes 1 to 10 laid
		 * out in getFormattingValues.
		 */
		private final String messageTemplate;
		
		private AlertDef(Category category, Severity severity, KeyField keyField,
				double rateThreshold, double valueThreshold,
				String shortName, String messageTemplate) {
			int baseScale = 2;
			// With 3 key fields, 9 severities and baseScale 2, this is 54*category + 6*severity +
			// keyField; e.g. ALERT(1), MEDIUM(4), ROLLING_AVARAGE_48(2) gives 54 + 24 + 2 = 80,
			// and WARNING, MEDIUM, RAW gives 24.
			this.code = KEY_FIELD_COUNT * SEVERITY_COUNT * baseScale * category.ordinal()
				+ KEY_FIELD_COUNT * baseScale * severity.ordinal() + keyField.ordinal();
			
			this.category = category;
			this.keyField = keyField;
			this.severity = severity;
			// The double is converted exactly, then rounded to 4 decimals and stripped, so 1.35d
			// becomes 1.35 instead of its long binary expansion; any precision finer than 0.0001
			// is dropped.
			this.rateThreshold = new BigDecimal(rateThreshold).setScale(4, RoundingMode.HALF_EVEN).stripTrailingZeros();
			this.valueThreshold = new BigDecimal(valueThreshold).setScale(4, RoundingMode.HALF_EVEN).stripTrailingZeros();
			this.shortName =  shortName;
			this.messageTemplate = messageTemplate;
		}
		
		/** code ベースの比較実装 (降順) */
		@Override
		public int compareTo(AlertDef o) {
			// The reversed subtraction gives descending order, so iterating ALERT_DEFS visits code
			// 80 before 24; codes stay between 0 and 104, so the subtraction cannot overflow.
			return o.code - code;
		}
		
		@Override
		public int hashCode() {
			return this.code;
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean ret = false;
			if (obj instanceof AlertDef) {
				AlertDef other = (AlertDef) obj;
				if (this.code == other.code) {
					ret = true;
				}
			}
			return ret;
		}

		private KeyField getKeyField() {
			return keyField;
		}

		/**
		 * 外れの程度しきい値を取得します。
		 */
		private BigDecimal getRateThreshold() {
			return rateThreshold;
		}

		/**
		 * 増分しきい値を取得します。
		 */
		private BigDecimal getValueThreshold() {
			return valueThreshold;
		}

		private int getCode() {
			return code;
		}
		
		private String getShortName() {
			return shortName;
		}
		
		private String getCategoryShortName() {
			return category.getShortName();
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(shortName).append(":{");
			builder.append("messageTemplate=").append(messageTemplate).append(", ");
			builder.append("(internal) code=").append(code).append(", ");
			builder.append("category=").append(category).append(", ");
			builder.append("severity=").append(severity).append(", ");
			builder.append("keyField=").append(keyField).append(", ");
			builder.append("rateThreshold=").append(rateThreshold).append(", ");
			builder.append("valueThreshold=").append(valueThreshold).append("}");
			return builder.toString();
		}

		public String defaultFormat(BigDecimal bd1, BigDecimal bd2) {
			// With the shared template, %2$4.3f prints the base value with three decimals, so a
			// base of 1 appears as 1.000.
			return String.format(messageTemplate, getFormattingValues(bd1, bd2));
		}

		private Object[] getFormattingValues(BigDecimal keyValue, BigDecimal reference) {
			// The array order fixes the positional indexes used by templates, so reordering the
			// entries changes every message.
			Object[] values = new Object[] {
					/* %1$s */keyValue,
					/* %2$s */reference,
					/* %3$s */category.getShortName(),
					/* %4$s */category.getFullName(),
					/* %5$s */keyField.getShortName(),
					/* %6$s */keyField.getFullName(),
					/* %7$s */severity.getShortName(category),
					/* %8$s */code,
					/* %9$s */shortName,
					/* %10$s */rateThreshold,
			};
			return values;
		}
		
	}
	
	/*****************************
	 ＊固定値定義部
	 *****************************/
	/** アラート情報の判定仕様のバージョン */
	public static final int ALERT_INFO_VERSION = 1;
	
	/**
	 * These counts must be initialized before ALERT_DEFS, since AlertDef's constructor reads them;
	 * moving them below ALERT_DEFS would leave them zero and make all codes collide.
	 */
	private final static int KEY_FIELD_COUNT = KeyField.values().length;
	public static final int CATEGORY_COUNT = Category.values().length;
	private static final int SEVERITY_COUNT = Severity.values().length;
	
	/**
	 * The three maps below read this set, so they must be declared after it to see it initialised.
	 */
	private final static SortedSet<AlertDef> ALERT_DEFS = getAlertDefs();
	public final static Map<Integer, String> CODE_NAME_MAP = getCodeNameMap(ALERT_DEFS);
	public final static Map<Integer, String> ALERT_CAT_NAME_MAP = getAlertCategoryNameMap(ALERT_DEFS);
	/**
	 * Maps each code to category ordinal + 1, so WARNING codes map to 1 and ALERT codes to 2.
	 */
	public final static Map<Integer, Integer> ALERT_CAT_TYPE_MAP = getAlertCategoryTypeMap(ALERT_DEFS);
	
	private static SortedSet<AlertDef> getAlertDefs() {
		SortedSet<AlertDef> ret = new TreeSet<>();

		// %9$s is the definition short name, %6$s the key field full name, %1$s the matched value,
		// %2$ the base value and %10$s the ratio threshold.
		String messageTemplate = " %9$s %6$s(%1$sμSv/h)が平常値%2$4.3fの%10$s倍をこえています。";
		// Only MEDIUM severity is defined; each warning row has lower thresholds than the alert
		// row for the same measure, e.g. RAW uses 1.7 and 0.05 against 2.2 and 0.07.
		defineAlert(ret, new AlertDef(Category.WARNING,	Severity.MEDIUM, KeyField.RAW, 1.7d, 0.05d, "瞬間線量注意", messageTemplate));
		defineAlert(ret, new AlertDef(Category.WARNING,	Severity.MEDIUM, KeyField.ROLLING_AVARAGE_6, 1.25d, 0.025d, "短時間線量注意", messageTemplate));
		defineAlert(ret, new AlertDef(Category.WARNING,	Severity.MEDIUM, KeyField.ROLLING_AVARAGE_48, 1.15d, 0.015d, "日常線量注意", messageTemplate));

		defineAlert(ret, new AlertDef(Category.ALERT,	Severity.MEDIUM, KeyField.RAW, 2.2d, 0.07d, "瞬間線量増加", messageTemplate));
		defineAlert(ret, new AlertDef(Category.ALERT,	Severity.MEDIUM, KeyField.ROLLING_AVARAGE_6, 1.45d, 0.045d, "短時間線量増加", messageTemplate));
		defineAlert(ret, new AlertDef(Category.ALERT,	Severity.MEDIUM, KeyField.ROLLING_AVARAGE_48, 1.35d, 0.035d, "日常線量増加", messageTemplate));

		// The unmodifiable view keeps the TreeSet's descending code order for every later
		// iteration.
		return Collections.unmodifiableSortedSet(ret);
	}
	
	private static void defineAlert(SortedSet<AlertDef> resultSet, AlertDef model) {
		// TreeSet.add relies on compareTo, so a definition whose code is already used is rejected,
		// and the throw makes class initialisation fail.
		if (!resultSet.add(model)) {
			throw new IllegalStateException("重複したアラート種別を定義しようとしています。");
		}
	}

	private static Map<Integer, String> getCodeNameMap(SortedSet<AlertDef> alertDefs) {
		Map<Integer, String> ret = new HashMap<>();
		for (AlertDef alertDef : alertDefs) {
			ret.put(alertDef.getCode(), alertDef.getShortName());
		}
		return Collections.unmodifiableMap(ret);
	}

	private static Map<Integer, String> getAlertCategoryNameMap(SortedSet<AlertDef> alertDefs) {
		Map<Integer, String> ret = new HashMap<>();
		for (AlertDef alertDef : alertDefs) {
			ret.put(alertDef.getCode(), alertDef.getCategoryShortName());
		}
		return Collections.unmodifiableMap(ret);
	}

	private static Map<Integer, Integer> getAlertCategoryTypeMap(SortedSet<AlertDef> alertDefs) {
		Map<Integer, Integer> ret = new HashMap<>();
		for (AlertDef alertDef : alertDefs) {
			ret.put(alertDef.getCode(), alertDef.category.ordinal() + 1);
		}
		
		return Collections.unmodifiableMap(ret);
	}

	private final AlertDef alertDef;
	private final BigDecimal baseValue;
	private final BigDecimal keyValue;
		
	
	/**
	 * HashMap.get gives null for a code that is not in the table.
	 */
	public static String getAlertShortName(int code) {
		return CODE_NAME_MAP.get(code);
	}

	public static String getCategoryShortName(int acode) {
		return ALERT_CAT_NAME_MAP.get(acode);
	}

	/*****************************
	 ＊インスタンス生成
	 *****************************/
	
	/**
	 * 判定条件を満たすアラートを返します。
	 * @param value 判定対象とする指標値 (30分平均線量)
	 * @param baseValue 判定基準値
	 * @param sixHousrRollingAvarageValue 判定対象とする指標値 (3時間平均線量, なくてもいい)
	 * @param epdMonthly 判定対象とする指標値 (24時間平均線量, なくてもいい)
	 * @return 発令アラートの概要。なければ null
	 */
	public static PGAlertInfo getInstance(BigDecimal value, BigDecimal baseValue,
			BigDecimal sixHousrRollingAvarageValue, BigDecimal epdMonthly) {
		PGAlertInfo ret = null;
		// The do/while(false) lets each null check leave with break and reach the single return.
		do {
			// Without a base value or a 30-minute value there is no alert, even if the averaged
			// values are present.
			if (baseValue == null) {
				break;
			}
			if (value == null) {
				break;
			}
			// Descending code order means the first match has the highest code: ALERT before
			// WARNING, and within a category the 24-hour average, then the 3-hour one, then the
			// raw value.
			for (AlertDef def : ALERT_DEFS) {
				BigDecimal targetValue = null;
				KeyField kf = def.getKeyField();
				switch (kf) {
				case RAW:
					targetValue = value;
					break;
				case ROLLING_AVARAGE_6:
					targetValue = sixHousrRollingAvarageValue;
					break ;
				case ROLLING_AVARAGE_48:
					targetValue = epdMonthly;
					break;
				default:
					targetValue = null;
					break;
				}
				// A missing averaged value skips only the definitions for that measure.
				if (targetValue == null) {
					continue;
				}
				// With base 1.000 and the ALERT 24-hour row (1.35, 0.035), rateTh is 1.35 and
				// valueTh is 1.035, so a 24-hour value of 1.450 exceeds both and yields code 80.
				BigDecimal rateTh = baseValue.multiply(def.getRateThreshold());
				BigDecimal valueTh = baseValue.add(def.getValueThreshold());
				// 倍率しきい値と差分しきい値の両方を超えたとき
				if (targetValue.compareTo(rateTh) > 0 && targetValue.compareTo(valueTh) > 0) {
					// The stored key value is the matched measure, which is not always the
					// 30-minute value.
					ret = new PGAlertInfo(def, targetValue, baseValue);
					break;
				}
			}
		} while (false);
		return ret;
	}

	private PGAlertInfo(AlertDef alertDef, BigDecimal keyValue, BigDecimal baseValue) {
		this.alertDef = alertDef;
		// Stripping makes 1.450 print as 1.45 in messages; compareTo results are unchanged.
		this.baseValue = baseValue.stripTrailingZeros();
		this.keyValue = keyValue.stripTrailingZeros();
	}

	@Override
	public String toString() {
		return alertDef.defaultFormat(keyValue, baseValue);
	}

	public int getCode() {
		return alertDef.getCode();
	}

	public String getCategoryShortName() {
		return alertDef.getCategoryShortName();
	}

	/**
	 * Prints every definition in iteration order, then runs sample inputs through getInstance,
	 * with all output going to standard error.
	 */
	public static void main(String[] args) {
		for (AlertDef def : ALERT_DEFS) {
			System.err.println(def);
		}		
		
		check(1.300d, 1.0000d, 1.50d, 1.45d);
		check(0.030d, 0.0040d, 0.012d, 0.034d);
		check(0.085d, 0.0650d, 0.099d, 0.085d);
		check(1.400d, 1.000d, 1.200d, 1.149d);

		// check turns negative inputs into null, so only the RAW rows apply; 1.4 against base 1.0
		// stays under both RAW ratios (1.7 and 2.2), so no alert results.
		check(1.400d, 1.000d, -1.000d, -1.000d);
		// 4.4 exceeds 2.2 and 1.07, so the ALERT RAW row matches with code 78.
		check(4.400d, 1.000d, -1.000d, -1.000d);
		// A negative reference becomes a null base value, so getInstance returns null whatever the
		// other values are.
		check(1.000d, -1.000d, 99.00d, 100.0d);
	}

	private static void check(double value, double reference, double daily, double monthly) {
		// Rounding to 3 decimals with HALF_EVEN turns 1.3d into 1.300 before it is passed in.
		BigDecimal bvalue = value < 0 ? null : new BigDecimal(value).setScale(3, RoundingMode.HALF_EVEN);
		BigDecimal breference = reference < 0 ? null : new BigDecimal(reference).setScale(3, RoundingMode.HALF_EVEN);
		BigDecimal bdaily = daily < 0 ? null : new BigDecimal(daily).setScale(3, RoundingMode.HALF_EVEN);
		BigDecimal bmonthly = monthly < 0 ? null : new BigDecimal(monthly).setScale(3, RoundingMode.HALF_EVEN);
		System.err.println("in:" + bvalue + ", " + breference + ", " + bdaily + ", " + bmonthly);
		PGAlertInfo out = getInstance(bvalue, breference, bdaily, bmonthly);
		System.err.println("out:" + out);
		if (out == null) {
			return;
		}
		int code = out.getCode();
		System.err.println(code);
		System.err.println(getAlertShortName(code));
	}
	
	
}
