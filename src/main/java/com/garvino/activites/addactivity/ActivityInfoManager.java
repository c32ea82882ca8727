/*
 * Keeps one shared activity draft in a static field and sends drafts to the server to create or
 * update an activity. Both paths build a UTF-8 JSON body with generateParamsForActivity and send
 * it with the shared authenticated client. On success they read cover_urls from the reply and pass
 * them to uploadImages, which re-encodes each local cover and PUTs it to the URL at the same
 * index. A create also posts an ActivityCreateFinishEvent and refreshes lists through ProjectUtil.
 * An update closes the edit screen.
 */
package com.garvino.activites.addactivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.garvino.activites.Root;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ProjectUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfoManager {
    /**
     * The one draft shared by screens; it stays until setActivityInfo replaces it and may be null.
     */
    private static ActivityInfo activityInfo ;
    private static final String Tag = "ActivityInfoManager";


    /**
     * Logs the draft under the caller's class name before returning it; the activity is used only
     * for that tag.
     */
    public static ActivityInfo getActivityInfo(Activity activity){
        printActivityInfo("debug info: " + activity.getClass().getSimpleName(),activityInfo);
        return activityInfo;
    }

    /**
     * The Tag parameter hides the class field, so the log goes under whatever tag the caller
     * passes.
     */
    public static void printActivityInfo(String Tag,ActivityInfo activityInfo){
        if(activityInfo!=null){
            Log.i(Tag,activityInfo.toString());
        }else {
            Log.e(Tag,"activitiyInfo is null");
        }
    }

    public static void setActivityInfo(ActivityInfo info){
        activityInfo =info;
    }

    /**
     * POSTs to the server's activity path. The local covers in activityInfo are paired by index
     * with the reply's cover_urls for upload, then the finish event and a success toast follow.
     */
    public static void uploadActivity(final ActivityInfo activityInfo, final Context mContext){
        AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        StringEntity entity = generateParamsForActivity(activityInfo);
        client.post(mContext, Root.getInstance(mContext).getServerUrl()+"activity", null, entity, "application/json", new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Log.i(Tag, "Congratulations,Activity has been Created Successfully.");
                Log.e(Tag,response.toString());
                List<String> img_urls = new ArrayList<String>();
                try {
                    final JSONArray cover_urls = response.getJSONArray("cover_urls");
                    // If cover_urls or activity_id is missing, the JSONException skips the image
                    // upload, the event and the success toast.
                    String activity_id = (String)response.get("activity_id");
                    for(int i=0;i<cover_urls.length();i++){
                        img_urls.add(cover_urls.getString(i));
                    }
                    uploadImages(mContext,activityInfo.getCovers(),img_urls,activity_id);
                    ActivityCreateFinishEvent event = new ActivityCreateFinishEvent();
                    event.setActivityId(activity_id);
                    EventBus.getDefault().post(event);
                    Toast.makeText(mContext,"创建活动成功",Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when reading the reply failed, so profile and lists are refreshed
                // after any success status.
                onCreateActivityEvent(mContext);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(mContext,"创建活动失败",Toast.LENGTH_LONG).show();
                Log.e(Tag, "failed message: " + throwable.getMessage() + " status code: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(mContext,"创建活动失败",Toast.LENGTH_LONG).show();
                Log.e(Tag, "Failed 2: ");
                Log.e(Tag, "failed message: " + throwable.getMessage() + " status code: " + statusCode);
            }
        });
    }

    /**
     * PUTs to activity/<activityId>. On success the edit screen is finished and told to refresh
     * the detail page before images go up, so the uploads run after the screen has closed. They
     * use activityId from the argument, not from the reply.
     */
    public static void updateActivity(final String activityId,final ActivityInfo activityInfo,final EditActivityActivity activity) {
        AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        StringEntity entity = generateParamsForActivity(activityInfo);
        final Context context = activity;
        client.put(activity, Root.getInstance(activity).getServerUrl() + "activity/"+activityId, null, entity,
                "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                activity.finish();
                activity.refreshActivityDetailPage();
                Toast.makeText(context,"更新活动成功", Toast.LENGTH_LONG).show();
                onUpdateActivityEvent(context);
                Log.i(Tag, "Congratulations,Activity has been Updated Successfully.");
                List<String> img_urls = new ArrayList<String>();
                try {
                    final JSONArray cover_urls = response.getJSONArray("cover_urls");
                    for(int i=0;i<cover_urls.length();i++){
                        img_urls.add(cover_urls.getString(i));
                    }
                    // Only cover_urls is read here; if it is missing the uploads are skipped, but
                    // the screen has already closed and the lists are refreshing.
                    uploadImages(context,activityInfo.getCovers(),img_urls,activityId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(context,"更新活动失败",Toast.LENGTH_LONG).show();
                Log.e(Tag, "failed message: " + throwable.getMessage() + " status code: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(context,"更新活动失败",Toast.LENGTH_LONG).show();
                Log.e(Tag, "Failed 2: ");
                Log.e(Tag, "failed message: " + throwable.getMessage() + " status code: " + statusCode);
            }
        });
    }

    /**
     * Turns the draft's display strings into the server's numeric codes and returns the JSON body,
     * or null if building it fails. fee, covers and the three dates must be non-null, and numeric
     * parts must parse, or the call throws.
     */
    private static StringEntity generateParamsForActivity(final ActivityInfo activityInfo){
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        // Fee is "type" or "type:value". Example: "AA:30" gives fee_type 0 and fee_value 30; "免费"
        // alone gives fee_type 1 and fee_value 0; any other type gives 2.
        String[] fee = activityInfo.getFee().split(":");
        final String feeType = fee[0];
        final int fee_type;
        if(feeType.equals("免费")){
            fee_type = 1;
        }else if(feeType.equals("AA")){
            fee_type = 0;
        }else {
            fee_type = 2;
        }
        int feeValue = 0;
        // A value is read only when there are exactly two parts, so "AA:30:x" keeps fee_value 0.
        if(fee.length==2){
            feeValue = Integer.valueOf(fee[1]);
        }
        String activityInfoRepeatType = activityInfo.getRepeatType();
        final int repeatType;
        // Null and "never" both map to 0, "daily" to 1, and every other string to 2.
        if(activityInfoRepeatType==null){
            repeatType = 0;
        }else if(activityInfoRepeatType.equals("never")){
            repeatType = 0;
        }else if(activityInfoRepeatType.equals("daily")){
            repeatType = 1;
        }else{
            repeatType = 2;
        }
        double longtitude = 0.0,latitude = 0.0;
        String address = "",poiAddress ="";
        if(activityInfo.getMapAddress()!=null){
            // Expects longitude:latitude:address:poi. Example: "116.4:39.9:A:B" gives longitude
            // 116.4, latitude 39.9, address A and poi B. Any other part count, including one
            // caused by a colon inside a name, keeps 0.0 coordinates and empty strings.
            String[] mapInfos = activityInfo.getMapAddress().split(":");
            if(mapInfos.length==4){
                longtitude = Double.valueOf(mapInfos[0]);
                latitude = Double.valueOf(mapInfos[1]);
                address = mapInfos[2];
                poiAddress = mapInfos[3];
            }else {
                Log.e(Tag,"something wrong when analyzing address");
            }
        }

        int peopleLimit = 0;
        final String peopleNo =  activityInfo.getPeopleNo();
        if(peopleNo!=null){
            // "人数不限" is sent as -1, any other text must be an integer, and a null peopleNo sends
            // 0.
            if(peopleNo.equals("人数不限")){
                peopleLimit = -1;
            }else{
                peopleLimit = Integer.valueOf(peopleNo);
            }

        }


        try {
            params.put("title", activityInfo.getTitle());
            params.put("description", activityInfo.getDecription());

            JSONArray tags = new JSONArray(activityInfo.getLabelList());
            params.put("tags", tags);
            // Dates go out as whole epoch seconds through formatDate.
            params.put("start_time", formatDate(activityInfo.getStartTime()));
            params.put("end_time",formatDate(activityInfo.getEndTime()));
            params.put("repeat_type",repeatType);

            params.put("latitude",latitude);
            params.put("longitude",longtitude);
            // The fourth map part goes out as address and the third as poi_address.
            params.put("address",poiAddress);
            params.put("poi_address",address);
            // The count of local covers; uploadImages later pairs those covers by index with the
            // URLs the server returns.
            params.put("cover_num",activityInfo.getCovers().size());
            params.put("max_participants",peopleLimit);

            params.put("fee_type",fee_type);
            params.put("fee_value",feeValue);

            params.put("join_open_time",formatDate(activityInfo.getSignUpTime()));
            params.put("friend_visible",activityInfo.isFriendVisible());
            params.put("public_visible",activityInfo.isStrangerVisible());
            params.put("mobile_visible",activityInfo.isPhoneNumVisible());
            params.put("need_sign_in",activityInfo.isSignIn());

            //if the activity is not visible to strangers,send 0 for sincerity
            if(activityInfo.isStrangerVisible()){
                params.put("sincerity",activityInfo.getSincerityNo());
            }else {
                params.put("sincerity",0);
            }

            // A non-zero source id adds source_pafun_id and sends the paFunCovers URLs as
            // cover_urls.
            if(activityInfo.getSourcePafunId()!=0){
                Log.d(Tag,"create from pafun templete ");
                params.put("source_pafun_id",activityInfo.getSourcePafunId());
                JSONArray covers = new JSONArray(activityInfo.getPaFunCovers());
                params.put("cover_urls",covers);
            }

            // The charset is named so that non-Latin text is encoded as UTF-8. On either exception
            // the method returns null, and callers pass that null body on to the client.
            entity = new StringEntity(params.toString(),"UTF-8");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * The loop runs over urls, so paths must have at least as many entries. Each upload goes
     * through a fresh plain AsyncHttpClient, not the shared authenticated one, and reports its own
     * toast.
     */
    private static void uploadImages(final Context mContext,List<String> paths, List<String> urls, String activity_id){
        AsyncHttpClient client = new AsyncHttpClient();
            // Caching is off in memory and on disk, so each decode reads the file afresh.
            DisplayImageOptions displayImageOptions= new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        for(int i=0;i<urls.size();i++){
            String fileUri = "file://" + paths.get(i);
            FileOutputStream out = null;
            File file = null;
            try {
                // The suffix has no leading dot, so the name ends in "jpg" without one; null puts
                // the file in the default temp directory.
                file = File.createTempFile("cover","jpg",null);
                out = new FileOutputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Decodes the local file scaled toward 800x600, so the upload is smaller than the
            // original photo.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(fileUri,new ImageSize(800,600),displayImageOptions);
            // A cover that can no longer be read is not sent, and shows as a failed upload.
            if (bitmap == null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file.delete();
                Toast.makeText(mContext,"上传图片失败",Toast.LENGTH_SHORT).show();
                continue;
            }
            // JPEG at quality 70, after which recycle frees the pixels because the bitmap is not
            // used again.
            bitmap.compress(Bitmap.CompressFormat.JPEG,70,out);
            bitmap.recycle();

            try {
                    out.close();

                    //copy the orientation exif tag to the compressed image
                    ExifInterface originExif = new ExifInterface(paths.get(i));
                    // A freshly compressed JPEG carries none of the source's EXIF, so without this
                    // copy rotated photos would show sideways.
                    String orientationTag = originExif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    if(orientationTag != null){
                        ExifInterface newExif = new ExifInterface(file.getPath());
                        newExif.setAttribute(ExifInterface.TAG_ORIENTATION,orientationTag);
                        newExif.saveAttributes();
                    }

            } catch (IOException e) {
                e.printStackTrace();
            }

            FileEntity bodyEntity = new FileEntity(file,"image/jpeg");
            // The temp file is removed once its upload has ended either way.
            final File uploadedFile = file;
            // The handler captures uploadedFile rather than file, because file is reassigned and
            // so cannot be captured.
            client.put(mContext, urls.get(i), bodyEntity, "image/jpeg", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    uploadedFile.delete();
                    Log.i(Tag, "images uploading successed: " + responseBody);
                    Log.e(Tag,"上传图片成功");
                    Toast.makeText(mContext,"上传图片成功",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    uploadedFile.delete();
                    Log.e(Tag, "failed 2: " + error.getMessage());
                    Log.e(Tag,"上传图片失败");
                    Toast.makeText(mContext,"上传图片失败",Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * After a create, the profile is refreshed along with own, friends' and nearby activity lists.
     */
    private static void onCreateActivityEvent(Context context) {
        ProjectUtil.updateProfile(context);
        ProjectUtil.updateActivityList(context);
        ProjectUtil.updateFriendActivityList(context);
        ProjectUtil.updateNearByActivityList(context);
    }

    /**
     * After an update, the followed list is refreshed instead of the profile.
     */
    private static void onUpdateActivityEvent(Context context) {
        ProjectUtil.updateActivityList(context);
        ProjectUtil.updateFriendActivityList(context);
        ProjectUtil.updateNearByActivityList(context);
        ProjectUtil.updateFollowedActivityList(context);
    }

    /**
     * Converts milliseconds to whole seconds and drops the remainder, so 1500000000999 becomes
     * 1500000000; a null date throws.
     */
    public static long formatDate(Date time){
        return time.getTime()/1000;
    }


    /**
     * Posted on the default EventBus after a create, carrying the id the server returned;
     * subscribers to this type receive it.
     */
    public static class ActivityCreateFinishEvent{
        private String activityId;

        public String getActivityId() {
            return activityId;
        }

        public void setActivityId(String activityId) {
            this.activityId = activityId;
        }
    }


}
