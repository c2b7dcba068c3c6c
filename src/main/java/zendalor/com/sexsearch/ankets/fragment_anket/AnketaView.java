/*
 * Receives the outcome of a report sent from a profile page.
 */
package zendalor.com.sexsearch.ankets.fragment_anket;

public interface AnketaView {
    void succesSendReport();
    void errorSendReport(Throwable throwable);
}
