/*
 * Splash screen that loads saved settings and credentials, starts and binds the core service, and
 * then decides where the app goes. Once the service connects, its instance is stored on the
 * application object and GoInto runs 300 ms later on the UI thread. If the first-launch flag is
 * set, a three-page welcome pager is shown, and tapping its last page clears the flag and routes
 * again. Otherwise, saved credentials start a background login that opens MainActivity; with no
 * credentials, or if the login fails, LoginActivity opens. Decoded page bitmaps are tracked so
 * onDestroy can free them, along with the timer and the service binding.
 */
package com.briveto.jiankang2.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.briveto.jiankang.constant.MyValue;
import com.briveto.jiankang.entity.MyConfig;
import com.briveto.jiankang.entity.Sections;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang2.CoreService;
import com.briveto.jiankang2.JKSH2Application;
import com.briveto.jiankang2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BeginActivity extends Activity {

	
	/**
	 * Application object holding the Config and PersonalInfo preferences, the shared user and the
	 * bound coreService.
	 */
	JKSH2Application app;
	
	/**
	 * Runs only the single delayed routing task scheduled when the service connects.
	 */
	Timer timer;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_begin);
		
		app=(JKSH2Application)getApplication();
		
		viewIds=new ArrayList<Integer>();
		viewIds.add(R.drawable.welcome_01);
		viewIds.add(R.drawable.welcome_02);
		viewIds.add(R.drawable.welcome_03);
		
		// Must run before GoInto, which reads MyConfig.isFirst and the user's saved name and
		// password.
		Check();
		

		// Created before bindService, so it exists by the time onServiceConnected schedules on it.
		timer=new Timer();
		
		Intent serviceIntent=new Intent(this, CoreService.class);
		// Starting the service as well as binding it keeps it running after onDestroy unbinds.
		startService(serviceIntent);
		this.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		
	}
	
	

	private void Check()
	{

		// With no stored value isFirst defaults to false, so the welcome pages appear only when
		// true has been saved.
		MyConfig.isFirst=app.Config.getBoolean(MyValue.is_first, false);
		MyConfig.isRegVisitorJpush=app.Config.getBoolean("is_reg_visitor_jpush", false);
		MyConfig.isAllowSysPush=app.Config.getBoolean("allow_Sys_Push", true);
		
		MyConfig.RemeberMe=app.Config.getBoolean("remember_me", true);
		MyConfig.AutoLogin=app.Config.getBoolean(MyValue.auto_login, true);
		
		
		// Each value stays null when nothing is stored, and GoInto auto-logs in only if both name
		// and password are non-null.
		app.user.setLogin_name(app.PersonalInfo.getString("user_login_name", null));
		app.user.setPwd(app.PersonalInfo.getString("pwd", null));
		app.user.setSessionId(app.PersonalInfo.getString("session", null));
		
		
	}
	
	
	private void GoInto()
	{
	
		if(MyConfig.isFirst)
		{
	
			
	
			
			ViewPager welcome_pager=(ViewPager)findViewById(R.id.welcome_pager);
			welcome_pager.setVisibility(View.VISIBLE);
		
			welcome_pager.setAdapter(new PagerAdapter() {
			
				/**
				 * 确定视图对象是否与特定键关联
				 */
				@Override
				public boolean isViewFromObject(View view, Object object) {
				
					return view==object;
				}
			
				@Override
				public int getCount() {
				
					return viewIds.size();
				}
			
				/**
				 * 创建视图对象
				 */
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					View v=LayoutInflater.from(getApplicationContext()).inflate(R.layout.welcome_page, null);
					ImageView iv=(ImageView)v.findViewById(R.id.welcome_pager_iv);
					InputStream is = getResources().openRawResource(viewIds.get(position)); 
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 2 halves each side and RGB_565 uses 2 bytes per pixel, so a
					// 720x1280 image decodes to 360x640, which is 460,800 bytes.
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable=true;
					options.inInputShareable=true;
					options.inSampleSize = 2;
					Bitmap btp=BitmapFactory.decodeStream(is,null,options);
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					iv.setImageBitmap(btp);
					// Kept so onDestroy can recycle the bitmaps.
					btpList.add(btp);
					// Only the last page gets a click listener, so earlier pages can only be
					// swiped.
					if(position==viewIds.size()-1)
					{
						iv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Cleared in memory and saved synchronously with commit, so the
								// GoInto call below takes the login branch.
								MyConfig.isFirst=false;
								SharedPreferences.Editor e=app.Config.edit();
								e.putBoolean(MyValue.is_first, false);
								e.commit();
								GoInto();
								
							}
						});
					}
					container.addView(v);
					return v;
				}
				
				/**
				 * 销毁视图对象
				 */
				@Override
				public void destroyItem(ViewGroup container, int position,
						Object object) {
					// The page's own bitmap: btpList is in creation order, not page order.
					Bitmap btp=((BitmapDrawable)((ImageView)((View)object).findViewById(R.id.welcome_pager_iv)).getDrawable()).getBitmap();
					// Pages re-created after this decode a new bitmap and append it again, so
					// btpList can hold more than three entries, some already recycled.
					if(!btp.isRecycled())
					{
						btp.recycle();
					}
					
					container.removeView((View) object);
					
					
				}
			});
		}
		else {
			
			if(app.user.getLogin_name()!=null&&app.user.getPwd()!=null)
			{
				
				login(app.user.getLogin_name(), app.user.getPwd());
				
			}
			else {
			
					Intent intent=new Intent(BeginActivity.this, LoginActivity.class);
					startActivity(intent);
					
					// Finishing removes the splash from the back stack, so Back cannot return to
					// it.
					finish();
				
			}
			
		}
	}
	

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}
	
	  

	@Override
	protected void onDestroy() {

		// Cancelling drops a routing task that is still pending, so GoInto cannot run after the
		// activity is gone.
		timer.cancel();
		timer.purge();
		timer=null;
		
		for(int i=0;i<btpList.size();i++)
		{
			if(!btpList.get(i).isRecycled())
			{
	
				btpList.get(i).recycle();
				
			}
			
		}
		
		// Unbinding leaves the started service running.
		this.unbindService(conn);
		super.onDestroy();
	}



	 LoginTask loginTask;
	 private void login(String login_name,String pwd)
	 {
			// A new task is made unless one is running, because an AsyncTask instance can execute
			// only once.
			if(loginTask==null||loginTask.getStatus()!=AsyncTask.Status.RUNNING)
			{
				loginTask=new LoginTask();
				loginTask.execute(login_name,pwd);
			}
			
	 }
	 
	 class LoginTask extends AsyncTask<String,Void,JSONObject>
		{
			@Override
			protected void onPreExecute() {

				super.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(String... params) {

				return NetInterface.login(BeginActivity.this, params[0], params[1]);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
		
				// A missing or mistyped field in the server reply is handled by the catch below.
				if(!isCancelled())
				{
					if(result!=null)
					{
						try {
							app.user.setId(result.getString("user_id"));
							app.user.setName(result.getString("user_name"));
							app.user.setPhone(result.getString("user_phone"));
							app.user.setSex(result.getInt("sex"));
							app.user.setAge(result.getInt("age"));
							app.user.setSessionId(result.getString("sessionid"));
							
							// An empty photo string is stored as null.
							app.user.setHeadShow(result.getString("photo").length()==0?null:result.getString("photo"));
							app.user.setMsgCost(result.getString("comment_fee"));
							app.user.setUserCode(result.getString("user_code"));

							Sections s=new Sections();
							s.setId(result.getString("hospital_depart_id"));
							s.setName(result.getString("depart_name"));
							app.user.setSection(s);
							app.user.setSpecialty(result.getString("doctor_subject"));
							app.user.setStatus(result.getInt("work_status"));
							app.user.setPhone_staus(result.getInt("phone_line"));
							app.user.setIsJionOneYuan(result.getInt("join_one_coin"));
							app.user.setDoctorType(result.getInt("doctor_type"));
							
							if(!MyConfig.isRegUserJpush)
							{
								// Safe to reach coreService here, because GoInto, and so the
								// login, runs only after onServiceConnected has set it.
								app.coreService.registUserJpush(app.user.getUserCode());
							}
					
						} catch (JSONException e) {
							// A missing or mistyped field is a failed login: LoginActivity opens.
							e.printStackTrace();
							startActivity(new Intent(BeginActivity.this, LoginActivity.class));
							finish();
							Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Reached only when every field above parsed without error.
						Intent intent=new Intent(BeginActivity.this, MainActivity.class);
						startActivity(intent);
						
						finish();
					}
					else {
				
							Intent intent=new Intent(BeginActivity.this, LoginActivity.class);
							startActivity(intent);
							
							finish();
							Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
				
					}
					super.onPostExecute(result);
				}

			} 
		} 
	
	
	
	
	
	private ServiceConnection conn=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			
			// Stored on the application object so other code, such as LoginTask, can reach the
			// service.
			app.coreService=((CoreService.CSBinder)service).GetService();
			
			
			 // TimerTask runs on the timer's thread, so GoInto, which touches views and starts
			 // activities, is posted back to the UI thread.
			 TimerTask task=new TimerTask() {
				
				@Override
				public void run() {
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							GoInto();	
						}
					});
					
				}
				
			};
			
            timer.schedule(task, 300);
			
		}
	};
	
	
	
	ArrayList<Integer> viewIds;
	
	ArrayList<Bitmap> btpList=new ArrayList<Bitmap>();
	
}
