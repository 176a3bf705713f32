package com.brametra.diabruxo.data;

import com.brametra.diabruxo.util.SerializationUtils;
import com.brametra.diabruxo.util.time.DateTimeInterval;
import com.brametra.diabruxo.util.time.Interval;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * An {@link HolterFrame} is a collection of {@link HolterPoint}s recorded by the Holter.
 * <p>
 * The points are recorded every 100 ms
 */
@JsonSerialize(using = HolterFrame.Serializer.class)
@JsonDeserialize(using = HolterFrame.Deserializer.class)
public class HolterFrame implements Comparable<HolterFrame> {

    /**
     * The time interval in which the Holter points were recorded.
     */
    private final Interval<LocalDateTime> interval;

    /**
     * The Holter points in this frame.
     */
    private final List<HolterPoint> points;

    /**
     * Constructs an {@link HolterFrame}.
     * <p>
     * The end of the interval is inferred by the start date time and by the number of points in the frame.
     *
     * @param startDateTime the start date time
     * @param points        the points
     * @throws NullPointerException if the given start date time or points list is null
     */
    public HolterFrame(LocalDateTime startDateTime, List<HolterPoint> points) {
        Objects.requireNonNull(startDateTime);
        Objects.requireNonNull(points);
        // The end is start + 100 ms per point, so 600 points span 60 s. An empty list gives an end
        // equal to the start.
        this.interval = DateTimeInterval.of(startDateTime, startDateTime.plus(points.size() * 100L, ChronoUnit.MILLIS));
        // The list is stored as given, not copied. Sub-frames from split and intersection are
        // subList views that share it.
        this.points = points;
    }

    /**
     * Returns the time interval in which the Holter points were recorded.
     *
     * @return the time interval in which the Holter points were recorded
     */
    public Interval<LocalDateTime> getInterval() {
        return interval;
    }

    /**
     * Returns the points in this frame.
     *
     * @return the points in this frame
     */
    public List<HolterPoint> getPoints() {
        // This is a read-only view of the same list, not a copy.
        return Collections.unmodifiableList(points);
    }

    /**
     * Returns the Holter point registered at the given date time.
     *
     * @param dateTime the date time
     * @return the Holter point registered at the given date time
     * @throws NullPointerException     if the given date time is null
     * @throws IllegalArgumentException if there is no Holter point registered at the given date time
     */
    public HolterPoint getPointAt(LocalDateTime dateTime) {
        if (!hasPointAt(dateTime)) {
            throw new IllegalArgumentException("There is no point at the given date time!");
        }
        return points.get(getPointIndexAt(dateTime));
    }

    /**
     * Whether this frame contains a Holter point registered at the given date time.
     *
     * @param dateTime the date time
     * @return whether this frame contains a Holter point registered at the given date time
     * @throws NullPointerException if the given date time is null
     */
    public boolean hasPointAt(LocalDateTime dateTime) {
        // The index check rejects a date time that maps past the last point. For example, start +
        // 1000 ms in a 10-point frame maps to index 10.
        return interval.contains(dateTime) && points.size() > getPointIndexAt(dateTime);
    }

    private int getPointIndexAt(LocalDateTime dateTime) {
        long millisFromStart = Duration
                .between(interval.getStart(), dateTime)
                .toMillis();
        // Integer division truncates, so start + 250 ms maps to index 2.
        return (int) (millisFromStart / 100);
    }

    /**
     * Splits this frame in multiple frames with the given maximum duration.
     *
     * @param duration the maximum duration of the frames
     * @return the splitted frames, in added order
     * @throws NullPointerException     if the given duration is null
     * @throws IllegalArgumentException if the given duration is of less than 1 second
     */
    public List<HolterFrame> split(Duration duration) {
        Objects.requireNonNull(duration);
        // Sub-second precision is dropped: 1.5 s counts as 1 s, and anything under 1 s is
        // rejected.
        if (duration.getSeconds() == 0) {
            throw new IllegalArgumentException("Duration must be of at least 1 second!");
        }

        List<HolterFrame> frames = new ArrayList<>();
        // Ten points per second, so 60 s gives sub-frames of 600 points, with a shorter last one.
        int subSize = ((int) duration.toSeconds()) * 10;
        for (int i = 0; i < points.size(); i += subSize) {
            // Each sub-frame starts at the date time stored in its first point, not at a time
            // computed from this frame's start.
            LocalDateTime subDateTime = points.get(i).getDateTime();
            List<HolterPoint> subPoints = points.subList(i, Math.min(i + subSize, points.size()));
            frames.add(new HolterFrame(subDateTime, subPoints));
        }
        return frames;
    }

    /**
     * Returns an {@link HolterFrame} that contains the given interval intersection.
     *
     * @param interval the interval
     * @return an {@link HolterFrame} that contains the given interval intersection
     * @throws NullPointerException     if the given interval is null
     * @throws IllegalArgumentException if the given interval is not connected to the frame interval
     */
    public HolterFrame intersection(Interval<LocalDateTime> interval) {
        Objects.requireNonNull(interval);
        if (!interval.isConnected(this.interval)) {
            throw new IllegalArgumentException("The frame interval and the given interval are not connected!");
        }
        interval = interval.intersection(this.interval);
        // Both indexes truncate and the end index is exclusive, so a point partly covered at the
        // start is included, and the sub-frame starts at that point's time.
        int fromIndex = getPointIndexAt(interval.getStart());
        int toIndex = getPointIndexAt(interval.getEnd());
        return new HolterFrame(this.interval.getStart().plus(fromIndex * 100L, ChronoUnit.MILLIS), points.subList(fromIndex, toIndex));
    }

