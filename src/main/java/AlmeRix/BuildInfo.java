package AlmeRix;

/** The two labels at the foot of the window. */
public class BuildInfo {
    public static final String version = "AlmeRix bar terminal 2.0";
    public static final String date = "2026-12-17";
}
