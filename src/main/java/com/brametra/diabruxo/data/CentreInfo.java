/*
 * Holds the medical centre's name, address and contact strings as an immutable value that is made
 * only through its builder, which Jackson also uses to read it from JSON. Each builder method
 * stores one string and returns the builder for chaining, and build copies all six values into a
 * new instance. Every field starts as an empty string and null is refused, so no getter ever
 * returns null.
 */
package com.brametra.diabruxo.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import static java.util.Objects.requireNonNull;

/**
 * Represents the medical centre's info printed in the report header.
 */
@JsonDeserialize(builder = CentreInfo.Builder.class)
public class CentreInfo {

    private final String name;
    private final String street;
    private final String city;
    private final String province;
    private final String phone;
    private final String email;

    /**
     * Centre info builder; every field defaults to an empty string.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        /**
         * An empty default means that a JSON key which is absent, or a builder call never made,
         * yields an empty string rather than null.
         */
        private String name = "";
        private String street = "";
        private String city = "";
        private String province = "";
        private String phone = "";
        private String email = "";

        public CentreInfo build() {
            return new CentreInfo(this);
        }

        /**
         * Because withPrefix is empty, Jackson maps the JSON key "name" to this method, and each
         * other key to the method of the same name.
         */
        public Builder name(String name) {
            // requireNonNull throws NullPointerException on null, so a null value, whether passed
            // in code or read as a JSON null, fails here instead of reaching the built object.
            this.name = requireNonNull(name);
            return this;
        }

        public Builder street(String street) {
            this.street = requireNonNull(street);
            return this;
        }

        public Builder city(String city) {
            this.city = requireNonNull(city);
            return this;
        }

        public Builder province(String province) {
            this.province = requireNonNull(province);
            return this;
        }

        public Builder phone(String phone) {
            this.phone = requireNonNull(phone);
            return this;
        }

        public Builder email(String email) {
            this.email = requireNonNull(email);
            return this;
        }
    }

    /**
     * The constructor is private, so instances come only from build(). It reads the builder's
     * fields directly.
     */
    private CentreInfo(Builder builder) {
        this.name = builder.name;
        this.street = builder.street;
        this.city = builder.city;
        this.province = builder.province;
        this.phone = builder.phone;
        this.email = builder.email;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
