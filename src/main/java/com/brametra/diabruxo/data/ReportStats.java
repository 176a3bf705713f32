/*
 * Derives the statistics of a monitoring report from a ReportData once, at construction, then
 * serves them through plain getters. The private constructor runs computeStats. That step patches
 * the main frame, clips it to the preferred analysis interval and fills the fields in a fixed
 * order, because later steps read earlier results. Durations feed the per-minute rates and the
 * indexes, emgFrames feed the shown frames and the peak frame, eventPoints feed the alarm counts
 * and bruxism indexes, and emgPeekPoint feeds the work figures. Sleep and awake are told apart
 * through the preference sleep intervals and ReportData's isSleepingAt and isAwakeAt.
 */
package com.brametra.diabruxo.data;

import com.brametra.diabruxo.util.time.DateTimeInterval;
import com.brametra.diabruxo.util.time.Interval;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each figure is a field computed once by private methods; the getters only read them, so new data
 * needs a new instance built through compute.
 */
public class ReportStats {

    private static final Logger LOG = LogManager.getLogger(ReportStats.class);

    /**
     * Weights of the work and time parts in each personal index, personal = (1 × work + 2 × time)
     * / 3: a work index of 0.3 and a time index of 0.6 give (0.3 + 1.2) / 3 = 0.5.
     */
    private static final double KW = 1.0;
    private static final double KI = 2.0;

    /**
     * Mean EMG in µV above which a 30-second frame counts as activity under the ONLY_ACTIVITIES
     * row policy; a frame averaging exactly 1.5 is not shown by this rule.
     */
    private static final double FRAME_ACTIVITY_THRESHOLD = 1.5;

    private final ReportData data;

    /**
     * Monitor frame after both patchers have run; every later step reads this rather than the raw
     * frame from ReportData.
     */
    private HolterFrame mainFrame;
    private List<Interval<LocalDateTime>> analysisIntervals; // [max(m.start, a.start), min(m.end, a.end)]
    private List<HolterFrame> analysisFrames; // (m * a)

    /**
     * Length of the analysis intervals with detachments included; the divisor of the three ratios
     * and the base of awakeDuration.
     */
    private Duration totalDuration;
    private Duration awakeDuration;
    /**
     * Awake time minus only the detachment time that falls outside sleep.
     */
    private Duration awakeDurationNotDetached;
    private Duration sleepDuration;
    private Duration sleepDurationNotDetached;
    /**
     * Detachment time inside the analysis intervals, counted as 100 ms per detached point.
     */
    private Duration detachmentDuration;

    private List<HolterFrame> emgFrames; // analysisFrames.map(f -> f.split(30 sec)).flatten
    private List<HolterFrame> showedEMGFrames; // subset of emg frames that should be shown
    private List<HolterFrame> muscularFrames; // mainFrame.split(5 hours)

    /**
     * Point with the largest EMG score; its score divides the muscular work figures and the
     * bruxism work indexes.
     */
    private HolterPoint emgPeekPoint; // max emg point
    private HolterFrame emgPeekPointFrame; // 30 seconds emg frame

    private List<HolterPoint> eventPoints; // points with alarm != no_alarm
    // alarm'd points in detachments are also included

    private Map<HolterAlarm, Integer> sleepAlarmCountMap;
    /**
     * Event counts keyed by raw alarm, split by whether the event time is sleep or awake; an alarm
     * missing from a map counts as zero in the getters.
     */
    private Map<HolterAlarm, Integer> awakeAlarmCountMap;

    /**
     * Shares of EMG score: each sum over non-detached points divided by the peak score times the
     * count of non-detached points.
     */
    private double muscularWorkSleep;
    private double muscularWorkAwake;
    private double muscularWorkAwakeNoChewing;

    // Штатистика проглатываний
    private double muscularWorkSleepSwallowing;
    /**
     * Swallowing episodes scaled by monitored minutes per 24 hours; see
     * computeMuscularWorkSwallowing.
     */
    private double muscularWorkAwakeSwallowing;

    // Индексы активности
    private double sleepBruxismTimeIndex;
    /**
     * Bruxism indexes use only points in windows around clenching and grinding events, while
     * masseter indexes use every non-detached point above 4 µV.
     */
    private double sleepBruxismWorkIndex;
    private double sleepBruxismPersonalIndex;

    private double awakeBruxismTimeIndex;
    private double awakeBruxismWorkIndex;
    private double awakeBruxismPersonalIndex;

    private double sleepMasseterTimeIndex;
    private double sleepMasseterWorkIndex;
    private double sleepMasseterPersonalIndex;

