/*
 * Shows the signed-in user's open chat rooms. onCreateView builds a RoomsPresenterImpl for the
 * User in the arguments, starts the load, shows a spinner and attaches an empty RoomsAdapter. When
 * the presenter calls showAllRoom, the profiles are merged with the unread messages queued in the
 * User's message map, then displayed. As the row click listener, the fragment opens ChatActivity,
 * shows the avatar in a dialog, or asks to confirm a ban and then calls sendReport. The banned row
 * is removed in succesSendReport. Rows are looked up through the presenter's getAnket and
 * getRoomId, using the position the adapter reports.
 */
package zendalor.com.sexsearch.rooms.fragments.rooms;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.chat.ChatActivity;
import zendalor.com.sexsearch.chat.DialogImgView;
import zendalor.com.sexsearch.chat.Message;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomsFragment extends Fragment implements RoomsView, RoomsAdapter.ViewHolder.IMyViewHolderClicks {

    private RoomsPresenter roomsPresenter;
    private RecyclerView roomsRecyclerView;
    private RoomsAdapter roomsAdapter;
    private ProgressBar progressLoadRooms;



    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rooms,container,false);

        // The arguments must hold a "user" entry, as newInstance puts there; without arguments
        // getArguments() is null and this throws.
        roomsPresenter = new RoomsPresenterImpl(this,(User) getArguments().getSerializable("user"));

           roomsPresenter.getOpenChatIds(roomsPresenter.getUser().getUserId(),getContext());

        progressLoadRooms = (ProgressBar)view.findViewById(R.id.progress_load_rooms);

      // The spinner stays visible until showAllRoom or showError hides it.
      progressLoadRooms.setVisibility(View.VISIBLE);

       // Starts with an empty list, so getItemCount works before any data arrives.
       roomsAdapter = new RoomsAdapter(new ArrayList<>(),getContext(),this);
        roomsRecyclerView = (RecyclerView)view.findViewById(R.id.rooms_recycleview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        roomsRecyclerView.setLayoutManager(linearLayoutManager);
         roomsRecyclerView.setAdapter(roomsAdapter);
        roomsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        roomsPresenter.onCreate();



        return view;
    }


    public static RoomsFragment newInstance(User user){
        Bundle args = new Bundle();
        args.putSerializable("user",user);
        RoomsFragment fragment = new RoomsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showAllRoom(List<Anketa> anketas) {

        // For each profile, the room key is built from the own user id and the profile's user id.
        // A key present in the User's message map sets the badge, and a non-empty list there also
        // replaces the shown last message. If the map itself is null, all counts stay as they
        // arrived.
        for(Anketa anketa : anketas) {

            String key = Utils.generedRoomId(roomsPresenter.getUser().getUserId(), anketa.getAnketForUser());

            if(roomsPresenter.getUser().getMapMessage()!=null){
            if(roomsPresenter.getUser().getMapMessage().containsKey(key)) {
                // The badge is the number of queued messages; for example, 3 queued for this room
                // gives 3.
                anketa.setCountNewMessage(roomsPresenter.getUser().getMapMessage().get(key).size());

                if (!roomsPresenter.getUser().getMapMessage().get(key).isEmpty()){
                    // The last element of the queued list becomes the row's message.
                    Message currentlastMessage=roomsPresenter.getUser().getMapMessage().get(key).get(roomsPresenter.getUser().getMapMessage().get(key).size()-1);
                    // id and chatPhoto stay null, because the adapter reads only the message and
                    // its time.
                    RoomsModelImpl.MessageUserIdInfo messageUserIdInfoLast = new RoomsModelImpl.MessageUserIdInfo(null,key,currentlastMessage.getSenderId(),currentlastMessage, null,currentlastMessage.getSendingTime());
                    anketa.setMessageUserIdInfo(new ArrayList<>(Arrays.asList(messageUserIdInfoLast)));

                }
             }
            else {
                // Belongs to the containsKey check: profiles with no queued messages show 0.
                anketa.setCountNewMessage(0);
            }
        }
            }
        // The spinner is hidden first, then the list is swapped in and every row is redrawn.
        progressLoadRooms.setVisibility(View.INVISIBLE);
        roomsAdapter.setAnketas(anketas);
        roomsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showError(Throwable exception) {
        // Showing the error is left to Utils; only the spinner is handled here.
        Utils.chekIntetnerExeption(exception,getContext());
        progressLoadRooms.setVisibility(View.INVISIBLE);

    }

    /**
     * Empty, like the two progress callbacks below; the spinner is driven directly by
     * onCreateView, showAllRoom and showError.
     */
    @Override
    public void navigateToRoom() {

    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is told only after the fragment's own teardown.
        roomsPresenter.onDestroy();
    }

    @Override
    public void succesSendReport(String banId, int position) {
        // Rows may have been removed since the ban dialog was opened, so the row is found by the
        // banned user's id rather than by the position captured then.
        for (int i = 0; i < roomsAdapter.getItemCount(); i++) {
            // The presenter's profile at index i is taken to match adapter row i.
            if (roomsPresenter.getAnket(i).getAnketForUser().equals(banId)) {
                // Only the first matching row is removed.
                roomsAdapter.remove(i);
                break;
            }
        }


    }

    @Override
    public void onChatOpenClick(View caller,int position) {
        Intent intentChat = new Intent(getContext(),ChatActivity.class);
        // Clearing the queued messages leaves an empty list under the key. The next showAllRoom
        // then finds the key with size 0: the badge shows 0, and the row keeps its earlier
        // message.
        if(roomsPresenter.getUser().getMapMessage()!=null){
        if(roomsPresenter.getUser().getMapMessage().containsKey(roomsPresenter.getRoomId(position)))
        roomsPresenter.getUser().getMapMessage().get(roomsPresenter.getRoomId(position)).clear();}
        // Posts "writeNotifiMessage" with the profile's user id before the chat opens.
        BusProvider.getInstance().post(new EventForAnkets("writeNotifiMessage",roomsPresenter.getAnket(position).getAnketForUser()));
        // ChatActivity receives the User, the room id and the profile as extras.
        intentChat.putExtra("user",roomsPresenter.getUser());
        intentChat.putExtra("roomId", roomsPresenter.getRoomId(position));
        intentChat.putExtra("anketa", roomsPresenter.getAnket(position));
        startActivity(intentChat);

    }


    @Override
    public void onBanClick(final int position) {
        // The ban only happens if the user presses yes; the position is the one captured at the
        // click.
        new MaterialDialog.Builder(getContext())
                .content(getString(R.string.text_black_list))
                .positiveText(getString(R.string.yes))
                .negativeText(getString(R.string.no))
                .negativeColor(getResources().getColor(R.color.colorBackground))
                .positiveColor(getResources().getColor(R.color.colorBackground))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The room of this row is built from the own id and the row profile's user id.
                        String userId = roomsPresenter.getAnket(position).getAnketForUser();
                        roomsPresenter.sendReport(userId,roomsPresenter.getUser().getUserId(),position);

                    }
                })
                .show();
    }



    @Override
    public void onImgClick(int position) {
        // Builds the same avatar URL the adapter loads into the row.
        String path = Config.BASE_URL + "avatars/" + roomsPresenter.getAnket(position).getAnketPhoto();
        showDialogImg(path);
    }



    private void showDialogImg(String imgPath){
        // getContext() must be an Activity; the dialog uses the framework FragmentManager, not the
        // support one.
        FragmentManager fm = ((Activity)getContext()).getFragmentManager();
        DialogImgView dialogImgView = DialogImgView.newInstance(imgPath);
        dialogImgView.show(fm,"dialogImgView");

    }



}
