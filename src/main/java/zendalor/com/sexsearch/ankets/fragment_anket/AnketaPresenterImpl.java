/*
 * Presenter for one profile page that forwards reports to AnketaModelImpl. On success it tells its
 * view, then posts a "banUser" event.
 */
package zendalor.com.sexsearch.ankets.fragment_anket;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;

public class AnketaPresenterImpl implements AnketaPresenter,
        AnketaModel.OnSendReport {

    private Anketa anketa;
    private AnketaModel anketaModel;

    private User user;
    private AnketaView anketaView;

    public AnketaPresenterImpl(Anketa anketa, User user, AnketaView anketaView) {
        this.anketa = anketa;
        this.anketaModel = new AnketaModelImpl();
        this.anketaView = anketaView;
        this.user = user;
    }

    @Override
    public void onDestroy() {
        // Clears the only reference to the view.
        anketaView = null;
    }

    @Override
    public Anketa getAnketa() {
        return anketa;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void sendReport(String banId, String selfId) {
        anketaModel.sendReport(banId, selfId, this);
    }

    @Override
    public void onSuccesSendReport(String banId) {
        anketaView.succesSendReport();
        // AnketsPresenterImpl handles this event by removing the first list profile with this id
        // and passing its position to the list view.
        BusProvider.getInstance().post(new EventForAnkets("banUser", banId));
    }

    @Override
    public void onErrorSendReport(Throwable throwable) {
        anketaView.errorSendReport(throwable);
    }
}
