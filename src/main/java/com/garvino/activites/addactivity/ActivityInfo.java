/*
 * Holds the settings of one activity being created or edited, carries them between screens as a
 * Java-serializable object or an Android Parcel, and can render most of them as JSON text.
 * writeToParcel and the private Parcel constructor form a pair. They write and read the same
 * fields in the same order, with dates as epoch milliseconds and booleans as 1 or 0. CREATOR hands
 * Android that constructor. Setters store the given lists and dates as they are, and every
 * reference field stays null until it is set.
 */
package com.garvino.activites.addactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfo   implements Serializable,Parcelable {
    private List<String> labelList;
    private Date startTime;
    private Date endTime;
    private String repeatType;
    private String mapAddress;
    private String title;
    private String decription;
    private List<String> covers;
    private String peopleNo;
    private String fee;
    /**
     * A new instance starts with immediate sign-up, visibility to friends, strangers and phone
     * number, and sign-in all switched on; the Parcel constructor overwrites these with whatever
     * was written.
     */
    private boolean signUpImme=true;
    private Date signUpTime;
    private boolean friendVisible=true;
    private boolean strangerVisible=true;
    private boolean phoneNumVisible=true;
    private boolean signIn=true;
    /**
     * Starts at 1; ActivityInfoManager sends it only while strangerVisible is true and sends 0
     * otherwise.
     */
    private int sincerityNo = 1;
    /**
     * ActivityInfoManager reads zero as no source, and then sends neither this id nor paFunCovers.
     */
    private int sourcePafunId;
    private List<String> paFunCovers;

    /**
     * Leaves every reference field null, so callers must fill them through setters before
     * parceling or upload.
     */
    public ActivityInfo(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other.
     */
    private ActivityInfo(Parcel source) {
        // createStringArrayList yields null when writeStringList was given null, so null lists
        // survive the round trip.
        labelList = source.createStringArrayList();
        // Dates read back are never null, because writeToParcel substitutes the current time for a
        // null date before writing its milliseconds.
        startTime = new Date(source.readLong());
        endTime = new Date(source.readLong());
        repeatType = source.readString();
        mapAddress = source.readString();
        title = source.readString();
        decription = source.readString();
        peopleNo = source.readString();
        fee = source.readString();
        // Booleans travel as ints, and only 1 reads back as true.
        signUpImme = (source.readInt() == 1)?true:false;
        signUpTime =  new Date(source.readLong());
        friendVisible = (source.readInt() == 1)?true:false;
        strangerVisible = (source.readInt() == 1)?true:false;
        phoneNumVisible = (source.readInt() == 1)?true:false;
        signIn = (source.readInt() == 1)?true:false;
        // covers sits after the four flags, not next to labelList, matching its position in
        // writeToParcel.
        covers = source.createStringArrayList();
        sincerityNo = source.readInt();
        sourcePafunId = source.readInt();
        paFunCovers = source.createStringArrayList();
    }

    public List<String> getLabelList() {
        return labelList;
    }

    public void setLabelList(List<String> labelList) {
        this.labelList = labelList;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isSignUpImme() {
        return signUpImme;
    }

    public void setSignUpImme(boolean signUpImme) {
        this.signUpImme = signUpImme;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType;
    }

    public String getMapAddress() {
        return mapAddress;
    }

    public void setMapAddress(String mapAddress) {
        this.mapAddress = mapAddress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDecription() {
        return decription;
    }

    public void setDecription(String decription) {
        this.decription = decription;
    }

    public List<String> getCovers() {
        return covers;
    }

    public void setCovers(List<String> covers) {
        this.covers = covers;
    }

    public String getPeopleNo() {
        return peopleNo;
    }

    public void setPeopleNo(String peopleNo) {
        this.peopleNo = peopleNo;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public Date getSignUpTime() {
        return signUpTime;
    }

    public void setSignUpTime(Date signUpTime) {
        this.signUpTime = signUpTime;
    }

    public boolean isFriendVisible() {
        return friendVisible;
    }

    public void setFriendVisible(boolean friendVisible) {
        this.friendVisible = friendVisible;
    }

    public boolean isPhoneNumVisible() {
        return phoneNumVisible;
    }

    public void setPhoneNumVisible(boolean phoneNumVisible) {
        this.phoneNumVisible = phoneNumVisible;
    }

    public boolean isStrangerVisible() {
        return strangerVisible;
    }

    public void setStrangerVisible(boolean strangerVisible) {
        this.strangerVisible = strangerVisible;
    }

    public boolean isSignIn() {
        return signIn;
    }

    public void setSignIn(boolean signIn) {
        this.signIn = signIn;
    }

    public int getSincerityNo() {
        return sincerityNo;
    }

    public void setSincerityNo(int sincerityNo) {
        this.sincerityNo = sincerityNo;
    }

    public int getSourcePafunId() {
        return sourcePafunId;
    }

    public void setSourcePafunId(int sourcePafunId) {
        this.sourcePafunId = sourcePafunId;
    }

    public List<String> getPaFunCovers() {
        return paFunCovers;
    }

    public void setPaFunCovers(List<String> paFunCovers) {
        this.paFunCovers = paFunCovers;
    }

    /**
     * Builds the JSON from the fields directly and returns null if org.json rejects a value.
     * signUpImme, sincerityNo, sourcePafunId and paFunCovers are not written. Dates are put as
     * Date objects, unlike the epoch seconds that ActivityInfoManager sends.
     */
    public static String toJson(ActivityInfo activityInfo){
        try {
            JSONObject jsonObject = new JSONObject();
            // The lists go out as JSON arrays; a missing list leaves its key out.
            jsonObject.put("labelList",activityInfo.labelList == null ? null : new JSONArray(activityInfo.labelList));
            jsonObject.put("startTime",activityInfo.startTime);
            jsonObject.put("endTime",activityInfo.endTime);
            jsonObject.put("repeatType",activityInfo.repeatType);
            jsonObject.put("mapAddress",activityInfo.mapAddress);
            jsonObject.put("title",activityInfo.title);
            jsonObject.put("decription",activityInfo.decription);
            jsonObject.put("covers",activityInfo.covers == null ? null : new JSONArray(activityInfo.covers));
            jsonObject.put("peopleNo",activityInfo.peopleNo);
            jsonObject.put("fee",activityInfo.fee);
            jsonObject.put("signUpTime",activityInfo.signUpTime);
            jsonObject.put("friendVisible",activityInfo.friendVisible);
            jsonObject.put("strangerVisible",activityInfo.strangerVisible);
            // phoneNumVisible goes out under the key mobile_visible, the same key the server
            // request uses.
            jsonObject.put("mobile_visible",activityInfo.phoneNumVisible);
            jsonObject.put("signIn",activityInfo.signIn);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        // Debug text used by ActivityInfoManager.printActivityInfo; it covers every field except
        // sourcePafunId and paFunCovers.
        return "ActivityInfo{" +
                "labelList=" + labelList +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", repeatType='" + repeatType + '\'' +
                ", mapAddress='" + mapAddress + '\'' +
                ", title='" + title + '\'' +
                ", decription='" + decription + '\'' +
                ", covers=" + covers +
                ", peopleNo='" + peopleNo + '\'' +
                ", fee='" + fee + '\'' +
                ", signUpImme=" + signUpImme +
                ", signUpTime=" + signUpTime +
                ", friendVisible=" + friendVisible +
                ", strangerVisible=" + strangerVisible +
                ",phoneNumvisible=" + phoneNumVisible +
                ", signIn=" + signIn +
                ", sincerityNo=" + sincerityNo +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null dates are replaced with the current time on this object itself, not only in the
        // parcel, so after parceling the sender also holds non-null dates. Without this, getTime
        // below would throw on a null date.
        startTime = MoreObjects.firstNonNull(startTime, new Date());
        endTime = MoreObjects.firstNonNull(endTime,new Date());
        signUpTime = MoreObjects.firstNonNull(signUpTime,new Date());
        dest.writeStringList(labelList);
        dest.writeLong(startTime.getTime());
        dest.writeLong(endTime.getTime());
        dest.writeString(repeatType);
        dest.writeString(mapAddress);
        dest.writeString(title);
        dest.writeString(decription);
        dest.writeString(peopleNo);
        dest.writeString(fee);
        // Example: signUpImme false is written as 0 and read back as false by the Parcel
        // constructor.
        dest.writeInt((signUpImme)?1:0);
        dest.writeLong(signUpTime.getTime());
        dest.writeInt((friendVisible)?1:0);
        dest.writeInt((strangerVisible)?1:0);
        dest.writeInt((phoneNumVisible)?1:0);
        dest.writeInt((signIn)?1:0);
        dest.writeStringList(covers);
        dest.writeInt(sincerityNo);
        dest.writeInt(sourcePafunId);
        // paFunCovers is the last value written, and the constructor likewise reads it last.
        dest.writeStringList(paFunCovers);
    }

    /**
     * Android calls createFromParcel to rebuild an instance when a Parcelable extra is unpacked;
     * newArray creates typed arrays.
     */
    public static final Parcelable.Creator<ActivityInfo> CREATOR = new Parcelable.Creator<ActivityInfo>(){
        @Override
        public ActivityInfo createFromParcel(Parcel source) {
        return new ActivityInfo(source);
        }

        @Override
        public ActivityInfo[] newArray(int size) {
            return new ActivityInfo[size];
        }
    };


}