    /**
     * Whether there is no Holter point registered at the given date time or that point is detached.
     *
     * @param dateTime the date time
     * @return whether there is no Holter point registered at the given date time or that point is detached
     * @throws NullPointerException if the given date time is null
     */
    public boolean isDetachedAt(LocalDateTime dateTime) {
        // A missing point counts as detached. Short-circuiting avoids the exception thrown by
        // getPointAt.
        return !hasPointAt(dateTime) || getPointAt(dateTime).isDetached();
    }

    @Override
    public int compareTo(HolterFrame o) {
        // Frames are ordered by start only, so two frames with the same start but different points
        // compare as 0 while not being equal.
        return getInterval().getStart().compareTo(o.getInterval().getStart());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HolterFrame that = (HolterFrame) o;
        return Objects.equals(interval, that.interval) && Objects.equals(points, that.points);
    }

    @Override
    public int hashCode() {
        return Objects.hash(interval, points);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HolterFrame{");
        builder.append("interval=").append(interval).append(",\n");
        builder.append("points={\n");
        for (HolterPoint point : points) {
            builder.append("\t").append(point).append(",\n");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * The {@link Serializer} for a {@link HolterFrame}.
     */
    public static class Serializer extends StdSerializer<HolterFrame> {

        /**
         * Constructs a {@link Serializer}.
         */
        protected Serializer() {
            super(HolterFrame.class);
        }

        @Override
        public void serialize(HolterFrame value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            // Only the start is written. The date times of the points are not stored and are
            // rebuilt on read.
            gen.writeObjectField("startDateTime", value
                    .getInterval()
                    .getStart());
            gen.writeArrayFieldStart("points");
            for (HolterPoint point : value.getPoints()) {
                gen.writeString(serializePoint(point));
            }
            gen.writeEndArray();
            gen.writeEndObject();
        }

        private static String serializePoint(HolterPoint point) {
            // Produces "ALARM:[INHIBITIONS]:emg:energy:chewing", e.g.
            // "CLENCHING:[TYPE1%TYPE2]:120:45:false".
            return point.getAlarm() + ":" +
                    serializeInhibitions(point.getInhibitions()) + ":" +
                    point.getEMGPoints() + ":" +
                    point.getEnergyPoints() + ":" +
                    point.isChewing();
        }

        private static String serializeInhibitions(Set<HolterInhibition> set) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (Iterator<HolterInhibition> it = set.iterator(); it.hasNext(); ) {
                builder.append(it.next().name());
                if (it.hasNext()) {
                    // Inhibitions are separated by "%", and an empty set is written as "[]".
                    builder.append("%");
                }
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * The {@link Deserializer} for a {@link HolterFrame}.
     */
    public static class Deserializer extends StdDeserializer<HolterFrame> {

        /**
         * Constructs a {@link Deserializer}.
         */
        protected Deserializer() {
            super(HolterFrame.class);
        }

        @Override
        public HolterFrame deserialize(JsonParser parser, DeserializationContext context)
                throws IOException, JsonProcessingException {
            ObjectMapper mapper = SerializationUtils.createObjectMapper();
            JsonNode root = parser
                    .getCodec()
                    .readTree(parser);

            // The text is wrapped in quotes so that the mapper reads it as a JSON string, using
            // its own LocalDateTime handling.
            LocalDateTime startDateTime = mapper.readValue(
                    "\"" + root.get("startDateTime").asText() + "\"",
                    LocalDateTime.class);
            LocalDateTime pointDateTime = startDateTime;
            List<HolterPoint> points = new ArrayList<>();
            for (JsonNode node : root.get("points")) {
                points.add(deserializePoint(pointDateTime, node.asText()));
                // Each point's date time is start + 100 ms times its position. Any other spacing
                // the points had is lost.
                pointDateTime = pointDateTime.plus(100, ChronoUnit.MILLIS);
            }
            return new HolterFrame(startDateTime, points);
        }

        private static HolterPoint deserializePoint(LocalDateTime dateTime, String value) throws IOException {
            // Trailing fields that are missing keep the builder's defaults. split drops trailing
            // empty parts.
            String[] parts = value.split(":");

            HolterPoint.Builder builder = HolterPoint.builder(dateTime);
            if (parts.length > 0) {
                // An unknown name throws IllegalArgumentException, not IOException.
                builder.alarm(HolterAlarm.valueOf(parts[0]));
            }
            if (parts.length > 1) {
                builder.inhibitions(deserializeInhibitions(parts[1]));
            }
            if (parts.length > 2) {
                builder.emgPoints(Integer.parseInt(parts[2]));
            }
            if (parts.length > 3) {
                builder.energyPoints(Integer.parseInt(parts[3]));
            }
            if (parts.length > 4) {
                builder.chewing(Boolean.parseBoolean(parts[4]));
            }
            return builder.build();
        }

        private static Set<HolterInhibition> deserializeInhibitions(String value) throws IOException {
            if (!value.startsWith("[") || !value.endsWith("]")) {
                throw new IOException("Cannot parse inhibitions!");
            }
            Set<HolterInhibition> inhibitions = EnumSet.noneOf(HolterInhibition.class);
            for (String part : value
                    .substring(1, value.length() - 1)
                    .split("%")) {
                // "[]" splits into a single empty part, which is skipped here.
                if (!part.isBlank()) {
                    inhibitions.add(HolterInhibition.valueOf(part));
                }
            }
            return inhibitions;
        }
    }
}
