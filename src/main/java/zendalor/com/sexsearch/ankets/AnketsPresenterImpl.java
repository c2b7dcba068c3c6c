/*
 * Presenter for the profile list screen. It passes load and like requests to AnketsModel and gets
 * the results back through the two listener interfaces it implements. Loaded pages are kept in
 * anketaList, while likes, chat rooms and notification counts are written into the shared User.
 * Between onCreate and onDestroy it is registered on the event bus and handles EventForAnkets by
 * their type string. onDestroy saves the last-online reply and pending messages to files, then
 * detaches the view and unregisters from the bus.
 */
package zendalor.com.sexsearch.ankets;

import com.google.gson.JsonElement;
import com.squareup.otto.Subscribe;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.chat.ChatPresenterImpl;
import zendalor.com.sexsearch.chat.Message;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AnketsPresenterImpl implements AnketsPresenter,
        AnketsModel.OnLoadAnketListener,
        AnketsModel.OnSendLike {

    private AnketsView anketsView;
    private AnketsModel anketsModel;
    private User user;
    /**
     * Stays null until the first page arrives, and getAnkets substitutes an empty list while it is
     * null.
     */
    private List<Anketa> anketaList;

    public AnketsPresenterImpl(AnketsView anketsView, User user) {
        this.anketsModel = new AnketsModelImpl();
        this.anketsView = anketsView;
        this.user = user;
    }

    @Override
    public void onDestroy() {
        // The latch is counted down only in the success callback. On error, or when no result
        // comes, the wait below ends at its 1500 ms timeout. The result is delivered off the main
        // thread, which is blocked in that wait.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The server reply is stored as JSON text under the user's id in user_last_online.txt. The
        // user's pending message map is written next to it.
        anketsModel.saveLastTimeOnline(user.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        HashMap<String, String> lastTimeOnline = new HashMap<String, String>();
                        lastTimeOnline.put(user.getUserId(), jsonElement.toString());
                        Utils.createAndWriteJson(new File(Config.DIRECTORY), "/user_last_online.txt", lastTimeOnline);
                        Utils.createAndWriteMapLastMessage(new File(Config.DIRECTORY), "/user_last_messages.txt", user.getMapMessage());
                        countDownLatch.countDown();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
        try {
            // The boolean from await is not checked, so a timeout and a completed save both go on
            // to detach the view.
            countDownLatch.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        anketsView = null;
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onCreate() {
        // Registration lets onEventForAnkets receive bus events until onDestroy unregisters.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {

    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void loadAnket(String userId, List<String> userBans, String page) {
        anketsModel.loadAnket(userId, userBans, page, this);
    }

    @Override
    public List<Anketa> getAnkets() {
        // Before the first page this is a new empty list that the presenter does not keep, so
        // items added to it are not stored.
        return anketaList == null ? new ArrayList<Anketa>() : anketaList;
    }

    @Override
    public void sendLike(String whomId, String whoId, Anketa anotherUserAnket) {
        anketsModel.sendLike(whomId, whoId, anotherUserAnket, this);
    }

    @Override
    public void onSuccesLoadAnket(List<Anketa> anketaList) {
        // The first page becomes the stored list and later pages are appended to it. The view gets
        // only the new page, because the parameter shadows the field. A page that comes after
        // onDestroy reaches no view.
        if (!getAnkets().isEmpty()) {
            // Example: with 20 stored profiles and a page of 10, the stored list grows to 30 and
            // the view receives those 10.
            this.anketaList.addAll(anketaList);
        } else {
            this.anketaList = anketaList;
        }
        if (anketsView != null) anketsView.loadAllAnketSucces(anketaList);
    }

    @Override
    public void onErrorLoadAnket(Throwable throwable) {
        if (anketsView != null) anketsView.showErrorLoadAnket(throwable);
    }

    @Override
    public void onSuccesSendLike(String whomId, String whoId, Anketa anotherUserAnket) {
        // Compares by Anketa equality against the profiles that already liked this user. If this
        // profile is among them, it is not added to the outgoing likes.
        if (!user.getLikeToMe().contains(anotherUserAnket)) {
            user.getLikeMe().add(anotherUserAnket);
        }
        if (anketsView != null) anketsView.showSendLike(whomId, whoId, anotherUserAnket);
    }

    @Override
    public void onErrorSendLike(Throwable throwable) {
        if (anketsView != null) anketsView.shwErrorSendLike(throwable);
    }

    @Override
    public void chatCheckOnline(List<String> anketForUser) {
        // The online check is done by the service, and its answer returns over the bus as a
        // "chatCheckOnlineSucces" event.
        BusProvider.getInstance().post(new EventForService("chatCheckOnline", anketForUser));
    }

    @Subscribe
    public void onEventForAnkets(EventForAnkets event) {
        // Any type string not listed below is ignored.
        switch (event.type) {
            case "chatCheckOnlineSucces":
                anketsView.showAnketOnline(event.getUserIdsOnline());
                break;

            case "banUser":

                // Only the first profile with the matching id is removed. The view gets the index
                // it had, and the return leaves the handler. Before the first page there is none.
                for (int i = 0; i < getAnkets().size(); i++) {
                    if (anketaList.get(i).getUserId().equals(event.getUserId())) {
                        anketaList.remove(i);
                        anketsView.banUserSucces(event.getUserId(), i);
                        return;
                    }
                }
                break;

            case "vzaimniuLike":
                anketsView.incommingVzaimniuLike(event.getAnketa());
                // A mutual like also records the chat room for the pair, so the room exists before
                // any message is sent.
                user.getRoomdsId().add(Utils.generedRoomId(event.getAnketa().getUserId(), user.getUserId()));
                break;

            case "writeNotifiMessage":
                // Opening a chat drops its pending messages. This count covers messages only,
                // without incoming likes.
                String roomId = Utils.generedRoomId(event.getUserId(), user.getUserId());
                if (user.getMapMessage() != null) {
                    if (user.getMapMessage().containsKey(roomId)) {
                        user.getMapMessage().remove(roomId);
                    }
                    anketsView.updateNotificationMessageCount(counter(user.getMapMessage()));
                }
                break;

            case "newNotificationMessage":
                String chatId = Utils.generedRoomId(user.getUserId(), event.getMessage().getSenderId());
                String currentRoomId = ChatPresenterImpl.currentRoomId();
                // messages for the currently open chat are not stored as notifications
                if (currentRoomId == null || !currentRoomId.equals(chatId)) {
                    if (user.getMapMessage().containsKey(chatId)) {
                        user.getMapMessage().get(chatId).add(event.getMessage());
                    } else {
                        user.getMapMessage().put(chatId, new ArrayList<>(Arrays.asList(event.getMessage())));
                    }
                }

                // The count is refreshed even when the message belongs to the open chat and was
                // not stored. The badge also counts the new incoming likes.
                anketsView.updateNotificationMessageCount(counter(user.getMapMessage()) + user.getCountNewIncomingLike());
                break;

            case "newNotifiLikeToMe":
                ArrayList<Anketa> anketaArrayList = event.getAnketaList();
                // The running total rises by the whole batch, while the view is shown only this
                // batch's size. Example: total 2 and a batch of 3, one already known, gives total
                // 5, view count 3, and two profiles added to likeToMe.
                user.setCountNewIncomingLike(user.getCountNewIncomingLike() + anketaArrayList.size());
                anketsView.updateNotificationLikeToMeCount(anketaArrayList.size());
                for (Anketa newAnket : anketaArrayList) {
                    if (!user.getLikeToMe().contains(newAnket)) {
                        user.getLikeToMe().add(newAnket);
                    }
                }
                break;

            case "writeNotifiLikeToMe":
                ArrayList<Anketa> anketaArrayWrite = event.getAnketaList();
                user.setCountNewIncomingLike(user.getCountNewIncomingLike() + anketaArrayWrite.size());
                // Unlike the case above, the view gets the running total rather than the batch
                // size.
                anketsView.updateNotificationLikeToMeCount(user.getCountNewIncomingLike());
                break;

            case "updateUserAnket":
                Anketa anketa = event.getAnketa();

                // Moving to another city clears chats, rooms and all like lists. A profile update
                // in the same city keeps them.
                if (!user.getAnketa().getAnketSity().equals(anketa.getAnketSity())) {
                    user.getMapMessage().clear();
                    user.getRoomdsId().clear();
                    user.getLikeMe().clear();
                    user.getLikeToMe().clear();
                    user.getVzaimnieLikes().clear();
                }

                user.setAnketa(anketa);
                break;

            case "updateUserSound":
                boolean isPlayingSound = event.isPlayingSound();
                user.setPlaySound(isPlayingSound);
                break;

            case "vzaimnaiAnketa":
                anketsView.addNewAnket(event.getAnketa());
                break;

            case "adminKickPunch":
                anketsView.showDialogBan();
                break;
        }
    }

    /**
     * Sums the message lists of all rooms. Example: rooms with 2 and 1 messages give 3, and an
     * empty map gives 0.
     */
    private int counter(Map<String, List<Message>> listMap) {
        int i = 0;
        for (String key : listMap.keySet()) {
            i += listMap.get(key).size();
        }
        return i;
    }
}
