/*
 * Sets up process-wide state before any activity or service runs: the two preference files, the
 * image cache folder, a configured global ImageLoader, and JPush with a custom notification
 * layout. Its public fields are shared state that CoreService and the screens read and write
 * directly, such as the live activity list, the haveNewMessage flag and the service reference.
 */
package com.briveto.jiankang2;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.briveto.jiankang.entity.Doctor;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.testin.agent.TestinAgent;

import java.io.File;
import java.util.ArrayList;

public class JKSH2Application extends Application {
	public SharedPreferences Config,PersonalInfo;
	/**
	 * Resolved once under the external storage root when the class loads; onCreate creates it if
	 * it is missing and uses it as the unlimited disk cache.
	 */
	public static final String imageCacheFolder = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "jinakangshouhu2" 
			+ File.separator + "imageCache";
	public DisplayImageOptions displayImageOptions;
	public CoreService coreService;
	public String mainPhoneNo = null;
	public Doctor user=new Doctor();
	/**
	 * CoreService scans this list to decide whether a chat or message screen is open, so the check
	 * is only accurate if screens add and remove themselves.
	 */
	public ArrayList<Activity> actList=new ArrayList<Activity>();
	public ImageLoader IMAGE_LOADER=ImageLoader.getInstance();
	public boolean haveNewMessage=false;

	
	@Override
	public void onCreate() {
		super.onCreate();
		PersonalInfo=getSharedPreferences("personal_info", MODE_PRIVATE);
		Config=getSharedPreferences("config", MODE_PRIVATE);
		// 创建图片缓存文件夹
		File fo = new File(JKSH2Application.imageCacheFolder);
		if (!fo.exists()) {
			fo.mkdirs();
		}
		// 配置ImageLoader
		ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSize(10 * 1024 * 1024)
				.diskCache(new UnlimitedDiscCache(new File(imageCacheFolder)))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(
						new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
				.build();
		// Must run before any screen displays images. Memory decoding is capped at 480x800, three
		// threads load the newest requests first (LIFO), with 5 s connect and 30 s read timeouts.
		IMAGE_LOADER.init(imageLoaderConfiguration);

		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.before_load_image)
				.showImageForEmptyUri(R.drawable.before_load_image)
				.showImageOnFail(R.drawable.before_load_image)
				.cacheInMemory(true).resetViewBeforeLoading(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		JPushInterface.setDebugMode(false); 	// 关闭日志
		JPushInterface.init(this);     		// 初始化 JPush
		CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(
				this, R.layout.customer_notitfication_layout,
				R.id.icon, R.id.title, R.id.text);
		//指定定制的 Notification Layout
		builder.statusBarDrawable = R.drawable.ic_launcher;	// 指定最顶层状态栏小图标
		builder.layoutIconDrawable = R.drawable.ic_launcher;	// 指定下拉状态栏时显示的通知图标
		// Registered under builder id 2, so only pushes that request builder 2 use this layout.
		JPushInterface.setPushNotificationBuilder(2, builder);
		//Testin 检测
		TestinAgent.init(this);
		TestinAgent.setLocalDebug(true);
	}
}
