package AlmeRix.OSC;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSCSender
{

    InetAddress ina;
    OSCPortOut sender;

    public OSCSender(String ipAddress, int port)
    {
        try
        {
            // If resolving the host or opening the port fails, only the message is printed and
            // sender stays null, so each send reports false.
            ina = InetAddress.getByName(ipAddress);
            sender = new OSCPortOut(ina, port);

        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }

    }

    public boolean sendOSCMessage(String address, Object[] arguments)
    {
        if (sender == null)
        {
            return false;
        }

        OSCMessage message = new OSCMessage(address, arguments);

        try
        {
            sender.send(message);
            return true;
        }
        catch (IOException ex)
        {
            // The IOException is logged here and not passed to the caller.
            Logger.getLogger(OSCSender.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }
}
