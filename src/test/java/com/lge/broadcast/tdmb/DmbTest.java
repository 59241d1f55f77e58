/*
 * Robolectric tests that drive a fresh Dmb per test, opened before and released after. Its
 * callbacks are method references that append a text line to calls and, for data, the bytes to
 * data. delivered() runs pending main-looper work and then drains calls. Tests compare the drained
 * list with an exact sequence, so the number and order of callbacks both matter.
 */
package com.lge.broadcast.tdmb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DmbTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds one line per callback in arrival order; delivered() clears it, so each assertion sees
	 * only callbacks since the last drain.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Never cleared, so indexes count every onData call since the test began.
	 */
	private final List<byte[]> data = new ArrayList<>();
	private Dmb dmb;

	private void onEvent(int i, Dmb d) { calls.add("event " + i); }
	private void onSignal(int i, Dmb d) { calls.add("signal " + i); }
	private void onVideo(int i, int j, Dmb d) { calls.add("video " + i + "x" + j); }
	private void onAudio(int i, int j, Dmb d) { calls.add("audio " + i + "/" + j); }

	private void onData(int type, int size, byte[] bytes, Dmb d)
	{
		calls.add("data " + type + " " + size);
		data.add(bytes);
	}

	/** Delivers the queued events and returns the callbacks they reached. */
	private List<String> delivered()
	{
		// Runs every task already queued on the main looper; without this the callbacks would not
		// have run and result would be empty.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<>(calls);
		calls.clear();
		return result;
	}

	/**
	 * Puts Dmb in an initialised, tuned state and then drains, so the caller's first delivered()
	 * sees only its own callbacks.
	 */
	private void tuneAndSelect(int freq)
	{
		dmb.init(1, 1, this::onEvent);
		dmb.select(1, freq, 7, 2, 84, 1, this::onVideo, this::onAudio);
		delivered();
	}

	@Before
	public void openDmb()
	{
		dmb = Dmb.open();
	}

	@After
	public void releaseDmb()
	{
		dmb.release();
	}

	@Test
	public void initKeepsTheNationAndComesBeforeRecord() throws Exception
	{
		File file = new File(tmp.getRoot(), "early.ts");
		// Before any init, record returns -1 and creates no file.
		assertEquals(-1, dmb.record(0, file.getPath(), 0L));
		assertFalse(file.exists());

		// getNationInfo returns the fourth argument of this init; the three-argument init then
		// sets it back to 0.
		dmb.init(1, 0, 82, this::onEvent);
		assertEquals(82, dmb.getNationInfo());
		dmb.init(1, 0, this::onEvent);
		assertEquals(0, dmb.getNationInfo());
	}

	@Test
	public void findReportsTheSignalOfTheBlock()
	{
		// Block 71 reports 4 and block 70 reports 0, and getSignal(0) returns the last reported
		// value.
		dmb.find(71, this::onSignal);
		assertEquals(List.of("signal 4"), delivered());
		assertEquals(4, dmb.getSignal(0));

		dmb.find(70, this::onSignal);
		assertEquals(List.of("signal 0"), delivered());
		assertEquals(0, dmb.getSignal(0));
	}

	@Test
	public void getFicChecksTheFrequencyAndNamesTheServices()
	{
		dmb.init(1, 1, this::onEvent);
		// 50 and 137 are refused and 136 is accepted; index 2 has a name and index 3 has none.
		assertEquals(-1, dmb.getFic(50));
		assertEquals(-1, dmb.getFic(137));
		assertEquals(0, dmb.getFic(136));
		assertEquals(List.of("event 1"), delivered());
		assertEquals("13F-3", dmb.getName(2));
		assertNull(dmb.getName(3));

		dmb.find(72, this::onSignal);
		// A frequency of 0 succeeds after find(72), and delivered() shows the signal callback
		// before the FIC event.
		assertEquals(0, dmb.getFic(0));
		assertEquals(List.of("signal 4", "event 1"), delivered());
		assertEquals("7B-1", dmb.getName(0));

		dmb.select(1, 81, 3, this::onVideo, this::onAudio);
		// After selecting 81, 72 is refused until getFic(81) has succeeded.
		assertEquals(-1, dmb.getFic(72));
		assertEquals(0, dmb.getFic(81));
		assertEquals(0, dmb.getFic(72));
	}

	@Test
	public void selectAndPlayReportVideoAndAudio()
	{
		dmb.select(1, 121, 5, 2, 84, 1, this::onVideo, this::onAudio);
		dmb.play();
		assertEquals(List.of("video 320x240", "audio 48000/2"), delivered());

		// The short select keeps 2, 84 and 1 from the earlier full select, as the three getters
		// show.
		dmb.select(2, 122, 6, this::onVideo, this::onAudio);
		assertEquals(List.of("video 320x240", "audio 48000/2"), delivered());
		assertEquals(2, dmb.getServiceComponentType());
		assertEquals(84, dmb.getSubChannelSize());
		assertEquals(1, dmb.getFecScheme());

		// Frequency 125 produces no callbacks at all.
		dmb.select(2, 125, 6, this::onVideo, this::onAudio);
		assertEquals(List.of(), delivered());
	}

	@Test
	public void dataAndGetDataGroupDeliverTheBytes()
	{
		tuneAndSelect(61);
		// Before any data() call this delivers nothing; afterwards it reuses size 3 with type 6
		// and the same bytes.
		dmb.getDataGroup(5);
		assertEquals(List.of(), delivered());

		dmb.data(5, 3, this::onData);
		dmb.getDataGroup(6);
		assertEquals(List.of("data 5 3", "data 6 3"), delivered());
		assertArrayEquals(new byte[] { 7, 8, 9 }, data.get(0));
		assertArrayEquals(new byte[] { 7, 8, 9 }, data.get(1));
	}

	@Test
	public void recordWritesTheStreamUntilStoppedOrCancelled() throws Exception
	{
		tuneAndSelect(61);
		File file = new File(tmp.getRoot(), "rec.ts");
		assertEquals(0, dmb.record(0, file.getPath(), 0L));
		byte[] written = Files.readAllBytes(file.toPath());
		// 188 bytes beginning with 0x47 form exactly one MPEG transport stream packet.
		assertEquals(188, written.length);
		assertEquals(0x47, written[0]);
		// The sleep makes getDuration at least 20 once recording stops.
		Thread.sleep(20);
		dmb.stopRecord();
		assertEquals(List.of("event 2"), delivered());
		assertTrue(dmb.getDuration() >= 20);

		assertEquals(0, dmb.record(0, file.getPath(), 0L));
		// Cancelling sends event 3 and leaves the file empty.
		dmb.cancelRecord();
		assertEquals(List.of("event 3"), delivered());
		assertEquals(0, file.length());

		// The four-argument record with a null third argument returns -1.
		assertEquals(-1, dmb.record(0, "x", null, 0L));
	}

	@Test
	public void captureScreenWritesOneFrame() throws Exception
	{
		dmb.setVideoDimension(0, 0, 4, 2, 0, new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
		dmb.setVideoQuality(300, 50, 50, 0);
		File file = new File(tmp.getRoot(), "frame.rgb");
		try (FileOutputStream out = new FileOutputStream(file)) {
			dmb.captureScreen(out.getFD());
		}
		byte[] frame = Files.readAllBytes(file.toPath());
		// The 4 by 2 dimension at 3 bytes per pixel gives 24 bytes.
		assertEquals(4 * 2 * 3, frame.length);
		assertEquals((byte) 255, frame[0]);

		File dir = new File(Environment.getExternalStorageDirectory(), "DMB");
		// mkdirs must return true, so the DMB directory must not exist yet; the no-argument
		// captureScreen writes dmb.rgb into it.
		assertTrue(dir.mkdirs());
		dmb.captureScreen();
		assertEquals(4 * 2 * 3, new File(dir, "dmb.rgb").length());
	}

	@Test
	public void exitSilencesQueuedEventsButData()
	{
		tuneAndSelect(61);
		dmb.find(61, this::onSignal);
		dmb.getFic(61);
		dmb.select(1, 62, 7, this::onVideo, this::onAudio);
		dmb.data(5, 1, this::onData);
		// exit drops the queued signal, FIC and select callbacks but still delivers the data
		// callback.
		dmb.exit();
		assertEquals(List.of("data 5 1"), delivered());
	}
}
