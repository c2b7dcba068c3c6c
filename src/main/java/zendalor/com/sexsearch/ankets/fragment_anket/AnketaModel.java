/*
 * Sends a report on a user and answers through OnSendReport with the reported id on success or the
 * error.
 */
package zendalor.com.sexsearch.ankets.fragment_anket;

public interface AnketaModel {
    void sendReport(String banId, String selfId, OnSendReport onSendReport);

    interface OnSendReport {
        void onSuccesSendReport(String banId);
        void onErrorSendReport(Throwable throwable);
    }
}
