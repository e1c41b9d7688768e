package AlmeRix;

/**
 * One singer's account as the bar terminal shows it. Credits are in cents; every String starts as
 * "" so the window's fields never meet a null.
 */
public class KaraokeSinger {

    public String screenName, firstName, lastName, singerHash, status, cardID, lastDate;
    public int availCredits, totalSongCreditsUsed;

    public KaraokeSinger() {
        reset();
    }

    /** Puts every field back to empty. */
    public void reset() {
        screenName = firstName = lastName = singerHash = status = cardID = lastDate = "";
        availCredits = totalSongCreditsUsed = 0;
    }
}