    private double awakeMasseterTimeIndex;
    private double awakeMasseterWorkIndex;
    private double awakeMasseterPersonalIndex;

    /**
     * Runs every computation eagerly; a null data fails here with NullPointerException before any
     * field is set.
     */
    private ReportStats(ReportData data) {
        this.data = Objects.requireNonNull(data);
        computeStats();
    }

    /**
     * Sole way to build an instance; the result is complete on return.
     */
    public static ReportStats compute(ReportData data) {
        return new ReportStats(data);
    }

    public ReportData getData() {
        return data;
    }

    public List<Interval<LocalDateTime>> getAnalysisIntervals() {
        return analysisIntervals;
    }

    /**
     * Earliest start over the analysis intervals; computeAnalysisIntervals always leaves one
     * interval, so the MIN fallback is not reached after construction.
     */
    public LocalDateTime getAnalysisStartTime() {
        return analysisIntervals.stream()
            .map(Interval::getStart)
            .min(LocalDateTime::compareTo)
            .orElse(LocalDateTime.MIN);
    }

    /**
     * Latest end over the analysis intervals, mirroring getAnalysisStartTime.
     */
    public LocalDateTime getAnalysisEndTime() {
        return analysisIntervals.stream()
            .map(Interval::getEnd)
            .max(LocalDateTime::compareTo)
            .orElse(LocalDateTime.MAX);
    }

    public Duration getTotalDuration() {
        return totalDuration;
    }

    public Duration getSleepDuration() {
        return sleepDuration;
    }

    public Duration getSleepDurationNotDetached() {
        return sleepDurationNotDetached;
    }

    public Duration getAwakeDuration() {
        return awakeDuration;
    }

    public Duration getAwakeDurationNotDetached() {
        return awakeDurationNotDetached;
    }

    public Duration getDetachmentDuration() {
        return detachmentDuration;
    }

    /**
     * Fraction of totalDuration in nanoseconds; a zero-length analysis gives 0 / 0, which is NaN
     * in double arithmetic.
     */
    public double getSleepRatio() {
        return sleepDuration.toNanos() / (double) totalDuration.toNanos();
    }

    public double getAwakeRatio() {
        return awakeDuration.toNanos() / (double) totalDuration.toNanos();
    }

    public double getDetachmentRatio() {
        return detachmentDuration.toNanos() / (double) totalDuration.toNanos();
    }

    public List<HolterFrame> getShowedEMGFrames() {
        return showedEMGFrames;
    }

    public List<HolterPoint> getEventPoints() {
        return eventPoints;
    }

    /**
     * Sum of both maps; an event point that neither isSleepingAt nor isAwakeAt accepts is in
     * neither map, so it is absent here too.
     */
    public int getTotalAlarmCount(HolterAlarm alarm) {
        return getSleepAlarmCount(alarm) + getAwakeAlarmCount(alarm);
    }

    public int getSleepAlarmCount(HolterAlarm alarm) {
        return sleepAlarmCountMap.getOrDefault(alarm, 0);
    }

    public int getAwakeAlarmCount(HolterAlarm alarm) {
        return awakeAlarmCountMap.getOrDefault(alarm, 0);
    }

    /**
     * Sums per-alarm counts; an alarm repeated in the collection is added once per occurrence, and
     * an empty collection gives 0.
     */
    public int getTotalAlarmsCount(Collection<HolterAlarm> alarms) {
        int count = 0;
        for (HolterAlarm alarm : alarms) {
            count += getTotalAlarmCount(alarm);
        }
        return count;
    }

    public int getSleepAlarmsCount(Collection<HolterAlarm> alarms) {
        int count = 0;
        for (HolterAlarm alarm : alarms) {
            count += getSleepAlarmCount(alarm);
        }
        return count;
    }

    public int getAwakeAlarmsCount(Collection<HolterAlarm> alarms) {
        int count = 0;
        for (HolterAlarm alarm : alarms) {
            count += getAwakeAlarmCount(alarm);
        }
        return count;
    }

    /**
     * Each rate divides by its own non-detached minutes: the whole analysis, sleep or awake.
     * toMinutes truncates, so under one minute gives a zero divisor.
     */
    public double getTotalAlarmPerMinute(HolterAlarm alarm) {
        // Non-detached minutes of the whole analysis: over 480 minutes with 30 detached, 5 alarms
        // give 5 / 450 ≈ 0.011 per minute.
        Duration duration = getTotalDuration().minus(getDetachmentDuration());
        return getTotalAlarmCount(alarm) / (double) duration.toMinutes();
    }

    public double getSleepAlarmPerMinute(HolterAlarm alarm) {
        Duration duration = getSleepDurationNotDetached();
        return getSleepAlarmCount(alarm) / (double) duration.toMinutes();
    }

