/*
 * Shows a swipeable pager of profiles that loads one page at a time, with a button that either
 * sends a like, reports a like already sent, or opens a chat. onCreate wires up the views, counts
 * unread messages and likes, and requests page 1. From the user's likes it fills tempUiLikeMe, the
 * map that checkButtonState reads. Each loaded page goes to loadAllAnketSucces, which asks the
 * presenter for online status. showAnketOnline then marks online profiles, adds one fragment per
 * profile, may jump to a profile opened from a chat, and refreshes the button. The ban dialog
 * deletes local storage, writes a newly generated user id and restarts the start screen.
 */
package zendalor.com.sexsearch.ankets;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.xgc1986.parallaxPagerTransformer.ParallaxPagerTransformer;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.fragment_anket.AnketaParallaxAdapter;
import zendalor.com.sexsearch.ankets.fragment_anket.AnketaParallaxFragment;
import zendalor.com.sexsearch.chat.ChatActivity;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.instruction.CircularTextView;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.rooms.RoomsActivity;
import zendalor.com.sexsearch.settings.SettingsActivity;
import zendalor.com.sexsearch.soglashenie.SoglasheniePresenterImpl;
import zendalor.com.sexsearch.start.StartActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Serves as the presenter's view, as the click handler for the chat, settings and like controls,
 * and as the sound pool's load listener.
 */
public class AnketsActivity extends AppCompatActivity implements AnketsView,View.OnClickListener, SoundPool.OnLoadCompleteListener {


    private ImageView imgOpenChat;
    private Button btnSendLike;
    private ImageView imgSettings;


    private TextView txtSendLikeSucces;//текст у кнопки
    private CircularTextView txtCountNotification;//Круг с кол-вом некспрочитаных сообщений


    private AnketaParallaxAdapter anketaParallaxAdapter;

    private ViewPager viewPager;//страница анкет

    private AnketsPresenter anketsPresenter;

    private Anketa anketa;//анкета для отоброжения из чатов


    /**
     * Replaced by each newly loaded page in loadAllAnketSucces, so showAnketOnline adds fragments
     * for that page only, not for every profile received.
     */
    private List<Anketa> tempAnketForShow = new ArrayList<>();//храним все объекты которые получили от сервера




    /**
     * Keyed by a profile's anketForUser; a key being present means a like exists with that
     * profile, and checkButtonState relies on this.
     */
    private Map <String,Anketa> tempUiLikeMe;//мапа для быстого

    /**
     * Rebuilt in showAnketOnline from the presenter's list, so it stays null until the first page
     * has gone through that method.
     */
    private Map <String,Integer> anketaMap;//для быстрого доступа к анкетам и индексу уанкеты во viewPAger'e

    /**
     * Number of the next page to request; it grows only when a page is not empty, and while it is
     * 1 the scroll listener requests nothing.
     */
    private int page =1;//для ленивой загрузки

    /**
     * Set in onPageSelected; the write-message branch of onClick reads the profile from this
     * index.
     */
    private int currentPositionInAdapter;

    private int countNotification = 0;//кол-во всех сохоббщений, собщений от кого то может быть больше одного


