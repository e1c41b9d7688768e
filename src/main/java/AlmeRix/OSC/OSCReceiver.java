/*
 * Receives OSC messages on a UDP port and turns current-volume messages into calls to
 * AlmeRix_2.setVolume. startReceiver must succeed first to open the port; addListener then
 * registers a listener under the given address and starts listening, and updateOSCRecieveListeners
 * does this for the volume address. Each message's first argument is read as an int from its text.
 */
package AlmeRix.OSC;

import AlmeRix.AlmeRix_2;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;

import java.net.SocketException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSCReceiver
{

    int port = 10000;
    OSCPortIn receiver;

    public OSCReceiver(int portNumber)
    {
        port = portNumber;
    }

    public boolean startReceiver()
    {
        try
        {
            receiver = new OSCPortIn(port);
        }
        catch (SocketException ex)
        {
            Logger.getLogger(OSCReceiver.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        return true;
    }

    public boolean addListener(String oscAddress)
    {
        // With no port opened by startReceiver, nothing is registered and false is returned.
        if (receiver == null)
        {
            return false;
        }

        OSCListener listener = new OSCListener()
        {

            public void acceptMessage(Date date,
                    OSCMessage message)
            {
                // The listener checks the address itself, so only volume messages reach setVolume
                // whatever address it was registered under.
                if (message != null && message.getAddress().equals("/qup_msg_currentvolume"))
                {
                    if (message != null && message.getArguments() != null && message.getArguments().length >= 1)
                    {
                        // The argument goes through its text, so a float argument such as 0.5
                        // gives "0.5", which does not parse and so sets the volume to 0.
                        AlmeRix_2.setVolume((safeParseInt(message.getArguments()[0].toString())));
                    }
                }
            }
        };

        receiver.addListener(oscAddress, listener);

        receiver.startListening();

        return true;
    }

    public void updateOSCRecieveListeners()
    {
        addListener("/qup_msg_currentvolume");
    }

    private int safeParseInt(String integer)
    {
        int returnable = 0;
        try
        {
            returnable = Integer.parseInt(integer);
        }
        catch (Exception e)
        {
            // unparsable text counts as 0
        }
        return returnable;
    }
}
