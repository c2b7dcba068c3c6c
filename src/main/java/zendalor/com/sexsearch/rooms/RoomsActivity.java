/*
 * Hosts a two-tab screen that swaps either a rooms list or the list of profiles that liked the
 * user into one container, and keeps a badge with the number of new incoming likes. The User
 * arrives in the "user" intent extra and is handed on to each fragment, to settings, and back to
 * AnketsActivity on up or back navigation. The activity registers on the shared Otto bus in
 * onCreate and unregisters in onDestroy. While registered, "newNotifiLikeToMe" events raise the
 * badge and collect entries until the likes tab is opened, which posts them onward and resets the
 * count. onStart and onStop pair the App Indexing connect/start and end/disconnect calls.
 */
package zendalor.com.sexsearch.rooms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.otto.Subscribe;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.instruction.CircularTextView;
import zendalor.com.sexsearch.rooms.fragments.liketome.LikesFragment;
import zendalor.com.sexsearch.rooms.fragments.rooms.RoomsFragment;
import zendalor.com.sexsearch.settings.SettingsActivity;

import java.util.ArrayList;

public class RoomsActivity extends AppCompatActivity implements View.OnClickListener {

   private TextView txtOpenChat, txtOpenLike;
   private ImageView imgSettings;
   private FragmentManager fragmentManager;
   private User user;
   private CircularTextView txtCountNewInComingLike;
   /**
    * Anketa entries received by event since the likes tab was last opened; they are posted with
    * "writeNotifiLikeToMe" and then emptied.
    */
   private ArrayList<Anketa> currentNewInComingLikeToMe;
   /**
    * Client for the App Indexing API.
    */
   private GoogleApiClient client;

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Registration lasts until onDestroy, so bus events still arrive while the activity is
      // stopped.
      BusProvider.getInstance().register(this);
      setContentView(R.layout.activity_rooms);
      txtOpenChat = (TextView) findViewById(R.id.open_chat_room);
      txtOpenLike = (TextView) findViewById(R.id.open_likeToMe);
      imgSettings = (ImageView) findViewById(R.id.open_settings);
      txtCountNewInComingLike = (CircularTextView) findViewById(R.id.count_new_incoming_like);
      txtCountNewInComingLike.setSolidColor(getResources().getColor(R.color.colorImRed));
      txtCountNewInComingLike.setStrokeColor(getResources().getColor(R.color.colorImRed));
      txtCountNewInComingLike.setStrokeWidth(1);
      // The badge starts hidden and is shown only when the incoming user's count is positive, e.g.
      // a count of 3 shows "3".
      txtCountNewInComingLike.setVisibility(View.INVISIBLE);
      txtOpenChat.setOnClickListener(this);
      txtOpenLike.setOnClickListener(this);
      imgSettings.setOnClickListener(this);
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      // The rest of the class dereferences user directly, so the "user" extra must be present.
      user = (User) getIntent().getSerializableExtra("user");
      currentNewInComingLikeToMe = new ArrayList<>();
      if (user.getCountNewIncomingLike() > 0) {
         txtCountNewInComingLike.setText(String.valueOf(user.getCountNewIncomingLike()));
         txtCountNewInComingLike.setVisibility(View.VISIBLE);
      }
      fragmentManager = getSupportFragmentManager();
      // Simulating a tap selects the rooms tab at start, running the same fragment replace and
      // styling as a real click; it needs fragmentManager and user to be assigned first.
      txtOpenChat.performClick();
      client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
   }

   @Override
   public void onClick(View v) {
      // Each click, the settings icon included, posts a "playClick" event before the view is
      // dispatched.
      BusProvider.getInstance().post(new EventForService("playClick"));
      switch (v.getId()) {
         case R.id.open_chat_room: {
            // replace removes whatever fragment is in rooms_container, so only one tab's fragment
            // is present at a time.
            fragmentManager
                  .beginTransaction()
                  .replace(R.id.rooms_container, RoomsFragment.newInstance(user))
                  .commit();
            txtOpenChat.setBackground(getResources().getDrawable(R.drawable.background_left_pressed));
            txtOpenChat.setTextColor(getResources().getColor(R.color.colorWhite));
            txtOpenLike.setBackground(getResources().getDrawable(R.drawable.background_right));
            txtOpenLike.setTextColor(getResources().getColor(R.color.colorWhite));
            break;
         }
         case R.id.open_likeToMe: {
            fragmentManager
                  .beginTransaction()
                  .replace(R.id.rooms_container, LikesFragment.newInstance(user))
                  .commit();
            // Opening the likes tab counts as seeing the new likes: the count drops to zero, the
            // pending entries are posted, and the list is cleared so the next batch starts empty.
            user.setCountNewIncomingLike(0);
            BusProvider.getInstance().post(new EventForAnkets("writeNotifiLikeToMe", currentNewInComingLikeToMe));
            currentNewInComingLikeToMe.clear();
            txtCountNewInComingLike.setVisibility(View.INVISIBLE);
            txtOpenChat.setBackground(getResources().getDrawable(R.drawable.background_left));
            txtOpenChat.setTextColor(getResources().getColor(R.color.colorWhite));
            txtOpenLike.setBackground(getResources().getDrawable(R.drawable.background_right_pressed));
            txtOpenLike.setTextColor(getResources().getColor(R.color.colorWhite));
            break;
         }
         case R.id.open_settings: {
            // Settings receives the current in-memory user, including any like and sound changes
            // made here.
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.putExtra("user", user);
            startActivity(settingsIntent);
            break;
         }

      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Pairs with the register call in onCreate.
      BusProvider.getInstance().unregister(this);
   }

   /**
    * Only "newNotifiLikeToMe" and "updateUserSound" are handled; other event types are ignored.
    */
   @Subscribe
   public void onEventForAnkets(EventForAnkets event) {
      switch (event.type) {
         case "newNotifiLikeToMe": {
            ArrayList<Anketa> newAnkets = event.getAnketaList();
            // An empty batch leaves the list, count and badge unchanged.
            if (newAnkets.size() != 0) {
               for (Anketa newAnket : newAnkets) {
                  // Entries join the user's like list only if not already contained, but the count
                  // grows by the whole batch size; e.g. count 2 plus a batch of 3 shows "5".
                  if (!user.getLikeToMe().contains(newAnket)) {
                     user.getLikeToMe().add(newAnket);
                  }
               }
               currentNewInComingLikeToMe.addAll(newAnkets);
               user.setCountNewIncomingLike(user.getCountNewIncomingLike() + newAnkets.size());
               txtCountNewInComingLike.setText(String.valueOf(user.getCountNewIncomingLike()));
               txtCountNewInComingLike.setVisibility(View.VISIBLE);
            }
            break;
         }
         case "updateUserSound":
            // The profiles screen is opened again with this user when the user goes back.
            user.setPlaySound(event.isPlayingSound());
            break;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The up arrow returns to AnketsActivity with the current user; CLEAR_TOP removes activities
      // above an existing AnketsActivity in the task, and finish() closes this one.
      if (item.getItemId() == android.R.id.home) {
         BusProvider.getInstance().post(new EventForService("playClick"));
         Intent intentAnketActivity = new Intent(this, AnketsActivity.class);
         intentAnketActivity.putExtra("user", user);
         intentAnketActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(intentAnketActivity);
         finish();
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed() {
      // super already finishes this activity; AnketsActivity is still started with the user so the
      // updated like list, count and sound setting go back with it.
      super.onBackPressed();
      Intent intentAnketActivity = new Intent(this, AnketsActivity.class);
      intentAnketActivity.putExtra("user", user);
      intentAnketActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intentAnketActivity);
      finish();
   }

   /**
    * Builds the App Indexing view action for this page.
    */
   public Action getIndexApiAction() {
      Thing object = new Thing.Builder()
            .setName("Rooms Page")
            .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
            .build();
      return new Action.Builder(Action.TYPE_VIEW)
            .setObject(object)
            .setActionStatus(Action.STATUS_TYPE_COMPLETED)
            .build();
   }

   @Override
   public void onStart() {
      super.onStart();

      // The client is connected before indexing starts, and in onStop indexing ends before it
      // disconnects.
      client.connect();
      AppIndex.AppIndexApi.start(client, getIndexApiAction());
   }

   @Override
   public void onStop() {
      super.onStop();

      AppIndex.AppIndexApi.end(client, getIndexApiAction());
      client.disconnect();
   }
}
