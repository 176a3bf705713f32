/*
 * Locale queries: whether a locale's medium date-time pattern has an AM/PM marker, and the display
 * names of all ISO countries.
 */
package com.brametra.diabruxo.util;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LocaleUtils {

  public static boolean usesAmPm(Locale locale) {
    String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.MEDIUM, FormatStyle.MEDIUM,
        IsoChronology.INSTANCE, locale);
    return pattern.contains("a");
  }

  public static List<String> getCountryNames() {
    List<String> countries = new ArrayList<>();
    for (String isoCountry : Locale.getISOCountries()) {
      Locale locale = new Locale("", isoCountry);
      // getDisplayCountry is called without a locale, so the names are in the JVM default locale's
      // language.
      countries.add(locale.getDisplayCountry());
    }
    return countries;
  }

}
