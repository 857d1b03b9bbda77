/*
 * Exercises DbUtil's record, voice and traffic queries on the database that application start-up
 * creates. Rows are added with DbUtil's insert methods or raw SQL, and some are back-dated by
 * updating createdtime. The checks cover grouping of files by day in date order, filtering by
 * device and file type, deleting one file, listing one device's voice messages by time, and
 * summing traffic per month, per day and per month of the year for one net type.
 */
package com.ralviria.pinganyun;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** ClientApplication has run DbUtil.initDb() on external storage before each test. */
@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {

	@Test
	public void filesComeBackGroupedByDayInDayOrder() throws Exception {
		// Arguments are device, file type (0 pictures, 1 videos, as the queries below show), file
		// name and path.
		DbUtil.insertRecord("dev1", 0, "a.png", "/img/a.png");
		// Back-dates a.png so that it falls under its own day key.
		DbUtil.execMySQL("update device_file set createdtime='2026-12-01' where filename='a.png'");
		DbUtil.insertRecord("dev1", 0, "b.png", "/img/b.png");
		DbUtil.insertRecord("dev2", 0, "c.png", "/img/c.png");
		DbUtil.execMySQL("update device_file set createdtime='2026-11-30' where filename='c.png'");
		DbUtil.insertRecord("dev1", 1, "v", "/video/v");

		// Gives a JSONObject whose keys are days in ascending order, each holding an array of that
		// day's files with fileName and filePath.
		JSONObject dev1 = DbUtil.query("0", "dev1");
		Iterator<String> days = dev1.keys();
		assertEquals("2026-12-01", days.next());
		String today = days.next();
		assertFalse(days.hasNext());
		assertEquals("b.png", dev1.getJSONArray(today).getJSONObject(0).getString("fileName"));
		assertEquals("/img/a.png", dev1.getJSONArray("2026-12-01").getJSONObject(0).getString("filePath"));

		// A null device means all devices: three days, with c.png's 2026-11-30 first.
		JSONObject all = DbUtil.query("0", null);
		assertEquals("2026-11-30", all.keys().next());
		assertEquals(3, all.length());

		// The one-argument form gives a flat array of type-0 files, oldest first, with the path
		// under both photo and preView.
		JSONArray photos = DbUtil.query("0");
		assertEquals(3, photos.length());
		assertEquals("/img/c.png", photos.getJSONObject(0).getString("photo"));
		assertEquals("/img/c.png", photos.getJSONObject(0).getString("preView"));

		DbUtil.delFile("/img/b.png", "b.png");
		assertEquals(2, DbUtil.query("0").length());
		// The type-1 video record of dev1 is untouched by the picture deletion.
		assertEquals(1, DbUtil.query("1", "dev1").length());
	}

	@Test
	public void voiceMessagesOfOneDeviceInTimeOrder() {
		// Arguments are device, length, file name, path, status and creation time.
		DbUtil.insertVoice("dev1", 5, "late.wav", "/v/late.wav", 0, "2026-12-18 10:00:00");
		DbUtil.insertVoice("dev1", 3, "early.wav", "/v/early.wav", 1, "2026-12-18 09:00:00");
		DbUtil.insertVoice("dev2", 4, "other.wav", "/v/other.wav", 0, "2026-12-18 08:00:00");
		// Only dev1's rows, in ascending creation time, with every value as a string.
		List<Map<String, String>> voices = DbUtil.queryVoice("dev1");
		assertEquals(2, voices.size());
		assertEquals("early.wav", voices.get(0).get("filename"));
		assertEquals("3", voices.get(0).get("filetime"));
		assertEquals("1", voices.get(0).get("status"));
		assertEquals("2026-12-18 10:00:00", voices.get(1).get("createtime"));
	}

	@Test
	public void trafficSumsForThisMonthTodayAndTheMonthsOfThisYear() {
		Calendar now = Calendar.getInstance();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String today = day.format(now.getTime());
		Calendar other = (Calendar) now.clone();
		// Another day of the current month; day 1, or day 2 when today is the 1st.
		other.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		Calendar january = (Calendar) now.clone();
		january.set(Calendar.MONTH, Calendar.JANUARY);
		january.set(Calendar.DAY_OF_MONTH, 15);
		Calendar lastYear = (Calendar) now.clone();
		lastYear.add(Calendar.YEAR, -1);
		flow(100, 0, today);
		flow(50, 0, day.format(other.getTime()));
		flow(7, 0, day.format(january.getTime()));
		flow(1000, 1, today);
		flow(9, 0, day.format(lastYear.getTime()));

		// This month's net type 0 traffic is 100 + 50; the January row adds 7 only when the
		// current month is January.
		assertEquals(now.get(Calendar.MONTH) == Calendar.JANUARY ? 157.0 : 150.0, DbUtil.queryDataFlowCurrMonth(0).get("dataflow"));
		assertEquals(100.0, DbUtil.queryDataFlowToday(0).get("dataflow"));
		assertEquals(1000.0, DbUtil.queryDataFlowToday(1).get("dataflow"));
		List<Map<String, Object>> months = DbUtil.queryDataFlowEveryMonth(0);
		// Months are two-digit strings, January first, with one entry per month that has traffic
		// this year.
		assertEquals("01", months.get(0).get("month"));
		assertEquals(now.get(Calendar.MONTH) == Calendar.JANUARY ? 1 : 2, months.size());
		// A net type with no rows gives an empty map instead of a zero total.
		assertTrue(DbUtil.queryDataFlowToday(2).isEmpty());
	}

	private static void flow(long bytes, int netType, String time) {
		// The id is the time plus the net type, which keeps the five rows distinct.
		DbUtil.execMySQL("insert into data_flow(id, deviceid, dataflow, nettype, createdtime) values('" + time + netType
				+ "', 'dev1', '" + bytes + "', '" + netType + "', '" + time + "')");
	}
}