    public double getAwakeAlarmPerMinute(HolterAlarm alarm) {
        Duration duration = getAwakeDurationNotDetached();
        return getAwakeAlarmCount(alarm) / (double) duration.toMinutes();
    }

    /**
     * Reciprocal of the rate: 5 alarms over 450 minutes give 90 minutes between alarms; with no
     * alarms the double division yields infinity.
     */
    public double getTotalMinutesBetweenAlarm(HolterAlarm alarm) {
        return 1 / getTotalAlarmPerMinute(alarm);
    }

    public double getSleepMinutesBetweenAlarm(HolterAlarm alarm) {
        return 1 / getSleepAlarmPerMinute(alarm);
    }

    public double getAwakeMinutesBetweenAlarm(HolterAlarm alarm) {
        return 1 / getAwakeAlarmPerMinute(alarm);
    }

    /**
     * Counts event points whose own alarm is a parafunction; since eventPoints holds one point per
     * parafunction run, ten or more runs give true.
     */
    public boolean isBruxist() {
        return eventPoints.stream().filter(p -> p.getAlarm().isParaFunction()).count() >= 10;
    }

    public List<HolterFrame> getMuscularFrames() {
        return muscularFrames;
    }

    public HolterPoint getEmgPeekPoint() {
        return emgPeekPoint;
    }

    public HolterFrame getEmgPeekPointFrame() {
        return emgPeekPointFrame;
    }

    /**
     * Sleep and awake work share one denominator, so the total is all non-detached EMG score over
     * peak score times point count.
     */
    public double getMuscularWorkTotal() {
        return getMuscularWorkSleep() + getMuscularWorkAwake();
    }

    public double getMuscularWorkSleep() {
        return muscularWorkSleep;
    }

    public double getMuscularWorkAwake() {
        return muscularWorkAwake;
    }

    public double getMuscularWorkAwakeNoChewing() {
        return muscularWorkAwakeNoChewing;
    }

    public double getMuscularWorkTotalSwallowing() {
        return getMuscularWorkAwakeSwallowing() + getMuscularWorkSleepSwallowing();
    }

    public double getMuscularWorkSleepSwallowing() {
        return muscularWorkSleepSwallowing;
    }

    public double getMuscularWorkAwakeSwallowing() {
        return muscularWorkAwakeSwallowing;
    }

    /**
     * First shown frame whose interval holds the point's time, or empty when that point's frame
     * was left out by computeShowedEMGFrames.
     */
    public Optional<HolterFrame> getShowedEMGFrameContaining(HolterPoint point) {
        return showedEMGFrames.stream().filter(frame -> frame.getInterval().contains(point.getDateTime())).findFirst();
    }

    /**
     * True when non-detached sleep lasts between 6 and 10 hours, both ends included.
     */
    @Deprecated
    public boolean isSleepBruxismEnergyIndex8HPresent() {
        return sleepDurationNotDetached.compareTo(Duration.ofHours(6)) >= 0 &&
            sleepDurationNotDetached.compareTo(Duration.ofHours(10)) <= 0;
    }

    /**
     * True when non-detached awake time lasts between 12 and 20 hours, both ends included.
     */
    @Deprecated
    public boolean isAwakeBruxismEnergyIndex16HPresent() {
        return awakeDurationNotDetached.compareTo(Duration.ofHours(12)) >= 0 &&
            awakeDurationNotDetached.compareTo(Duration.ofHours(20)) <= 0;
    }

    public double getSleepBruxismTimeIndex() {
        return sleepBruxismTimeIndex;
    }

    public double getSleepBruxismWorkIndex() {
        return sleepBruxismWorkIndex;
    }

    public double getSleepBruxismPersonalIndex() {
        return sleepBruxismPersonalIndex;
    }

    public double getAwakeBruxismTimeIndex() {
        return awakeBruxismTimeIndex;
    }

    public double getAwakeBruxismWorkIndex() {
        return awakeBruxismWorkIndex;
    }

    public double getAwakeBruxismPersonalIndex() {
        return awakeBruxismPersonalIndex;
    }

    public double getSleepMasseterTimeIndex() {
        return sleepMasseterTimeIndex;
    }

    public double getSleepMasseterWorkIndex() {
        return sleepMasseterWorkIndex;
    }

    public double getSleepMasseterPersonalIndex() {
        return sleepMasseterPersonalIndex;
    }

    public double getAwakeMasseterTimeIndex() {
        return awakeMasseterTimeIndex;
    }

    public double getAwakeMasseterWorkIndex() {
        return awakeMasseterWorkIndex;
    }

