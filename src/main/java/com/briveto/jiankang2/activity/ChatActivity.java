/*
 * Shows a one-to-one chat between the logged-in user (from) and a conversation partner (to),
 * keeping every loaded message in the data list that ChatAdapt renders. GetConversationTask loads
 * pages of history and puts them at the front of the list. GetMsgTask appends new messages each
 * time a MSG_CHAT_MSG broadcast arrives while the screen is resumed. SENDMagTask sends text or
 * image messages and then appends them. Camera or gallery pictures come back through
 * onActivityResult, are compressed when possible and uploaded by UploadPhotoTask, and the returned
 * address is sent as a type 2 message.
 */
package com.briveto.jiankang2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ui.CircleImageView;
import com.briveto.jiankang.constant.MyAction;
import com.briveto.jiankang.entity.ChatMsgEntity;
import com.briveto.jiankang.entity.Conversation;
import com.briveto.jiankang.entity.Doctor;
import com.briveto.jiankang.entity.User;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.ChatContentListview;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang.until.BitmapUntil;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.JKSH2Application;
import com.briveto.jiankang2.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ChatActivity extends BaseActivity implements View.OnClickListener, ChatContentListview.OnRefreshListener{
	ListView chatLV;
	private ChatAdapt adapter;
	/**
	 * Messages in display order with the oldest at index 0; history pages are inserted at the
	 * front, and sent or newly fetched messages are appended at the end. ChatAdapt reads this list
	 * directly, so each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<ChatMsgEntity> data=new ArrayList<ChatMsgEntity>();
	EditText InputET;
	Doctor from;
	/**
	 * Starts as the User passed in the intent and is replaced by the conversation's cs_user once
	 * GetConversationTask succeeds.
	 */
	User to;
	/**
	 * Used both to stamp outgoing messages and to parse send times in getView, so sendtime strings
	 * are expected in exactly this pattern; one that does not parse just leaves its time label
	 * visible.
	 */
	SimpleDateFormat timeFormater=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	TextView title;

	LinearLayout more_ll;

	/**
	 * Each task field holds the latest instance so the starter methods can check whether that task
	 * is still RUNNING.
	 */
	SENDMagTask sendmagTask;
	GetMsgTask getMsgTask;
	GetConversationTask getConversationTask;
	CloseConversationTask closeConversationTask;
	UploadPhotoTask uploadPhotoTask;

	static final int reqTakePhoto=2001,reqAlbum=2002,reqCropPhoto=2003;
	/**
	 * imageTemp is the camera's output file with a fixed name, overwritten by every shot; cropTemp
	 * gets a new name with the current time for each crop.
	 */
	File imageTemp,cropTemp;
	String conversationId;
	
	ChatContentListview chatcontent;
	/**
	 * Set by onRefresh; tells GetConversationTask to keep the view on the previous top message
	 * instead of jumping to the newest one.
	 */
	boolean isReflash=false; 
	String pageSize="15";
	
	/**
	 * -1 before onCreate, 1 after creation, 2 while resumed, 3 after onPause or onDestroy; read by
	 * others through getLifeStatus.
	 */
	int lifeStatus=-1;
	
	IntentFilter filter;
	static final String tag="ChatActivity";
	
	public String getToId() {
		return to.getId();
	}
	
	public int getLifeStatus(){
		return lifeStatus;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are read ahead of super.onCreate, so they are already set if base creation
		// leads into initTitle or initView, where getConversation reads conversationId.
		conversationId=getIntent().getStringExtra(Conversation.class.getSimpleName()+"_id");
		to=(User) getIntent().getSerializableExtra(User.class.getSimpleName());
		super.onCreate(savedInstanceState);
		from=app.user;
		
		filter=new IntentFilter(MyAction.MSG_CHAT_MSG);
		
		lifeStatus=1;
		// Added to the application's activity list here and removed again in onDestroy.
		app.actList.add(this);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		title=(TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview,null);
		title.setText("聊天");
		titleBar.setCenterView(title);
		
		View back=LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back,null);
		titleBar.setLeftView(back);
		
		TextView comment=(TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_rl_textview,null);
		comment.setText("关闭咨询");
		titleBar.setRightView(comment);
		// The right view ends the consultation on the server through closeConversation; the left
		// view leaves through the base back behaviour.
		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			
			@Override
			public void onRightClick(View v) {
				closeConversation();
			}
			
			@Override
			public void onLeftClick(View v) {
				ChatActivity.super.onBackPressed();
			}
		});
	}
	

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_chat);
		
		chatcontent=(ChatContentListview) findViewById(R.id.chat_lv);
		chatcontent.setOnRefreshListener(this);
		chatLV=chatcontent.getListView();
		adapter=new ChatAdapt(this);
		chatLV.setAdapter(adapter);
		
		InputET=(EditText) findViewById(R.id.chat_content);
		InputET.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the input closes the extras panel and jumps the list to the last
				// message; returning false lets the EditText still take focus and show the
				// keyboard.
				int action=event.getAction();
				if(action==MotionEvent.ACTION_DOWN){
					more_ll.setVisibility(View.GONE);
					chatLV.setSelection(chatLV.getCount()-1);
				}
				return false;
			}
		});
		
		Button moreBtn=(Button) findViewById(R.id.chat_more_btn);
		Button sendBtn=(Button) findViewById(R.id.chat_send_btn);
		moreBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		
		more_ll=(LinearLayout) findViewById(R.id.more_fun_ll);
		LinearLayout album=(LinearLayout) findViewById(R.id.album);
		LinearLayout takePic=(LinearLayout) findViewById(R.id.take_pic);
		album.setOnClickListener(this);
		takePic.setOnClickListener(this);
		// The first load uses "0" as the anchor, asking for the first page of history, and
		// isReflash is still false, so the list ends scrolled to the bottom.
		getConversation("0",pageSize);
	}
	
	/**
	 * Registration here pairs with unregistering in onPause, so new-message broadcasts trigger
	 * getMsg only while this screen is in the foreground.
	 */
	@Override
	protected void onResume() {
		//更新消息接收器列表，设置到自己
		registerReceiver(receiver,filter);
		lifeStatus=2;
		super.onResume();
	}

	@Override
	protected void onPause() {
		//从消息接收列表中移除
		unregisterReceiver(receiver);
		lifeStatus=3;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		lifeStatus=3;
		app.actList.remove(this);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_more_btn:
			// Toggle: a visible panel is hidden; a hidden panel is shown only after the soft
			// keyboard has been dismissed.
			if(more_ll.getVisibility()==View.VISIBLE){
				more_ll.setVisibility(View.GONE);
				break;
			}
			if(more_ll.getVisibility()==View.GONE){
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);      
				manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				more_ll.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.chat_send_btn:
			
			String str=InputET.getText().toString();
			// Empty input is refused with a toast. Otherwise a type 1 text message stamped with
			// the local time is built and the field is cleared at once. The message reaches the
			// list only when SENDMagTask finishes.
			if(TextUtils.isEmpty(str)){
				Toast.makeText(getApplicationContext(), "请输入聊天内容.", Toast.LENGTH_SHORT).show();
			}else{
				ChatMsgEntity msg = new ChatMsgEntity();
				msg.setChatcontent(str);
				msg.setFrom(from.getId());
				msg.setTo(to.getId());
				msg.setSendtime(timeFormater.format(new Date()));
				msg.setMsgtype(1);
				InputET.setText("");
				sendChatMsg(msg);
			}
			break;
		case R.id.album:
			Intent AblumIntent = new Intent(Intent.ACTION_PICK);
			AblumIntent.setDataAndType(
                          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(AblumIntent, reqAlbum);
			break;
		case R.id.take_pic:
			Intent TPintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			imageTemp=new File(JKSH2Application.imageCacheFolder,"take_photo_temp.jpg");
			TPintent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(imageTemp));
            startActivityForResult(TPintent, reqTakePhoto);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Starts the system crop screen for a square 512x512 JPEG. The result is written to a new
	 * timestamped cropTemp file rather than returned as data, and a reqCropPhoto result uploads
	 * that file.
	 */
	public void cropPhotoActivity(Uri uri,int reqCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        cropTemp=new File(JKSH2Application.imageCacheFolder,"crop_photo_temp_"+System.currentTimeMillis()+".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(cropTemp));
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, reqCode);
    }
	
	/**
	 * Renders data with two row layouts: left rows for messages whose sender id equals to's id,
	 * right rows for every other message.
	 */
	class ChatAdapt extends BaseAdapter{
		private int IMVT_COM_MSG = 0;
		private int IMVT_TO_MSG = 1;
		Context context;
		
		
		public ChatAdapt(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			ChatMsgEntity entity = data.get(position);
			// messages sent by the other party go on the left
			if(entity.getFrom().equals(to.getId())){
				return IMVT_COM_MSG;
			}
			return IMVT_TO_MSG;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			final ChatMsgEntity msg=data.get(position);
			// Avatars are set only when a row is inflated; recycled rows keep a correct picture
			// because each view type always shows the same person.
			if (convertView == null) {
				if (getItemViewType(position)==IMVT_COM_MSG) {
					convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_msg_left, null);
					CircleImageView iv =(CircleImageView) convertView.findViewById(R.id.msg_user_avatar_iv);
					if(to.getHeadShow()!=null){
						app.IMAGE_LOADER.displayImage(to.getHeadShow(), iv, app.displayImageOptions);
					}
				}else if(getItemViewType(position)==IMVT_TO_MSG){
					convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_msg_right, null);
					CircleImageView iv=(CircleImageView) convertView.findViewById(R.id.msg_user_avatar_iv);
					if(from.getHeadShow()!=null){
						app.IMAGE_LOADER.displayImage(from.getHeadShow(), iv, app.displayImageOptions);
					}
				}
				viewHolder = new ViewHolder();
				viewHolder.msgContentTV = (TextView) convertView
						.findViewById(R.id.chat_msg_content_tv);
				viewHolder.nameTV = (TextView) convertView
						.findViewById(R.id.tv_username);
				viewHolder.timeTV = (TextView) convertView
						.findViewById(R.id.chat_msg_time);
				viewHolder.photo=(ImageView) convertView.findViewById(R.id.chat_msg_content_iv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The first row always shows its time. A later row shows it only when at least 180000
			// ms passed since the previous message: 10:00:00 then 10:02:59 is 179000 ms and hides
			// it, while 10:03:00 shows it. INVISIBLE keeps the label's space.
			if(position>0){
				ChatMsgEntity preMsg=data.get(position-1);
				try {
					Date d1=timeFormater.parse(preMsg.getSendtime());
					Date d2=timeFormater.parse(msg.getSendtime());
					long deltaTime=d2.getTime()-d1.getTime();
					
					// only show the time when at least 3 minutes passed since the previous message
					if(deltaTime>=3*60*1000){
						viewHolder.timeTV.setVisibility(View.VISIBLE);
					}else{
						viewHolder.timeTV.setVisibility(View.INVISIBLE);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					viewHolder.timeTV.setVisibility(View.VISIBLE);
				}
			}else{
				viewHolder.timeTV.setVisibility(View.VISIBLE);
			}
			
			// Type 1 shows the content as text. Type 2 treats the content as an image address and
			// loads a thumbnail from it with "$xxx$" replaced by "$xxx$025_025". A click opens the
			// unchanged address in LargeImageActivity.
			if (getItemViewType(position)==IMVT_COM_MSG) {
				viewHolder.nameTV.setText(to.getNickName());
				viewHolder.timeTV.setText(msg.getSendtime());
				if(msg.getMsgtype()==1){
					viewHolder.msgContentTV.setVisibility(View.VISIBLE);
					viewHolder.photo.setVisibility(View.GONE);
					viewHolder.msgContentTV.setText(msg.getChatcontent());
				}else if(msg.getMsgtype()==2){
					viewHolder.msgContentTV.setVisibility(View.GONE);
					viewHolder.photo.setVisibility(View.VISIBLE);
					viewHolder.photo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(ChatActivity.this,LargeImageActivity.class);
							intent.putExtra("image", msg.getChatcontent());
							startActivity(intent);
							
						}
					});
					app.IMAGE_LOADER.displayImage(
							msg.getChatcontent().replace("$xxx$", "$xxx$025_025"),
							viewHolder.photo, app.displayImageOptions);
				}
			}else if(getItemViewType(position)==IMVT_TO_MSG) {
				// Right rows show from's name instead of a nickname; content handling matches the
				// left rows.
				viewHolder.nameTV.setText(from.getName());
				viewHolder.timeTV.setText(msg.getSendtime());
				if(msg.getMsgtype()==1){
					viewHolder.msgContentTV.setVisibility(View.VISIBLE);
					viewHolder.photo.setVisibility(View.GONE);
					viewHolder.msgContentTV.setText(msg.getChatcontent());
				}else if(msg.getMsgtype()==2){
					viewHolder.msgContentTV.setVisibility(View.GONE);
					viewHolder.photo.setVisibility(View.VISIBLE);
					viewHolder.photo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(ChatActivity.this,LargeImageActivity.class);
							intent.putExtra("image", msg.getChatcontent());
							startActivity(intent);
							
						}
					});
					app.IMAGE_LOADER.displayImage(
							msg.getChatcontent().replace("$xxx$", "$xxx$025_025"),
							viewHolder.photo, app.displayImageOptions);
				}
			}
			return convertView;
		}
		/**
		 * Row views are looked up once per inflation and kept as the row's tag, so recycled rows
		 * skip findViewById.
		 */
		class ViewHolder {
			TextView msgContentTV;
			TextView timeTV;
			TextView nameTV;
			CircleImageView userAvatar;
			ImageView photo;
		}
		
		public void addmsg(ChatMsgEntity msg){
			data.add(msg);
			notifyDataSetChanged();
		}
	}

	/**
	 * A message sent while a previous send is running waits behind it, since AsyncTask runs its
	 * tasks one at a time.
	 */
	private void sendChatMsg(ChatMsgEntity msg){
		sendmagTask=new SENDMagTask(msg);
		sendmagTask.execute(msg);
	}
	/**
	 * Starts a fetch only if none is running, so broadcasts that arrive during a fetch are
	 * dropped, not queued.
	 */
	private void getMsg(){
		if(getMsgTask==null||getMsgTask.getStatus()!=AsyncTask.Status.RUNNING){
			getMsgTask=new GetMsgTask();
			TaskList.add(getMsgTask);
			getMsgTask.execute();
		}
	}
	/**
	 * Same single-run rule: a page request made while another page is loading is ignored.
	 */
	private void getConversation(String divId,String pageSize){
		if(getConversationTask==null||getConversationTask.getStatus()!=AsyncTask.Status.RUNNING){
			getConversationTask=new GetConversationTask();
			TaskList.add(getConversationTask);
			getConversationTask.execute(divId,pageSize);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or capture uploads nothing and goes straight to the base handling.
		if (resultCode == RESULT_OK) {
			String path=null;
			switch (requestCode) {
			case reqTakePhoto:
				// The compressed copy is preferred; a null path means compression failed, and the
				// raw capture is uploaded instead.
				path = BitmapUntil.compessImage(ChatActivity.this,imageTemp.getAbsolutePath());
				if(path!=null){
					upLoadPic(path);
				}else{
					Toast.makeText(getApplicationContext(), "压缩图片失败,上传原图", Toast.LENGTH_SHORT).show();
					upLoadPic(imageTemp.getAbsolutePath());
				}
				break;
			case reqAlbum:
				if (data.getData() != null) {
					path = BitmapUntil.compessImage(ChatActivity.this,data.getData());
					if(path!=null){
						upLoadPic(path);
					}else{
						Toast.makeText(getApplicationContext(), "压缩图片失败,上传原图", Toast.LENGTH_SHORT).show();
						// If compression fails, the picture's file path is looked up through the
						// DATA column. A missing or "null" path shows a toast and uploads
						// nothing.
						String picturePath = null;
						Cursor cursor = getContentResolver().query(data.getData(),
								null, null, null, null);
						if (cursor != null) {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
							picturePath = cursor.getString(columnIndex);
							cursor.close();
							if (picturePath == null || picturePath.equals("null")) {
								Toast toast = Toast.makeText(this, "找不到图片！",
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								return;
							}
							upLoadPic(picturePath);
						}else{
							return;
						}
					}
					
				}
				break;
			case reqCropPhoto:
				// A crop that wrote its file is uploaded; otherwise the same path is still tried
				// when the result carried a data Uri.
				if(cropTemp.exists()){
					upLoadPic(cropTemp.getAbsolutePath());
				}else{
					if (data.getData() != null) {
						upLoadPic(cropTemp.getAbsolutePath());
					}
				}
				break;
			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Only one upload at a time: a request made while one is RUNNING is refused with a toast, not
	 * queued.
	 */
	private void upLoadPic(String PicPath){
		if(uploadPhotoTask!=null&&uploadPhotoTask.getStatus()==AsyncTask.Status.RUNNING){
			Toast.makeText(getApplicationContext(), "本次上传无效，前一张图片正在上传，请稍后...", Toast.LENGTH_SHORT).show();
		}else{
			uploadPhotoTask=new UploadPhotoTask();
			TaskList.add(uploadPhotoTask);
			uploadPhotoTask.execute(PicPath);
		}
	}
	/**
	 * The message is kept from the constructor for the list and also passed to execute for the
	 * network call.
	 */
	class SENDMagTask extends AsyncTask<ChatMsgEntity, Void, Boolean>{
		ChatMsgEntity msg;
		public SENDMagTask(ChatMsgEntity msg) {
			super();
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(ChatMsgEntity... params) {
			// With no partner id, no request is made and the send counts as failed.
			if(to.getId()==null){
				return false;
			}else{
				return NetInterface.SendMsg(getApplicationContext(),conversationId,params[0],from.getId(),to.getId());
				
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The message is appended whether or not the send succeeded, so a failed send still
			// appears in the list.
			if (!isCancelled()) {
				data.add(msg);
				adapter.notifyDataSetChanged();
				if(!result){
					//发送失败
					
				}
				super.onPostExecute(result);
			}
		}
		
	}
	
	class GetMsgTask extends AsyncTask<String, Void, ArrayList<ChatMsgEntity>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<ChatMsgEntity> doInBackground(String... params) {
			// Fetches messages for conversationId using the current user's id and session id.
			return NetInterface.getMsg(ChatActivity.this,app.user.getId(),conversationId,app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(ArrayList<ChatMsgEntity> result) {
			if (!isCancelled()) {
				// A null result leaves the list and scroll position unchanged; an empty one still
				// scrolls to the bottom.
				if(result!=null){
					if(result.size()>0){
						data.addAll(result);
					}
					adapter.notifyDataSetChanged();
					chatLV.setSelection(chatLV.getCount()-1);
				}
				super.onPostExecute(result);
			}
		}
		
	}

	class GetConversationTask extends AsyncTask<String, Void, Conversation>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Conversation doInBackground(String... params) {
			return NetInterface.getConversation(ChatActivity.this,params[0],params[1],app.user.getId(),conversationId,app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Conversation result) {
			if (!isCancelled()) {
				if(result!=null){
					// The server's conversation user replaces the partner passed in the intent,
					// and its nickname becomes the title.
					to=result.getCs_user();
					title.setText(to.getNickName());
					// The page is reversed in place, then inserted at index 0, ahead of everything
					// already loaded.
					Collections.reverse(result.getChatMsgs());
					data.addAll(0,result.getChatMsgs());
					adapter.notifyDataSetChanged();
					// The first load jumps to the newest message. A refresh selects the index just
					// past the new page, which is the message that was on top before: 15 messages
					// prepended to 20 select index 15.
					if(!isReflash){
						chatLV.setSelection(chatLV.getCount()-1);
					}else{
						chatLV.setSelection(result.getChatMsgs().size());
					}
					
				}
				// Ends the pull-to-refresh state even when the load returned null.
				chatcontent.refreshFinish();
				super.onPostExecute(result);
			}
		}
		
	}
	/**
	 * Uploads one picture file behind a progress dialog. A non-null result is the stored address
	 * and is sent on as a type 2 message; null shows a failure toast.
	 */
	class UploadPhotoTask extends AsyncTask<String, Void, String>{
		String filePath;
		@Override
		protected void onPreExecute() {
			showProcessDialog("上传中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			return NetInterface.upLoadPic(ChatActivity.this,params[0]);
			
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				dismissProcessDialog();
				if(result!=null){
					ChatMsgEntity msg = new ChatMsgEntity();
					msg.setChatcontent(result);
					msg.setFrom(from.getId());
					msg.setTo(to.getId());
					msg.setSendtime(timeFormater.format(new Date()));
					msg.setMsgtype(2);
					sendChatMsg(msg);
					
					Toast.makeText(getApplicationContext(), "成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
		
	}
	
	/**
	 * Closes the conversation on the server. On success the close button is hidden and the screen
	 * finishes; on failure it stays open with a toast.
	 */
	class CloseConversationTask extends AsyncTask<String, Void, Boolean>{
		
		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return NetInterface.closeConversation(ChatActivity.this, conversationId,app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				dismissProcessDialog();
				if(result){
					titleBar.getRightView().setVisibility(View.GONE);
					finish();
					Toast.makeText(getApplicationContext(), "关闭会话成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "关闭会话失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
		
	}
	/**
	 * Single-run rule: repeated taps on the close button while a request is RUNNING start nothing
	 * new.
	 */
	private void closeConversation(){
		if(closeConversationTask==null||closeConversationTask.getStatus()!=AsyncTask.Status.RUNNING){
			closeConversationTask=new CloseConversationTask();
			TaskList.add(closeConversationTask);
			closeConversationTask.execute();
		}
	}

	@Override
	public void onRefresh() {
		isReflash=true;
		// Uses the id of the oldest loaded message as the anchor for the next older page; with
		// none loaded it asks for the first page again.
		getConversation(data.isEmpty() ? "0" : data.get(0).getId(), pageSize);
	}

	/**
	 * Any MSG_CHAT_MSG broadcast, whatever its extras, just calls getMsg; the receiver is
	 * registered only between onResume and onPause.
	 */
	BroadcastReceiver receiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			getMsg();
		}
	};
}
