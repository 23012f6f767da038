/*
 * Drives the AFR_WIFI screen under Robolectric over real UDP on the loopback. Helpers send
 * keep-alives and six-byte frames to port 2323, then let the paused main looper run so the app's
 * updates reach the views. They read back the AFR text, the state text, the ring's rotation and
 * the oval's drawable. Each test opens the screen with start or startWithoutLink; the @After leave
 * destroys it, and a test may also call leave itself. Tests run in name order and the link
 * outlives a screen, so the tests that link run before startShows and tapSends, which first wait
 * for that link to lapse.
 */
package com.zalvolio.afr_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The screen as the app runs it: datagrams go to 127.0.0.1:2323 and the real 500 ms timer ticks.
 * DataProxy lives for the whole run, so a test that needs no link waits until an earlier one lapses.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AFR_WIFITest {

    /**
     * Two 0x66 marker bytes and a MAC byte of 1: the app links on this, and
     * keepAliveLinksAndZeroMacIsAnError shows a MAC byte of 0 is reported as an error.
     */
    private static final byte[] KEEP_ALIVE = {0x66, 0x66, 0x01};

    private ActivityController<AFR_WIFI> controller;
    private AFR_WIFI activity;

    private void start() {
        controller = Robolectric.buildActivity(AFR_WIFI.class).setup();
        activity = controller.get();
        // Runs what setup posted to the paused main looper, so the views show their opening state
        // before any assertion reads them.
        idle();
    }

    /** Opens the screen once a link that an earlier test made has lapsed. */
    private void startWithoutLink() throws InterruptedException {
        // DataProxy is one instance for the whole run, so a link left by an earlier test must time
        // out first; waitFor fails the test if it has not lapsed after its rounds.
        waitFor(() -> !DataProxy.getInstance().GetConnectionState());
        start();
    }

    @After
    public void leave() {
        // The null check lets a test call leave itself and makes the @After call skip a second
        // destroy.
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 50 ms of Robolectric's clock; nothing posted
        // to the paused looper reaches the views until this runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets real time pass while the paused main looper redraws, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 80 rounds of a 50 ms real sleep plus a looper idle, about 4 s; then the final
        // assert fails the test if the condition still does not hold.
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void send(byte... data) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sent from a fresh ephemeral port to the loopback address, where the app listens on
            // 2323.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 2323));
        }
    }

    /** An LC-1 frame: header 0xB2 0x82, then state and AF, then two 7-bit halves of value. */
    private static byte[] frame(int state, int af, int value) {
        // For frame(0, 147, 500): byte 2 is 0x42 | 0 | 147>>7 = 0x43, byte 3 is 147 & 0x7F = 19,
        // and bytes 4 and 5 are 500>>7 = 3 and 500 & 0x7F = 116; the tests read this as AF 14.7 at
        // lambda 1.0.
        return new byte[] {(byte) 0xB2, (byte) 0x82, (byte) (0x42 | state << 2 | (af >> 7 & 1)),
                (byte) (af & 0x7F), (byte) (value >> 7 & 0x7F), (byte) (value & 0x7F)};
    }

    private String afr() {
        return ((TextView) activity.findViewById(R.id.textAFR)).getText().toString();
    }

    private String state() {
        return ((TextView) activity.findViewById(R.id.text)).getText().toString();
    }

    private float ring() {
        return activity.findViewById(R.id.circular_progress_bar).getRotation();
    }

    private int oval() {
        // The resource id the oval's background was created from: oval_1 while linked, and oval_2
        // with no link or after a MAC error, as the tests assert.
        return shadowOf(activity.findViewById(R.id.oval).getBackground()).getCreatedFromResId();
    }

    private boolean linked() {
        return oval() == R.drawable.oval_1;
    }

    /** A keep-alive and a frame of AF 14.7 at lambda 1.0. */
    private void linkWith147() throws Exception {
        send(KEEP_ALIVE);
        send(frame(0, 147, 500));
        waitFor(() -> linked() && afr().equals("14.7"));
    }

    /** Opens and leaves a screen while port 2323 is taken; returns what any thread threw. */
    private static List<Throwable> openWithPortTaken(Class<? extends Activity> screen)
            throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread that dies while the port is taken, such as one failing to bind, lands in the
        // list instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        // Holding 2323 here makes the app's own bind fail; try-with-resources frees the port again
        // once the screen is gone.
        try (DatagramSocket taken = new DatagramSocket(2323)) {
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen).setup();
            // Gives the app's threads real time to start and fail before the screen is destroyed.
            Thread.sleep(200);
            opened.destroy();
        } catch (RuntimeException e) {
            // Errors thrown on this thread by setup or destroy count too, so an empty list means
            // nothing failed on any thread.
            thrown.add(e);
        } finally {
            // Restored even when the block fails, so later tests report uncaught errors as before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return thrown;
    }

    private static long threadsNamed(String prefix) {
        // Counts live threads of the whole JVM by name prefix, so threads left by earlier tests
        // are counted as well.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith(prefix)).count();
    }

    @Test
    public void startShowsNoLinkAndBindsPort() throws Exception {
        startWithoutLink();
        assertEquals("TAP", afr());
        assertEquals("| Не подключен |", state());
        assertEquals(R.drawable.oval_2, oval());
        // 96 degrees is the ring's rotation with no reading; the later tests show it rising by 15
        // degrees per unit of AFR shown.
        assertEquals(96f, ring(), 0.01f);
        // The open screen itself holds port 2323.
        assertThrows(BindException.class, () -> new DatagramSocket(2323));

        // A port that is taken starts no receive thread, on a proxy that never had a socket.
        leave();
        Field instance = DataProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object shared = instance.get(null);
        // With no shared instance, opening the screen makes a new proxy, and that proxy meets the
        // taken port.
        instance.set(null, null);
        try {
            assertEquals(List.of(), openWithPortTaken(AFR_WIFI.class));
        } finally {
            // Puts the run-wide proxy back so later tests see the same one as before.
            instance.set(null, shared);
        }
    }

    @Test
    public void tapSendsRequestOnlyWithoutLink() throws Exception {
        startWithoutLink();
        // Listens on port 23 in place of the bridge, where a tap sends its request.
        try (DatagramSocket bridge = new DatagramSocket(23, InetAddress.getLoopbackAddress())) {
            bridge.setSoTimeout(2000);
            activity.findViewById(R.id.textAFR).performClick();
            DatagramPacket request = new DatagramPacket(new byte[16], 16);
            bridge.receive(request);
            // Without a link, a tap sends the three ASCII bytes AFR.
            assertEquals("AFR", new String(request.getData(), 0, request.getLength()));

            send(KEEP_ALIVE);
            waitFor(this::linked);
            activity.findViewById(R.id.textAFR).performClick();
            bridge.setSoTimeout(500);
            // Once linked, a tap sends nothing within 500 ms.
            assertThrows(SocketTimeoutException.class, () -> bridge.receive(request));
        }
    }

    @Test
    public void keepAliveLinksAndZeroMacIsAnError() throws Exception {
        start();
        // No wait for an earlier link to lapse, because this test links anyway.
        linkWith147();
        assertEquals("| AFR |", state());

        // Only the 0x66 bits of the first two bytes count.
        send(new byte[] {0x7F, (byte) 0xEE, 0x00});
        // 0x7F & 0x66 and 0xEE & 0x66 both give 0x66, so this counts as a keep-alive whose MAC
        // byte of 0 sets the error state.
        waitFor(() -> state().equals("| Ошибка MAC |"));
        // The error shows the unlinked oval and resets the ring, but keeps the last AFR text.
        assertEquals(R.drawable.oval_2, oval());
        assertEquals("14.7", afr());
        assertEquals(96f, ring(), 0.01f);
    }

    @Test
    public void framesAtAnyOffsetShowTheirReadings() throws Exception {
        start();
        send(KEEP_ALIVE);
        // Value 398 is lambda 0.898, just as 500 is lambda 1.0.
        byte[] f = frame(0, 147, 398);
        // The header stands in the middle of the datagram.
        send(f[3], f[4], f[5], f[0], f[1], f[2]);
        // 14.7 x 0.898 = 13.2006, rounded up to 13.3.
        waitFor(() -> linked() && afr().equals("13.3"));
        assertEquals("| AFR |", state());
        // 96 + 13.3 × 15 = 295.5 degrees.
        assertEquals(96 + 13.3f * 15, ring(), 0.01f);

        // The float nearest 14.8 lies just above it; the screen still shows 14.8.
        send(frame(0, 148, 500));
        waitFor(() -> afr().equals("14.8"));
        // 96 + 14.8 × 15 = 318 degrees.
        assertEquals(318f, ring(), 0.01f);

        // State 1 carries an O2 level in tenths: 148 is 14.8, the same text as before, so only the
        // state line changes.
        send(frame(1, 0, 148));
        waitFor(() -> state().equals("| O2 Level % |"));
        assertEquals("14.8", afr());
        send(frame(1, 0, 209));
        waitFor(() -> afr().equals("20.9"));

        // State 4 gives the heating text; state 6 shows its value as the error number.
        send(frame(4, 0, 0));
        waitFor(() -> state().equals("| Нагрев |"));
        send(frame(6, 0, 131));
        waitFor(() -> state().equals("| Ошибка 131 |"));

        send(new byte[] {1, 2, 3, 4, 5, 6});
        // Six bytes with no 0xB2 0x82 header change nothing, so there is no change to wait for and
        // a fixed sleep is used instead.
        Thread.sleep(200);
        idle();
        assertEquals("| Ошибка 131 |", state());
        assertEquals("20.9", afr());

        // A value above 24 keeps the last one shown.
        send(frame(1, 0, 300));
        waitFor(() -> state().equals("| O2 Level % |"));
        assertEquals("20.9", afr());
        // The ring stays at the last reading too: 96 + 20.9 × 15 = 409.5 degrees.
        assertEquals(96 + 20.9f * 15, ring(), 0.01f);
    }

    @Test
    public void timeOutsClearReadingThenLink() throws Exception {
        start();
        linkWith147();
        // Keep-alives only: the reading times out first.
        for (int i = 0; i < 12 && !afr().equals("0.0"); i++) {
            send(KEEP_ALIVE);
            Thread.sleep(300);
            idle();
        }
        assertEquals("0.0", afr());
        assertTrue(linked());
        // With no more keep-alives, the link lapses within waitFor's rounds and the screen returns
        // to its unlinked look.
        waitFor(() -> state().equals("| Не подключен |"));
        assertEquals("TAP", afr());
        assertEquals(R.drawable.oval_2, oval());
    }

    @Test
    public void leavingClosesSocketAndReopeningWorks() throws Exception {
        start();
        leave();
        Thread.sleep(200);
        // Binding 2323 succeeds only if leaving closed the app's socket.
        new DatagramSocket(2323).close();
        // Threads named with the Background prefix end within the 200 ms after the screen is left.
        assertEquals(0, threadsNamed("Background"));

        start();
        linkWith147();

        // The earlier copy of the screen: leaving frees the port, and one timer ticks however
        // often it opens.
        leave();
        long timers = threadsNamed("Timer-");
        // com.example.afr_wifi.AFR_WIFI, opened while the port is taken, must throw nothing on any
        // thread either.
        assertEquals(List.of(), openWithPortTaken(com.example.afr_wifi.AFR_WIFI.class));
        Robolectric.buildActivity(com.example.afr_wifi.AFR_WIFI.class).setup().destroy();
        Thread.sleep(200);
        new DatagramSocket(2323).close();
        // Timer- is the default name of java.util.Timer threads; the count taken before both
        // openings must grow by exactly one.
        waitFor(() -> threadsNamed("Timer-") == timers + 1);
    }
}
