package com.brametra.diabruxo;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * A {@link SerialMonitor} listens and records the data sent over the COM serial port.
 */
public class SerialMonitor {

    /**
     * The maximum number of recorded events.
     */
    private int maxEventsRecorded;

    /**
     * The recorded events.
     */
    private final LinkedList<SerialEvent> events;

    /**
     * The monitor listeners.
     * Listeners are weakly referenced and therefore have to keep a valid reference to be notified of the events.
     */
    private final Set<Listener> listeners;

    /**
     * The event filter.
     */
    private Predicate<SerialEvent> filter;

    /**
     * Whether the event recording is paused.
     */
    private boolean paused;

    /**
     * Constructs a {@link SerialMonitor}.
     */
    public SerialMonitor() {
        // With no call to setMaxEventsRecorded, at most 100 events are kept.
        this.maxEventsRecorded = 100;
        this.events = new LinkedList<>();
        // The set holds weak keys, so a listener referenced only from here can be collected at any
        // time and then stops receiving notifications.
        this.listeners = Collections.newSetFromMap(new WeakHashMap<>());
        // By default every event passes the filter.
        this.filter = event -> true;
        this.paused = false;
    }

    /**
     * Records a {@link SerialEvent}.
     *
     * @param event the event
     * @throws NullPointerException if the given event is null
     */
    public void recordEvent(SerialEvent event) {
        Objects.requireNonNull(event);
        // A paused or filtered-out event is dropped without trace: it is not stored and no
        // listener of either kind is notified.
        if (paused || !filter.test(event)) {
            return;
        }
        // All changes to the list happen while holding the list's own lock.
        synchronized (events) {
            // When full, the oldest event is removed and reported to discard listeners before the
            // new one is added, while the lock is still held. With a maximum of 100, the 101st
            // event discards the first.
            if (events.size() >= maxEventsRecorded) {
                notifyEventDiscardListeners(events.removeFirst());
            }
            events.add(event);
        }
        // Event listeners are called outside the lock and only after the event is stored.
        notifyEventListeners(event);
    }

    /**
     * Sets the maximum number of events recorded by this monitor.
     * <p>
     * If the current number of events exceeds the new maximum the oldest events are discarded.
     *
     * @param maxEventsRecorded the maximum number of events recorded by this monitor, it cannot be lower than 1
     * @throws IllegalArgumentException if the given maximum is lower than 1
     */
    public void setMaxEventsRecorded(int maxEventsRecorded) {
        if (maxEventsRecorded < 1) {
            throw new IllegalArgumentException("The argument must a positive integer!");
        }
        // The new maximum is stored before trimming. Trimming removes the oldest events first and
        // reports each one, e.g. going from 100 to 10 reports 90 discards.
        this.maxEventsRecorded = maxEventsRecorded;
        synchronized (events) {
            while (events.size() > maxEventsRecorded) {
                notifyEventDiscardListeners(events.removeFirst());
            }
        }
    }

    /**
     * Returns the maximum number of events recorded by this monitor.
     *
     * @return the maximum number of events recorded by this monitor
     */
    public int getMaxEventsRecorded() {
        return maxEventsRecorded;
    }

    /**
     * Sets the event filter.
     *
     * @param filter the event filter
     * @throws NullPointerException if the given filter is null
     */
    public void setFilter(Predicate<SerialEvent> filter) {
        this.filter = Objects.requireNonNull(filter);
    }

