/*
 * Collects a registering user's profile and writes each value onto the shared app.user object:
 * text fields, a gender choice, a section picked in ChoseSectionActivity, and five uploaded
 * pictures. Tapping any picture view stores its view id in picId and opens a bottom popup offering
 * camera or album. The chosen image goes through a square crop, and the cropped file is uploaded
 * by UploadPhotoTask; setImage then uses picId to route the returned string to the matching view
 * and user field. The title bar's submit button checks every value in a fixed order and finishes
 * with RESULT_OK only when all are present.
 */
package com.briveto.jiankang2.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ui.CircleImageView;
import com.briveto.jiankang.entity.Sections;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang.ui.CustomTitleBar.TitleClickListener;
import com.briveto.jiankang.until.BitmapUntil;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.JKSH2Application;
import com.briveto.jiankang2.R;

import java.io.File;

public class RegWriteInfoActivity extends BaseActivity implements OnClickListener {
	CircleImageView headShow;
	TextView section_tv;
	EditText name;
	EditText connectPhone;
	EditText age;
	EditText cost;
	EditText phone_cost_et;
	EditText shenfenNo;
	EditText zhiyeNo;
	EditText zigeNo;
	/**
	 * Window attributes read once in initView and shared by showPopWindow, which dims the window,
	 * and the popup's dismiss listener, which restores it.
	 */
	WindowManager.LayoutParams lp;
	PopupWindow popWindow;

	/**
	 * Request codes that onActivityResult uses to tell apart camera, album, crop and section
	 * results; reqSection is a final int with a constant value, so it is also valid as a case
	 * label.
	 */
	static final int reqTakePhoto = 2001;
	static final int reqAlbum = 2002;
	static final int reqCropPhoto = 2003;
	final int reqSection = 10001;

