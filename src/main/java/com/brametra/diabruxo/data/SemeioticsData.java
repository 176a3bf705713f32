package com.brametra.diabruxo.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import static java.util.Objects.requireNonNull;

/**
 * Represents the generic details of all the symptoms to be used for report generation.
 */
@JsonDeserialize(builder = SemeioticsData.Builder.class)
public class SemeioticsData {
    /**
     * The semeiotics options menu.
     */
    private final Set<Semeiotic> semeiotics;
    /**
     * The actual bite available for bruxism analysis.
     */
    private final SemeioticBite bite;
    /**
     * Free text notes.
     */
    private final String notes;
    /**
     * A clinical picture.
     */
    private final BufferedImage picture;


    /**
     * Report data semeiotics builder.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        /**
         * Will be used as all available symptoms.
         */
        private Set<Semeiotic> semeiotics = EnumSet.noneOf(Semeiotic.class);

        /**
         * The actual bite available for bruxism analysis.
         */
        private SemeioticBite bite = SemeioticBite.NONE;
        /**
         * Will be used as free text notes.
         */
        private String notes = "";
        /**
         * Will be used as the clinical picture.
         */
        private BufferedImage picture;


        /**
         * Constructs a builder with default field values.
         */
        public Builder() { }

        /**
         * Constructs a builder with fields values are taken from the given semeiotics data.
         *
         * @param data data to obtain field values from.
         */
        public Builder(SemeioticsData data) {
            // Adds into the builder's own EnumSet instead of taking the source's read-only set,
            // so enableSemeiotic() and disableSemeiotic() keep working.
            this.semeiotics.addAll(data.semeiotics);
            this.bite = data.bite;
            this.notes = data.notes;
            // The picture is shared by reference, not copied.
            this.picture = data.picture;
        }


        /**
         * Builds an immutable semeiotics data.
         *
         * @return immutable and valid semeiotics data.
         */
        public SemeioticsData build() {
            return new SemeioticsData(this);
        }


        /**
         * Replaces the set; later enable and disable calls modify this set, so it must accept
         * changes.
         */
        public Builder semeiotics(Set<Semeiotic> semeiotics) {
            this.semeiotics = requireNonNull(semeiotics);
            return this;
        }

        public Builder enableSemeiotic(Semeiotic semeiotic) {
            this.semeiotics.add(requireNonNull(semeiotic));
            return this;
        }

        public Builder disableSemeiotic(Semeiotic semeiotic) {
            this.semeiotics.remove(requireNonNull(semeiotic));
            return this;
        }


        /**
         * Null is rejected; NONE is the default when no bite is chosen.
         */
        public Builder bite(SemeioticBite bite) {
            this.bite = requireNonNull(bite);
            return this;
        }

        public Builder notes(String notes) {
            // Null is rejected; an empty string is the default for no notes.
            this.notes = requireNonNull(notes);
            return this;
        }

        /**
         * Excluded from JSON in both directions, so a deserialized instance always has a null
         * picture.
         */
        @JsonIgnore
        public Builder picture(BufferedImage picture) {
            // Null is allowed and is the default, unlike the other fields.
            this.picture = picture;
            return this;
        }
    }


    private SemeioticsData(Builder builder) {
        // Read-only copy of the builder's set, so later builder changes do not show through.
        this.semeiotics = Collections.unmodifiableSet(new TreeSet<>(builder.semeiotics));
        this.bite = builder.bite;
        this.notes = builder.notes;
        this.picture = builder.picture;
    }


    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SemeioticsData semeioticsData) {
        return new Builder(semeioticsData);
    }


    @JsonIgnore
    public boolean hasSemeiotic(Semeiotic semeiotic) {
        return semeiotics.contains(semeiotic);
    }

    /**
     * @return the symptoms menu option.
     */
    public Set<Semeiotic> getSemeiotics() {
        return semeiotics;
    }


    public SemeioticBite getBite() {
        return bite;
    }

    public String getNotes() {
        return notes;
    }

    @JsonIgnore
    public BufferedImage getPicture() {
        return picture;
    }


    @Override
    public String toString() {
        return "SemeioticsData{" +
            "semeiotics=" + semeiotics +
            ", bite=" + bite +
            ", notes='" + notes + '\'' +
            ", picture=" + picture +
            '}';
    }

}
