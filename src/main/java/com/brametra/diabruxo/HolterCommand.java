/*
 * Maps each device command to its integer code and back again. getCommand gives the code for a
 * constant, and from performs a linear search over all constants for a code. from returns null
 * when no constant has that code, so callers must check for null.
 */
package com.brametra.diabruxo;

/**
 * Represents all commands supported by the holter device.
 */
public enum HolterCommand {
    CMD_FILTER_BASE(0x41),
    CMD_EXCLUSION_BASE(0x42),
    CMD_FILTER_PEEK_MAX(0x43),
    CMD_EXCLUSION_PEEK_MAX(0x44),
    CMD_TAB(0x46),
    CMD_TRIGGER_MIN(0x47),
    CMD_STABLE_AMPLITUDE(0x48),
    CMD_ENERGY_TRIGGER(0x49),
    CMD_DURATION_TIME(0x4A),
    CMD_MONITOR_TIME_TRIGGER_MIN(0x4B),
    CMD_EVENTS_COUNT_MIN(0x4C),
    CMD_FLAG(0x4D),
    CMD_ENERGY_TIME(0x4E),
    CMD_SERIES_MONITOR(0x4F),
    CMD_TEST(0x50),
    CMD_DOWNLOAD_DATA(0x51),
    CMD_TRIGGER_MAX(0x52),
    CMD_MONITOR_TIME_TRIGGER_MAX(0x53),
    CMD_DATA(0x54),
    CMD_TIME(0x55),
    CMD_ERASE_DATA(0x56),
    CMD_PRESET_BASE(0x57),
    CMD_PRESET_PEEK_MAX(0x58),
    CMD_LIMIT_HIGH_PEEK_MAX(0x5C),
    CMD_TRIGGER_LOW_EVENTS(0x5D),
    CMD_VISUALIZATION_DELAY(0x5E),
    CMD_INHIBITION_DELAY(0x5F),
    CMD_INHIBITION_DURATION(0x60),
    CMD_LIMIT_LOW_PEEK_MAX(0x61),
    CMD_EVENTS_COUNT_MAX(0x62),
    CMD_TRIGGER_HIGH_EVENTS(0x63),
    CMD_SLEEP_THRESHOLD_LOG(0x64),
    CMD_SLEEP_MEAN_LOG(0x65),
    CMD_SERIAL_NUMBER(0x66),
    CMD_DELAY(0x67),
    CMD_AWAKE_THRESHOLD_LOG(0x68),
    CMD_AWAKE_MEAN_LOG(0x69),
    CMD_MONITOR_DURATION(0x6D),
    CMD_REC_CONTINUOUS(0x6F);

    /**
     * The code that identifies this command to the device.
     */
    private final int command;

    HolterCommand(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    /**
     * For example, 0x51 gives CMD_DOWNLOAD_DATA, while 0x59 matches no constant and gives null.
     */
    public static HolterCommand from(int command) {
        for (HolterCommand type : values()) {
            if (type.getCommand() == command)
                return type;
        }
        return null;
    }
}
