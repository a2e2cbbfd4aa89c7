/*
 * Lets a doctor view and edit their profile. Fields are filled from app.user, which every task
 * reads or writes as the shared model. The title-bar confirm validates three text fields, copies
 * them into app.user, and sends the whole user through WorkTask. Tapping the head image opens a
 * popup for the camera or the album; the chosen picture goes through a crop activity and is
 * uploaded by UploadPhotoTask, and the returned address replaces the head image. The two cost rows
 * open editor screens, and when one returns RESULT_OK the matching cost is fetched again from the
 * network.
 */
package com.briveto.jiankang2.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.entity.Doctor;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang.until.BitmapUntil;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.ChangePhoneCostActivity;
import com.briveto.jiankang2.JKSH2Application;
import com.briveto.jiankang2.R;

import java.io.File;

/**
 * Handles clicks on the head image and the two cost rows; the popup's buttons go to the separate
 * clickListener field.
 */
public class PersonInfoActivity extends BaseActivity implements
		View.OnClickListener {

	final String tag = "PersonInfoActivity";

	TextView name, sections, chat_msg_cost, phone_ask_cost;
	EditText specialty, alipayAccount, desc;
	ImageView headShow;

	/**
	 * Each task reference is kept so a new task starts only when the previous one is not RUNNING.
	 */
	WorkTask workTask;
	GetMsgChatCostTask getMsgChatCostTask;
	GetPhoneAskCostTask getPhoneAskCostTask;

	PopupWindow popWindow;
	/**
	 * The activity window's own attribute object, changed in place: alpha 0.7 dims the screen
	 * while the popup shows, and the dismiss listener sets it back to 1.0.
	 */
	WindowManager.LayoutParams lp;
	/**
	 * Records which view opened the photo chooser; setImage acts only when it equals
	 * R.id.head_show, and 0 means none yet.
	 */
	int picId = 0;

	UploadPhotoTask uploadPhotoTask;

	/**
	 * imageTemp always has the same camera file name, while cropTemp gets a fresh timestamped name
	 * for each crop request.
	 */
	File imageTemp;
	File cropTemp;
	/**
	 * Request codes must stay distinct, because onActivityResult dispatches on them alone.
	 */
	static final int reqTakePhoto = 2001, reqAlbum = 2002, reqCropPhoto = 2003,
			reqMsgCost = 1003, reqPhoneCost = 1004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.title_c_textview, null);
		title.setText("个人基本信息");
		titleBar.setCenterView(title);

		View back = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.title_back, null);
		titleBar.setLeftView(back);

		TextView ok = (TextView) LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.title_rl_textview, null);
		ok.setText("确定");
		titleBar.setRightView(ok);

		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {

			@Override
			public void onLeftClick(View v) {
				PersonInfoActivity.super.onBackPressed();
			}

			@Override
			public void onRightClick(View v) {
				// The fields are checked in order: specialty, Alipay account, then description.
				// Each non-empty value is written into app.user before the next is checked, so if
				// a later field is empty the earlier ones are already changed in app.user but not
				// uploaded.
				String str = specialty.getText().toString();
				if (TextUtils.isEmpty(str)) {
					Toast.makeText(getApplicationContext(), "请填写专长",
							Toast.LENGTH_SHORT).show();
				} else {
					app.user.setSpecialty(str);

					str = alipayAccount.getText().toString();
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写支付宝账号",
								Toast.LENGTH_SHORT).show();
					} else {
						app.user.setAlipayAccount(str);

						str = desc.getText().toString();
						if (TextUtils.isEmpty(str)) {
							Toast.makeText(getApplicationContext(), "请填写简介",
									Toast.LENGTH_SHORT).show();
						} else {
							app.user.setDesc(str);
							// Reached only when all three fields are non-empty.
							upLoadDoctorInfo();
						}

					}
				}
			}
		});

	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_person_info);

		headShow = (ImageView) findViewById(R.id.head_show);
		app.IMAGE_LOADER.displayImage(app.user.getHeadShow(), headShow,
				app.displayImageOptions);
		headShow.setOnClickListener(this);

		name = (TextView) findViewById(R.id.name_tv);
		name.setText(app.user.getName());

		sections = (TextView) findViewById(R.id.sections_tv);
		// Assumes the user always has a section object.
		sections.setText(app.user.getSection().getName());

		specialty = (EditText) findViewById(R.id.specialty_et);
		specialty.setText(app.user.getSpecialty());

		chat_msg_cost = (TextView) findViewById(R.id.chat_msg_cost);
		chat_msg_cost.setText(app.user.getMsgCost());

		phone_ask_cost = (TextView) findViewById(R.id.phone_ask_cost);
		phone_ask_cost.setText(app.user.getPhoneCost());

		alipayAccount = (EditText) findViewById(R.id.alpay_account);
		alipayAccount.setText(app.user.getAlipayAccount());

		desc = (EditText) findViewById(R.id.desc);
		desc.setText(app.user.getDesc());

		RelativeLayout askCost = (RelativeLayout) findViewById(R.id.ask_cost_rl);
		askCost.setOnClickListener(this);

		RelativeLayout phoneCost = (RelativeLayout) findViewById(R.id.phone_ask_cost_rl);
		phoneCost.setOnClickListener(this);

		View v = LayoutInflater.from(this).inflate(R.layout.photo_pop_view,
				null);
		// The final true makes the popup focusable, so it takes key and touch input while shown.
		popWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		lp = getWindow().getAttributes();
		Button takePhoto = (Button) v.findViewById(R.id.photo_pop_take_photo);
		Button album = (Button) v.findViewById(R.id.photo_pop_album);
		Button cancle = (Button) v.findViewById(R.id.photo_pop_cancle);
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
		takePhoto.setOnClickListener(clickListener);
		album.setOnClickListener(clickListener);
		cancle.setOnClickListener(clickListener);

		popWindow.setAnimationStyle(R.style.anim_pop_bottom);
		// A background drawable is set because on older platforms PopupWindow needs one to dismiss
		// on outside touches and the back key.
		popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.photo_pop_take_photo:
				Intent TPintent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// Each capture overwrites the same file, and onActivityResult reads it back from
				// imageTemp.
				imageTemp = new File(JKSH2Application.imageCacheFolder,
						"take_photo_temp.jpg");
				TPintent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(imageTemp));
				startActivityForResult(TPintent, reqTakePhoto);

				dismissPopWindow();
				break;
			case R.id.photo_pop_album:
				// Lets the user pick any image from external media; the chosen content Uri comes
				// back in the result intent.
				Intent AblumIntent = new Intent(Intent.ACTION_PICK);
				AblumIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(AblumIntent, reqAlbum);
				dismissPopWindow();
				break;
			case R.id.photo_pop_cancle:
				dismissPopWindow();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.head_show:
			// Stored so the later upload result can be matched to the image view that asked for
			// it.
			picId = v.getId();
			showPopWindow();
			break;
		case R.id.ask_cost_rl:
			Intent intent = new Intent(this, ChangeMsgCostActivity.class);
			startActivityForResult(intent, reqMsgCost);
			break;
		case R.id.phone_ask_cost_rl:
			// Only net doctors may open the phone-cost editor; any other type just gets a toast.
			if (app.user.getDoctorType() == Doctor.net_Doctor) {
				Intent i = new Intent(this, ChangePhoneCostActivity.class);
				startActivityForResult(i, reqPhoneCost);
			} else {
				Toast.makeText(getApplicationContext(), "您不是网络医生,不能自助设置电话咨询费用",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, but super still receives every result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case reqMsgCost:
				getMsgChatCost();
				break;
			case reqPhoneCost:
				getPhoneAskCost();
				break;
			case reqTakePhoto:
				// The camera wrote to the file given in EXTRA_OUTPUT, so the photo is cropped from
				// imageTemp and not from the intent.
				cropPhotoActivity(Uri.fromFile(imageTemp), reqCropPhoto);
				break;
			case reqAlbum:
				if (data.getData() != null) {
					cropPhotoActivity(data.getData(), reqCropPhoto);
				}
				break;
			case reqCropPhoto:
				// The crop output is read from cropTemp, the file named by the latest
				// cropPhotoActivity call; a crop app that did not write it returns the picture in
				// the intent, and a compressed copy of that is uploaded.
				if (cropTemp.exists()) {
					upLoadPic(cropTemp.getAbsolutePath());
				} else {
					if (data.getData() != null) {
						String path = BitmapUntil.compessImage(this, data.getData());
						if (path != null) {
							upLoadPic(path);
						}
					}
				}

				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks a crop activity for a square cut (aspect 1:1, scaled to 512x512 JPEG). With return-data
	 * false, the image is written to a new cropTemp file, for example
	 * crop_photo_temp_<millis>.jpg. Because each call uses a new name, the exists() check in
	 * onActivityResult reflects only this crop.
	 */
	public void cropPhotoActivity(Uri uri, int reqCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 512);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		cropTemp = new File(JKSH2Application.imageCacheFolder,
				"crop_photo_temp_" + System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropTemp));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, reqCode);
	}

	private void upLoadPic(String PicPath) {
		// Only one upload runs at a time; a path chosen while another upload is RUNNING is dropped
		// after a toast.
		if (uploadPhotoTask != null
				&& uploadPhotoTask.getStatus() == AsyncTask.Status.RUNNING) {
			Toast.makeText(getApplicationContext(), "本次上传无效，前一张图片正在上传，请稍后...",
					Toast.LENGTH_SHORT).show();
		} else {
			uploadPhotoTask = new UploadPhotoTask();
			uploadPhotoTask.execute(PicPath);
		}
	}

	/**
	 * Uploads one local image path and returns the server's address for it, or null on failure.
	 */
	class UploadPhotoTask extends AsyncTask<String, Void, String> {
		String filePath;

		@Override
		protected void onPreExecute() {
			showProcessDialog("上传中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return NetInterface.upLoadPic(PersonInfoActivity.this, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed and the UI updated only when the task was not cancelled.
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result != null) {
					setImage(result);
					Toast.makeText(getApplicationContext(), "成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "失败",
							Toast.LENGTH_SHORT).show();
				}

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Shows the uploaded picture and stores its address in app.user; the profile upload happens
	 * only on the next confirm.
	 */
	public void setImage(String result) {
		switch (picId) {
		case R.id.head_show:
			app.IMAGE_LOADER.displayImage(result, headShow,
					app.displayImageOptions);
			app.user.setHeadShow(result);
			break;
		}
	}

	private void showPopWindow() {
		// Hides the soft keyboard before dimming the window and showing the popup from the bottom.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
		popWindow.showAtLocation(getMyContentView(), Gravity.BOTTOM, 0, 0);
	}

	private void dismissPopWindow() {
		popWindow.dismiss();
	}

	/**
	 * A confirm tap while a save is RUNNING is ignored without any message.
	 */
	private void upLoadDoctorInfo() {
		if (workTask == null || workTask.getStatus() != AsyncTask.Status.RUNNING) {
			workTask = new WorkTask();
			workTask.execute();
		}
	}

	class WorkTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Sends the whole app.user, including the fields just copied from the form and any new
			// head image address.
			return NetInterface.setPersonalInfo(PersonInfoActivity.this,
					app.user);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result) {
					// Marks the result for the calling screen but does not finish, so the user
					// stays on this page.
					setResult(RESULT_OK);
					Toast.makeText(getApplicationContext(), "修改成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "失败",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Started after the message-cost editor returns OK; unlike the upload and save tasks, this one
	 * is also added to TaskList.
	 */
	private void getMsgChatCost() {
		if (getMsgChatCostTask == null
				|| getMsgChatCostTask.getStatus() != AsyncTask.Status.RUNNING) {
			getMsgChatCostTask = new GetMsgChatCostTask();
			TaskList.add(getMsgChatCostTask);
			getMsgChatCostTask.execute();
		}
	}

	class GetMsgChatCostTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return NetInterface.getDoctorUserCommentValue(
					PersonInfoActivity.this, app.user.getId(),
					app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result != null) {
					// The new value is stored in app.user first and then shown from there, keeping
					// the label and the model the same.
					app.user.setMsgCost(result);
					chat_msg_cost.setText(app.user.getMsgCost());
				} else {
					Toast.makeText(getApplicationContext(), "失败",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Mirrors getMsgChatCost for the phone-consultation fee, started after the phone-cost editor
	 * returns OK.
	 */
	private void getPhoneAskCost() {
		if (getPhoneAskCostTask == null
				|| getPhoneAskCostTask.getStatus() != AsyncTask.Status.RUNNING) {
			getPhoneAskCostTask = new GetPhoneAskCostTask();
			TaskList.add(getPhoneAskCostTask);
			getPhoneAskCostTask.execute();
		}
	}

	class GetPhoneAskCostTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Both cost queries identify the doctor by the user id and session id held in
			// app.user.
			return NetInterface.getPhoneCommentFeeByDoctor(
					PersonInfoActivity.this, app.user.getId(),
					app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result != null) {
					app.user.setPhoneCost(result);
					phone_ask_cost.setText(app.user.getPhoneCost());
				} else {
					Toast.makeText(getApplicationContext(), "失败",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}
}
