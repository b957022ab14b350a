/*
 * Runs the FutbolTv screen against a local MatchListingsServer serving a JSON week from a temp
 * file, then flattens the adapter's rows to text and collects shown alert messages. The
 * expectations fix how days are ordered and titled in Spanish, how matches group by league, which
 * matches are dropped, and which alert shows for no connection, an empty week or no server.
 */
package com.no2.futboltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.no2.futboltv.model.DayMatches;
import com.no2.futboltv.model.WeekMatches;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import matchlistings.MatchListingsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FutbolTvTest {

	private static final String SERVER_ALERT = "Uups, parece que estamos teniendo algunos problemas con el"
			+ " servidor. Por favor, espera un rato y vuelva a intentarlo de nuevo.";

	private HttpServer server;

	/**
	 * Stops any server from serve at once, freeing its port before the next test.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The temp file is deleted when the JVM exits; the running server is kept for stopServer.
	 */
	private void serve(String week) throws Exception {
		File file = File.createTempFile("week", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), week.getBytes(StandardCharsets.UTF_8));
		server = MatchListingsServer.start(file.toPath());
	}

	/**
	 * channels is spliced in raw, so callers pass already quoted names joined by commas, or an
	 * empty string for none; no value is escaped.
	 */
	private static String match(String teamA, String teamB, String time, String type, String channels) {
		return "{\"teamA\":\"" + teamA + "\",\"teamB\":\"" + teamB + "\",\"time\":\"" + time
				+ "\",\"type\":\"" + type + "\",\"channels\":[" + channels + "]}";
	}

	/** Opens the screen and waits for the list or an alert. */
	private static ListView open() throws Exception {
		FutbolTv screen = Robolectric.buildActivity(FutbolTv.class).setup().get();
		ListView list = screen.findViewById(R.id.matches);
		// Up to 100 rounds 50 ms apart, idling the main looper each time, ending early once the
		// list has an adapter or an alert shows, since either ends the load.
		for (int i = 0; i < 100 && list.getAdapter() == null && alerts().isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	private static List<String> alerts() {
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is itself an AlertDialog, so it is excluded to keep the loading
			// dialog out of the messages.
			if (dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)) {
				messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		return messages;
	}

	/**
	 * A row with a titlesection view is a day title; any other is a match flattened as time
	 * team1-team2 league, an optional (yellow) marker, then its three channel slots.
	 */
	private static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView title = row.findViewById(R.id.titlesection);
			if (title != null) {
				rows.add(title.getText().toString());
			} else {
				TextView league = row.findViewById(R.id.league);
				rows.add(text(row, R.id.time) + " " + text(row, R.id.team1) + "-" + text(row, R.id.team2)
						+ " " + league.getText() + (league.getCurrentTextColor() == Color.YELLOW ? " (yellow)" : "")
						+ " [" + text(row, R.id.ch1) + "|" + text(row, R.id.ch2) + "|" + text(row, R.id.ch3) + "]");
			}
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheWeekByDateWithEachDayGroupedByLeague() throws Exception {
		serve("{\"sabado\":[" + match("Betis", "Sevilla", "2026/12/19 21:00:00", "Liga", "\"DAZN\"")
				+ "],\"viernes\":[" + match("Inter", "Milan", "2026/12/18 20:45:00", "Serie A", "\"DAZN\",\"Movistar\"")
				+ "," + match("Getafe", "Elche", "2026/12/18 21:00:00", "Liga", "\"Movistar\"")
				+ "," + match("Roma", "Lazio", "2026/12/18 18:00:00", "Serie A", "\"DAZN\",\"La 1\",\"GOL\",\"TV3\"")
				+ "," + match("Girona", "", "2026/12/18 19:00:00", "Liga", "") + "]}");

		ListView list = open();

		// Friday is sent after Saturday yet listed first; its matches group by league in
		// first-seen order and stay in sent order inside a league, 20:45 before 18:00. The match
		// with no second team and no channels is dropped, and a four-channel match shows its first
		// three.
		List<String> expected = new ArrayList<String>();
		expected.add("viernes 18 diciembre");
		expected.add("20:45h Inter-Milan Serie A [DAZN|Movistar|]");
		expected.add("18:00h Roma-Lazio Serie A [DAZN|La 1|GOL]");
		expected.add("21:00h Getafe-Elche Liga (yellow) [Movistar||]");
		expected.add("sábado 19 diciembre");
		expected.add("21:00h Betis-Sevilla Liga [DAZN||]");
		assertEquals(expected, rows(list));
		assertTrue(alerts().isEmpty());
	}

	@Test
	public void aDayWhoseMatchesAreAllSkippedIsDropped() throws Exception {
		// Sunday's only match has league <null> and no channels, so with no rows left its title
		// goes too: four rows remain.
		serve("{\"domingo\":[" + match("Betis", "Sevilla", "2026/12/20 18:00:00", "<null>", "")
				+ "],\"sabado\":[" + match("Cadiz", "Malaga", "2026/12/19 16:00:00", "Liga", "\"GOL\"")
				+ "],\"viernes\":[" + match("Inter", "Milan", "2026/12/18 20:45:00", "Serie A", "\"DAZN\"") + "]}");

		ListView list = open();

		List<String> rows = rows(list);
		assertEquals(4, rows.size());
		assertEquals("viernes 18 diciembre", rows.get(0));
		assertEquals("sábado 19 diciembre", rows.get(2));
		assertTrue(alerts().isEmpty());
	}

	@Test
	public void aDayWhoseDateDoesNotFollowThePatternIsStillShown() throws Exception {
		// Friday's date uses dashes, so its title comes out as an empty string while its match is
		// still listed.
		serve("{\"sabado\":[" + match("Betis", "Sevilla", "2026/12/19 21:00:00", "Liga", "\"GOL\"")
				+ "],\"viernes\":[" + match("Inter", "Milan", "2026-12-18 20:45:00", "Serie A", "\"DAZN\"") + "]}");

		ListView list = open();

		assertEquals("[sábado 19 diciembre, 21:00h Betis-Sevilla Liga [GOL||], , 20:45h Inter-Milan Serie A [DAZN||]]",
				rows(list).toString());
		assertTrue(alerts().isEmpty());
	}

	@Test
	public void aDayWithNoMatchesKeepsItsDateWhenGroupedByLeague() {
		WeekMatches week = new WeekMatches();
		week.daymatches.add(new DayMatches());
		week.daymatches.get(0).date = "2026/12/18 20:45:00";

		assertEquals("2026/12/18 20:45:00", Utils.sortMatchesPerLeague(week).daymatches.get(0).date);
	}

	@Test
	public void withoutAConnectionOnlyTheConnectionAlertShows() throws Exception {
		// With no active network the connection alert shows alone, no server alert follows, and no
		// adapter is set.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		ListView list = open();

		assertEquals("[Uups, parece que no tienes conexión a internet.]", alerts().toString());
		assertEquals(null, list.getAdapter());
	}

	@Test
	public void anEmptyWeekSaysTheMatchesAreBeingPrepared() throws Exception {
		// An empty object is a week with no days: an adapter with zero rows is still set,
		// alongside the preparing alert.
		serve("{}");

		ListView list = open();

		assertEquals("[Hola : ), estamos preparando los partidos de esta semana. Por favor, prueba otra vez"
				+ " dentro de un rato.]", alerts().toString());
		assertNotNull(list.getAdapter());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aServerThatIsNotThereGivesTheServerAlert() throws Exception {
		// serve is not called, so no server is started and the load ends in the server alert.
		open();

		assertEquals("[" + SERVER_ALERT + "]", alerts().toString());
	}
}
