/*
 * Shows the profiles that liked the user, split into view, presenter and model: onCreateView
 * builds a LikesPresenterImpl from the "user" argument and starts a load with the user id and ban
 * list, and the presenter answers through showLikes or showError. The adapter starts with an empty
 * list and is switched to the loaded one when showLikes arrives. Tapping a row opens
 * AnketsActivity for that entry and finishes the host activity.
 */
package zendalor.com.sexsearch.rooms.fragments.liketome;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.network.Utils;

import java.util.ArrayList;
import java.util.List;

public class LikesFragment extends Fragment implements LikesView, LikesAdapter.ViewHolder.IMyViewHolderClicks {

   private RecyclerView likeRecyclerView;
   private LikesAdapter likesAdapter;
   private LikesPresenter likesPresenter;

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_likes, container, false);
      // getArguments() is expected to be set, as newInstance does.
      likesPresenter = new LikesPresenterImpl(this, (User) getArguments().getSerializable("user"));
      // The load starts before the adapter exists; the model delivers results through the
      // main-thread scheduler, so showLikes runs after onCreateView has returned and likesAdapter
      // is assigned.
      likesPresenter.loadAnket(likesPresenter.getUser().getUserId(), Utils.readBanList());
      likesAdapter = new LikesAdapter(new ArrayList<>(), getContext(), this);
      likeRecyclerView = (RecyclerView) view.findViewById(R.id.likes_recycleview);
      LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
      likeRecyclerView.setLayoutManager(linearLayoutManager);
      likeRecyclerView.setAdapter(likesAdapter);
      likeRecyclerView.setItemAnimator(new DefaultItemAnimator());

      return view;
   }


   @Override
   public void showLikes(List<Anketa> anketas) {
      // The adapter now refers to the loaded list itself, and notifyDataSetChanged rebinds every
      // row.
      likesAdapter.setAnketas(anketas);
      likesAdapter.notifyDataSetChanged();
   }

   @Override
   public void showError(Throwable throwable) {
      // Failures are handed to a Utils helper together with the context.
      Utils.chekIntetnerExeption(throwable, getContext());
   }

   /**
    * Passes the user as a serializable argument so onCreateView can rebuild the presenter from it.
    */
   public static LikesFragment newInstance(User user) {

      Bundle args = new Bundle();
      args.putSerializable("user", user);
      LikesFragment fragment = new LikesFragment();
      fragment.setArguments(args);
      return fragment;
   }


@Override
public void onMyClick(View caller, int position) {
   Intent anketsActivity = new Intent(getContext(), AnketsActivity.class);
   // While the list is being refreshed the row has no position yet, and the tap is ignored.
   if (position == RecyclerView.NO_POSITION) return;
   // The tapped entry goes as "anketa" and the presenter's user as "user", which by now holds the
   // refreshed like list.
   anketsActivity.putExtra("anketa", likesAdapter.getCurrentAnket(position));
   anketsActivity.putExtra("user", likesPresenter.getUser());
   anketsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
   startActivity(anketsActivity);
   getActivity().finish();
}
}
