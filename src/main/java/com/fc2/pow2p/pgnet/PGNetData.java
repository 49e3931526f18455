/*
 * Holds one radiation measurement record and converts it to and from a signed one-line text form.
 * The constructor rounds numeric inputs to fixed scales and derives an alert from the rates.
 * setAlertFlags then adds the previous alert state, so getAlertMessage can describe a new,
 * continuing, updated, backdated or cleared alert. toString writes the fields in a fixed order and
 * appends a short hash of that text plus the uid. decode checks that hash and parses the same
 * layout back, and a lock guards each use of the shared date format and MD5 digest.
 */
package com.fc2.pow2p.pgnet;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PGNetData {
	
	/**
	 * Mask state with a numeric code exposed through getCode; a record stays INTERNAL until
	 * setMaskFlag changes it.
	 */
	public static enum MaskFlag {
		VALID(0),
		INTERNAL(1),
		INVALID(2),
		NOT_LOGGED_IN(3);
		private final int code;
		private MaskFlag(final int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
	}

	public static enum MessageFormat {
		CURRENT;
	}

	/**
	 * Minute precision in a fixed GMT+9 zone, which toString labels as JST; seconds are dropped,
	 * so a decoded timestamp is truncated to the minute.
	 */
	public static final DateFormat DATE_FORMAT = getDateFormat();
	private static final DateFormat getDateFormat() {
		final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		df.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
		return df;
	}

	/** DATE_FORMAT is shared between threads, so it formats under its own lock. */
	static String formatDate(final Object time) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(time);
		}
	}

	/**
	 * Null becomes "---", which decode reads back as null. Otherwise the value is rounded
	 * half-even to the given scale, trailing zeros are stripped, and at least one decimal place is
	 * kept. For example, 1.50 at scale 2 gives "1.5", and 2.00 strips to 2 (scale 0) and prints
	 * "2.0". 100 strips to 1E+2 (scale -2), is rescaled to 1, and prints "100.0".
	 */
	private static String formatDecimal(final BigDecimal bd, final int scale) {
		if (bd == null) {
			return "---";
		}
		BigDecimal bd2 = bd.setScale(scale, RoundingMode.HALF_EVEN).stripTrailingZeros();
		if (bd2.scale() < 1) {
			bd2 = bd2.setScale(1);
		}
		return bd2.toPlainString();
	}

	private final String tagName; 
	private final Date timestamp;
	private final BigDecimal doseRate;
	private final int liveTime;
	private final BigDecimal stdErr;
	private final BigDecimal cpm;
	private final String city;
	private final int condition;
	private final long x;
	private final long y;
	private final String uid;
	private final BigDecimal baseRate;
	private final BigDecimal ra6Rate;
	private final BigDecimal ra48Rate;

	private final MessageFormat messageFormat;

	//統計表示時の二重アラート対応でレコードデータ自身がアラートを持つ
	private MaskFlag maskFlag = MaskFlag.INTERNAL;
	private PGAlertInfo alertInfo = null;
	private int prevAlertFlag = 0;
	private Long prevAlertTimestamp = Long.MIN_VALUE;
	private boolean backdateAlert = false;
	private boolean direct = true;

	//アラートデータをセット
	public void setAlertFlags(final PGAlertInfo info, final int prevAlertFlag, final Long prevAlertTimestamp) {
		// Replaces the alert that the constructor derived from this record's own rates.
		this.alertInfo = info;
		this.prevAlertFlag = prevAlertFlag;
		// Backdated means the previous alert is newer than this measurement, so an older reading
		// arrived late. prevAlertTimestamp is unboxed here and must not be null.
		this.backdateAlert = prevAlertTimestamp > this.timestamp.getTime();
		this.prevAlertTimestamp = prevAlertTimestamp;
	}

	/**
	 * True when there is a current alert or a previous one that may need a cleared message;
	 * getAlertMessage returns null otherwise.
	 */
	public boolean hasAlertData() {
		return alertInfo != null || prevAlertFlag != 0;
	}

	//Mask情報をセット
	public void setMaskFlag(final MaskFlag flag) {
		this.maskFlag = flag;
	}

	//Mask情報を取得
	public MaskFlag getMaskFlag() {
		return maskFlag;
	}

	//記録方式を取得
	public MessageFormat getMessageFormat() {
		return messageFormat;
	}

	//相対値を取得
	public BigDecimal getBaseRate() {
		return baseRate;
	}

	//相対値を取得
	public BigDecimal getRa6Rate() {
		return ra6Rate;
	}

	//相対値を取得
	public BigDecimal getRa48Rate() {
		return ra48Rate;
	}

	//生成元方式を取得
	public boolean isDirect() {
		return direct;
	}

	public PGNetData(final String tagName, 
			final long timestamp, 
			final long x, 
			final long y, 
			final Number doseRate, 
			final Number stdErr, 
			final int liveTime, 
			final String city, 
			final int condition, 
			final String username, 
			final Number cpm, 
			final Number baseRate, 
			final Number ra6Rate, 
			final Number ra48Rate, 
			final boolean direct) {
		this(tagName, timestamp, x, y, doseRate, stdErr, liveTime, city, condition, username, cpm, baseRate, ra6Rate, ra48Rate, MessageFormat.CURRENT, direct);
	}

	private PGNetData(final String tagName, 
			final long timestamp, 
			final long x, 
			final long y, 
			final Number doseRate, 
			final Number stdErr, 
			final int liveTime, 
			final String city, 
			final int condition, 
			final String username, 
			final Number cpm, 
			final Number baseRate, 
			final Number ra6Rate, 
			final Number ra48Rate, 
			final MessageFormat format, 
			final boolean direct) {
		// doseRate must be non-null. Going through doubleValue gives the BigDecimal the binary
		// value of the double, which setScale(2) then rounds half-even; for example, 0.125 becomes
		// 0.12.
		this.doseRate = new BigDecimal(doseRate.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		if (stdErr == null) {
			this.stdErr = null;
		} else {
			this.stdErr = new BigDecimal(stdErr.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		}
		this.liveTime = liveTime;
		this.city = city;
		this.x = x;
		this.y = y;
		this.condition = condition;
		this.timestamp = new Date(timestamp);
		this.tagName = tagName;
		this.uid = username;
		this.direct = direct;
		this.cpm = cpm == null ? null : new BigDecimal(cpm.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		// The three rates keep three decimals, the same scale toString writes them with.
		this.baseRate = baseRate == null ? null : new BigDecimal(baseRate.doubleValue()).setScale(3, RoundingMode.HALF_EVEN);
		this.ra6Rate = ra6Rate == null ? null : new BigDecimal(ra6Rate.doubleValue()).setScale(3, RoundingMode.HALF_EVEN);
		this.ra48Rate = ra48Rate == null ? null : new BigDecimal(ra48Rate.doubleValue()).setScale(3, RoundingMode.HALF_EVEN);
		messageFormat = format;
		// The initial alert depends only on the rounded dose and rates; setAlertFlags may later
		// replace it.
		this.alertInfo = PGAlertInfo.getInstance(this.doseRate, this.baseRate, this.ra6Rate, this.ra48Rate);
	}

	/**
	 * Starts with the alert hash tag and the JST measurement time, then takes one of three shapes.
	 * A backdated record reports only its own alert marked as past data, or nothing if it has
	 * none. With no current alert, the previous flag is reported as cleared, or nothing if that
	 * flag has no short name. Otherwise the category is marked new when there was no previous
	 * flag, continuing when the codes match, and updated when they differ.
	 */
	public String getAlertMessage() {
		if (!hasAlertData()) {
			return null;
		}

		final StringBuilder sb = new StringBuilder();
		sb.append(PGNetController.getAlertHashTag());

		//測定時刻を表示する
		sb.append(" ");
		sb.append(formatDate(timestamp));
		sb.append("(JST) ");

		//過去のデータが流れてきた場合
		if (backdateAlert) {
			if (alertInfo == null) {
				return null;
			}
			sb.append("【");
			sb.append(alertInfo.getCategoryShortName());
			sb.append("(過去分)");
			sb.append("】 ");
			sb.append(alertInfo.toString());
			return sb.toString();

		} else if (alertInfo == null) {
			//条件未達(解除)
			final String prevShortName = PGAlertInfo.getAlertShortName(prevAlertFlag);
			if (prevShortName == null) {
				return null;
			}
			sb.append("【");
			sb.append(PGAlertInfo.getCategoryShortName(prevAlertFlag));
			sb.append("解除】 ");
			sb.append(prevShortName);
			sb.append("が解消されました。");
			return sb.toString();

		} else {
			//更新あり
			sb.append("【");
			sb.append(alertInfo.getCategoryShortName());
			if (prevAlertFlag == 0) {
				sb.append("(新規)");
			} else if (prevAlertFlag == alertInfo.getCode()) {
				sb.append("(継続)");
			} else {
				sb.append("(更新)");
			}
			sb.append("】 ");
			sb.append(alertInfo.toString());
			return sb.toString();
		}
	}

	//MD5生成器
	private static final MessageDigest md = getMd();
	/**
	 * Looked up once at class load; every record shares this digest, and getHash locks on it.
	 */
	private static final MessageDigest getMd() {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
		}
		return md;
	}

	//現行版
	private static final Pattern MSG_PTN = Pattern.compile("(#\\w+)\\s(\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2})" +
			"\\(JST\\)," + //測定時刻
			"(\\d+\\.\\d+)±" + //線量率
			"([\\d|\\-]+\\.?\\d*)μSv/h,in" + //標準誤差
			"(\\d+)min\\," + //測定時間
			"([^\\,]+)\\," + //エリア
			"(\\d+)\\," + //X
			"(\\d+)\\," + //Y
			"(\\d+)\\," + //環境コード
			"([\\-\\d]+\\.?\\d*)\\," + //baseRate
			"([\\-\\d]+\\.?\\d*),"  +  //ra6Rate
			"([\\-\\d]+\\.?\\d*)"  +   //ra48Rate
			"");

	/**
	 * Placeholder for an absent value, the same text formatDecimal writes for null; the error and
	 * rate groups of the pattern accept it.
	 */
	private static final String N_A = "---";

	/**
	 * Everything after the last space is the hash, and the text before it must hash to it with the
	 * same uid. A line that was changed or signed with another uid therefore returns null, as does
	 * a pattern mismatch or an unparsable time. The result carries no cpm, since the line has
	 * none, and is marked not direct.
	 */
	public static final PGNetData decode(final String uid, final String line) {
		final int spi = line.lastIndexOf(' ');
		if (spi < 0) 
			return null;
		final String data = line.substring(0, spi);
		final String hash = line.substring(spi + 1);
		if (!getHash(data, uid).equals(hash))
			return null;

		//あとはただの解析
		final Matcher m = MSG_PTN.matcher(data);
		// Only one layout exists, so the rate groups below are always read.
		MessageFormat format = MessageFormat.CURRENT;
		if (!m.matches())
			return null;
		final String tag = m.group(1);

		final String ts = m.group(2);
		long timestamp = 0;
		try {
			synchronized (DATE_FORMAT) {
				timestamp = DATE_FORMAT.parse(ts).getTime();
			}
		} catch (final ParseException e) {
			return null;
		}

		final BigDecimal dose = new BigDecimal(m.group(3))
				.setScale(2, BigDecimal.ROUND_HALF_EVEN);
		final String stdErrData = m.group(4);
		BigDecimal stdErr = null;
		if (!N_A.equals(stdErrData)) {
			stdErr = new BigDecimal(stdErrData);
		}
		// The pattern does not cap digit counts, so an oversized number makes these parses throw
		// NumberFormatException instead of returning null.
		final int liveTime = Integer.parseInt(m.group(5));
		final String city = m.group(6);

		final long x = Long.parseLong(m.group(7));
		final long y = Long.parseLong(m.group(8));
		final int condition = Integer.parseInt(m.group(9));

		BigDecimal baseRate = null;
		BigDecimal ra6Rate = null;
		BigDecimal ra48Rate = null;

		//データが存在するなら取得
		if (format == MessageFormat.CURRENT) {
			//baseRate
			final String brs = m.group(10);
			if (!N_A.equals(brs)) {
				baseRate = new BigDecimal(brs);
			}
			//ra6Rate
			final String rs6r = m.group(11);
			if (!N_A.equals(rs6r)) {
				ra6Rate = new BigDecimal(rs6r);
			}
			//ra48Rate
			final String rs48r = m.group(12);
			if (!N_A.equals(rs48r)) {
				ra48Rate = new BigDecimal(rs48r);
			}
		}

		return new PGNetData(tag, timestamp, x, y, dose, stdErr, liveTime, city, condition, uid, null, baseRate, ra6Rate, ra48Rate, format, false);
	}

	public String getTagName() {
		return tagName;
	}

	/**
	 * Builds a new Timestamp on each call from the same millisecond value.
	 */
	public Timestamp getSqlTimestamp() {
		return new Timestamp(timestamp.getTime());
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public BigDecimal getDoseRate() {
		return doseRate;
	}

	public BigDecimal getStdErr() {
		return stdErr;
	}

	public long getX() {
		return x;
	}

	public long getY() {
		return y;
	}

	/**
	 * Returns the same value as getCondition.
	 */
	public int getEnvCode() {
		return condition;
	}

	public String getCity() {
		return city;
	}

	public int getLiveTime() {
		return liveTime;
	}

	public int getCondition() {
		return condition;
	}

	public String getUsername() {
		return uid;
	}

	/**
	 * 0 means no current alert; otherwise it is the code of the alert set by the constructor or
	 * setAlertFlags.
	 */
	public int getAlertFlag() {
		return alertInfo == null
				? 0
						: alertInfo.getCode();
	}

	/**
	 * Writes the layout that decode expects. cpm, mask and alert state are left out, so they are
	 * lost in a round trip. The hash covers all text before the final space, including the three
	 * rates.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append(tagName);
		sb.append(' ');
		sb.append(formatDate(timestamp));
		sb.append("(JST),");
		sb.append(formatDecimal(doseRate, 2));
		sb.append('±');
		sb.append(formatDecimal(stdErr, 2));
		sb.append("μSv/h,in");
		sb.append(liveTime);
		sb.append("min,");
		sb.append(city);
		sb.append(',');
		sb.append(x);
		sb.append(',');
		sb.append(y);
		sb.append(',');
		sb.append(condition);
		if (messageFormat == MessageFormat.CURRENT) {
			sb.append(',');
			sb.append(formatDecimal(baseRate, 3));
			sb.append(',');
			sb.append(formatDecimal(ra6Rate, 3));
			sb.append(',');
			sb.append(formatDecimal(ra48Rate, 3));
		}

		final String hash = getHash(sb.toString(), uid);
		sb.append(' ');
		sb.append(hash);

		return sb.toString();
	}

	//"本文/uid"のMD5から4バイトを選んで短いハッシュ文字列を作る
	private static String getHash(String s, final String uid) {
		// A null uid is hashed as nothing after the slash.
		final StringBuilder sb = new StringBuilder(s);
		sb.append('/');
		if (uid != null) {
			sb.append(uid);
		}
		final StringBuilder hashBuilder = new StringBuilder();

		try {
			byte[] hashBytes;
			synchronized (md) {
				hashBytes = md.digest(sb.toString().getBytes("UTF-8"));
			}
			// Digest bytes 1, 5, 3 and 9, in that order, become two hex digits each, for eight
			// characters in all.
			hashBuilder.append(byte2Hex(hashBytes[1])).append(byte2Hex(hashBytes[5]))
			.append(byte2Hex(hashBytes[3])).append(byte2Hex(hashBytes[9]));
		} catch (final UnsupportedEncodingException e) {
		}
		return hashBuilder.toString();
	}

	/*
	* byteをHEX文字列に変換する。2桁の文字列を返す(1桁のものは先頭に0を加える)
	 */
	private static String byte2Hex(final byte b) {
		// Integer.toHexString sign-extends negative bytes, so -128 gives "ffffff80" and only its
		// last two digits, "80", are kept. 5 gives "5", which is padded to "05".
		String hex = Integer.toHexString(b);
		if (hex.length() == 1) {
			hex = "0" + hex;
		} else {
			hex = hex.substring(hex.length() - 2);
		}
		return hex;
	}

	public BigDecimal getCpm() {
		return cpm;
	}

}
