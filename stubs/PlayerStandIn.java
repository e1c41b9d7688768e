/*
 * STAND-IN for the venue's karaoke player, which can't be had here: takes the terminal's OSC
 * control messages on UDP 10001 (/qup_control_play, pause, stop, restart, skip, volume), keeps and
 * prints its state, and reports its volume to the terminal with /qup_msg_currentvolume on UDP
 * 10000 -- after each volume the terminal sends, and when a line "volume N" is typed at its
 * console, as the player's own knob would. The terminal's host is the system property
 * player.terminal (default 127.0.0.1).
 *
 * Start from the project's root, after `mvn package`:
 *   java -cp target/almerix.jar stubs/PlayerStandIn.java
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;
import com.illposed.osc.OSCPortOut;

public class PlayerStandIn {

    String state = "stopped";
    int song = 1;
    int volume = 50;
    final OSCPortOut terminal;

    PlayerStandIn(OSCPortOut terminal) {
        this.terminal = terminal;
    }

    public static void main(String[] args) throws Exception {
        PlayerStandIn player = new PlayerStandIn(new OSCPortOut(InetAddress.getByName(System.getProperty("player.terminal", "127.0.0.1")), 10000));
        OSCPortIn in = new OSCPortIn(10001);
        for (String control : new String[] { "play", "pause", "stop", "restart", "skip", "volume" }) {
            in.addListener("/qup_control_" + control, (date, message) -> player.control(control, message.getArguments()));
        }
        in.startListening();
        System.out.println("Player stand-in listening on UDP 10001; type \"volume N\" to turn its knob.");
        player.print();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && w[0].equals("volume")) {
                player.control("volume", new Object[] { w[1] });
            } else {
                System.out.println("? volume N");
            }
        }
    }

    synchronized void control(String control, Object[] args) {
        System.out.println("received /qup_control_" + control + " " + (args.length > 0 ? args[0] : ""));
        switch (control) {
            case "play": state = "playing"; break;
            case "pause": state = "paused"; break;
            case "stop": state = "stopped"; break;
            case "restart": state = "playing"; break; // the same song from its start
            case "skip": song++; break;
            case "volume":
                try {
                    volume = Math.max(0, Math.min(100, Integer.parseInt(args[0].toString().trim())));
                } catch (NumberFormatException e) {
                    System.out.println("not a volume: " + args[0]);
                    return;
                }
                try {
                    terminal.send(new OSCMessage("/qup_msg_currentvolume", new Object[] { volume }));
                } catch (Exception e) {
                    System.out.println("could not report the volume: " + e);
                }
                break;
        }
        print();
    }

    void print() {
        System.out.println("player: " + state + ", song " + song + ", volume " + volume);
    }
}
