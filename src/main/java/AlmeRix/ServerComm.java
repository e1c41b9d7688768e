package AlmeRix;

import java.util.Date;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Talks to the karaoke site engine for the bar client: every call goes to a bar-client PHP page
 * through the shared {@link BarClient}.
 */
public class ServerComm {

    private String host, port;
    private BarClient bar;
    private String barCode = "";
    private BarClient.Result lastResult;

    /** @param barCode the counter code; null is treated as empty */
    public ServerComm(String host, String port, String barCode) {
        this.barCode = (barCode == null) ? "" : barCode;
        // barCode is assigned first because setBaseUrl passes it to the new BarClient.
        setBaseUrl(host, port);
    }

    /** Targets the engine at host:port and builds a new client for it. */
    public void setBaseUrl(String host, String port) {
        this.host = host;
        this.port = port;
        System.out.println("ServerComm - engine at https://" + host + ":" + port);
        // Every call replaces the client, always built with the current barCode.
        this.bar = new BarClient(host, port, barCode);
    }

    /** The result the last engine call produced. */
    public BarClient.Result lastResult() { return lastResult; }

    /** Records the result of the call just made, then hands it back. */
    private BarClient.Result remember(BarClient.Result result) {
        // One field is shared by all calls and overwritten even by failures, so it reflects only
        // the most recent request.
        lastResult = result;
        return result;
    }

    /** Claims a session at the engine and returns its answer. */
    public BarClient.Result connect() { return remember(bar.claim()); }

    /** The session client. */
    BarClient barClient() { return bar; }

    /** Whether the bar client can reach the engine: true when the session claim succeeded. */
    public boolean checkBaseUrlIsValid() { return connect().ok; }

    /**
     * Looks up the singer an id_card identifies: GET /api/bar_account.php?id_card=. Returns null
     * when there is no such account, or when the engine cannot be reached or its reply has no account.
     */
    public KaraokeSinger getSingerFromIDCardBar(String idCard) {
        // A null id is sent as an empty id_card.
        BarClient.Result r = remember(bar.get("/api/bar_account.php", BarClient.q("id_card", idCard == null ? "" : idCard)));
        if (!r.ok) {
            // unknown_card is the ordinary answer for a card without an account -- only other failures log
            if (!"unknown_card".equals(r.code))
                System.out.println("ServerComm - getSingerFromIDCardBar: " + r + "; treating the card as unknown");
            // Null covers both an unknown card and an unreachable engine; lastResult().code tells
            // them apart.
            return null;
        }
        Map<String, Object> a = r.obj("account");
        if (a == null) {
            System.out.println("ServerComm - getSingerFromIDCardBar: reply had no account");
            return null;
        }
        KaraokeSinger singer = new KaraokeSinger();
        singer.screenName = Json.str(a, "karaoke_name", "");
        singer.firstName  = Json.str(a, "first_name", "");
        singer.lastName   = Json.str(a, "last_name", "");
        singer.singerHash = Json.str(a, "singer_hash", "");
        singer.status     = Json.str(a, "status", "");
        // The engine's cents value is narrowed to int, so a balance past the int range wraps.
        singer.availCredits = (int) Json.num(a, "credit_balance_cents", 0);
        singer.totalSongCreditsUsed = (int) Json.num(a, "credits_used_cents", 0);
        singer.cardID     = Json.str(a, "id_card", "");
        long last = Json.num(a, "last_song_queued_ms", 0);
        // Epoch milliseconds; zero or missing gives an empty string. Otherwise the text is
        // Date.toString in the local time zone.
        singer.lastDate   = (last > 0) ? new Date(last).toString() : "";

        // The check is case-sensitive: "active", an empty value or any other word becomes
        // INACTIVE.
        if (singer.status == null || singer.status.isEmpty() ||
            (!singer.status.equals("ACTIVE") && !singer.status.equals("INACTIVE") && !singer.status.equals("BANNED"))) {
            singer.status = "INACTIVE";
        }
        return singer;
    }

