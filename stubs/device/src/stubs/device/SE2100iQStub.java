package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the SE2100iQ Bluetooth ECG recorder, which can't be had here: the recorder's side of the protocol
 * described at the top of src/main/cpp/SpauldingSE2100iQ.cpp, with a synthetic ECG (72 beats a minute on every
 * channel). It appears to the app through Robolectric's Bluetooth shadows: Bluetooth on, and a bonded device named
 * "SE2100iQ-0001" whose RFCOMM socket this class serves on a thread of its own. The shadows hand every connection
 * the same socket until ShadowBluetoothDevice.reset(), which is called when a link ends, so the next one gets a new one.
 */
public class SE2100iQStub {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int FRAMES_PER_SECOND = 500;
    private static final int FRAMES_PER_PACKET = 9;
    private static final double MILLIVOLTS_PER_UNIT = 0.005;
    private static final double SECONDS_PER_BEAT = 60.0 / 72;

    // Per channel (I, II, V1..V6), the P, Q, R, S and T waves' amplitudes in mV; the waves' times and widths in s.
    private static final double[][] WAVE_AMPLITUDES = {
            {0.10, -0.05, 0.60, -0.10, 0.20}, {0.15, -0.10, 1.10, -0.20, 0.30}, {0.05, 0, 0.25, -0.90, -0.10},
            {0.08, 0, 0.50, -1.10, 0.25}, {0.10, 0, 0.90, -0.70, 0.35}, {0.10, -0.05, 1.30, -0.40, 0.40},
            {0.10, -0.10, 1.20, -0.20, 0.35}, {0.10, -0.10, 1.00, -0.10, 0.30}};
    private static final double[] WAVE_TIMES = {0.10, 0.22, 0.25, 0.28, 0.50};
    private static final double[] WAVE_WIDTHS = {0.025, 0.008, 0.010, 0.010, 0.040};

    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:12:21:00:00:01");
    private final double pace;
    private final AtomicLong allowedFrames = new AtomicLong();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile boolean dropping = false;
    private volatile int battery = 90;
    private long framesSent = 0;
    private int sequence = 0;

    /**
     * @param pace 0: ECG is sent only as {@link #send(int)} asks; above 0: streamed at that many times real time
     */
    public SE2100iQStub(double pace) {
        this.pace = pace;
        shadowOf(device).setName("SE2100iQ-0001");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        thread = new Thread(this::run, "SE2100iQ stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Lets the recorder stream that many more seconds of ECG (when streaming). */
    public void send(int seconds) {
        allowedFrames.addAndGet(seconds * FRAMES_PER_SECOND);
    }

    /** The battery charge the next status packets report. */
    public void setBattery(int percent) {
        battery = percent;
    }

    /** Ends the link, as a recorder switched off or out of range. */
    public void drop() {
        dropping = true;
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.interrupt();
        thread.join();
    }

    private void run() {
        while (running) {
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                while (running && !socket.isConnected()) {
                    Thread.sleep(5);
                }
                serve(socket, shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink());
            } catch (IOException e) {
                // The app closed the link.
            } catch (InterruptedException e) {
                return;
            }
            ShadowBluetoothDevice.reset();
        }
    }

    private void serve(BluetoothSocket socket, OutputStream toApp, InputStream fromApp) throws IOException, InterruptedException {
        boolean streaming = false;
        long streamStart = 0;
        long streamStartFrames = 0;
        toApp.write(statusPacket(false));
        while (running && socket.isConnected() && !dropping) {
            while (fromApp.available() >= 2) {
                byte[] command = new byte[2];
                fromApp.read(command);
                if (command[0] == 'C' && (command[1] == 1) != streaming) {
                    streaming = command[1] == 1;
                    streamStart = System.nanoTime();
                    streamStartFrames = framesSent;
                }
            }
            long allowed = pace > 0
                    ? streamStartFrames + (long) ((System.nanoTime() - streamStart) / 1e9 * pace * FRAMES_PER_SECOND)
                    : allowedFrames.get();
            if (streaming && framesSent < allowed) {
                toApp.write(ecgPacket());
                if (framesSent % FRAMES_PER_SECOND < FRAMES_PER_PACKET) {
                    toApp.write(statusPacket(true));
                }
            } else {
                Thread.sleep(2);
            }
        }
        if (dropping) {
            toApp.close();
            dropping = false;
        }
    }

    private byte[] statusPacket(boolean streaming) {
        byte[] packet = {0x5A, (byte) battery, 0, 0, (byte) (streaming ? 1 : 0), 1, 0, 0, 0};
        for (int i = 0; i < 8; i++) {
            packet[8] ^= packet[i];
        }
        return packet;
    }

    private byte[] ecgPacket() {
        byte[] packet = new byte[110];
        packet[0] = (byte) 0xA5;
        packet[1] = (byte) sequence++;
        for (int frame = 0; frame < FRAMES_PER_PACKET; frame++, framesSent++) {
            double beatTime = (framesSent / (double) FRAMES_PER_SECOND) % SECONDS_PER_BEAT;
            for (int pair = 0; pair < 4; pair++) {
                int a = sample(pair * 2, beatTime), b = sample(pair * 2 + 1, beatTime);
                int at = 2 + frame * 12 + pair * 3;
                packet[at] = (byte) a;
                packet[at + 1] = (byte) ((a >> 8 & 0x0F) | (b & 0x0F) << 4);
                packet[at + 2] = (byte) (b >> 4);
            }
        }
        return packet;
    }

    /** The channel's synthetic ECG at that time in the beat, in 12-bit units. */
    private static int sample(int channel, double beatTime) {
        double millivolts = 0;
        for (int wave = 0; wave < WAVE_TIMES.length; wave++) {
            double x = (beatTime - WAVE_TIMES[wave]) / WAVE_WIDTHS[wave];
            millivolts += WAVE_AMPLITUDES[channel][wave] * Math.exp(-x * x / 2);
        }
        return (int) Math.round(millivolts / MILLIVOLTS_PER_UNIT);
    }
}
