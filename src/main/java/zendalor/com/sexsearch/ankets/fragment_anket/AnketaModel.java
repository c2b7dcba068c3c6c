package zendalor.com.sexsearch.ankets.fragment_anket;

/**
 * Reports one user. The result comes back through OnSendReport with the reported id.
 */
public interface AnketaModel {
    void sendReport(String bandId, String seltId, OnSendReport onSendReport);

    interface OnSendReport {
        void onSuccesSendReport(String banId);
        void onErrorSendReport(Throwable throwable);
    }
}
