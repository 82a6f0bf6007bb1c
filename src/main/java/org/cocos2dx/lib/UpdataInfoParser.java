/*
 * Supports an app update flow: it parses an XML version descriptor into an UpdataInfo, reads the
 * installed version name, and downloads an update file while driving a ProgressDialog.
 * isNeedUpdate returns false in every case. The download returns null without touching the network
 * unless external storage reports as mounted.
 */
package org.cocos2dx.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class UpdataInfoParser {

	/**
	 * 用pull解析器解析服务器返回的xml文件 (xml封装了版本号)
	 */
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");// 设置解析的数据源
		int type = parser.getEventType();
		UpdataInfo info = new UpdataInfo();
		// Only START_TAG events matter; unknown tags are ignored, and a repeated tag overwrites
		// the earlier value. nextText leaves the parser on the end tag, so next() continues from
		// there.
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("version".equals(parser.getName())) {
					info.setVersion(parser.nextText()); // 获取版本号
				} else if ("url".equals(parser.getName())) {
					info.setUrl(parser.nextText()); // 获取要升级的APK文件
				} else if ("description".equals(parser.getName())) {
					info.setDescription(parser.nextText()); // 获取该文件的信息
				}else if ("minVersion".equals(parser.getName())) {
					info.setminVersion(parser.nextText()); // 获取最低版本号
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	/**
	 * 获取当前程序版本名称
	 */
	public static String getVersionName(Context context) throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(
				context.getPackageName(), 0);
		String version = packInfo.versionName;
		return version;
	}
	/**
	 * 是否需要升级
	 */
	public static boolean isNeedUpdate(){
		// Fixed result; there is no comparison against UpdataInfo.
		return false;
	}
	/**
	 * 从服务器下载升级文件，并通过进度对话框显示下载进度
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited, to 5 seconds; getContentLength gives -1 when the
			// server sends no length.
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// Writes to the app's internal files directory and replaces any earlier updata.apk.
			File file = new File(pd.getContext().getFilesDir(),
					"updata.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				// Progress is the running byte total; for example, reads of 1024, 1024 and 500
				// bytes report 2548.
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
			} finally {
				// The finally block closes the streams and the connection even when a read or
				// write fails; the exception still reaches the caller.
				fos.close();
				bis.close();
				is.close();
				conn.disconnect();
			}
			return file;
		} else {
			return null;
		}
	}
}
