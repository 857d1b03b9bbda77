/*
 * Renders DataFlowSetting over rows written straight into the data_flow table and checks the month
 * and today totals, the per-month bar chart and the warning switch. MainActivity is started before
 * each test because the switch reports to its web view, which page() reads after idling the
 * looper. Rows are stored with a byte count, a net type and a creation time, and only net type 0
 * within the current year is counted. Totals are shown in MB of 1048576 bytes, rounded to
 * hundredths.
 */
package com.ralviria.pinganyun;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralviria.pinganyunn.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataFlowSettingTest {

	private final Calendar now = Calendar.getInstance();
	/**
	 * Calendar months count from 0, so one is added to get the 1-based month used as a bar index.
	 */
	private final int month = now.get(Calendar.MONTH) + 1;
	private MainActivity main;

	@Before
	public void startApp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void showsTheMobileTrafficAndFlipsTheWarning() {
		// A month other than the current one: January, or February when it is January.
		int earlier = month == 1 ? 2 : 1;
		flow(1048576, 0, now);
		// Another day of the same month, not today: day 1, or day 2 when today is the 1st.
		flow(524288, 0, day(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1));
		// Calendar.MONTH is 0-based, so earlier - 1 places the row in that month.
		flow(2097152, 0, day(Calendar.MONTH, earlier - 1));
		// Net type 1 traffic is left out of every figure.
		flow(5242880, 1, now);
		DataFlowSetting screen = start("0");
		// 1048576 + 524288 bytes = 1572864 / 1048576 = 1.5 MB.
		assertEquals("1.5MB", text(screen, R.id.currMonth_dataflow));
		assertEquals("1.0MB", text(screen, R.id.today_dataflow));
		XYSeries bars = bars(screen);
		// Thirteen points, indexes 0 to 12: index n is month n and index 0 stays 0.
		assertEquals(13, bars.getItemCount());
		for (int i = 0; i <= 12; i++) {
			assertEquals(i == month ? 1.5 : i == earlier ? 2.0 : 0, bars.getY(i), 0);
		}
		ToggleButton warn = screen.findViewById(R.id.dataflow_warn_btn);
		// Drawables are told apart by their constant state; with extra "0" the switch starts on.
		assertSame(state(R.drawable.switch_on), warn.getBackground().getConstantState());
		// The tap flips the switch to off and reports the new state 1 to the page.
		warn.performClick();
		assertEquals("setDataFlowWarn(1)", page());
		assertSame(state(R.drawable.switch_off), warn.getBackground().getConstantState());
	}

	@Test
	public void roundsToHundredthsAndLeavesOutOtherNetTypesAndYears() {
		// With no rows the totals show 0.0MB and every bar is zero; with extra "1" the switch
		// starts off.
		DataFlowSetting empty = start("1");
		assertEquals("0.0MB", text(empty, R.id.currMonth_dataflow));
		assertEquals("0.0MB", text(empty, R.id.today_dataflow));
		for (int i = 0; i <= 12; i++) {
			assertEquals(0, bars(empty).getY(i), 0);
		}
		ToggleButton warn = empty.findViewById(R.id.dataflow_warn_btn);
		assertSame(state(R.drawable.switch_off), warn.getBackground().getConstantState());
		warn.performClick();
		assertEquals("setDataFlowWarn(0)", page());
		assertSame(state(R.drawable.switch_on), warn.getBackground().getConstantState());

		// Today 1232000 bytes = 1.1749 MB, shown as 1.17; the month adds 5000 bytes, 1237000 /
		// 1048576 = 1.1797, shown as 1.18.
		flow(1232000, 0, now);
		flow(5000, 0, day(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1));
		flow(5242880, 1, now);
		// Last year's bytes fall in the current month number but must not add to its bar.
		flow(5242880, 0, day(Calendar.YEAR, now.get(Calendar.YEAR) - 1));
		DataFlowSetting screen = start("1");
		assertEquals("1.18MB", text(screen, R.id.currMonth_dataflow));
		assertEquals("1.17MB", text(screen, R.id.today_dataflow));
		for (int i = 0; i <= 12; i++) {
			assertEquals(i == month ? 1.18 : 0, bars(screen).getY(i), 0);
		}
	}

	private DataFlowSetting start(String warn) {
		// The warning state travels under the extra key dataflowWran.
		return Robolectric.buildActivity(DataFlowSetting.class, new Intent().putExtra("dataflowWran", warn)).setup().get();
	}

	private static String text(DataFlowSetting screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static XYSeries bars(DataFlowSetting screen) {
		LinearLayout chart = screen.findViewById(R.id.chart);
		// The chart is the last child added to the layout; series 0 holds the monthly bars.
		return ((GraphicalView) chart.getChildAt(chart.getChildCount() - 1)).getChart().getDataset().getSeriesAt(0);
	}

	private Drawable.ConstantState state(int id) {
		return main.getResources().getDrawable(id, null).getConstantState();
	}

	private String page() {
		ShadowLooper.idleMainLooper();
		return shadowOf(main.appView).getLastEvaluatedJavascript();
	}

	private Calendar day(int field, int value) {
		Calendar day = (Calendar) now.clone();
		day.set(field, value);
		return day;
	}

	/** As PlayActivity stores a live view's traffic. */
	private static void flow(long bytes, int netType, Calendar time) {
		String at = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(time.getTime());
		// The byte count is written as a double string, such as '1048576.0'.
		DbUtil.execMySQL("INSERT INTO data_flow (id, deviceid, dataflow, nettype, createdtime) values ('" + UUID.randomUUID()
				+ "','dev1','" + (double) bytes + "','" + netType + "','" + at + "')");
	}
}
