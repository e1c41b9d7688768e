/*
 * Callback through which a service browser hands over each discovered service description.
 */
package AlmeRix.config;

public interface ServiceBrowserListener {
    public void serviceReply(ServiceDescription sd);
}
