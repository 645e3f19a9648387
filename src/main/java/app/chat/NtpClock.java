/*
 * Keeps an NTP-corrected clock. syncFromNtp queries pool.ntp.org on a background thread and stores
 * the NTP time together with the local time it arrived, and currentTime adds the elapsed local
 * milliseconds to that pair. Server-time values used in chat records are seconds offset by
 * 978307200 and rounded to six decimals, and toEpochSeconds reverses the offset. The remaining
 * helpers turn Firebase snapshot values into numbers and return 0 on any failure.
 */
package app.chat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;

import app.util2.AppHelper;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpClock {
	public static volatile long ntpTimestamp;
	public static volatile long syncedAt;
	static int syncAttempts;

	/**
	 * Each failure sleeps 500 ms and retries on a new thread while syncAttempts is below 5, so
	 * after a reset to 0 there are at most five tries.
	 */
	static void syncFromNtp() {
		syncAttempts += 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				NTPUDPClient timeClient = new NTPUDPClient();
				timeClient.setDefaultTimeout(3000);
				try {
					timeClient.open();
					InetAddress ntpAddress = InetAddress.getByName("pool.ntp.org");
					TimeInfo timeInfo = timeClient.getTime(ntpAddress);
					TimeStamp ntpTime = timeInfo.getMessage().getTransmitTimeStamp();
					// syncedAt is stored before ntpTimestamp because currentTime treats a positive
					// ntpTimestamp as meaning the pair is ready.
					syncedAt = System.currentTimeMillis();
					ntpTimestamp = ntpTime.getTime();
					AppHelper.logError("get NTP TIME success: " + ntpTimestamp);
				} catch (Exception e) {
					e.printStackTrace();
					AppHelper.logError("get NTP TIME failed: " + syncAttempts);
					if (syncAttempts < 5) {
						try {
							Thread.sleep(500);
							syncFromNtp();
						} catch (Throwable ex) {
						}
					}
				} finally {
					timeClient.close();
				}
			}

		}).start();
	}

	public static long toDateKey(double time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(toEpochSeconds(time) * 1000L));
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		// Packs year, 1-based month (Calendar.MONTH starts at 0) and day of month, in the default
		// time zone, into one int for AppHelper.toJulianDay.
		int daySeed = (year << 16) | (month << 8) | cal.get(Calendar.DATE);
		return AppHelper.toJulianDay(daySeed);
	}

	public static String formatDateTime(double time) {
		return AppHelper.formatDateLocal(toEpochSeconds(time) * 1000L);
	}

	public static long currentTime() {
		// Until a sync succeeds, every call returns local time and starts a new sync with the
		// attempt count reset.
		if (ntpTimestamp > 0) {
			long delta = System.currentTimeMillis() - syncedAt;
			long stamp = ntpTimestamp + delta;
			AppHelper.logError("get TIME: " + stamp);
			return stamp;
		}
		syncAttempts = 0;
		syncFromNtp(); // sync now
		long current = System.currentTimeMillis();
		AppHelper.logError("TIME: " + current);
		return current;
	}

	public static double toDouble(Object value) {
		try {
			if (value instanceof Number)
				return ((Number) value).doubleValue();
			if (value instanceof String) {
				return Double.parseDouble((String) value);
			}
		} catch (Throwable e) {
		}
		return 0;
	}

	public static double getDouble(com.google.firebase.database.DataSnapshot snapshot, String childKey) {
		try {
			// A null childKey reads the snapshot's own value. Non-numeric strings, null and other
			// types give 0.
			Object value = (childKey != null) ? snapshot.child(childKey).getValue() : snapshot.getValue();
			if (value instanceof Number)
				return ((Number) value).doubleValue();
			if (value instanceof String) {
				return Double.parseDouble((String) value);
			}
		} catch (Throwable e) {
		}
		return 0;
	}

	public static int getInt(com.google.firebase.database.DataSnapshot snapshot, String childkey) {
		try {
			Object value = snapshot.child(childkey).getValue();
			if (value instanceof Number)
				return ((Number) value).intValue();
			// A null value throws here and is caught, giving 0, and Number values are truncated by
			// intValue.
			return AppHelper.parseIntSafe(value.toString());
		} catch (Throwable e) {
			return 0;
		}
	}

	public static double currentServerTime() {
		// For example, a currentTime of 1000000000000 ms gives 1000000000 s minus 978307200, which
		// is 21692800.0.
		double serverTime = roundTo((currentTime() / 1000.0) - 978307200, 6);
		return serverTime;
	}

	public static double roundTo(double value, int places) {
		// Building from Double.toString rounds the printed decimal, so roundTo(1.2345675, 6) gives
		// 1.234568 under HALF_UP.
		BigDecimal bd = new BigDecimal(Double.toString(value));
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	public static long toEpochSeconds(double time) {
		// The cast drops the fraction, so 21692800.9 gives 1000000000.
		return (long) (time + 978307200);
	}
}