    public double getAwakeMasseterPersonalIndex() {
        return awakeMasseterPersonalIndex;
    }

    /**
     * Order matters. Analysis frames need the intervals, detachment needs the frames, and the
     * not-detached durations need detachment and sleep totals. Shown frames need emgFrames, the
     * alarm maps need eventPoints, and the work and index steps need the peak point and the
     * not-detached durations.
     */
    private void computeStats() {
        computeMainFrame();
        computeAnalysisIntervals();
        computeAnalysisFrames();
        computeTotalDuration();
        computeDetachmentDuration();
        computeSleepDuration();
        computeSleepDurationNotDetached();
        computeAwakeDuration();
        computeAwakeDurationNotDetached();
        computeEMGFrames();
        computeShowedEMGFrames();
        computeMuscularFrames();
        computeEventPoints();
        computeAlarmCountMaps();
        computeEMGPeekPoint();
        computeMuscularWork();
        computeMuscularWorkSwallowing();
        computeBruxismIndexes();
        computeMasseterIndexes();
    }

    /**
     * Composes the two patchers with andThen, the detach detector named first, and applies the
     * chain to the raw main frame.
     */
    private void computeMainFrame() {
        mainFrame = new HolterDetachDetectPatcher().andThen(new SwallowingToClenchingPatcher())
            .apply(data.getHolterMainFrame());
    }

    /**
     * Clips the monitor interval to the preferred analysis interval. When the two do not touch,
     * the result is a zero-length interval at the monitor start, so durations come out zero and
     * later streams still see one element.
     */
    private void computeAnalysisIntervals() {
        Interval<LocalDateTime> monitorInterval = mainFrame.getInterval();
        Interval<LocalDateTime> analysisInterval = data.getReportPreferences().getAnalysisInterval();
        if (monitorInterval.isConnected(analysisInterval)) {
            analysisIntervals = List.of(monitorInterval.intersection(analysisInterval));
        } else {
            analysisIntervals = List.of(DateTimeInterval.of(monitorInterval.getStart(), monitorInterval.getStart()));
        }
    }

    /**
     * Sums interval lengths; one interval from 22:00 to 06:00 gives 8 hours.
     */
    private void computeTotalDuration() {
        totalDuration = analysisIntervals.stream()
            .map(Interval::getDuration)
            .reduce(Duration::plus)
            .orElse(Duration.ZERO);
    }

    /**
     * Adds the overlap of every sleep interval with every analysis interval: sleep 23:00–07:00
     * against analysis 22:00–06:00 adds 7 hours.
     */
    private void computeSleepDuration() {
        sleepDuration = Duration.ZERO;
        for (var phaseInterval : data.getReportPreferences().getSleepIntervals()) {
            for (var analysisInterval : analysisIntervals) {
                if (analysisInterval.isConnected(phaseInterval)) {
                    sleepDuration = sleepDuration.plus(analysisInterval.intersection(phaseInterval).getDuration());
                }
            }
        }
    }

    /**
     * Same overlaps as computeSleepDuration, each reduced by the detachment time inside it; this
     * relies on analysisFrames being set.
     */
    private void computeSleepDurationNotDetached() {
        sleepDurationNotDetached = Duration.ZERO;
        for (var phaseInterval : data.getReportPreferences().getSleepIntervals()) {
            for (var analysisInterval : analysisIntervals) {
                if (analysisInterval.isConnected(phaseInterval)) {
                    var sleepInterval = analysisInterval.intersection(phaseInterval);
                    sleepDurationNotDetached =
                        sleepDurationNotDetached.plus(sleepInterval.getDuration()
                            .minus(getDetachmentDurationWithinInterval(sleepInterval)));
                }
            }
        }
    }

    /**
     * Analysis time that is not sleep counts as awake: 8 hours total with 7 hours of sleep leaves
     * 1 hour.
     */
    private void computeAwakeDuration() {
        awakeDuration = totalDuration.minus(sleepDuration);
    }

    /**
     * Detachment outside sleep is total detachment minus the part in sleep (sleep minus
     * sleep-not-detached): 30 detached minutes with 20 of them asleep take 10 minutes from awake
     * time.
     */
    private void computeAwakeDurationNotDetached() {
        awakeDurationNotDetached = awakeDuration.minus(
            detachmentDuration.minus(sleepDuration.minus(sleepDurationNotDetached)));
    }

    /**
     * Totals detachment over each analysis interval; it scans analysisFrames, so it must run after
     * computeAnalysisFrames.
     */
    private void computeDetachmentDuration() {
        detachmentDuration = analysisIntervals.stream()
            .map(this::getDetachmentDurationWithinInterval)
            .reduce(Duration::plus)
            .orElse(Duration.ZERO);
    }

