package com.brametra.diabruxo.data;

import com.brametra.diabruxo.HolterType;
import com.brametra.diabruxo.util.Version;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A {@link HolterInfo} contains the recognized Holter information.
 */
public class HolterInfo {

    /**
     * The Holter type version.
     */
    private final HolterType type;

    /**
     * The Holter firmware version.
     */
    private final Version firmwareVersion;

    /**
     * The Holter serial number.
     */
    private final int serialNumber;

    /**
     * Constructs an {@link HolterInfo}.
     *
     * @param type            the Holter type
     * @param firmwareVersion the Holter firmware version
     * @param serialNumber    the Holter serial number
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public HolterInfo(
            @JsonProperty("type") HolterType type,
            @JsonProperty("firmwareVersion") Version firmwareVersion,
            @JsonProperty("serialNumber") int serialNumber) {
        // Nothing is null-checked, so type and firmwareVersion can be null, e.g. when they are
        // absent from JSON.
        this.type = type;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
    }

    /**
     * Returns the Holter type version.
     *
     * @return the Holter type version
     */
    public HolterType getType() {
        return type;
    }

    /**
     * Returns the Holter firmware version.
     *
     * @return the Holter firmware version
     */
    public Version getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Returns the Holter serial number.
     *
     * @return the Holter serial number
     */
    public int getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HolterInfo that = (HolterInfo) o;
        // Equality uses only the serial number. Two infos with different types or firmware
        // versions but the same serial number are equal.
        return serialNumber == that.serialNumber;
    }

    @Override
    public int hashCode() {
        // The hash uses only the serial number, to stay consistent with equals.
        return Objects.hash(serialNumber);
    }

    @Override
    public String toString() {
        return "HolterInfo{" +
                "type=" + type +
                ", firmwareVersion=" + firmwareVersion +
                ", serialNumber=" + serialNumber +
                '}';
    }
}
