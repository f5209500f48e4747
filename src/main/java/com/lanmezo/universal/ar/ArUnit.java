/*
 * Formats a length in meters as display text, each constant supplying its own format. Metric
 * rounds to whole centimeters; imperial splits the length into feet, inches and an eighth-inch
 * fraction glyph.
 */
package com.lanmezo.universal.ar;

import java.util.Locale;

public enum ArUnit
{
  METRIC
      {
        @Override
        public String format(Locale locale, double meters) {
          // Rounding happens before the unit choice, so 0.996 m gives 100 cm and prints as 1.00 m,
          // not 99.6 cm.
          final int cm = (int) Math.round(meters * 100.0);
          return (cm < 100.0) ?
              String.format(locale, "%d cm", cm) :
              String.format(locale, "%.2f m", cm / 100.0f);
        }
      },
  IMPERIAL
      {
        private static final double EIGHTH = 1.0 / 8.0;

        private static final double HALF_EIGHTH = EIGHTH / 2.0;

        // Maps the leftover part of an inch to the nearest eighth glyph, using the midpoints
        // between eighths as thresholds; it returns null below one sixteenth and from fifteen
        // sixteenths up, where format() rounds up a whole inch instead.
        private String fraction(double value) {
          if (value >= 1.0 - HALF_EIGHTH) {
            return null;
          }
          else if (value >= 7 * EIGHTH - HALF_EIGHTH) {
            return "⅞";
          }
          else if (value >= 6 * EIGHTH - HALF_EIGHTH) {
            return "¾";
          }
          else if (value >= 5 * EIGHTH - HALF_EIGHTH) {
            return "⅝";
          }
          else if (value >= 4 * EIGHTH - HALF_EIGHTH) {
            return "½";
          }
          else if (value >= 3 * EIGHTH - HALF_EIGHTH) {
            return "⅜";
          }
          else if (value >= 2 * EIGHTH - HALF_EIGHTH) {
            return "¼";
          }
          else if (value >= 1 * EIGHTH - HALF_EIGHTH) {
            return "⅛";
          }
          return null;
        }

        private boolean shouldRoundUp(double value) {
          return value >= (1.0 - HALF_EIGHTH);
        }

        @Override
        public String format(Locale locale, double meters) {
          // 0.08333 approximates a twelfth of a foot. For 1 m: 3.2808 ft gives feet 3, the 0.2808
          // remainder gives inches 3 and a fraction near 0.37, which prints as 3′ 3 ⅜″.
          final double totalFeet = meters / 0.3048;
          int feet = (int) totalFeet;
          double inchFraction = totalFeet - feet;
          int inches = (int) (inchFraction / 0.08333);
          inchFraction = (inchFraction / 0.08333) - inches;
          // Inches carry when the fraction is within a sixteenth of a whole inch; 11 inches wraps
          // to 0 and adds a foot.
          if (shouldRoundUp(inchFraction)) {
            if (inches == 11) {
              ++feet;
            }
            ++inches;
            inches = inches % 12;
          }
          // Negative lengths clamp to zero here, and a negative fraction maps to no glyph.
          feet = Math.max(0, feet);
          inches = Math.max(0, inches);
          final String frac = fraction(inchFraction);
          // Zero parts are left out of the text, but a length with no feet, inches or fraction
          // still prints 0″.
          if (feet == 0) {
            if (inches == 0) {
              return (frac == null) ? String.format(locale, "%d″", 0) : String.format(locale, "%s″", frac);
            }
            else {
              return (frac == null) ?
                  String.format(locale, "%d″", inches) :
                  String.format(locale, "%d %s″", inches, frac);
            }
          }
          else if (inches == 0) {
            return (frac == null) ?
                String.format(locale, "%d′", feet) :
                String.format(locale, "%d′ %s″", feet, frac);
          }
          else {
            return (frac == null) ?
                String.format(locale, "%d′ %d″", feet, inches) :
                String.format(locale, "%d′ %d %s″", feet, inches, frac);
          }
        }
      };

  public abstract String format(Locale locale, double meters);
}