	/**
	 * Camera output target; it always has the same name, so each capture replaces the previous
	 * one.
	 */
	File imageTemp;
	/**
	 * Crop output target, recreated with a millisecond timestamp for every crop, so its existence
	 * after the crop shows that this crop wrote it.
	 */
	File cropTemp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview,
				null);
		title.setText("个人基本信息");
		titleBar.setCenterView(title);

		View back = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);

		TextView submit = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_rl_textview,
				null);
		submit.setText("提交");

		titleBar.setRightView(submit);

		titleBar.setOnTitleListener(new TitleClickListener() {

			@Override
			public void onRightClick(View v) {
				// The head picture is checked first, then each field in screen order; the first
				// missing value shows a toast and returns, but fields that already passed stay
				// written to app.user.
				if (app.user.getHeadShow() == null) {
					Toast.makeText(getApplicationContext(), "请选择头像", Toast.LENGTH_SHORT).show();
				} else {
					String str;
					str = name.getText().toString();
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写名字", Toast.LENGTH_SHORT).show();
						return;
					}
					app.user.setName(str);

					str = connectPhone.getText().toString();
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写联系方式", Toast.LENGTH_SHORT).show();
						return;
					}
					app.user.setPhone(str);

					str = age.getText().toString();
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写年龄", Toast.LENGTH_SHORT).show();
						return;
					}
					// The age text is converted with Integer.valueOf before it is stored as a
					// number.
					app.user.setAge(Integer.valueOf(str));

					// The watcher keeps a ￥ prefix in this field, so it is stripped before the
					// empty check and before storing, e.g. "￥30" becomes "30".
					str = cost.getText().toString().replace("￥", "");
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写留言咨询费用", Toast.LENGTH_SHORT).show();
						return;
					}
					app.user.setMsgCost(str);

					str = phone_cost_et.getText().toString().replace("￥", "");
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写电话咨询费用", Toast.LENGTH_SHORT).show();
						return;
					} else {
						// Phone cost must be at least 10, e.g. "￥8" becomes "8" and is rejected,
						// while "￥10" passes; the value is stored only after it passes.
						if (Integer.parseInt(str) < 10) {
							Toast.makeText(getApplicationContext(), "电话咨询费用不能低于10元", Toast.LENGTH_SHORT).show();
							return;
						}
						app.user.setPhoneCost(str);
					}

					// Only a successful reqSection result in onActivityResult sets the section.
					if (app.user.getSection() == null) {
						Toast.makeText(getApplicationContext(), "请填写科室还没选择", Toast.LENGTH_SHORT).show();
						return;
					}

					str = shenfenNo.getText().toString();
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写身份证编号", Toast.LENGTH_SHORT).show();
						return;
					}
					app.user.setShenfenNo(str);

					str = zhiyeNo.getText().toString();
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写执业证编号", Toast.LENGTH_SHORT).show();
						return;
					}
					app.user.setZhiyeNo(str);

					str = zigeNo.getText().toString();
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(getApplicationContext(), "请填写资格证编号", Toast.LENGTH_SHORT).show();
						return;
					}
					app.user.setZigeNo(str);

					// Only the first missing certificate picture is reported; the screen finishes
					// with RESULT_OK only when all four are set, in addition to the head picture
					// checked earlier.
					if (app.user.getZigePic() == null) {
						Toast.makeText(getApplicationContext(), "请选择资格证图片", Toast.LENGTH_SHORT).show();
					} else if (app.user.getZhiyePic() == null) {
						Toast.makeText(getApplicationContext(), "请选择执业证图片", Toast.LENGTH_SHORT).show();
					} else if (app.user.getShenfenPic() == null) {
						Toast.makeText(getApplicationContext(), "请选择身份证图片", Toast.LENGTH_SHORT).show();
					} else if (app.user.getWorkPic() == null) {
						Toast.makeText(getApplicationContext(), "请选择工作证图片", Toast.LENGTH_SHORT).show();
					} else {
						setResult(RESULT_OK);
						finish();
					}
				}
			}

			@Override
			public void onLeftClick(View v) {
				// The result is set before closing so the caller receives RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				RegWriteInfoActivity.super.onBackPressed();
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_reg_write_info);
		headShow = (CircleImageView) findViewById(R.id.head_show);
		headShow.setOnClickListener(this);
		section_tv = (TextView) findViewById(R.id.section_tv);
		name = (EditText) findViewById(R.id.name);
		connectPhone = (EditText) findViewById(R.id.connect_phone);
		age = (EditText) findViewById(R.id.age_et);
		cost = (EditText) findViewById(R.id.cost_et);
		cost.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 非空且未以￥开头时补上￥
				if (cost.getText().toString().length() == 0 || cost.getText().toString().charAt(0) == '￥') {
				} else {
					cost.setText("￥" + s.toString());
					// Moves the cursor to the end, because setText would otherwise leave it at the
					// start, ahead of the typed digits.
					cost.setSelection(cost.getText().length());
				}

			}
		});
		
		phone_cost_et= (EditText)findViewById(R.id.phone_cost_et);
		phone_cost_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 非空且未以￥开头时补上￥
				if (phone_cost_et.getText().toString().length() == 0 || phone_cost_et.getText().toString().charAt(0) == '￥') {
				} else {
					phone_cost_et.setText("￥" + s.toString());
					phone_cost_et.setSelection(phone_cost_et.getText().length());
				}

			}
		});

		shenfenNo = (EditText) findViewById(R.id.shenfen_no_et);
		zhiyeNo = (EditText) findViewById(R.id.zhiye_no_et);
		zigeNo = (EditText) findViewById(R.id.zige_no_et);

		zigeIv = (ImageView) findViewById(R.id.zige_iv);
		zhiyeIv = (ImageView) findViewById(R.id.zhiye_iv);
		shenfenIv = (ImageView) findViewById(R.id.shenfen_iv);
		workIv = (ImageView) findViewById(R.id.work_iv);

		zigeIv.setOnClickListener(this);
		zhiyeIv.setOnClickListener(this);
		shenfenIv.setOnClickListener(this);
		workIv.setOnClickListener(this);

		RelativeLayout sections = (RelativeLayout) findViewById(R.id.sections_rl);
		sections.setOnClickListener(this);

		RadioGroup gender = (RadioGroup) findViewById(R.id.gender);
		// The first button is checked before the listener is attached, so the listener does not
		// run; the default sex of 1 is therefore set directly.
		RadioButton Rbtn = (RadioButton) gender.getChildAt(0);
		Rbtn.setChecked(true);
		app.user.setSex(1);

		gender.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than male or female leaves sex unchanged.
				switch (checkedId) {
				case R.id.male:
					app.user.setSex(1);
					break;
				case R.id.female:
					app.user.setSex(2);
					break;
				}
			}
		});

		View v = LayoutInflater.from(this).inflate(R.layout.photo_pop_view, null);
		// The popup is built once here and reused for every picture slot.
		popWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

		lp = getWindow().getAttributes();
		Button takePhoto = (Button) v.findViewById(R.id.photo_pop_take_photo);
		Button album = (Button) v.findViewById(R.id.photo_pop_album);
		Button cancle = (Button) v.findViewById(R.id.photo_pop_cancle);

		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Restores full opacity whenever the popup closes, whether from a button or from
				// outside the popup.
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});

		takePhoto.setOnClickListener(clickListener);
		album.setOnClickListener(clickListener);
		cancle.setOnClickListener(clickListener);

		popWindow.setAnimationStyle(R.style.anim_pop_bottom);
		popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void showPopWindow() {
		// 关闭输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard of the focused field so the bottom popup is not covered.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Dims the activity to 0.7 while the popup is shown; the dismiss listener sets it back to
		// 1.
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
		popWindow.showAtLocation(getMyContentView(), Gravity.BOTTOM, 0, 0);
	}

	private void dismissPopWindow() {
		popWindow.dismiss();
	}

	@Override
	public void onClick(View v) {
		// All five picture views take the same path, and picId is the only record of which slot
		// the later upload result belongs to; the section row opens the chooser instead.
		switch (v.getId()) {
		case R.id.head_show:
			picId = v.getId();
			showPopWindow();
			break;
		case R.id.zige_iv:
			picId = v.getId();
			showPopWindow();
			break;
		case R.id.zhiye_iv:
			picId = v.getId();
			showPopWindow();
			break;
		case R.id.shenfen_iv:
			picId = v.getId();
			showPopWindow();
			break;
		case R.id.work_iv:
			picId = v.getId();
			showPopWindow();
			break;
		case R.id.sections_rl:
			Intent intent = new Intent(this, ChoseSectionActivity.class);
			startActivityForResult(intent, reqSection);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, so a cancelled camera, album, crop or chooser
		// changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case reqTakePhoto:
				// The camera wrote the photo to imageTemp through EXTRA_OUTPUT, so that file, not
				// the returned intent, is passed to the crop step.
				cropPhotoActivity(Uri.fromFile(imageTemp), reqCropPhoto);
				break;
			case reqAlbum:
				// Only an album pick that returns a content Uri goes on to the crop step.
				if (data.getData() != null) {
					cropPhotoActivity(data.getData(), reqCropPhoto);
				}
				break;
			case reqSection:
				// The chooser returns the Sections object under its simple class name as key; it
				// is saved on the user and its name is shown.
				Sections section = (Sections) data.getSerializableExtra(Sections.class.getSimpleName());
				app.user.setSection(section);
				section_tv.setText(section.getName());
				break;
			case reqCropPhoto:
				// The file the crop app was told to write is uploaded; a crop app that did not write
				// it returns the picture in the intent, and a compressed copy of that is uploaded.
				if (cropTemp.exists()) {
					upLoadPic(cropTemp.getAbsolutePath());// 上传图片
				} else {
					if (data.getData() != null) {
						String path = BitmapUntil.compessImage(this, data.getData());
						if (path != null) {
							upLoadPic(path);// 上传图片
						}
					}
				}
				break;
			}
		}
		// The superclass receives every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requests a 1:1 crop scaled to 512 by 512 JPEG. With return-data false, the image is expected
	 * in cropTemp, which onActivityResult checks first.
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
		cropTemp = new File(JKSH2Application.imageCacheFolder, "crop_photo_temp_" + System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropTemp));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, reqCode);
	}

	UploadPhotoTask uploadPhotoTask;

	private void upLoadPic(String PicPath) {
		// Only one upload runs at a time; a picture chosen while one is running is dropped after
		// the toast and is not queued.
		if (uploadPhotoTask != null && uploadPhotoTask.getStatus() == Status.RUNNING) {
			Toast.makeText(getApplicationContext(), "本次上传无效，前一张图片正在上传，请稍后...", Toast.LENGTH_SHORT).show();
		} else {
			uploadPhotoTask = new UploadPhotoTask();
			uploadPhotoTask.execute(PicPath);
		}
	}

	/**
	 * Shows a progress dialog, uploads the path passed to execute on a background thread, then on
	 * the UI thread treats a non-null result as success and a null result as failure.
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
			// params[0] is the single path that upLoadPic passes to execute.
			return NetInterface.upLoadPic(RegWriteInfoActivity.this, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task skips every UI update, including closing the progress dialog.
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result != null) {
					setImage(result);
					Toast.makeText(getApplicationContext(), "成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}

	ImageView zigeIv;

	ImageView zhiyeIv;

	ImageView shenfenIv;

	ImageView workIv;

	/**
	 * 当前选择图片的控件 id，用来区分上传的是哪张图片
	 */
	int picId = 0;

	/**
	 * The upload result string is both displayed through the image loader and stored as the user's
	 * picture value. A picId of 0, or any id outside the five slots, matches no case, so nothing
	 * is set.
	 */
	public void setImage(String result) {
		switch (picId) {
		case R.id.head_show:
			app.IMAGE_LOADER.displayImage(result, headShow, app.displayImageOptions);
			app.user.setHeadShow(result);
			break;
		case R.id.zige_iv:
			app.IMAGE_LOADER.displayImage(result, zigeIv, app.displayImageOptions);
			app.user.setZigePic(result);
			break;
		case R.id.zhiye_iv:
			app.IMAGE_LOADER.displayImage(result, zhiyeIv, app.displayImageOptions);
			app.user.setZhiyePic(result);
			break;
		case R.id.shenfen_iv:
			app.IMAGE_LOADER.displayImage(result, shenfenIv, app.displayImageOptions);
			app.user.setShenfenPic(result);
			break;
		case R.id.work_iv:
			app.IMAGE_LOADER.displayImage(result, workIv, app.displayImageOptions);
			app.user.setWorkPic(result);
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.photo_pop_take_photo:
				// 拍照
				Intent TPintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera is told to write into the cache folder so that onActivityResult can
				// find the photo by file rather than in the returned intent.
				imageTemp = new File(JKSH2Application.imageCacheFolder, "take_photo_temp.jpg");
				TPintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageTemp));
				startActivityForResult(TPintent, reqTakePhoto);
				dismissPopWindow();
				break;
			case R.id.photo_pop_album:
				// 相册
				Intent AblumIntent = new Intent(Intent.ACTION_PICK);
				// Picks from the external image store; the returned content Uri is handled under
				// reqAlbum.
				AblumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(AblumIntent, reqAlbum);
				dismissPopWindow();
				break;
			case R.id.photo_pop_cancle:
				dismissPopWindow();
				break;
			default:
				break;
			}
		}
	};

}
