/*
 * Lets a new user pick a nickname and an optional avatar, then registers both and moves on to the
 * main screen. The avatar comes from the camera or the gallery, and either result is passed to the
 * system crop activity. The cropped bitmap is scaled, kept in mBitMapPortrait and shown in
 * avatarImageView. The confirm button sends the nickname and that bitmap, which is null when no
 * avatar was chosen, through PortraitServer, then reloads the user's data before opening
 * MainActivity. The static helpers take any Activity, but their results then arrive in that
 * activity's onActivityResult.
 */
package com.garvino.activites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.constant.Constants;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.UserDataStorage;
import com.garvino.activites.model.personinfo.PortraitServer;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.UserAuthManager;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class PersonalInfoRegisterActivity extends SherlockActivity {
    public static String Tag = PersonalInfoRegisterActivity.class.getName();
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private ImageView avatarImageView;
    private Button confirmRegisterButton;
    /**
     * Null until a crop result arrives; after that it holds the 128 by 128 avatar that the confirm
     * button sends.
     */
    private Bitmap mBitMapPortrait;
    private EditText mEditTextInputNickName;
    /**
     * Static so the static onPhotoGraph can set it and onActivityResult can read it; the screen
     * saves its path, so a camera result after the process was killed still finds the photo.
     */
    public static File cameraFile;

    private String mUserIdDir;
    private String mPhotoName;

    private String mFileDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same "cameraFile" key that onSaveInstanceState writes. On recreation onCreate
        // runs before onActivityResult, so the camera branch there can still find the photo path.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }

        getSupportActionBar().setTitle("注册");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        AndroidUtil.setCommonActionBarStyle4Activity(this);
        setContentView(R.layout.activity_personal_info);
        // initData needs the signed-in user id from UserAuthManager and must run before the views
        // are used. It creates that user's folder when it does not exist yet.
        initData();
        confirmRegisterButton = (Button) findViewById(R.id.confirmRegisterButton);
        avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        confirmRegisterButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onInputPersonInfoOk(v);
            }
        });
        avatarImageView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeAvatar(PersonalInfoRegisterActivity.this);
            }
        });
    }



    private void initData() {

        mUserIdDir = UserAuthManager.shareUserAuthManager(this).getUserId_2().toString();
        mPhotoName = (String) DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance()) + ".jpg";
        // Example: for user id 42 the folder is Constants.STORE_DIR + "42/", with the trailing
        // slash kept so file names can be appended.
        mFileDir = Constants.STORE_DIR + mUserIdDir + "/";
        File dirFile = new File(Constants.STORE_DIR + mUserIdDir + "/");
        if (!dirFile.exists())
            dirFile.mkdirs();
    }

    /**
     * 打开选择图片对话框
     */
    public static void onChangeAvatar(final Activity activity) {

        Log.d(Tag, "Go to personal photo");

        // The item's position in R.array.avatar_choosen_list picks the action: position 0 opens
        // the camera, position 1 opens the gallery, and any other position does nothing.
        final String[] actionChoose = activity.getResources().getStringArray(R.array.avatar_choosen_list);
        new AlertDialog.Builder(activity).setItems(actionChoose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        onPhotoGraph(activity);
                        break;
                    case 1:
                        onPhotoAlbum(activity);
                }
            }
        })
                .show();

    }

    /**
     * Asks the gallery to pick one image from external storage. The result comes back to the given
     * activity under PHOTOZOOM, with the picked image's URI in its data.
     */
    public static void onPhotoAlbum(final Activity activity) {

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        activity.startActivityForResult(intent, IntentExtraConst.PHOTOZOOM);
    }

    public static void onPhotoGraph(final Activity activity) {
        Log.d(Tag, "start take photo...");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        //TODO:临时文件应该删除
        try {
            // The photo goes into a new temporary file in the public DCIM folder. Its path is kept
            // in the static cameraFile because the camera result does not name the file.
            cameraFile = File.createTempFile("avatar", "jpg", path);
        } catch (IOException e) {
            // With no file for the photo the camera is not opened.
            e.printStackTrace();
            return;
        }
        // With EXTRA_OUTPUT the camera writes the image to that file rather than into the result,
        // so onActivityResult crops from cameraFile and not from data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));

        activity.startActivityForResult(intent, IntentExtraConst.PHOTOGRAPH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs every camera result code, including cancellations, which the branches below ignore.
        if(requestCode == IntentExtraConst.PHOTOGRAPH){
            Log.d(Tag,"result code: "+resultCode);
        }
        // The three checks form one chain: a camera or gallery result starts the crop, and the
        // crop result under PHOTORESULT delivers the final bitmap.
        if (requestCode == IntentExtraConst.PHOTOGRAPH && resultCode == Activity.RESULT_OK) {
            //相机回调事件
            Log.d(Tag, "take photo complete.");
            startPhotoCrop(Uri.fromFile(cameraFile));
        }
        if (requestCode == IntentExtraConst.PHOTOZOOM && resultCode == Activity.RESULT_OK) {
            //图库回调事件
            startPhotoCrop(data.getData());
        }
        // The crop result carries the bitmap inline because the crop intent asks for return-data;
        // data, or its bitmap, can be missing when the cropper returns nothing.
        if (requestCode == IntentExtraConst.PHOTORESULT && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("data")) {
            //裁剪回调事件
            mBitMapPortrait = data.getParcelableExtra("data");
            // Example: the crop asks for 256 by 256, so the returned bitmap is halved, with
            // filtering, to 128 by 128 before it is shown and later sent.
            mBitMapPortrait = Bitmap.createScaledBitmap(mBitMapPortrait, 128, 128, true);
            avatarImageView.setImageBitmap(mBitMapPortrait);
        }

    }

    /**
     * Not static, because the crop result must come back to this activity: only its PHOTORESULT
     * branch stores the bitmap.
     */
    public void startPhotoCrop(final Uri uri) {
        Intent intent = getPhotoCropIntent(uri);
        startActivityForResult(intent, IntentExtraConst.PHOTORESULT);
    }

    /**
     * Requests a square crop (aspect 1 to 1) at 256 by 256. Through return-data it asks for the
     * cropped bitmap in the result's "data" extra instead of a file, which is the extra
     * onActivityResult reads.
     */
    public static Intent getPhotoCropIntent(final Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        return intent;
    }


    public void onInputPersonInfoOk(View view) {
        mEditTextInputNickName =
                (EditText) findViewById(R.id.editText_input_nickName);
        String userNickName;
        // Trimming means a nickname of only spaces counts as empty. It stops below with a toast
        // before any request is made, while a missing avatar does not stop it.
        userNickName = mEditTextInputNickName.getText().toString().trim();


        if(mBitMapPortrait == null)Log.d(Tag,"no upload");
        if (userNickName.isEmpty()) {
            Toast.makeText(PersonalInfoRegisterActivity.this, "请输入昵称", Toast.LENGTH_LONG).show();
            return;
        }

        // The spinner stays up for the whole two-step flow. It is dismissed after the user data
        // loads or on either failure.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍后...");
        progressDialog.show();

        PortraitServer portraitServer = new PortraitServer(this);
        portraitServer.asyncSetAvatarAndNickName(userNickName, mBitMapPortrait, new PortraitServer.CompleteHandler() {

            @Override
            public void onSuccess() {

                final Activity activity = PersonalInfoRegisterActivity.this;
                UserDataStorage userDataStorage = DataManager.sharedInstance(activity).getUserDataStorage();
                String userid = UserAuthManager.shareUserAuthManager(activity).getUserId_2().toString();
                // After the server accepts the profile, the current user's record is reloaded by
                // user id. Only when that load completes does the screen move on.
                userDataStorage.load(userid, new DataStorage.AsyncHandler() {
                    @Override
                    public void onLoadingComplete(String id) {
                progressDialog.dismiss();

                AndroidUtil.hideKeyboard(PersonalInfoRegisterActivity.this);

                Intent intent = new Intent(PersonalInfoRegisterActivity.this, MainActivity.class);
                intent.putExtra("new_user", true);
                // Passes "new_user" as true. NEW_TASK with CLEAR_TASK makes MainActivity the root
                // of a fresh task, so Back cannot return to registration.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                    }

                    @Override
                    public void onFailure(String id) {
                        // Either failure leaves the nickname and avatar on screen, so pressing
                        // confirm again retries the whole flow.
                        progressDialog.dismiss();
                        Toast.makeText(activity, R.string.network_not_reachable, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                Toast.makeText(PersonalInfoRegisterActivity.this, R.string.network_not_reachable, Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same key. Nothing is saved when no photo
        // was started.
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getPath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's resume and pause to the Umeng analytics agent. Each onResume
        // report is matched by one in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
