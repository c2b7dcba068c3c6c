/*
 * Contract for the single-profile presenter: it exposes the profile and user and sends reports.
 */
package zendalor.com.sexsearch.ankets.fragment_anket;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;

public interface AnketaPresenter {
    void onDestroy();
    Anketa getAnketa();
    User getUser();
    void sendReport(String banId, String selfId);
}
