/*
 * Holds an angle as degrees, minutes and seconds, built either from those parts or from radians,
 * and converts back to radians with ToRadian.
 */
package hr.ellelix.mbotanicar.transformacije;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Kut zapisan u stupnjevima, minutama i sekundama
 */
public class Datum {
    public int Degrees;
    public int Minutes;
    public double Seconds;

    public Datum(int degrees, int minutes, double seconds) {
        Degrees = degrees;
        Minutes = minutes;
        Seconds = seconds;
    }

    public Datum(double radian) {
        double d = (radian * 180d / Math.PI);
        // Removes whole turns and keeps the sign: 370.5 becomes 10.5 and -370.5 becomes -10.5, so
        // negative angles give negative parts.
        d = d - ((int)d / 360) * 360;
        Degrees = (int)d;
        d = (d - Degrees) * 60;
        Minutes = (int)d;
        d = (d - Minutes) * 60;
        Seconds = roundTwoDecimals(d);
    }

    public double ToRadian() {
        return ((Degrees + (Minutes / 60d) + (Seconds / 3600d)) * Math.PI / 180d);
    }

    double roundTwoDecimals(double d) {
        // US symbols force a dot separator, so Double.valueOf can parse the rounded text.
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }
}
