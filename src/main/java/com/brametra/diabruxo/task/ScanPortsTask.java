/*
 * Lists the serial ports the library reports, in its order, and returns them as the task value; on
 * macOS it drops ports whose system name starts with tty or contains Bluetooth.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.util.Platform;
import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScanPortsTask extends Task<List<SerialPort>> {

    private final static Logger LOG = LogManager.getLogger(ScanPortsTask.class);

    @Override
    protected List<SerialPort> call() {
        List<SerialPort> result = new ArrayList<>();

        for (SerialPort port : SerialPort.getCommPorts()) {
            // The platform check is made for each port, but only macOS filters; on any other
            // system every port is kept.
            if(Platform.getPlatform().getOs() == Platform.OS.MAC_OSX &&
                    (port.getSystemPortName().startsWith("tty") || port.getSystemPortName().contains("Bluetooth"))) {
                //On macOS skip *tty* and *Bluetooth* ports
                continue;
            }

            result.add(port);
        }

        LOG.info("Scanning has found {} available serial ports", result.size());

        return result;
    }
}