    /**
     * Returns an immutable list with the recorded events.
     * The returned list is thread-safe for read operations.
     *
     * @return an immutable list with the recorded events
     */
    public List<SerialEvent> getEvents() {
        // A copy taken under the list's lock, so later recordings and discards do not show through it.
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<>(events));
        }
    }

    /**
     * Removes all the recorded events from this monitor.
     */
    public void clear() {
        synchronized (events) {
            // Cleared events are not reported to discard listeners.
            events.clear();
        }
    }

    /**
     * Pause the event recording.
     * Events sent while recording is paused are discarded.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Resume the event recording.
     */
    public void resume() {
        paused = false;
    }

    /**
     * Returns whether the events recording is paused.
     * An events that occurs when recording is disabled is discarded.
     *
     * @return whether events recording is paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Adds a listener to the Serial Monitor.
     *
     * @param listener the monitor listener
     */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener from the Serial Monitor.
     *
     * @param listener the monitor listener
     */
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /*
     * Notifies the event listeners.
     */
    private void notifyEventListeners(SerialEvent event) {
        // A listener that implements both interfaces receives both kinds of notification.
        for (Listener listener : copyOfListeners()) {
            if (listener instanceof EventListener) {
                ((EventListener) listener).onEvent(event);
            }
        }
    }

    /*
     * Notifies the event discard listeners.
     */
    private void notifyEventDiscardListeners(SerialEvent event) {
        for (Listener listener : copyOfListeners()) {
            if (listener instanceof EventDiscardListener) {
                ((EventDiscardListener) listener).onEventDiscard(event);
            }
        }
    }

    /*
     * Copies the listeners under their lock, so that they are notified while others are added or removed.
     */
    private List<Listener> copyOfListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * A {@link Listener} listens for events from the {@link SerialMonitor}.
     */
    public interface Listener {

    }

    /**
     * A {@link EventListener} listens for event from the {@link SerialMonitor}.
     */
    public interface EventListener extends Listener {

        /**
         * Called when an event is recorded.
         *
         * @param event the recorded event
         */
        void onEvent(SerialEvent event);
    }

    /**
     * An {@link EventDiscardListener} listens for the discard of an event from the {@link SerialMonitor}.
     */
    public interface EventDiscardListener extends Listener {

        /**
         * Called when an event is discarded from the serial monitor.
         *
         * @param event the discarded event
         */
        void onEventDiscard(SerialEvent event);
    }

    /**
     * A {@link SerialEvent} is an item recorded from the {@link SerialMonitor}.
     */
    public static abstract class SerialEvent {

        /**
         * The date time at which the monitor has recorded this event.
         */
        private final LocalDateTime dateTime;

        /**
         * Constructs a {@link SerialEvent}.
         *
         * @param dateTime the date time
         * @throws NullPointerException if the given date time is null
         */
        public SerialEvent(LocalDateTime dateTime) {
            this.dateTime = Objects.requireNonNull(dateTime);
        }

        /**
         * Returns the date time at which the monitor has recorded this event.
         *
         * @return the date time at which the monitor has recorded this event
         */
        public LocalDateTime getDateTime() {
            return dateTime;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Equality needs the exact same class, then compares only the date time. Two
            // PacketEvents with the same time but different data are equal.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SerialEvent that = (SerialEvent) o;
            return Objects.equals(dateTime, that.dateTime);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dateTime);
        }
    }

    /**
     * A {@link PacketEvent} records a packet sent from/to the Holter.
     */
    public static class PacketEvent extends SerialEvent {

        /**
         * The direction of the packet.
         */
        private final PacketDirection direction;

        /**
         * The data in the packet, this must not be null.
         */
        private final Integer[] data;

        /**
         * Constructs a {@link PacketEvent}.
         *
         * @param dateTime  the date time
         * @param direction the data direction
         * @param data      the data
         * @throws NullPointerException if the given date time, direction or data is null
         */
        public PacketEvent(LocalDateTime dateTime, PacketDirection direction, Integer[] data) {
            super(dateTime);
            this.direction = Objects.requireNonNull(direction);
            this.data = Objects.requireNonNull(data);
        }

        /**
         * Constructs a {@link PacketEvent}.
         *
         * @param dateTime  the date time
         * @param direction the data direction
         * @param data      the data
         * @throws NullPointerException if the given date time, direction or data is null
         */
        public PacketEvent(LocalDateTime dateTime, PacketDirection direction, int[] data) {
            // The int values are boxed into a newly created Integer array.
            this(dateTime, direction, Arrays
                    .stream(data)
                    .boxed()
                    .toArray(Integer[]::new));
        }

        /**
         * Returns the direction of the packet.
         *
         * @return the direction of the packet
         */
        public PacketDirection getDirection() {
            return direction;
        }

        /**
         * Returns the data in the packet.
         *
         * @return the data in the packet
         */
        public Integer[] getData() {
            // Returns the stored array itself, so changes made by a caller are visible in this
            // event.
            return data;
        }

        /**
         * Returns the packet type.
         *
         * @return the packet type
         */
        public int getPacketType() {
            // The packet type is the first element, so an empty array throws
            // ArrayIndexOutOfBoundsException.
            return data[0];
        }

        /**
         * Returns the packet CRC-8 code.
         *
         * @return the packet CRC-8 code
         */
        public int getCRC8() {
            // The CRC is the last element, so in a one-element packet the type and the CRC are the
            // same value.
            return data[data.length - 1];
        }
    }

    /**
     * The packets directions.
     */
    public enum PacketDirection {
        /**
         * The packet has been transmitted from the application to the Holter.
         */
        TRANSMITTED,

        /**
         * The packet has been received by the application from the Holter.
         */
        RECEIVED
    }
}
