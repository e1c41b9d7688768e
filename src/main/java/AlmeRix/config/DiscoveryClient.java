package AlmeRix.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Does the whole discovery in the constructor. It returns only after the wait and the config read,
 * or exits the app when nothing answered.
 */
public class DiscoveryClient implements ServiceBrowserListener {
	ServiceBrowser browser;
	Vector<ServiceDescription> descriptors = new Vector<ServiceDescription>();
	public static final String SERVICE_NAME="qupkaraoke";
	
	// Information from the QUPHTTPServer about itself & the KIOSK that needs to be configured in the application
	public String httpServer;
	public String httpPort;
	public String macAddress;
	public String ipAddress;
	
	/**
	 * Discovery client - will search for one of the desired services and get the details of what server to use.
	 */
	public DiscoveryClient() {
		// new browser
		browser = new ServiceBrowser();
		// add listener
		browser.addServiceBrowserListener(this);
		// set service name
		browser.setServiceName(SERVICE_NAME);
		// start listener
		browser.startListener();
		// start lookup
		browser.startLookup();
		System.out.println("Service discovery started. Will search for 5 secs.");
	
		try {
			// Blocks for 10 seconds while replies arrive through serviceReply.
			Thread.sleep(10000);
		} catch (InterruptedException ex) {System.out.println(ex);}
		
		// stop lookup
		browser.stopLookup();
		
		// stop listener
		browser.stopListener();
		
		// output result
		if(descriptors.size()>0) {
			System.out.println("\nQUPKaraoke HTTP SERVER found");
			for(ServiceDescription s : descriptors) {
				System.out.println(s.toString());
			}
			// When several servers answered, the first one in the list is used.
			ServiceDescription desc = descriptors.get(0);
			
			// Read the configuration line sent by the discovered server
			try (Socket clientSocket = new Socket(desc.getAddress(),desc.getPort())) {
			
				System.out.println(clientSocket.getInetAddress()+" -- "+clientSocket.getPort());
				InputStreamReader input = new InputStreamReader(clientSocket.getInputStream());
				BufferedReader reader = new BufferedReader(input);
				String returnString = reader.readLine();
				System.out.println(returnString);
				// Config string carries [QUPHTTPSERVERIP]=, [QUPHTTPSERVERPORT]= and [KIOSKIPADDRESS]= markers
				// and we need the QUPHTTPSERVERIP, QUPHTTPSERVERPORT, KIOSK IP and MAC address
				if(returnString.contains("[QUPHTTPSERVERIP]=") && returnString.contains("[QUPHTTPSERVERPORT]=")) {
					httpServer=returnString.substring(18, returnString.indexOf("[QUPHTTPSERVERPORT]="));
					httpPort=returnString.substring(returnString.indexOf("[QUPHTTPSERVERPORT]=")+20, returnString.indexOf("[KIOSKIPADDRESS]="));
					// The kiosk IP is everything after the 17-character marker, up to the end of
					// the line.
					ipAddress =returnString.substring(returnString.indexOf("[KIOSKIPADDRESS]=")+17);
					
					// Mac Address resolution - get the mac of the interface bound to the socket's address
					macAddress = resolveMacAddress(clientSocket);
				}
				
				// Drain the remaining lines
				while((returnString = reader.readLine())!=null) { }
				
				reader.close();
				clientSocket.close();
			} catch (IOException e) {
				System.err.println("Exception: " + e);
				// Returns before the dialog, so the config fields stay null.
				return;
			}
						
			JOptionPane.showMessageDialog(null, "QUPKaraoke server found at "+httpServer+"\n Press ok to start bar app.");
		
		} // if service was not found, then close app
		else {
			JOptionPane.showMessageDialog(null, "Cannot start - no QUPKaraoke server found!");
			System.exit(0);
		}
		
		
		System.out.println("\nEnd..");
	}


	public String resolveMacAddress(Socket s) {
		String rMac = "";
		
		try {
			// getLocalAddress is this end of the socket, so the interface found is the kiosk's own.
			NetworkInterface network = NetworkInterface.getByInetAddress(s.getLocalAddress());
			if(network!=null) {
				byte[] mac = network.getHardwareAddress();
			 
				for (byte b : mac) {
					rMac+=String.format("%1$02X-", b);
				}
				// Strips the trailing dash: six bytes give 18 characters, 17 after trimming. A
				// single byte keeps its dash.
				if(rMac.length()>5) 
					rMac = rMac.substring(0,rMac.lastIndexOf("-"));
				System.out.println("MacString: "+rMac);

			}
			
		} catch (Exception ex) {
			System.out.println("Error resolving mac address - "+ex);
		}
		
		return rMac;
	}
	
	public void serviceReply(ServiceDescription sd) {
		// remove if exits, sometimes duplicates occur
		int idx = descriptors.indexOf(sd);
		// Vector.indexOf compares with equals, so a repeated reply replaces the old entry and
		// moves to the end.
		if(idx>-1) descriptors.removeElementAt(idx);
		descriptors.add(sd);
	}
	
}