    /**
     * Refreshes the bar dashboard labels from GET /api/bar_stats.php. A value the reply omits
     * leaves its label unchanged.
     */
    public boolean updateStats() {
        BarClient.Result r = remember(bar.get("/api/bar_stats.php", null));
        if (!r.ok) {
            System.out.println("ServerComm - updateStats: " + r);
            return false;
        }
        Map<String, Object> b = r.body;
        String v;
        // Example: 12.0 shows as "$12", and 12.5 as "$12.5"; no two-decimal formatting is applied.
        if ((v = text(b, "song_credits_used")) != null) {
            setLabel(AlmeRix_2.jl_SongQueueSpent, "$" + v);
        }
        if ((v = text(b, "song_purchase_credits_used")) != null) {
            setLabel(AlmeRix_2.jl_SongPurchaseSpent, "$" + v);
        }
        if ((v = text(b, "song_purchase_profit")) != null) {
            setLabel(AlmeRix_2.jl_SongPurchaseProfit, "$" + v);
        }
        if ((v = text(b, "bar_credits_added")) != null) {
            setLabel(AlmeRix_2.jl_BarCreditsAdded, "$" + v);
        }
        if ((v = text(b, "bribe_credits_used")) != null) {
            setLabel(AlmeRix_2.jl_BribeCreditsSpent, "$" + v);
        }

        if (b.containsKey("queued_minutes")) {
            int minutes = (int) Json.num(b, "queued_minutes", 0);
            // Example: 135 minutes shows as "2h 15m".
            setLabel(AlmeRix_2.jl_QueuedTime, (minutes / 60) + "h " + (minutes % 60) + "m");
        }
        if (b.containsKey("singers_in_queue")) {
            setLabel(AlmeRix_2.jl_SingersInQueue, "" + Json.num(b, "singers_in_queue", -1));
        }
        if (b.containsKey("playlist_end_minutes")) {
            int minutes = (int) Json.num(b, "playlist_end_minutes", 0);
            // The clock does not wrap: 1395 shows "23:15", but 1500 shows "25:00".
            setLabel(AlmeRix_2.jl_PlaylistEndTime, clock(minutes / 60, minutes % 60));
        }
        if (b.containsKey("closing_time_minutes")) {
            showClosingTime((int) Json.num(b, "closing_time_minutes", 0));
        }
        return true;
    }

    /** A result body value as the text the dashboard shows -- null when the reply did not contain it */
    private static String text(Map<String, Object> body, String key) {
        Object v = (body == null) ? null : body.get(key);
        if (v == null) return null;
        // whole-number doubles are shown without the ".0"
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return Long.toString((long) (double) (Double) v);
        return v.toString();
    }

    /** Stores the closing time (minutes past midnight) and shows it on the clock label. */
    private static void showClosingTime(int minutesOfDay) {
        // The shared static field is set before the label, so it holds the value even when the
        // label is null.
        AlmeRix_2.CLOSING_TIME = minutesOfDay;
        setLabel(AlmeRix_2.jl_ClosingTime, clock(minutesOfDay / 60, minutesOfDay % 60));
    }

    /**
     * Reads the engine's closing time and adjusts it by deltaMinutes. GET
     * /api/bar_closing_time.php returns it; a nonzero delta is a POST of the new minute-of-day
     * (wrapped around a 24-hour day), and the reply's value is the one shown.
     */
    public boolean updateClosingTime(int deltaMinutes) {
        BarClient.Result r = remember(bar.get("/api/bar_closing_time.php", null));
        // A failed call and a reply without the key both return false, and nothing is shown.
        if (!r.ok || !r.body.containsKey("closing_time_minutes")) {
            System.out.println("ServerComm - updateClosingTime: could not read it: " + r);
            return false;
        }
        int current = (int) Json.num(r.body, "closing_time_minutes", -1);
        // The -1 default makes a missing or negative value count as "no closing time".
        if (current < 0) {
            System.out.println("ServerComm - updateClosingTime: the engine has no closing time");
            return false;
        }
        if (deltaMinutes == 0) { // only read and show it
            showClosingTime(current);
            return true;
        }
        // floorMod keeps the result in 0..1439 even for negative sums: 30 - 60 gives 1410 (23:30),
        // and 1410 + 60 gives 30 (00:30).
        int next = Math.floorMod(current + deltaMinutes, 1440);
        // From here on, lastResult holds the POST's result and the GET's result is lost.
        BarClient.Result set = remember(bar.post("/api/bar_closing_time.php",
                Json.obj().put("minutes", next)));
        if (!set.ok) {
            System.out.println("ServerComm - updateClosingTime: " + set);
            return false;
        }
        // When the reply omits the value, the locally computed one is shown.
        showClosingTime((int) Json.num(set.body, "closing_time_minutes", next));
        return true;
    }