    /**
     * Counts detached points in each analysis frame clipped to the interval, at 100 ms each: 1,800
     * detached points make 3 minutes.
     */
    private Duration getDetachmentDurationWithinInterval(Interval<LocalDateTime> interval) {
        Duration duration = Duration.ZERO;
        for (var analysisFrame : analysisFrames) {
            if (analysisFrame.getInterval().isConnected(interval)) {
                duration = duration.plus(Duration.ofMillis(analysisFrame.intersection(interval).getPoints().stream()
                    .filter(HolterPoint::isDetached).count() * 100));
            }
        }
        return duration;
    }

    /**
     * Clips the patched main frame to each analysis interval, giving one frame per interval in the
     * same order.
     */
    private void computeAnalysisFrames() {
        analysisFrames = analysisIntervals.stream()
            .map(mainFrame::intersection)
            .collect(Collectors.toList());
    }

    /**
     * Cuts each analysis frame into 30-second pieces and joins them in order; neighbouring indexes
     * in this list are treated as neighbouring frames when choosing shown frames.
     */
    private void computeEMGFrames() {
        emgFrames = analysisFrames.stream()
            .map(frame -> frame.split(Duration.ofSeconds(30)))
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    /**
     * Collects indexes in a sorted set, so each frame is shown once and in time order even when
     * neighbours are added repeatedly. ONLY_ACTIVITIES keeps frames above the activity threshold
     * with their neighbours. ONLY_BRUXISMS adds nothing at that step. Any other policy keeps every
     * frame.
     */
    private void computeShowedEMGFrames() {
        Set<Integer> showedFramesIndexes = new TreeSet<>();
        for (int i = 0; i < emgFrames.size(); i++) {
            // The last two frames are kept under any policy: with 10 frames, indexes 8 and 9.
            if (i >= emgFrames.size() - 2) {
                showedFramesIndexes.add(i);
                continue;
            }
            HolterFrame frame = emgFrames.get(i);
            switch (data.getReportPreferences().getIncludeRowPolicy()) {
                case ONLY_ACTIVITIES -> {
                    if (getFrameAverageEmgUV(frame) > FRAME_ACTIVITY_THRESHOLD) {
                        showedFramesIndexes.add(i);
                        if (i - 1 >= 0) {
                            showedFramesIndexes.add(i - 1);
                        }
                        if (i + 1 < emgFrames.size()) {
                            showedFramesIndexes.add(i + 1);
                        }
                    }
                }
                case ONLY_BRUXISMS -> {
                    // Nothing to do here
                }
                // Any other policy shows every frame, and continue skips the parafunction check,
                // which could add nothing new.
                default -> {
                    showedFramesIndexes.add(i);
                    continue;
                }
            }
            // Under both filtering policies, a frame holding a point whose effective alarm is a
            // parafunction is shown with one frame on each side: a hit at index 5 adds 4, 5 and 6.
            if (frame.getPoints().stream().anyMatch(p -> data.getEffectivePointAlarm(p).isParaFunction())) {
                showedFramesIndexes.add(i);
                if (i - 1 >= 0) {
                    showedFramesIndexes.add(i - 1);
                }
                if (i + 1 < emgFrames.size()) {
                    showedFramesIndexes.add(i + 1);
                }
            }
        }
        List<HolterFrame> showedEMGFrames = new ArrayList<>();
        for (int i : showedFramesIndexes) {
            showedEMGFrames.add(emgFrames.get(i));
        }
        // Callers receive an unmodifiable list.
        this.showedEMGFrames = Collections.unmodifiableList(showedEMGFrames);
    }

    /**
     * Five-hour slices of the whole patched monitor frame, not clipped to the analysis interval.
     */
    private void computeMuscularFrames() {
        muscularFrames = mainFrame.split(Duration.ofHours(5));
    }

    /**
     * Mean µV of the frame's points; an empty frame gives 0, which is below the threshold.
     */
    private static double getFrameAverageEmgUV(HolterFrame frame) {
        return frame.getPoints().stream().mapToDouble(HolterPoint::getEMGuV).average().orElse(0);
    }

    /**
     * Collapses alarm runs into single events using the effective alarm of the point and the raw
     * alarms of its neighbours. A swallowing run is recorded at its end and a parafunction run at
     * its start. Any other alarm except NO_ALARM is recorded at every point. Detached points are
     * not filtered out.
     */
    private void computeEventPoints() {
        List<HolterPoint> eventPoints = new ArrayList<>();
        for (HolterFrame analysisFrame : analysisFrames) {
            for (int i = 0; i < analysisFrame.getPoints().size(); i++) {
                HolterPoint point = analysisFrame.getPoints().get(i);
                var alarm = data.getEffectivePointAlarm(point);

                if (alarm == HolterAlarm.SWALLOWING) {
                    // detect swallowing series
                    if (i + 2 >= analysisFrame.getPoints().size() ||
                        analysisFrame.getPoints().get(i + 1).getAlarm() != HolterAlarm.SWALLOWING &&
                            analysisFrame.getPoints().get(i + 2).getAlarm() != HolterAlarm.SWALLOWING) {
                        // Reached when fewer than two points follow or neither of the next two is
                        // swallowing, so a one-point gap does not end a run: raw alarms
                        // S,S,-,S,-,- record only the S at index 3.
                        eventPoints.add(point);
                    }
                } else if (alarm.isParaFunction()) {
                    // detect paraFunction start point
                    if (i == 0 || analysisFrame.getPoints().get(i - 1).getAlarm() != alarm) {
                        // Recorded when the previous raw alarm differs, so a run of one alarm
                        // yields one event at its first point, and a parafunction at a frame's
                        // first point always starts one.
                        eventPoints.add(point);
                    }
                } else if (alarm != HolterAlarm.NO_ALARM) {
                    eventPoints.add(point);
                }
            }
        }
        this.eventPoints = Collections.unmodifiableList(eventPoints);
    }

    /**
     * Largest EMG score among all analysis points, or a point built at the analysis start when
     * there are none. The peak frame is any 30-second frame whose interval holds that time, else
     * the whole patched main frame.
     */
    private void computeEMGPeekPoint() {
        emgPeekPoint = analysisFrames.stream()
            .map(HolterFrame::getPoints)
            .flatMap(Collection::stream)
            .max(Comparator.comparingInt(HolterPoint::getEMGPoints))
            .orElse(HolterPoint.builder(getAnalysisStartTime()).build());
        emgPeekPointFrame = emgFrames.stream()
            .filter(frame -> frame.getInterval().contains(emgPeekPoint.getDateTime()))
            .findAny().orElse(mainFrame);
    }

    /**
     * Detached points are skipped, and each remaining point adds to pointsCount whether asleep or
     * awake, so the sleep and awake shares use one denominator.
     */
    private void computeMuscularWork() {
        long sleepEMGSum = 0;
        long awakeEMGSum = 0;
        long awakeEMGSumNoChewing = 0;
        long pointsCount = 0;
        List<HolterPoint> points = analysisFrames.stream()
            .map(HolterFrame::getPoints)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
        for (HolterPoint point : points) {
            if (!point.isDetached()) {
                pointsCount++;
                if (data.isSleepingAt(point.getDateTime())) {
                    sleepEMGSum += point.getEMGPoints();
                } else {
                    awakeEMGSum += point.getEMGPoints();
                    if (!point.isChewing()) {
                        awakeEMGSumNoChewing += point.getEMGPoints();
                    }
                }
            }
        }
        // Sum over peak score times point count: three asleep points scoring 100, 200 and 300 with
        // peak 300 give 600 / 900 ≈ 0.67.
        muscularWorkSleep = sleepEMGSum / (double) (emgPeekPoint.getEMGPoints() * pointsCount);
        muscularWorkAwake = awakeEMGSum / (double) (emgPeekPoint.getEMGPoints() * pointsCount);
        muscularWorkAwakeNoChewing = awakeEMGSumNoChewing / (double) (emgPeekPoint.getEMGPoints() * pointsCount);
    }

    /**
     * Counts event points by raw alarm, sleep points in one map and awake points in the other; the
     * merge function adds 1 per repeat, so a repeated alarm sums instead of failing.
     */
    private void computeAlarmCountMaps() {
        sleepAlarmCountMap = eventPoints.stream()
            .filter(point -> data.isSleepingAt(point.getDateTime()))
            .collect(Collectors.toMap(HolterPoint::getAlarm, p -> 1, Integer::sum));
        awakeAlarmCountMap = eventPoints.stream()
            .filter(point -> data.isAwakeAt(point.getDateTime()))
            .collect(Collectors.toMap(HolterPoint::getAlarm, p -> 1, Integer::sum));
    }

    /**
     * Counts swallowing run starts from raw alarms: a point counts when the previous raw alarm is
     * not swallowing and it is not inhibited for its phase. After an inhibited sleep swallowing
     * the loop resumes 41 points later, while awake inhibition skips only that point.
     */
    private void computeMuscularWorkSwallowing() {
        int countSleep = 0;
        int countAwake = 0;
        for (HolterFrame analysisFrame : analysisFrames) {
            for (int i = 0; i < analysisFrame.getPoints().size(); i++) {
                HolterPoint point = analysisFrame.getPoints().get(i);
                HolterAlarm alarm = point.getAlarm();
                if (alarm == HolterAlarm.SWALLOWING) {
                    boolean isSleeping = data.isSleepingAt(point.getDateTime());

                    boolean isInhibited = isSleeping ? alarm.isSleepInhibited(point.getInhibitions()) :
                        alarm.isAwakeInhibited(point.getInhibitions());
                    if (isInhibited) {
                        // an inhibited swallowing during sleep skips the next 40 points
                        if (isSleeping) {
                            i += 40;
                        }
                    } else {
                        HolterAlarm prevAlarm =
                            i - 1 >= 0 ? analysisFrame.getPoints().get(i - 1).getAlarm() : HolterAlarm.NO_ALARM;
                        if (alarm != prevAlarm) {
                            if (isSleeping) {
                                countSleep++;
                            } else {
                                countAwake++;
                            }
                        }
                    }
                }
            }
        }
        // Each count times 7.7e-07 times non-detached minutes over 1,440: 10 sleep swallowings
        // across 720 minutes give 10 × 7.7e-07 × 0.5 = 3.85e-06.
        muscularWorkSleepSwallowing =
            countSleep * 7.7e-07 * (getTotalDuration().minus(getDetachmentDuration()).toMinutes()) /
                Duration.ofHours(24).toMinutes();
        muscularWorkAwakeSwallowing =
            countAwake * 7.7e-07 * (getTotalDuration().minus(getDetachmentDuration()).toMinutes()) /
                Duration.ofHours(24).toMinutes();
    }

    /**
     * Gathers non-detached points in a window around each clenching or grinding event, clipped to
     * the analysis bounds; the set counts a point shared by overlapping windows once. Clenching
     * looks 5 s back and 3 s ahead, and the rhythmic and grinding alarms look 15 s back and 3 s
     * ahead.
     */
    private void computeBruxismIndexes() {
        LocalDateTime minTime = getAnalysisStartTime();
        LocalDateTime maxTime = getAnalysisEndTime();
        Set<HolterPoint> points = new HashSet<>();
        for (HolterPoint eventPoint : eventPoints) {
            LocalDateTime leftTime;
            LocalDateTime rightTime;
            switch (eventPoint.getAlarm()) {
                case CLENCHING -> {
                    leftTime = eventPoint.getDateTime().minusSeconds(5);
                    rightTime = eventPoint.getDateTime().plusSeconds(3);
                }
                case CLENCHING_RHYTHMIC, LIGHT_GRINDING, HEAVY_GRINDING -> {
                    leftTime = eventPoint.getDateTime().minusSeconds(15);
                    rightTime = eventPoint.getDateTime().plusSeconds(3);
                }
                // Other alarms aren't counted
                default -> {
                    continue;
                }
            }
            // Clipping keeps windows inside the analysis: a clenching event 2 s after the start
            // gets a window from the start to 3 s after the event.
            DateTimeInterval interval = DateTimeInterval.of(leftTime.isBefore(minTime) ? minTime : leftTime,
                rightTime.isAfter(maxTime) ? maxTime : rightTime);
            points.addAll(
                analysisFrames.stream()
                    .filter(frame -> frame.getInterval().isConnected(interval))
                    .map(frame -> frame.intersection(interval))
                    .map(HolterFrame::getPoints)
                    .flatMap(Collection::stream)
                    .filter(p -> !p.isDetached())
                    .collect(Collectors.toList())
            );
        }
        Set<HolterPoint> sleepingPoints =
            points.stream().filter(p -> data.isSleepingAt(p.getDateTime())).collect(Collectors.toSet());
        Set<HolterPoint> awakePoints =
            points.stream().filter(p -> !data.isSleepingAt(p.getDateTime())).collect(Collectors.toSet());

        long sleepEMGSum = points.stream()
            .filter(p -> data.isSleepingAt(p.getDateTime()))
            .mapToLong(HolterPoint::getEMGPoints)
            .sum();
        // The time index divides points above 350 by non-detached seconds times 10: 600 such
        // points over 1 hour of sleep give 600 / 36,000 ≈ 0.017.
        long sleepPointsCount = points.stream()
            .filter(p -> data.isSleepingAt(p.getDateTime()))
            // Нормативный EMG 350 очков
            .filter(p -> p.getEMGPoints() > 350)
            .count();
        sleepBruxismTimeIndex = sleepPointsCount / ((double) sleepDurationNotDetached.toSeconds() * 10D);
        // The work index divides the EMG sum by the peak score times that same point budget of
        // seconds times 10.
        sleepBruxismWorkIndex = sleepEMGSum /
            ((double) emgPeekPoint.getEMGPoints() * sleepDurationNotDetached.toSeconds() * 10D);
        sleepBruxismPersonalIndex = ((KW * sleepBruxismWorkIndex) + (KI * sleepBruxismTimeIndex)) / (KW + KI);

        // The awake side selects points with isAwakeAt rather than the negation of isSleepingAt.
        long awakeEMGSum = points.stream()
            .filter(p -> data.isAwakeAt(p.getDateTime()))
            .mapToLong(HolterPoint::getEMGPoints)
            .sum();
        long awakePointsCount = points.stream()
            .filter(p -> data.isAwakeAt(p.getDateTime()))
            // Нормативный EMG 350 очков
            .filter(p -> p.getEMGPoints() > 350)
            .count();
        awakeBruxismTimeIndex = awakePointsCount / (awakeDurationNotDetached.toSeconds() * 10D);
        awakeBruxismWorkIndex = awakeEMGSum /
            ((double) emgPeekPoint.getEMGPoints() * awakeDurationNotDetached.toSeconds() * 10D);
        awakeBruxismPersonalIndex = ((KW * awakeBruxismWorkIndex) + (KI * awakeBruxismTimeIndex)) / (KW + KI);
    }

    /**
     * Unlike the bruxism indexes, takes every non-detached analysis point and divides by each
     * phase's own peak score rather than emgPeekPoint; only points above 4 µV count toward the sum
     * and the time index.
     */
    private void computeMasseterIndexes() {
        List<HolterPoint> points = analysisFrames.stream()
            .map(HolterFrame::getPoints)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

        long sleepEMGSum = points.stream()
            .filter(p -> !p.isDetached())
            .filter(p -> data.isSleepingAt(p.getDateTime()))
            // Нормативный EMG 4 мкВ
            .filter(p -> p.getEMGuV() > 4.0D)
            .mapToLong(HolterPoint::getEMGPoints)
            .sum();
        // Peak over all non-detached sleep points, with no 4 µV filter; 0 when there are none.
        long sleepEMGPeek = points.stream()
            .filter(p -> !p.isDetached())
            .filter(p -> data.isSleepingAt(p.getDateTime()))
            .mapToLong(HolterPoint::getEMGPoints)
            .max().orElse(0);
        long sleepPointsCount = points.stream()
            .filter(p -> !p.isDetached())
            .filter(p -> data.isSleepingAt(p.getDateTime()))
            // Нормативный EMG 4 мкВ
            .filter(p -> p.getEMGuV() > 4.0D)
            .count();
        // Same form as the bruxism time index: 1,800 points above 4 µV over 2 hours of
        // non-detached sleep give 1,800 / 72,000 = 0.025.
        sleepMasseterTimeIndex = sleepPointsCount / ((double) sleepDurationNotDetached.toSeconds() * 10D);
        sleepMasseterWorkIndex =
            sleepEMGSum / ((double) sleepEMGPeek * sleepDurationNotDetached.toSeconds() * 10D);
        sleepMasseterPersonalIndex = ((KW * sleepMasseterWorkIndex) + (KI * sleepMasseterTimeIndex)) / (KW + KI);

        long awakeEMGSum = points.stream()
            .filter(p -> !p.isDetached())
            .filter(p -> data.isAwakeAt(p.getDateTime()))
            // Нормативный EMG 4 мкВ
            .filter(p -> p.getEMGuV() > 4.0D)
            .mapToLong(HolterPoint::getEMGPoints)
            .sum();
        long awakeEMGPeek = points.stream()
            .filter(p -> !p.isDetached())
            .filter(p -> data.isAwakeAt(p.getDateTime()))
            .mapToLong(HolterPoint::getEMGPoints)
            .max().orElse(0);
        long awakePointsCount = points.stream()
            .filter(p -> !p.isDetached())
            .filter(p -> data.isAwakeAt(p.getDateTime()))
            // Нормативный EMG 4 мкВ
            .filter(p -> p.getEMGuV() > 4.0D)
            .count();
        // Awake counterparts of the sleep masseter indexes, over the points isAwakeAt accepts.
        awakeMasseterTimeIndex = awakePointsCount / ((double) awakeDurationNotDetached.toSeconds() * 10D);
        awakeMasseterWorkIndex = awakeEMGSum / ((double) awakeEMGPeek * awakeDurationNotDetached.toSeconds() * 10D);
        awakeMasseterPersonalIndex = ((KW * awakeMasseterWorkIndex) + (KI * awakeMasseterTimeIndex)) / (KW + KI);
    }

}
