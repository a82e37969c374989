package unnamed;

/**
 * Integer trigonometry for headings in degrees: 0 is up, 90 right, 180 down and 270 left.
 */
public final class Trig {

    /**
     * value times the cosine of degrees, rounded to the nearest int: 4 at 60 degrees gives 2.
     */
    public static int cosScaled( int value, int degrees ) {
        return round( value * Math.cos( Math.toRadians( degrees ) ) );
    }

    /**
     * value times the sine of degrees, rounded to the nearest int: 4 at 45 degrees gives 3.
     */
    public static int sinScaled( int value, int degrees ) {
        return round( value * Math.sin( Math.toRadians( degrees ) ) );
    }

    private static int round( double value ) {
        return (int)Math.floor( value + 0.5 );
    }
}