    /** Sets the engine's closing time absolutely (minutes past midnight); true when the engine accepted it. */
    public boolean setClosingTime(int minutes) {
        // Unlike updateClosingTime, minutes is sent unwrapped, exactly as passed.
        BarClient.Result r = remember(bar.post("/api/bar_closing_time.php",
                Json.obj().put("minutes", minutes)));
        if (!r.ok) return false;
        // The requested value is shown when the reply omits one.
        showClosingTime((int) Json.num(r.body, "closing_time_minutes", minutes));
        return true;
    }

    /** Restarts the night session: POST /api/bar_restart_session.php. */
    public boolean restartSession() {
        BarClient.Result r = remember(bar.post("/api/bar_restart_session.php", null));
        if (!r.ok) {
            System.out.println("ServerComm - restartSession: " + r);
            return false;
        }
        // The closing time label changes only if the restart reply carries it.
        if (r.body.containsKey("closing_time_minutes")) {
            showClosingTime((int) Json.num(r.body, "closing_time_minutes", 0));
        }
        return true;
    }

    /**
     * Asks the engine whether idCard has a valid format: GET /api/bar_card_format.php?id_card=.
     * An engine that cannot be reached means not valid.
     */
    public boolean checkIDCardFormatIsValid(String idCard) {
        BarClient.Result r = remember(bar.get("/api/bar_card_format.php",
                BarClient.q("id_card", idCard == null ? "" : idCard)));
        if (!r.ok) {
            System.out.println("ServerComm - checkIDCardFormatIsValid: " + r + "; not treating the card as valid");
            return false;
        }
        // A reply without "valid" counts as invalid.
        return Json.bool(r.body, "valid", false);
    }

    /**
     * Pushes the bar client's view of a singer's account to the engine: POST
     * /api/bar_account_update.php with the singer hash, current credits and status (when set).
     * False when there is no singer or hash to send, or the engine refused.
     */
    public boolean updateUserAccountSettingsBar(KaraokeSinger singer) {
        // Returns without any request, so lastResult still holds the previous call's result.
        if (singer == null || singer.singerHash == null || singer.singerHash.trim().isEmpty()) {
            return false;
        }
        Json.Obj body = Json.obj()
                .put("singer_hash", singer.singerHash)
                .put("credits", singer.availCredits);
        // An empty or null status is left out of the body, not sent as "".
        if (singer.status != null && !singer.status.isEmpty()) body.put("status", singer.status);

        BarClient.Result r = remember(bar.post("/api/bar_account_update.php", body));
        if (!r.ok) {
            System.out.println("ServerComm - updateUserAccountSettingsBar: " + r);
        }
        return r.ok;
    }

    /** Creates an account for card idCard: POST /api/bar_account_create.php. */
    public boolean createNewUserAccountBar(String idCard) {
        BarClient.Result r = remember(bar.post("/api/bar_account_create.php",
                Json.obj().put("id_card", idCard == null ? "" : idCard)));
        if (!r.ok) {
            System.out.println("ServerComm - createNewUserAccountBar: " + r);
        }
        return r.ok;
    }

    /** Deletes the account for card idCard: POST /api/bar_account_delete.php. */
    public boolean deleteUserAccountBar(String idCard) {
        BarClient.Result r = remember(bar.post("/api/bar_account_delete.php",
                Json.obj().put("id_card", idCard == null ? "" : idCard)));
        if (!r.ok) {
            System.out.println("ServerComm - deleteUserAccountBar: " + r);
        }
        return r.ok;
    }

    /** "HH:mm" from hours and minutes, zero-padding each single digit. */
    private static String clock(int hours, int minutes) {
        // Only values below 10 get padded: (9, 5) gives "09:05", but negatives are not padded.
        return (hours < 10 ? "0" + hours : "" + hours) + ":"
                + (minutes < 10 ? "0" + minutes : "" + minutes);
    }

    private static void setLabel(JLabel label, String text) {
        // A null label is skipped, so the stats code can run before or without the dashboard.
        if (label != null) label.setText(text);
    }
}
