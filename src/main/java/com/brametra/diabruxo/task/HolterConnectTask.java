/*
 * Connects to a holter on one serial port. Candidate baud rates are tried until one does not flood
 * the link with CRC mismatches, that rate is saved in the app config, the host date and time are
 * sent, and the task waits for the device to report its type. The port object is the monitor for
 * both waits and for the listener callbacks that end them early. A holter is returned only once
 * its type is known; otherwise it is disconnected and the task fails.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Holter;
import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HolterConnectTask extends Task<Holter> {

    private final static Logger LOG = LogManager.getLogger(HolterConnectTask.class);

    /**
     * Longest wait per baud rate; if it runs out without enough CRC mismatches, that rate is
     * accepted.
     */
    private static final long DETECT_TIMEOUT_MILLIS = 5 * 1000;
    private static final long UPDATE_TIMEOUT_MILLIS = 3 * 1000;

    private final SerialPort port;

    public HolterConnectTask(SerialPort port) {
        this.port = Objects.requireNonNull(port);
    }

    @Override
    protected Holter call() throws Exception {
        LOG.info("Connecting to holter on serial port {}", port.getSystemPortName());

        updateMessage(App.localized("ui.connect.label.connecting"));

        Holter holter = detectDevice();

        // Any failure or cancellation from here on closes the port again before it is rethrown.
        try {
            LOG.debug("Caching detected baud rate for future connections...");
            // Saving the rate lets the next connection try it first, because getSupportedBaudRates
            // puts it at the head of the candidates.
            App.getConfig().setLatestBaudRate(holter.getBaudRate());
            App.getConfig().saveAsync();

            LocalDateTime now = LocalDateTime.now();
            LOG.info(
                    "Sending host date {} and time {} to holter",
                    DateTimeFormatter.ofPattern("dd/MM/uuuu").format(now),
                    DateTimeFormatter.ofPattern("HH:mm:ss").format(now)
            );

            holter.sendDate(now.toLocalDate());
            holter.sendTime(now.toLocalTime());

            LOG.info("Requesting holter info");

            updateMessage(App.localized("ui.connect.label.retrievetype"));

            holter.selectTable8();
            holter.selectTable9();

            // Locking before the listener is registered means a callback cannot notify before this
            // thread waits, since the callback blocks on the same monitor until wait releases it.
            // wait may also end on timeout, hence the type check afterwards.
            synchronized (port) {
                Holter.InfoChangeListener listener = device -> {
                    if(holter.getInfo().getType() != null) {
                        synchronized (port) {
                            port.notifyAll();
                        }
                    }
                };

                holter.addListener(listener);

                port.wait(UPDATE_TIMEOUT_MILLIS);

                holter.removeListener(listener);

                if(holter.getInfo().getType() == null) {
                    throw new IOException("Cannot retrieve holter type!");
                }
            }

            return holter;
        } catch (Exception e) {
            holter.disconnect();
            throw e;
        }
    }

    /**
     * A rate is rejected only when more than three CRC mismatches arrive within five seconds of
     * connecting; silence counts as success. E.g. three mismatches let the wait run out and that
     * holter is returned, while a fourth wakes the wait, so the holter is disconnected, the
     * counter is cleared and the next rate is tried.
     */
    private Holter detectDevice() throws IOException, InterruptedException {
        final int crcMismatchLimit = 3;
        // An object rather than an int because the lambda cannot change a captured local variable.
        final Counter crcMismatchCounter = new Counter();

        for (int baudRate : getSupportedBaudRates()) {
            Holter holter;
            LOG.info("Trying to connect to the holter with baud rate {}", baudRate);

            synchronized (port) {
                holter = new Holter(port, baudRate);

                Holter.CRCMismatchListener listener = (device, data) -> {
                    synchronized (port) {
                        if(crcMismatchCounter.increment() > crcMismatchLimit) {
                            port.notifyAll();
                        }
                    }
                };

                holter.addListener(listener);
                holter.connect();
                port.wait(DETECT_TIMEOUT_MILLIS);
                holter.removeListener(listener);

                if(crcMismatchCounter.getCount() > crcMismatchLimit) {
                    crcMismatchCounter.reset();
                } else {
                    return holter;
                }

                holter.disconnect();
            }
        }

        // Reached only when every candidate rate was rejected.
        throw new IOException("Cannot detect the serial port baud rate!");
    }

    /**
     * LinkedHashSet keeps insertion order and drops duplicates, so the saved rate is tried first
     * and, if it is also a standard rate, only once.
     */
    private static Set<Integer> getSupportedBaudRates() {
        Set<Integer> supportedBaudRates = new LinkedHashSet<>();

        //The first element is always the latest detected baud rate (if any).
        supportedBaudRates.add(App.getConfig().getLatestBaudRate());

        for (int baudRate : Holter.SUPPORTED_BAUD_RATES) {
            supportedBaudRates.add(baudRate);
        }

        return supportedBaudRates;
    }

    /**
     * Read, incremented and reset only while the port monitor is held, by both the detection loop
     * and the CRC listener.
     */
    private static class Counter {
        private int count = 0;

        public int getCount() {
            return count;
        }

        public int increment() {
            return ++count;
        }

        public void reset() {
            count = 0;
        }
    }
}
