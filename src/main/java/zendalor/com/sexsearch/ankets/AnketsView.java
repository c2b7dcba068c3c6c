/*
 * Callbacks the profile list presenter uses to push load and like results, online status, ban
 * removals, notification counts, new profiles and the ban dialog to the screen.
 */
package zendalor.com.sexsearch.ankets;

import java.util.List;

public interface AnketsView {
    void loadAllAnketSucces(List<Anketa> ankets);
    void showErrorLoadAnket(Throwable e);
    void showSendLike(String whomId, String whoId, Anketa anotherUserAnket);
    void shwErrorSendLike(Throwable e);
    void showAnketOnline(List<String> userIds);
    void banUserSucces(String userId, int position);
    void incommingVzaimniuLike(Anketa anketa);
    void updateNotificationMessageCount(int count);
    void updateNotificationLikeToMeCount(int count);
    void addNewAnket(Anketa anketa);
    void showDialogBan();
}
