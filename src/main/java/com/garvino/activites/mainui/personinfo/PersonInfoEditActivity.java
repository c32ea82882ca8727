/*
 * Edits the signed-in user's profile: avatar, nickname, signature, sex, birthday and place lived.
 * Nickname and signature open their own editors, which save by themselves; the avatar is cropped
 * and uploaded through PortraitServer; sex, birthday and place are sent here with PUT user/:id.
 * Each saved change reloads the cached profile, and the ProfileUpdatedEvent that follows repaints
 * this screen and the Me tab.
 */
package com.garvino.activites.mainui.personinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.datetimepicker.date.DatePickerDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garvino.activites.PersonalInfoRegisterActivity;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.model.personinfo.PortraitServer;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.ValueDefaultUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

public class PersonInfoEditActivity extends SherlockActivity {
	private static final String Tag = "PersonInfoEditActivity";
	/**
	 * These request codes share onActivityResult's switch with the IntentExtraConst photo codes,
	 * so all of them must stay distinct.
	 */
	private static final int NICK_NAME_EDIT = 1, SIGNATURE_EDIT = 2;
	/** The values of the user document's "sex", in the order of R.array.gender_list. */
	private static final String[] GENDERS = {"male", "female"};

	private ImageView avatarImageView;
	private TextView nickNameTextView, signatureTextView, genderTextView,
			birthdayTextView, locationTextView;
	/**
	 * The profile last painted. The click handlers read the current nickname, signature, birthday,
	 * address and id from it, and refreshView replaces it on every repaint.
	 */
	private UserModel user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera's photo file, kept with the state of a screen whose process was killed.
		if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
			// The path goes back into PersonalInfoRegisterActivity's static field because the
			// PHOTOGRAPH result builds its crop request from that field.
			PersonalInfoRegisterActivity.cameraFile = new File(savedInstanceState.getString("cameraFile"));
		}
		setContentView(R.layout.activity_person_info_edit);
		AndroidUtil.setCommonActionBarStyle4Activity(this);

		avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
		nickNameTextView = (TextView) findViewById(R.id.nickNameTextView);
		signatureTextView = (TextView) findViewById(R.id.signatureTextView);
		genderTextView = (TextView) findViewById(R.id.genderTextView);
		birthdayTextView = (TextView) findViewById(R.id.birthdayTextView);
		locationTextView = (TextView) findViewById(R.id.locationTextView);

		findViewById(R.id.avatarLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The avatar flow is shared with registration. Its camera and gallery results
				// arrive in onActivityResult under PHOTOGRAPH and PHOTOZOOM.
				PersonalInfoRegisterActivity.onChangeAvatar(PersonInfoEditActivity.this);
			}
		});
		findViewById(R.id.nickNameLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonInfoEditActivity.this, NickNameEditActivity.class);
				// The editor is prefilled with the current nickname. It returns the new one under
				// "nickName", which onActivityResult shows at once.
				intent.putExtra(IntentExtraConst.NICK_NAME, user.getNickName());
				startActivityForResult(intent, NICK_NAME_EDIT);
			}
		});
		findViewById(R.id.signatureLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonInfoEditActivity.this, SignatureEditActivity.class);
				// Prefilled with the current signature; the editor returns the new one under
				// "sign".
				intent.putExtra(IntentExtraConst.SIGNATURE, user.getSignature());
				startActivityForResult(intent, SIGNATURE_EDIT);
			}
		});
		findViewById(R.id.genderLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PersonInfoEditActivity.this).setItems(R.array.gender_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog's item index picks the stored value directly. For
								// example, choosing the second item sends sex=female.
								saveField("sex", GENDERS[which]);
							}
						}).show();
			}
		});
		findViewById(R.id.birthdayLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no stored birthday, the picker opens at ValueDefaultUtil's default date.
				// The cast selects the Long overload of getDefaultBirthday.
				Calendar calendar = DateUtil.dateToCalendar(user.getBirthday() != null ? user.getBirthday()
						: ValueDefaultUtil.getDefaultBirthday((Long) null));
				DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
						Calendar birthday = Calendar.getInstance();
						// clear() drops the current time of day, so the saved instant is midnight
						// of the chosen date in the device's time zone. monthOfYear is zero-based
						// like Calendar.MONTH, so it is passed unchanged.
						birthday.clear();
						birthday.set(year, monthOfYear, dayOfMonth);
						// The user document keeps the birthday in seconds since the epoch.
						saveField("birthday", String.valueOf(birthday.getTimeInMillis() / 1000));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "birthdayPicker");
			}
		});
		findViewById(R.id.locationLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText placeEditText = new EditText(PersonInfoEditActivity.this);
				placeEditText.setSingleLine(true);
				placeEditText.setText(user.getAddress());
				new AlertDialog.Builder(PersonInfoEditActivity.this).setTitle("所在地").setView(placeEditText)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The text is trimmed, and an empty entry is sent as an empty
								// string. Cancel closes the dialog without any request.
								saveField("place_lived", placeEditText.getText().toString().trim());
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});

		// The cached profile is painted before registering. After that, each ProfileUpdatedEvent
		// repaints from the reloaded cache until onDestroy unregisters.
		refreshView(ProjectUtil.getProfile(this));
		EventBus.getDefault().register(this);
	}

	public void onEvent(ProjectUtil.ProfileUpdatedEvent event) {
		Log.d(Tag, "profile updated");
		refreshView(ProjectUtil.getProfile(this));
	}

	/**
	 * Any sex value other than the two in GENDERS, a null birthday, or an empty address is shown
	 * as the unset text.
	 */
	private void refreshView(UserModel user) {
		this.user = user;
		ImageUtil.showAvatarFromURL(avatarImageView, user.getAvatarUrl());
		nickNameTextView.setText(user.getNickName());
		signatureTextView.setText(PersonInfoUtil.handleSignature(user.getSignature(), 20));
		String[] genderArray = getResources().getStringArray(R.array.gender_list);
		if (GENDERS[0].equals(user.getGender())) {
			genderTextView.setText(genderArray[0]);
		} else if (GENDERS[1].equals(user.getGender())) {
			genderTextView.setText(genderArray[1]);
		} else {
			genderTextView.setText(R.string.personinfo_unset);
		}
		birthdayTextView.setText(user.getBirthday() == null ? getString(R.string.personinfo_unset)
				: DateUtil.formatDate(user.getBirthday()));
		locationTextView.setText(user.getAddress().equals("") ? getString(R.string.personinfo_unset)
				: user.getAddress());
	}

	/** Sends one field of the user document with PUT user/:id and reloads the profile when it is stored. */
	private void saveField(String key, String value) {
		Log.d(Tag, "saving " + key);
		RequestParams params = new RequestParams();
		params.put(key, value);
		// The user id goes into the path, and the one key/value pair travels as a form parameter
		// of the PUT.
		AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient().put(
				Root.getInstance(this).getServerUrl() + "user/" + user.getUserId(), params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// Even a success status may carry error_id. The server's message is shown
						// then, and the profile is not reloaded.
						if (response.has("error_id")) {
							Toast.makeText(PersonInfoEditActivity.this, response.optString("error_message"),
									Toast.LENGTH_LONG).show();
							return;
						}
						Toast.makeText(PersonInfoEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						ProjectUtil.updateProfile(PersonInfoEditActivity.this);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						Log.e(Tag, "save failed: " + statusCode);
						Toast.makeText(PersonInfoEditActivity.this, "修改失败", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e(Tag, "save failed: " + responseString);
						Toast.makeText(PersonInfoEditActivity.this, "修改失败", Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results reach the switch; a cancelled editor or crop changes nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case NICK_NAME_EDIT:
				// The label is set straight from the editor's result. It doesn't wait for a
				// profile reload, since the editor has already saved.
				nickNameTextView.setText(data.getStringExtra("nickName"));
				break;
			case SIGNATURE_EDIT:
				signatureTextView.setText(PersonInfoUtil.handleSignature(data.getStringExtra("sign"), 20));
				break;
			// The camera wrote its photo to cameraFile, so the crop starts from that file. A
			// gallery pick instead supplies its Uri in data, and both crops return under
			// PHOTORESULT.
			case IntentExtraConst.PHOTOGRAPH:
				startActivityForResult(PersonalInfoRegisterActivity.getPhotoCropIntent(
						Uri.fromFile(PersonalInfoRegisterActivity.cameraFile)), IntentExtraConst.PHOTORESULT);
				break;
			case IntentExtraConst.PHOTOZOOM:
				startActivityForResult(PersonalInfoRegisterActivity.getPhotoCropIntent(data.getData()),
						IntentExtraConst.PHOTORESULT);
				break;
			case IntentExtraConst.PHOTORESULT:
				// The crop returns its bitmap as the "data" extra. A missing bitmap is ignored; a
				// present one is scaled to 128×128 with filtering before upload.
				Bitmap avatar = data == null ? null : (Bitmap) data.getParcelableExtra("data");
				if (avatar != null) {
					saveAvatar(Bitmap.createScaledBitmap(avatar, 128, 128, true));
				}
				break;
		}
	}

	/** Uploads the cropped avatar together with the current nickname, as registration does. */
	private void saveAvatar(Bitmap avatar) {
		// The new avatar is shown before the upload completes. After a failure it stays shown
		// until the next profile repaint loads the stored URL.
		avatarImageView.setImageBitmap(avatar);
		// The current nickname is passed because PortraitServer always sends display_name together
		// with the avatar URL.
		new PortraitServer(this).asyncSetAvatarAndNickName(user.getNickName(), avatar,
				new PortraitServer.CompleteHandler() {
					@Override
					public void onSuccess() {
						Toast.makeText(PersonInfoEditActivity.this, "修改头像成功", Toast.LENGTH_SHORT).show();
						ProjectUtil.updateProfile(PersonInfoEditActivity.this);
					}

					@Override
					public void onFailure() {
						Toast.makeText(PersonInfoEditActivity.this, R.string.network_not_reachable,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only while a camera photo path is set, for onCreate to restore after the process
		// is recreated.
		if (PersonalInfoRegisterActivity.cameraFile != null) {
			outState.putString("cameraFile", PersonalInfoRegisterActivity.cameraFile.getPath());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Matches the register in onCreate, so no ProfileUpdatedEvent reaches a destroyed screen.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
