/*
 * Loads the user's open chat rooms through the model, keeps each room's message info, and shows
 * the profiles from the user's like-to-me list that share a room with the user. The model answers
 * through onGetOpenChatIdsSucces, which collects the room ids and lets chekIdInRoom build the
 * shown list. Bus events, received between onCreate's register and onDestroy's unregister, update
 * the pending messages kept in the User and redraw the list. onDestroy also cancels loading and
 * drops the view, so a later success callback skips drawing.
 */
package zendalor.com.sexsearch.rooms.fragments.rooms;

import android.content.Context;

import com.squareup.otto.Subscribe;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.chat.ChatModelImpl;
import zendalor.com.sexsearch.chat.ChatPresenterImpl;
import zendalor.com.sexsearch.chat.Message;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.network.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Presenter for the open chat rooms. getAnket indexes anketaList, the rows shown, and getRoomId
 * gives the room of that row's profile.
 */
public class RoomsPresenterImpl implements RoomsPresenter,RoomsModel.OnGetOpenChatIds, RoomsModel.OnSendReport {
    /**
     * Set to null in onDestroy; only the success callback checks for that.
     */
    private RoomsView roomsView;
    private List<String> roomsId;
    private List<Anketa> anketaList = new ArrayList<>();
    /**
     * One map per entry from the model, keyed by room id; stays null until the first success
     * callback.
     */
    private List<Map<String,List<RoomsModelImpl.MessageUserIdInfo>>> messagesMap;
    private RoomsModel roomsModel;
    private User user;

    public RoomsPresenterImpl(RoomsView roomsView,User user) {
        roomsModel = new RoomsModelImpl();
        this.roomsView = roomsView;
        this.user = user;
    }


    @Override
    public void getOpenChatIds(String userId,Context context) {
        roomsModel.getOpenChatIds(userId,this,context);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        roomsModel.cancelLoadRooms();
        roomsView = null;
    }


    @Override
    public void onCreate() {
        BusProvider.getInstance().register(this);
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public List<RoomsModelImpl.MessageUserIdInfo> getListMessageForRoomId(String roomId) {
        List<RoomsModelImpl.MessageUserIdInfo> idInfoList = new ArrayList<>();
        // Every map is searched, so if several hold the room id, the last one wins; with no match
        // the fresh empty list is returned.
        for (Map<String,List<RoomsModelImpl.MessageUserIdInfo>> idsListMap : messagesMap){
          if (idsListMap.containsKey(roomId)) idInfoList = idsListMap.get(roomId);
        }
        return idInfoList;
    }

    @Override
    public String getRoomId(int position) {
        return Utils.generedRoomId(user.getUserId(), anketaList.get(position).getAnketForUser());
    }

    @Override
    public Anketa getAnket(int position) {
        return anketaList.get(position);
    }

    @Override
    public void sendReport(String userId, String selfId,int position) {
        roomsModel.sendReport(userId,selfId,this,position);
    }

    @Override
    public void onGetOpenChatIdsSucces(List<Map<String,List<RoomsModelImpl.MessageUserIdInfo>>> listMapMessageInfo) {
        // Keys of every map are gathered in list order; a room id found in two maps is added
        // twice.
        List<String> chatRoom = new ArrayList<>();
        messagesMap = listMapMessageInfo;
        for (Map<String,List<RoomsModelImpl.MessageUserIdInfo>> stringListMap : listMapMessageInfo){
            for (String key : stringListMap.keySet()){
                chatRoom.add(key);
            }}
        roomsId = chatRoom;
        // The view gets the same list that chekIdInRoom stores in anketaList, so row positions
        // line up with getAnket and getRoomId.
        if (roomsView != null) roomsView.showAllRoom(chekIdInRoom(user.getLikeToMe(), roomsId));
    }

    @Override
    public void onGetOpenChatIdsError(Throwable throwable) {
            roomsView.showError(throwable);
    }

    /**
     * Takes the id that is not the current user's from each room id to get the other user's id.
     * For example, "42,17" with own id "42" gives "17". The matched profiles get that room's
     * message info set in place. A profile is added once for every room it matches.
     */
    private List<Anketa> chekIdInRoom(List<Anketa> anket,List<String> chatRoom){
       List<Anketa> idList = new ArrayList<>();
        // Every room is compared with every profile, rooms in the outer loop, so the result is
        // ordered by room first.
        for (int i = 0; i<chatRoom.size();i++){
            String anotherUserId = ChatModelImpl.anotherUserId(chatRoom.get(i), user.getUserId());
            for (int j = 0; j<anket.size();j++){
                if (anotherUserId.equals(anket.get(j).getAnketForUser())){
                    Anketa anketa = anket.get(j);
                    for (Map<String, List<RoomsModelImpl.MessageUserIdInfo>>stringListMap:messagesMap){
                      if (stringListMap.containsKey(chatRoom.get(i)))anketa.setMessageUserIdInfo(stringListMap.get(chatRoom.get(i)));
                    }
                    idList.add(anketa);
                }

            }
        }
        // Replacing anketaList here keeps later position lookups in step with the list the view
        // was just given.
        anketaList = idList;
        return idList;
    }

    @Override
    public void onSuccesSendReport(String banId, int position) {
        roomsView.succesSendReport(banId, position);
        // After the view removes the row, a "banUser" event with the banned id goes out on the
        // shared bus.
        BusProvider.getInstance().post(new EventForAnkets("banUser",banId));
    }

    @Override
    public void onErrorSendReport(Throwable throwable) {
        roomsView.showError(throwable);
    }

    @Subscribe
    public void onEventForAnkets(EventForAnkets event){
        switch (event.type){
            // Clears the stored pending messages for the room with the event's user, then redraws
            // the current list.
            case "writeNotifiMessage":
                String roomId = Utils.generedRoomId(event.getUserId(), user.getUserId());
                if(user.getMapMessage().containsKey(roomId)) {
                    user.getMapMessage().get(roomId).clear();
                }
                roomsView.showAllRoom(anketaList);
                break;

            case "newNotificationMessage":
                String chatId = Utils.generedRoomId(user.getUserId(),event.getMessage().getSenderId());
                // A null current room becomes "1" so the equals check below can run; the message
                // is then stored for any chatId other than "1".
                String currentRoom = new ChatPresenterImpl().getRoomId();
                if (currentRoom == null) currentRoom = "1";

                // Messages for the room currently open are not stored; others are added to the
                // room's list, or a new mutable ArrayList is made, since a bare Arrays.asList
                // could not take later add or clear calls.
                if (!currentRoom.equals(chatId)){

                    if (user.getMapMessage().containsKey(chatId))
                        user.getMapMessage().get(chatId).add(event.getMessage());
                    else user.getMapMessage().put(chatId,new ArrayList<Message>(Arrays.asList(event.getMessage())));
                }

                roomsView.showAllRoom(anketaList);

                break;
        }
    }

}
