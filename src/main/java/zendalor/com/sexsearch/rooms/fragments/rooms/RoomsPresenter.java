/*
 * Contract between RoomsFragment and its presenter: start and cancel the room load alongside
 * lifecycle calls, look up rows by position, give the User, report a ban, and get messages by room
 * id.
 */
package zendalor.com.sexsearch.rooms.fragments.rooms;

import android.content.Context;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;

import java.util.List;

public interface RoomsPresenter {

    void getOpenChatIds(String userId,Context context);
    String getRoomId(int position);
    void onCreate();
    User getUser();
    Anketa getAnket(int position);
    void onDestroy();
    void sendReport(String banId,String selfId,int position);
    List<RoomsModelImpl.MessageUserIdInfo> getListMessageForRoomId(String roomId);
}
