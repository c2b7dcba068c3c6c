/*
 * Bus event for the profile and room screens. The public type field says which of the other fields
 * is filled.
 */
package zendalor.com.sexsearch.eventbus;

import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.chat.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * News for the profiles screen and the rooms screen. The subscribers switch on type.
 */
public class EventForAnkets {
    /**
     * Public and set by every constructor. Subscribers compare it to decide which getter holds the
     * data.
     */
    public String type;
    private String userId;
    private List<String> userIdsOnline;
    private ArrayList<Anketa> anketaList;
    private Message message;
    private String roomId;
    private boolean playingSound;
    private Anketa anketa;

    /**
     * Each constructor fills type and one group of fields. All other fields stay null, or false
     * for playingSound.
     */
    public EventForAnkets(String type, String userId) {
        this.type = type;
        this.userId = userId;
    }

    /**
     * Its list parameter holds strings, while the next constructor takes an ArrayList of Anketa,
     * so Java chooses between them by the argument's static type.
     */
    public EventForAnkets(String type, List<String> userIdsOnline) {
        this.type = type;
        this.userIdsOnline = userIdsOnline;
    }

    public EventForAnkets(String type, ArrayList<Anketa> anketaList) {
        this.type = type;
        this.anketaList = anketaList;
    }

    public EventForAnkets(String type, Message message) {
        this.type = type;
        this.message = message;
    }

    /**
     * The room id is filled only by this constructor.
     */
    public EventForAnkets(String type, Message message, String roomId) {
        this.type = type;
        this.message = message;
        this.roomId = roomId;
    }

    /**
     * The flag is false unless this constructor is used.
     */
    public EventForAnkets(String type, boolean playingSound) {
        this.type = type;
        this.playingSound = playingSound;
    }

    public EventForAnkets(String type, Anketa anketa) {
        this.type = type;
        this.anketa = anketa;
    }

    public String getUserId() {
        return userId;
    }

    public List<String> getUserIdsOnline() {
        return userIdsOnline;
    }

    public ArrayList<Anketa> getAnketaList() {
        return anketaList;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isPlayingSound() {
        return playingSound;
    }

    public Anketa getAnketa() {
        return anketa;
    }
}
