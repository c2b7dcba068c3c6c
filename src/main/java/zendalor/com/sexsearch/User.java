/*
 * Holds one user's profile, tokens, flags, city, like lists and chat data as a serializable bean.
 * Most members are plain getters and setters. The logic sits in building the mutual-likes map,
 * which pairs the two like lists by the profile each entry is for, and in the null handling of the
 * room and message accessors. isVzaimniuLike reads the map built by either setVzaimnieLikes
 * overload, so it answers false until one of them has run.
 */
package zendalor.com.sexsearch;

import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.chat.Message;
import zendalor.com.sexsearch.location.City;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User implements Serializable {

    /**
     * Can stay null; getRoomdsId hides that by handing out an empty list.
     */
    private List<String> roomdsId;
    /**
     * Each String key holds its own list of messages; getMapMessage creates the map on first read.
     */
    private Map<String, List<Message>> mapMessage;

    private String userId;
    private String sex;
    private String userToken;
    private String userTokenType;
    private String regTime;
    private String isBan;
    private String uid;
    private String pushToken;
    /**
     * Plain counter with no bounds checks; it changes only through its setter.
     */
    private int countNewIncomingLike;

    private Anketa anketa;
    private boolean isVip;
    private boolean isPlaySound;
    private boolean pay;


    private City city;
    private List<Anketa> likeToMe;
    private List<Anketa> likeMe;
    /**
     * Keyed by the anketForUser value of each matched profile.
     */
    private Map<String,Anketa> vzaimnieLikes;


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public List<Anketa> getLikeToMe() {
        return likeToMe;
    }

    public void setLikeToMe(List<Anketa> likeToMe) {
        this.likeToMe = likeToMe;
    }

    public List<Anketa> getLikeMe() {
        return likeMe;
    }

    public void setLikeMe(List<Anketa> likeMe) {
        this.likeMe = likeMe;
    }

    public Map<String,Anketa> getVzaimnieLikes() {
        return vzaimnieLikes;
    }

    /**
     * Rebuilds the map from scratch by comparing every entry of likeMe with every entry of
     * likeToMe, so the cost is the product of the two sizes. A match keeps the likeMe entry, and a
     * later match for the same key overwrites the earlier one. Example: likeMe holds A for "u1"
     * and B for "u2", and likeToMe holds C for "u2"; the result is {"u2": B}. A null list throws
     * NullPointerException. So does a likeMe entry with a null anketForUser when likeToMe is not
     * empty.
     */
    public void setVzaimnieLikes(List<Anketa> likeToMe, List<Anketa> likeMe) {
        vzaimnieLikes = new HashMap<>();
        for (Anketa lm:likeMe){
            for (Anketa ltm:likeToMe){
                if (lm.getAnketForUser().equals(ltm.getAnketForUser())){
                    vzaimnieLikes.put(lm.getAnketForUser(),lm);
                }
            }
        }

    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public Anketa getAnketa() {
        return anketa;
    }

    public void setAnketa(Anketa anketa) {
        this.anketa = anketa;
    }

    public String getUserTokenType() {
        return userTokenType;
    }

    public void setUserTokenType(String userTokenType) {
        this.userTokenType = userTokenType;
    }

    public String getRegTime() {
        return regTime;
    }

    public void setRegTime(String regTime) {
        this.regTime = regTime;
    }

    public String getIsBan() {
        return isBan;
    }

    public void setIsBan(String isBan) {
        this.isBan = isBan;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Stores the given map as is, without the matching done by the list overload.
     */
    public void setVzaimnieLikes(Map<String, Anketa> vzaimnieLikes) {
        this.vzaimnieLikes = vzaimnieLikes;
    }

    public Map<String, List<Message>> getMapMessage() {
        // Creates and stores the map on first use, so later calls return the same instance and
        // entries added by callers persist.
        if (mapMessage==null){
            mapMessage = new HashMap<>();
            return mapMessage;
        }
        return mapMessage;
    }

    public void setMapMessage(Map<String, List<Message>> mapMessage) {
        this.mapMessage = mapMessage;
    }

    public List<String> getRoomdsId() {
        // The empty list returned here is not stored, so adding to it leaves this user's room list
        // null.
        if (roomdsId==null){
            return new ArrayList<>();
        }
        return roomdsId;
    }

    public void setRoomdsId(List<String> roomdsId) {
        this.roomdsId = roomdsId;
    }

    /**
     * Looks the id up among the map's keys, which are anketForUser values; answers false while the
     * map is null.
     */
    public boolean isVzaimniuLike(String userId){
        if (vzaimnieLikes!=null){
            return vzaimnieLikes.containsKey(userId);
        }
        return false;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public boolean isPlaySound() {
        return isPlaySound;
    }

    public void setPlaySound(boolean playSound) {
        isPlaySound = playSound;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public int getCountNewIncomingLike() {
        return countNewIncomingLike;
    }

    public void setCountNewIncomingLike(int countNewIncomingLike) {
        this.countNewIncomingLike = countNewIncomingLike;
    }

    public boolean isPay() {
        return pay;
    }

    public void setPay(boolean pay) {
        this.pay = pay;
    }
}