    private SoundPool spPlayer;
    /**
     * With one stream, a new swipe sound replaces the one still playing.
     */
    private final int MAX_STREAMS =1;//для плеера
    /**
     * Sample id returned by load; it stays 0 when sound was switched off as the screen was
     * created.
     */
    private int swipeAnketSound;



    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anket);

        imgOpenChat = (ImageView)findViewById(R.id.chat);
        btnSendLike = (Button) findViewById(R.id.send_like);
        imgSettings = (ImageView)findViewById(R.id.settings);
        txtSendLikeSucces = (TextView) findViewById(R.id.send_like_succes);
        txtCountNotification = (CircularTextView) findViewById(R.id.text_count_notification);


        imgOpenChat.setOnClickListener(this);
        btnSendLike.setOnClickListener(this);
        imgSettings.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.pager);




        //настройка атрибутов обекта кол-ва сообщений
        txtCountNotification.setSolidColor(getResources().getColor(R.color.colorImRed));
        txtCountNotification.setStrokeColor(getResources().getColor(R.color.colorImRed));
        txtCountNotification.setStrokeWidth(1);

        // The presenter wraps the User passed as the "user" extra, and every step below reads the
        // user through it, so it must be built first.
        anketsPresenter = new AnketsPresenterImpl(this,(User)getIntent().getSerializableExtra("user"));




        // Adds up the sizes of the per-sender message lists; for example, senders with 3 and 2
        // messages give 5.
        if(anketsPresenter.getUser().getMapMessage() != null ){//заплнение кол-ва собщений

            for(String key: anketsPresenter.getUser().getMapMessage().keySet())
                countNotification +=anketsPresenter.getUser().getMapMessage().get(key).size();


        }

        // The message count has to be written first, because updateNotificationLikeToMeCount adds
        // its number to the text already shown: 5 messages plus 2 likes shows 7.
        updateNotificationMessageCount(countNotification);//изменене кол-ва непрочитанных сообщений

        updateNotificationLikeToMeCount(anketsPresenter.getUser().getCountNewIncomingLike());//изменене кол-ва лайков пользователю



        // Read here and used once in showAnketOnline to jump to this profile.
        anketa = (Anketa) getIntent().getSerializableExtra("anketa");//анкета открываемая из чата




        // Requests page 1 using the ban list read from storage; the profiles come back through
        // loadAllAnketSucces.
        anketsPresenter.loadAnket(anketsPresenter.getUser().getUserId(),Utils.readBanList(),String.valueOf(page)); //подгружаем презентр с рестаЙпи для загрузки всех пользователей ввиде ленивой загрузки

        tempUiLikeMe = new HashMap<String, Anketa>();//для быстрого доступа



        //load кто лайкнул данного пользователя и заполнение кеша
        if(anketsPresenter.getUser().getLikeMe() != null){

            // Each like is stored under the liked profile's anketForUser, so a lookup by the shown
            // profile's key finds it.
            for(int i =0;i<anketsPresenter.getUser().getLikeMe().size();i++)
                tempUiLikeMe.put(anketsPresenter.getUser().getLikeMe().get(i).getAnketForUser(),anketsPresenter.getUser().getLikeMe().get(i));

        }




        // The parallax effect moves the view with id image_anket inside each page.
        ParallaxPagerTransformer pagerTransformer = new ParallaxPagerTransformer(R.id.image_anket);



        viewPager.setPageTransformer(false, pagerTransformer);

        anketaParallaxAdapter = new AnketaParallaxAdapter(getSupportFragmentManager());



            viewPager.setAdapter(anketaParallaxAdapter);



        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPositionInAdapter = position;
                // Replays the swipe sound only when the user's sound setting is on.
                if(anketsPresenter.getUser().isPlaySound()){
                    spPlayer.pause(swipeAnketSound);
                    spPlayer.play(swipeAnketSound, 1, 1, 0, 0, 1);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Acts only once the pager has settled, not for every scroll frame.
                if (state == ViewPager.SCROLL_STATE_IDLE){




                        // Loads the next page when the last loaded profile is shown and at least
                        // one page has arrived; for example, with 20 profiles on item 19, 19 + 1
                        // == 20 triggers the request for page 2.
                        if((viewPager.getCurrentItem() + 1 == anketsPresenter.getAnkets().size()) & (page != 1)){
                            anketsPresenter.loadAnket(anketsPresenter.getUser().getUserId(),Utils.readBanList(),String.valueOf(page));

                        }

                        // Updates the like button for whichever profile ended up visible.
                        checkButtonState(anketsPresenter.getAnkets().get(viewPager.getCurrentItem()).getAnketForUser());


                }
            }
        });

        //инициализация плеера
        spPlayer = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        spPlayer.setOnLoadCompleteListener(this);

        // The sound is loaded only if sound is on at creation, so turning it on later does not
        // load it here.
        if(anketsPresenter.getUser().isPlaySound()) swipeAnketSound = spPlayer.load(this, R.raw.flip, 0);



        // Called after the views, adapter and player exist, so presenter callbacks that come from
        // it find them ready.
        anketsPresenter.onCreate();

    }

    /**
     * метод срабатывает при загрузки аяакм одной стрнаицы
     * списка анкет
     */
    @Override
    public void loadAllAnketSucces(List<Anketa> anketaList) {

        // The adapter is attached to the pager only for the first page.
        if(page == 1){
            anketaParallaxAdapter.setPager(viewPager);
        }
        // Gathers the anketForUser keys of this page so the presenter can look up who is online;
        // the fragments are added later, in showAnketOnline, after the flags are set.
        List<String> tempAnketForUser = new ArrayList<>();


        for(int i =0; i< anketaList.size();i++)
            tempAnketForUser.add(i, anketaList.get(i).getAnketForUser());

        tempAnketForShow = anketaList;
        anketsPresenter.chatCheckOnline(tempAnketForUser);


        // An empty page leaves page unchanged, so the next request asks for the same page again.
        if(!anketaList.isEmpty())
            page++;



    }

    @Override
    public void showErrorLoadAnket(Throwable t) {
        Utils.chekIntetnerExeption(t,this);
    }

    @Override
    public void showSendLike(String whomId, String whoId, Anketa anotherUserAnket) {

        // Recording the like here makes checkButtonState show the "sent" text whenever this
        // profile is shown again.
        tempUiLikeMe.put(anotherUserAnket.getAnketForUser(),anotherUserAnket);

        txtSendLikeSucces.setVisibility(View.VISIBLE);
        txtSendLikeSucces.setText(getString(R.string.message_succes_send_like));
        btnSendLike.setVisibility(View.INVISIBLE);

    }

    @Override
    public void shwErrorSendLike(Throwable t) {
        Utils.chekIntetnerExeption(t,this);
    }



    @Override
    public void showAnketOnline(List<String> userIdsOnline) {

        // Maps each anketForUser to its index in the presenter's list; if a key repeats, the later
        // index wins.
        anketaMap = new HashMap<>();
        for(int i =0;i<anketsPresenter.getAnkets().size();i++)
            anketaMap.put(anketsPresenter.getAnkets().get(i).getAnketForUser(),i);


        // Only online ids found in the index are marked; unknown ids are ignored.
        for(int i =0;i<userIdsOnline.size();i++){
            if(anketaMap.containsKey(userIdsOnline.get(i))){
                anketsPresenter.getAnkets().get(anketaMap.get(userIdsOnline.get(i))).setOnline(true);
            }


        }


        // Builds fragments after the online flags are set, so each page shows its status.
        for(int i =0; i<tempAnketForShow.size(); i++)
            anketaParallaxAdapter.add(AnketaParallaxFragment.newInstance(tempAnketForShow.get(i),anketsPresenter.getUser()));

        //перейти на анкеуту из чатов
        if(anketa != null)
            if(anketaMap.containsKey(anketa.getAnketForUser())){
                viewPager.setCurrentItem(anketaMap.get(anketa.getAnketForUser()));

            }else{

                anketaParallaxAdapter.add(AnketaParallaxFragment.newInstance(anketa,anketsPresenter.getUser()));

                anketsPresenter.getAnkets().add(anketsPresenter.getAnkets().size(),anketa);

                viewPager.setCurrentItem(anketsPresenter.getAnkets().size()+1);

            }
        anketa = null;// only the first page jumps to the profile from the chats

        // Brings the button in line with the current item once the fragments exist.
        checkCurrentButtonState();



    }

    /**
     * The like button of the profile shown, or "No active users" when no profile is left.
     */
    private void checkCurrentButtonState() {
        // With no profiles left, the like button is hidden and the "no active users" text is shown
        // in its place.
        if(anketsPresenter.getAnkets().size() > 0)
            checkButtonState(anketsPresenter.getAnkets().get(viewPager.getCurrentItem()).getAnketForUser());
        else{

            btnSendLike.setVisibility(View.INVISIBLE);
            txtSendLikeSucces.setVisibility(View.VISIBLE);
            txtSendLikeSucces.setText(getString(R.string.no_active_user));

        }
    }

    @Override
    public void banUserSucces(String banId, int position) {

        // Removes the banned profile's page, then updates the button for whichever page has become
        // current.
        anketaParallaxAdapter.remove(position);


        checkCurrentButtonState();


    }


    @Override
    public void incommingVzaimniuLike(Anketa anketa) {

        // For a mutual like, the profile is added to the like map and to the likeToMe list if it
        // is not already there. It is then appended to likeMe before the mutual likes are
        // recomputed from both lists.
        tempUiLikeMe.put(anketa.getAnketForUser(),anketa);

        if(!anketsPresenter.getUser().getLikeToMe().contains(anketa))
            anketsPresenter.getUser().getLikeToMe().add(anketa);

        anketsPresenter.getUser().getLikeMe().add(anketa);
        anketsPresenter.getUser().setVzaimnieLikes(anketsPresenter.getUser().getLikeToMe(),anketsPresenter.getUser().getLikeMe());

        // Refreshes the button so it can switch to write-message for this profile.
        checkButtonState(anketa.getAnketForUser());

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.settings:

                // Posts a "playClick" event on the shared bus.
                BusProvider.getInstance().post(new EventForService("playClick"));

                Intent settingsIntent = new Intent(AnketsActivity.this, SettingsActivity.class);

                settingsIntent.putExtra("user",anketsPresenter.getUser());
                startActivity(settingsIntent);

                break;

            case R.id.chat://открыть список чатов пользователя
                Intent chatIntent = new Intent(AnketsActivity.this, RoomsActivity.class);
                chatIntent.putExtra("user",anketsPresenter.getUser());
                startActivity(chatIntent);


                break;

            case R.id.send_like :

                BusProvider.getInstance().post(new EventForService("playClick"));



                // The button's current text decides the action: the i_like text sends a like to
                // the shown profile's user id, and the write_message text opens a chat.
                if (btnSendLike.getText().toString().equals(getString(R.string.i_like))) {




                  anketsPresenter.sendLike(anketsPresenter.getAnkets().get(viewPager.getCurrentItem()).getUserId(),anketsPresenter.getUser().getUserId(),anketsPresenter.getAnkets().get(viewPager.getCurrentItem()));
                } else if(btnSendLike.getText().toString().equals(getString(R.string.write_message)) ){
                    Intent intentChat = new Intent(AnketsActivity.this, ChatActivity.class);
                    intentChat.putExtra("user",anketsPresenter.getUser());
                    // The room id is derived from both user ids by Utils.generedRoomId.
                    intentChat.putExtra("roomId",Utils.generedRoomId(anketsPresenter.getAnkets().get(currentPositionInAdapter).getUserId(),anketsPresenter.getUser().getUserId()));
                    intentChat.putExtra("anketa",anketsPresenter.getAnkets().get(currentPositionInAdapter));
                    startActivity(intentChat);

                }


                break;

        }


    }



    @Override
    protected void onPause() {
        super.onPause();



    }

    @Override
    protected void onResume() {
        super.onResume();




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Lets the presenter clean up first, then frees the sound pool's resources.
        anketsPresenter.onDestroy();
        spPlayer.release();


    }



    /**
     * Has three outcomes: no like gives the i_like button; a like that is mutual gives the
     * write_message button; a one-sided like hides the button and shows the "sent" text.
     */
    private void checkButtonState(String anketForAnotherUser){
        // The button stays disabled while its text and visibility change, and is enabled again at
        // the end.
        btnSendLike.setEnabled(false);
        if(tempUiLikeMe.containsKey(anketForAnotherUser)){

            if(anketsPresenter.getUser().isVzaimniuLike(anketForAnotherUser)){
                btnSendLike.setText(getString(R.string.write_message));
                btnSendLike.setVisibility(View.VISIBLE);
                txtSendLikeSucces.setVisibility(View.INVISIBLE);
            }else {
                btnSendLike.setVisibility(View.INVISIBLE);
                txtSendLikeSucces.setVisibility(View.VISIBLE);
                txtSendLikeSucces.setText(getString(R.string.message_succes_send_like));
            }


        }else{

            btnSendLike.setVisibility(View.VISIBLE);
            btnSendLike.setText(getString(R.string.i_like));
            txtSendLikeSucces.setVisibility(View.INVISIBLE);

        }
        btnSendLike.setEnabled(true);

    }

    @Override
    public void updateNotificationMessageCount(int count) {
        // Replaces the text outright, dropping any like count added earlier.
        txtCountNotification.setText(String.valueOf(count));
    }

    @Override
    public void updateNotificationLikeToMeCount(int count) {

        // An empty label counts as 0; otherwise the shown number is parsed and count is added, so
        // "5" with count 2 becomes "7".
        int currentValue;
        if(txtCountNotification.getText().toString().equals(""))
            currentValue = 0;
        else
            currentValue = Integer.parseInt(txtCountNotification.getText().toString());


        currentValue +=count;

        txtCountNotification.setText(String.valueOf(currentValue));


    }

    @Override
    public void addNewAnket(Anketa anketa) {

        // An already indexed profile is simply scrolled to; a new one is appended to the adapter
        // and to the presenter's list.
        if(anketaMap.containsKey(anketa.getAnketForUser())){
            viewPager.setCurrentItem(anketaMap.get(anketa.getAnketForUser()));

        }else{

            anketaParallaxAdapter.add(AnketaParallaxFragment.newInstance(anketa,anketsPresenter.getUser()));

            anketsPresenter.getAnkets().add(anketsPresenter.getAnkets().size(),anketa);

            viewPager.setCurrentItem(anketsPresenter.getAnkets().size()+1);

        }

        // Updates the button for the item that ends up current.
        checkButtonState(anketsPresenter.getAnkets().get(viewPager.getCurrentItem()).getAnketForUser());

    }

    @Override
    public void showDialogBan() {
        // The dialog cannot be dismissed and offers only the positive button, so the user has to
        // confirm.
        new MaterialDialog.Builder(this)
                .title(getString(R.string.text_user_ban_title))
                .content(getString(R.string.text_user_ban_content))
                .buttonsGravity(GravityEnum.CENTER)

                .positiveText(getString(R.string.yes))

                .positiveColorRes(R.color.colorBackground)
                .cancelable(false)

                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {




                        // Removes the whole local app directory, including the stored user info.
                        Utils.deleteRecursive(new File(Config.DIRECTORY));



                        //генерацция нового айди у пользователя
                        SoglasheniePresenterImpl.generedUserIdAsync()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.newThread())
                                .subscribe(new Action1<String>() {
                                    @Override
                                    public void call(String s) {


                                        // заполнение данных для хранения в файле
                                        File directory = new File(Config.DIRECTORY);
                                        // Only the new userId is written to user_info.txt in the
                                        // recreated directory.
                                        Map<String, String> userMap = new HashMap<>();//данные для хранения пользователя
                                        userMap.put("userId", s);


                                        Utils.createAndWriteJson(directory, "/user_info.txt", userMap);


                                        anketsPresenter.getUser().setUserId(s);
                                        Intent intentStart = new Intent(AnketsActivity.this,StartActivity.class);
                                        // These flags clear the task, so the start screen opens
                                        // with no activity behind it.
                                        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intentStart);




                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // Errors from id generation are passed to the shared
                                        // network error handler.
                                        Utils.chekIntetnerExeption(throwable,AnketsActivity.this);
                                    }
                                }

                        );





                    }
                })
                .show();



    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

    }
}
