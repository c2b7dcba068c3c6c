/*
 * Screen contract for the rooms list; the presenter pushes matched profiles, errors and report
 * results through it.
 */
package zendalor.com.sexsearch.rooms.fragments.rooms;

import zendalor.com.sexsearch.ankets.Anketa;

import java.util.List;

public interface RoomsView {
    void showAllRoom(List<Anketa> list);
    void showProgress();
    void hideProgress();
    void navigateToRoom();
    void showError(Throwable throwable);
    void succesSendReport(String userId,int position);
}
