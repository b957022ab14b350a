/*
 * Calls NativeLib's static entry points as the engine would, on a CommandRecorder activity, and
 * checks the Android side: saved values, the resource path and file access, alerts whose buttons
 * send commands, the text field, battery readings, accelerometer axes per rotation, keys, HTTP
 * requests and cancelling them, multi-touch ids, video, custom methods and audio volume. Calls
 * whose effect shows on views or dialogs are followed by idling the main looper.
 */
package es.no2.shinobit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.no2.futboltv.FutbolTVActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** The engine's calls into its Java side, made as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {

	/** The app's activity, recording the commands that reach it on their way to the engine. */
	public static class CommandRecorder extends FutbolTVActivity {
		/**
		 * Each entry is command and value joined by a comma, such as 42,1 for alert 42's positive
		 * button.
		 */
		final List<String> commands = new ArrayList<String>();
		/** Where NativeLib queues events for the engine, when a test gives one. */
		MainGLSurfaceView glView;

		/**
		 * A test can set a view whose queueEvent captures engine events instead of running them;
		 * with none set the activity's own view is used.
		 */
		@Override
		public MainGLSurfaceView getGLView() {
			return glView != null ? glView : super.getGLView();
		}

		@Override
		public void sendCommand(int c, int s) {
			// Records first, then still passes the command on, so the activity behaves as it would
			// unrecorded.
			commands.add(c + "," + s);
			super.sendCommand(c, s);
		}
	}

	private CommandRecorder activity;
	private File folder;

	@Before
	public void launch() throws Exception {
		activity = Robolectric.buildActivity(CommandRecorder.class).setup().get();
		// Each test writes its files into this resources folder under the cache dir.
		folder = new File(activity.getCacheDir(), "resources");
		folder.mkdirs();
	}

	/**
	 * Puts NativeLib's default resource path back so one test's set_resource_path does not reach
	 * the next.
	 */
	@After
	public void restore() {
		NativeLib.restore_default_resource_path();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A value that an event queued for the engine carries. */
	private static Object carried(Runnable event, String name) {
		try {
			// An anonymous class keeps each captured local in a synthetic field named val$ plus
			// its name, so val$ptr or val$id reads what the event carries; a reflection failure
			// fails the test.
			Field field = event.getClass().getDeclaredField("val$" + name);
			field.setAccessible(true);
			return field.get(event);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private File write(String name, String text) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void savedValuesComeBackAndMissingOnesAreZeroOrNull() {
		assertEquals(0, NativeLib.load_value("goles"));
		assertNull(NativeLib.load_string_value("equipo"));

		NativeLib.save_value("goles", 3);
		NativeLib.save_string_value("equipo", "Betis");

		assertEquals(3, NativeLib.load_value("goles"));
		assertEquals("Betis", NativeLib.load_string_value("equipo"));
	}

	@Test
	public void filesAreReadFromTheResourcePathAndMissingOnesGiveNull() throws Exception {
		File scene = write("scene.json", "{\"escena\":1}");

		// load_text_file and resource_exists take names under the resource path, load_file here
		// gets the absolute path, and a bare missing name gives null.
		assertTrue(NativeLib.set_resource_path(folder.getAbsolutePath()));
		assertEquals("{\"escena\":1}", NativeLib.load_text_file("scene.json"));
		assertArrayEquals(Files.readAllBytes(scene.toPath()), NativeLib.load_file(scene.getAbsolutePath()));
		assertTrue(NativeLib.resource_exists("scene.json"));
		assertFalse(NativeLib.resource_exists("missing.json"));
		assertNull(NativeLib.load_text_file("missing.json"));
		assertNull(NativeLib.load_file("missing.json"));

		String copy = NativeLib.get_documents_path() + "/saves/scene.json";
		// The source name is looked up under the resource path and the copy lands in a saves
		// folder under the documents path.
		assertTrue(NativeLib.copy_file_from_assets("scene.json", copy));
		assertEquals("{\"escena\":1}", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));
		assertEquals(activity.getFilesDir().getAbsolutePath(), NativeLib.get_documents_path());
		assertEquals(activity.getCacheDir().getAbsolutePath(), NativeLib.get_cache_path());

		NativeLib.restore_default_resource_path();
		// Once the default path is back the file is no longer found, so copying it returns false.
		assertFalse(NativeLib.resource_exists("scene.json"));
		assertFalse(NativeLib.copy_file_from_assets("scene.json", copy));
	}

	@Test
	public void alertButtonsSendTheirCommand() {
		// Labels come as negative, positive and neutral; pressing them in that order sends 42 with
		// 0, 1 and 2, and the alert cannot be cancelled, so only a button closes it.
		NativeLib.show_alert("Fútbol TV", "¿Salir?", 42, "Cancelar", "Sí", "Más tarde");
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("¿Salir?", shadowOf(alert).getMessage().toString());
		assertFalse(shadowOf(alert).isCancelable());

		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("[42,0, 42,1, 42,2]", activity.commands.toString());

		// Null labels leave those buttons present but GONE, so getButton still returns them.
		NativeLib.show_alert("Fútbol TV", "Aviso", 7, "Ok", null, null);
		idle();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void theTextFieldIsCreatedSyncedAndHidden() {
		// The first four arguments become left margin, top margin, width and height in
		// absoluteLayout; the other arguments are not checked here.
		NativeLib.create_editbox(10, 20, 200, 40, 16, 1, 1, 1, 1, "hola", 0, 1, false);
		idle();
		EditText field = NativeLib.currentEditText;
		assertSame(NativeLib.absoluteLayout, field.getParent());
		assertEquals("hola", field.getText().toString());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals("10,20,200,40", params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);

		NativeLib.sync_editbox(30, 60, 120, 30, 1);
		idle();
		params = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals("30,60,120,30", params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);

		NativeLib.hide_editbox();
		// currentEditText is cleared at once, while removing and hiding the view waits for the
		// looper.
		assertNull(NativeLib.currentEditText);
		idle();
		assertNull(field.getParent());
		assertEquals(View.GONE, field.getVisibility());
	}

	@Test
	public void batteryReadingsFollowTheBroadcastsWhileMonitoring() {
		NativeLib.start_battery_monitoring();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45));
		idle();
		// A broadcast with a level but no scale gives -1, so the level needs both extras; 45 of
		// 100 then reads 0.45.
		assertEquals(-1f, NativeLib.get_battery_level(), 0f);

		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 310).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
		idle();
		assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6f);
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, NativeLib.get_battery_status());
		assertEquals(310, NativeLib.get_battery_temperature());
		assertEquals(4100, NativeLib.get_battery_voltage());
		assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, NativeLib.get_battery_health());

		// After stopping, a 10 of 100 broadcast leaves the last reading, 0.45, in place.
		NativeLib.stop_battery_monitoring();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
		idle();
		assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6f);
	}

	@Test
	public void accelerometerReadingsTurnToScreenAxesForEachRotation() {
		float[] in = {1, 2, 9.8f};
		// From (1, 2) rotations 0 to 3 give (1, -2), (-2, -1), (-1, 2) and (2, 1): each quarter
		// turn swaps x and y with a sign change, and z stays 9.8.
		float[][] expected = {{1, -2, 9.8f}, {-2, -1, 9.8f}, {-1, 2, 9.8f}, {2, 1, 9.8f}};
		for (int rotation = 0; rotation < 4; rotation++) {
			float[] out = new float[3];
			MainActivity.canonicalOrientationToScreenOrientation(rotation, in, out);
			assertArrayEquals("rotation " + rotation, expected[rotation], out, 0f);
		}
	}

	@Test
	public void listedKeysAndBackGoToTheEngineAndOtherKeysToTheSystem() {
		// Back is consumed on down and up without finishing the activity; D-pad up and gamepad A
		// are consumed too, while volume up returns false and is left to the system.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void requestsCarryTheirMethodHeadersAndBody() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Loopback on port 0 takes a free port; the handler records method, X-Liga header and
		// body, and -1 means a 200 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/partidos", exchange -> {
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Liga") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// makeRequest takes an id, URL, method, a ByteBuffer body and parallel arrays of
			// header names and values.
			NativeLib.makeRequest(7, "http://localhost:" + server.getAddress().getPort() + "/partidos", "PUT",
					ByteBuffer.wrap("jornada=16".getBytes(StandardCharsets.UTF_8)),
					new String[] {"X-Liga"}, new String[] {"primera"});

			assertEquals("PUT primera jornada=16", received.poll(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aCancelledRequestIsNotDeliveredAndTheOtherIs() throws Exception {
		final BlockingQueue<Object> delivered = new LinkedBlockingQueue<Object>();
		// Instead of running each event for the engine, keeps its ptr so deliveries can be
		// counted.
		activity.glView = new MainGLSurfaceView(activity, null) {
			@Override
			public void queueEvent(Runnable event) {
				delivered.add(carried(event, "ptr"));
			}
		};
		final CountDownLatch inFlight = new CountDownLatch(2);
		final CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets both slow requests be handled at once; the default executor would
		// serve them one after the other.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/lento", exchange -> {
			inFlight.countDown();
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/lento";
			NativeLib.makeRequest(111, url, "GET", null, null, null);
			NativeLib.makeRequest(222, url, "GET", null, null, null);
			// Both requests are already at the server, so the cancel hits one in flight.
			assertTrue(inFlight.await(10, TimeUnit.SECONDS));

			NativeLib.cancelRequest(111);
			answer.countDown();

			// The event carries the id given to makeRequest as ptr; 222 arrives and nothing more
			// within half a second, so 111 was dropped.
			assertEquals(222L, delivered.poll(10, TimeUnit.SECONDS));
			assertNull(delivered.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void eachFingerOfAMoveKeepsItsIdAfterAnEarlierFingerLifted() {
		final List<Object> touches = new ArrayList<Object>();
		MainGLSurfaceView view = new MainGLSurfaceView(activity, null) {
			@Override
			public void queueEvent(Runnable event) {
				touches.add(carried(event, "id"));
			}
		};
		// Finger 0 has lifted, so fingers 1 and 2 sit at indices 0 and 1.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i + 1;
			coords[i] = new MotionEvent.PointerCoords();
		}

		// A move with two pointers whose ids are 1 and 2; the queued events carry those ids, not
		// the indices 0 and 1.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));

		assertEquals("[1, 2]", touches.toString());
	}

	@Test
	public void aVideoAtASecureAddressOpensThatAddress() {
		NativeLib.play_fullscreen_video("https://videos.example/gol.mp4", 5);
		idle();

		// The https address becomes the data of an activity started for result; the second
		// argument is not checked.
		assertEquals("https://videos.example/gol.mp4",
				shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
	}

	@Test
	public void anUnknownMethodNameDoesNothing() {
		// Unknown names give null from the string form and are ignored by each void form, sending
		// no command.
		assertNull(NativeLib.call_custom_method_string("noExiste", "x"));
		NativeLib.call_custom_method_void("noExiste");
		NativeLib.call_custom_method_void("noExiste", "x");
		NativeLib.call_custom_method_void("noExiste", new Object[] {"x"});
		idle();
		assertTrue(activity.commands.isEmpty());
	}

	@Test
	public void soundsAndMusicPlayAtTheirVolumeAndAZeroVolumePlaysNothing() throws Exception {
		File sound = write("gol.wav", "RIFF");
		NativeLib.set_resource_path(folder.getAbsolutePath());
		NativeLib.setSoundVolume(0.8f);

		// play_sound posts to the sound thread's handler, so that looper is idled; at play volume
		// 0 no SoundPool is made and mSoundPool stays null.
		NativeLib.play_sound("gol.wav", 0);
		shadowOf(NativeLib.soundThread.handler.getLooper()).idle();
		assertNull(NativeLib.mSoundPool);

		NativeLib.play_sound("gol.wav", 0.5f);
		shadowOf(NativeLib.soundThread.handler.getLooper()).idle();
		List<ShadowSoundPool.Playback> played = shadowOf(NativeLib.mSoundPool).getPathPlaybacks(sound.getAbsolutePath());
		assertEquals(1, played.size());
		// Sound volume 0.8 times play volume 0.5 gives 0.4 on the left channel.
		assertEquals(0.4f, played.get(0).leftVolume, 1e-6f);

		File music = write("himno.ogg", "OggS");
		// Registers a 1000 ms track with no preparation delay so the shadow player can prepare and
		// play the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		NativeLib.play_music("himno.ogg", true);
		// A music volume set while playing applies to the running player.
		NativeLib.setMusicVolume(0.3f);
		assertTrue(NativeLib.mediaPlayer.isPlaying());
		assertTrue(NativeLib.mediaPlayer.isLooping());
		assertEquals(0.3f, shadowOf(NativeLib.mediaPlayer).getLeftVolume(), 0f);
		MediaPlayer stopped = NativeLib.mediaPlayer;
		// stop_music releases the player, its shadow reaching END, and clears the field.
		NativeLib.stop_music();
		assertNull(NativeLib.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());

		// A later track starts at the 0.3 set before, so the volume is kept between players.
		NativeLib.play_music("himno.ogg", false);
		assertEquals(0.3f, shadowOf(NativeLib.mediaPlayer).getLeftVolume(), 0f);
	}
}
