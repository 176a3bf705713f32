package com.brametra.diabruxo.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import static java.util.Objects.requireNonNull;

/**
 * Represents patient's personal info.
 */
@JsonDeserialize(builder = PatientInfo.Builder.class)
public class PatientInfo {
    /**
     * Types of genders.
     */
    public enum Gender { MALE, FEMALE, NOT_DEFINED }


    /**
     * Patient's first name.
     */
    private final String name;
    /**
     * Patient's last name.
     */
    private final String surname;
    /**
     * An identification code of the patient.
     */
    private final String idCode;
    /**
     * Patient's date of birth.
     */
    private final LocalDate dateOfBirth;
    /**
     * Patient's gender.
     */
    private final Gender gender;
    /**
     * Patient's nationality.
     */
    private final String nationality;
    /**
     * Patient's phone.
     */
    private final String phone;
    /**
     * Patient's email.
     */
    private final String email;


    /**
     * Patients builder.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        /**
         * Will be used as patient's name.
         */
        private String name = "";
        /**
         * Will be used as patient's surname.
         */
        private String surname = "";
        /**
         * Will be used as patient's id.
         */
        private String idCode = "";
        /**
         * Will be used as patient's date of birth.
         */
        private LocalDate dateOfBirth = LocalDate.now();
        /**
         * Will be used as patient's gender.
         */
        private Gender gender = Gender.MALE;
        /**
         * Will be used as patient's nationality.
         */
        private String nationality = "";
        /**
         * Will be used as patient's phone.
         */
        private String phone = "";
        /**
         * Will be used as patient's email.
         */
        private String email = "";

        /**
         * Constructs an empty builder, which in turns constructs a default patient.
         */
        public Builder() {
        }

        /**
         * Constructs a new builder using parameters of the given patient info.
         *
         * @param patientInfo info to base on its fields.
         */
        public Builder(PatientInfo patientInfo) {
            // All copied fields are strings, a LocalDate or an enum, so the builder shares no
            // mutable state with the source. A null source throws NullPointerException.
            this.name = patientInfo.name;
            this.surname = patientInfo.surname;
            this.idCode = patientInfo.idCode;
            this.dateOfBirth = patientInfo.dateOfBirth;
            this.gender = patientInfo.gender;
            this.nationality = patientInfo.nationality;
            this.phone = patientInfo.phone;
            this.email = patientInfo.email;
        }

        /**
         * Builds an immutable patient using this builder values.
         *
         * @return an immutable patient.
         */
        public PatientInfo build() {
            // Never yields null fields, because the defaults are non-null and every setter rejects
            // null. A default patient has empty strings, gender MALE and a birth date equal to the
            // day the builder was created.
            return new PatientInfo(this);
        }


        /**
         * Sets the patient name.
         *
         * @param name will be used as patient's name.
         * @return this with new patient's name.
         */
        public Builder name(String name) {
            // Jackson calls these setters by property name because the builder prefix is empty.
            // Properties absent from the JSON keep their defaults, and an explicit JSON null is
            // rejected here, which fails deserialization.
            this.name = requireNonNull(name);
            return this;
        }

        /**
         * Sets the patient surname.
         *
         * @param surname will be used as patient's surname.
         * @return this with new patient's surname.
         */
        public Builder surname(String surname) {
            this.surname = requireNonNull(surname);
            return this;
        }

        /**
         * Sets the patient id.
         *
         * @param idCode will be used as patient's id.
         * @return this with new patient's id.
         */
        public Builder idCode(String idCode) {
            this.idCode = requireNonNull(idCode);
            return this;
        }

        /**
         * Sets patient's date of birth.
         *
         * @param dateOfBirth will be used as patient's date of birth.
         * @return this with new patient's date of birth.
         */
        public Builder dateOfBirth(LocalDate dateOfBirth) {
            // Future dates are not rejected; getAge then returns zero or a negative number.
            this.dateOfBirth = requireNonNull(dateOfBirth);
            return this;
        }


        /**
         * Sets the patient gender.
         *
         * @param gender will be used as patient's gender.
         * @return this with new patient's gender.
         */
        public Builder gender(Gender gender) {
            // Null is rejected; NOT_DEFINED is the value for an unknown gender, while the default
            // stays MALE.
            this.gender = requireNonNull(gender);
            return this;
        }

        /**
         * Sets the patient nationality.
         *
         * @param nationality will be used as patient's nationality.
         * @return this with new patient's nationality.
         */
        public Builder nationality(String nationality) {
            this.nationality = requireNonNull(nationality);
            return this;
        }

        /**
         * Sets the patient phone.
         *
         * @param phone will be used as patient's phone.
         * @return this with new patient's phone.
         */
        public Builder phone(String phone) {
            this.phone = requireNonNull(phone);
            return this;
        }

        /**
         * Sets the patient email.
         *
         * @param email will be used as patient's email.
         * @return this with new patient's email.
         */
        public Builder email(String email) {
            this.email = requireNonNull(email);
            return this;
        }
    }


    /**
     * Constructs new patient with field values of the given builder.
     *
     * @param builder builder to obtain field values from.
     */
    private PatientInfo(Builder builder) {
        // Plain field copy: later setter calls on the builder do not affect this instance, since
        // all field types are immutable.
        this.name = builder.name;
        this.surname = builder.surname;
        this.idCode = builder.idCode;
        this.dateOfBirth = builder.dateOfBirth;
        this.gender = builder.gender;
        this.nationality = builder.nationality;
        this.phone = builder.phone;
        this.email = builder.email;
    }

    /**
     * Gets a builder with all fields set to default values.
     *
     * @return new default builder for PatientInfo instantiation.
     */
    public static Builder builder() {
        // Each call reads the current date for the default birth date, so default builders made on
        // different days differ.
        return new Builder();
    }

    /**
     * Gets a builder initialized with copy of field values of the given PatientInfo.
     *
     * @param patientInfo info to use for builder's field values.
     * @return new builder initialized as patient info parameter for PatientInfo instantiation.
     */
    public static Builder builder(PatientInfo patientInfo) {
        // A null argument fails when the builder reads its fields.
        return new Builder(patientInfo);
    }


    /**
     * @return patient's name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return patient's surname.
     */
    public String getSurname() {
        return surname;
    }

    /**
     * @return patient's id.
     */
    public String getIdCode() {
        return idCode;
    }

    /**
     * @return patient's date of birth.
     */
    public LocalDate getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Gets patient's age relative to the given date, in whole years.
     *
     * @param now comparison date, not null.
     * @return patient's age calculated with the given date. Zero value means less than one year.
     */
    @JsonIgnore
    public int getAge(LocalDate now) {
        // Counts only complete years: one day before the 20th birthday gives 19. A date before the
        // birth date gives zero or a negative result. JSON output skips this method.
        return (int) ChronoUnit.YEARS.between(getDateOfBirth(), now);
    }

    /**
     * @return patient's gender.
     */
    public Gender getGender() {
        return gender;
    }

    /**
     * @return patient's nationality.
     */
    public String getNationality() {
        return nationality;
    }

    /**
     * @return patient's phone.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @return patient's email.
     */
    public String getEmail() {
        return email;
    }


    @Override
    public String toString() {
        return "PatientInfo{" +
                "name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", idCode='" + idCode + '\'' +
                ", dateOfBirth=" + dateOfBirth +
                ", gender=" + gender +
                ", nationality='" + nationality + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
