/*
 * Describes one profile card as a serializable bean: name, ids, photo, city, time-to-live and
 * last-online strings, plus per-card chat state such as the unread count and the message info
 * list. The four constructors fill different subsets of the string fields and leave the rest null.
 * Identity rests on anketForUser alone: equals and hashCode ignore every other field. That is what
 * lets User match its like lists and key its mutual-likes map by that value.
 */
package zendalor.com.sexsearch.ankets;

import zendalor.com.sexsearch.rooms.fragments.rooms.RoomsModelImpl;

import java.io.Serializable;
import java.util.List;

public class Anketa implements Serializable {

    private String userName;
    private String userId;
    private String sex;
    private String anketId;
    private String anketForUser;
    private String anketPhoto;
    private String anketSity;
    private String anketTTL;
    private String anketLastTimeOnline;
    private String bot;
    private String timeAdd;
    /**
     * Starts at 0 and changes only through its setter.
     */
    private int countNewMessage;
    /**
     * Element type comes from the rooms model; stays null until set.
     */
    private List<RoomsModelImpl.MessageUserIdInfo> messageUserIdInfo;
    /**
     * False until set.
     */
    private boolean online;

    /**
     * Leaves every field at its default, for filling through the setters afterwards.
     */
    public Anketa() {
    }

    /**
     * Fills the nine card fields including userId and sex; bot and timeAdd stay null.
     */
    public Anketa(String userName, String userId, String sex, String anketId, String anketForUser, String anketPhoto, String anketSity, String anketTTL, String anketLastTimeOnline) {
        this.userName = userName;
        this.userId = userId;
        this.sex = sex;
        this.anketId = anketId;
        this.anketForUser = anketForUser;
        this.anketPhoto = anketPhoto;
        this.anketSity = anketSity;
        this.anketTTL = anketTTL;
        this.anketLastTimeOnline = anketLastTimeOnline;
    }

    /**
     * Same fields as the nine-argument form, plus bot.
     */
    public Anketa(String userName, String userId, String sex, String anketId, String anketForUser, String anketPhoto, String anketSity, String anketTTL, String anketLastTimeOnline, String bot) {
        this.userName = userName;
        this.userId = userId;
        this.sex = sex;
        this.anketId = anketId;
        this.anketForUser = anketForUser;
        this.anketPhoto = anketPhoto;
        this.anketSity = anketSity;
        this.anketTTL = anketTTL;
        this.anketLastTimeOnline = anketLastTimeOnline;
        this.bot = bot;
    }

    /**
     * Omits userId and sex, which stay null, as do bot and timeAdd.
     */
    public Anketa(String userName, String anketId, String anketForUser, String anketPhoto, String anketSity, String anketTTL, String anketLastTimeOnline) {
        this.userName = userName;
        this.anketId = anketId;
        this.anketForUser = anketForUser;
        this.anketPhoto = anketPhoto;
        this.anketSity = anketSity;
        this.anketTTL = anketTTL;
        this.anketLastTimeOnline = anketLastTimeOnline;
    }

    /**
     * Like the seven-argument form, plus timeAdd; userId, sex and bot stay null.
     */
    public Anketa(String userName, String anketId, String anketForUser, String anketPhoto, String anketSity, String anketTTL, String anketLastTimeOnline, String timeAdd) {
        this.userName = userName;
        this.anketId = anketId;
        this.anketForUser = anketForUser;
        this.anketPhoto = anketPhoto;
        this.anketSity = anketSity;
        this.anketTTL = anketTTL;
        this.anketLastTimeOnline = anketLastTimeOnline;
        this.timeAdd = timeAdd;
    }

    public String getUserName() {

        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAnketId() {
        return anketId;
    }

    public void setAnketId(String anketId) {
        this.anketId = anketId;
    }

    public String getAnketForUser() {
        return anketForUser;
    }

    public void setAnketForUser(String anketForUser) {
        this.anketForUser = anketForUser;
    }

    public String getAnketPhoto() {
        return anketPhoto;
    }

    public void setAnketPhoto(String anketPhoto) {
        this.anketPhoto = anketPhoto;
    }

    public String getAnketSity() {
        return anketSity;
    }

    public void setAnketSity(String anketSity) {
        this.anketSity = anketSity;
    }

    public String getAnketTTL() {
        return anketTTL;
    }

    public void setAnketTTL(String anketTTL) {
        this.anketTTL = anketTTL;
    }

    public String getAnketLastTimeOnline() {
        return anketLastTimeOnline;
    }

    public void setAnketLastTimeOnline(String anketLastTimeOnline) {
        this.anketLastTimeOnline = anketLastTimeOnline;
    }

    public int getCountNewMessage() {
        return countNewMessage;
    }

    public void setCountNewMessage(int countNewMessage) {
        this.countNewMessage = countNewMessage;
    }

    public List<RoomsModelImpl.MessageUserIdInfo> getMessageUserIdInfo() {
        return messageUserIdInfo;
    }

    public void setMessageUserIdInfo(List<RoomsModelImpl.MessageUserIdInfo> messageUserIdInfo) {
        this.messageUserIdInfo = messageUserIdInfo;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public int hashCode() {
        // Hashes only anketForUser, in step with equals, so equal cards share a bucket; a null
        // value hashes to 0. If anketForUser changes through its setter while the card sits in a
        // hash set or serves as a map key, its hash moves and lookups stop finding it.
        return anketForUser != null ? anketForUser.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means a subclass instance never equals a plain Anketa, even with
        // the same anketForUser.
        if (o == null || getClass() != o.getClass()) return false;

        Anketa anketa = (Anketa) o;

        // Two cards with the same anketForUser, say "u7", are equal even if anketId or userName
        // differ, so a HashSet keeps only one of them. Two cards whose anketForUser are both null
        // are also equal.
        return anketForUser != null ? anketForUser.equals(anketa.anketForUser) : anketa.anketForUser == null;

    }

}
