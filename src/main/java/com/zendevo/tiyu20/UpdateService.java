/*
 * Checks a server for a newer bundle of the app's web pages and installs it in a www_<codeVer>
 * folder on external storage. checkVersion leads to downLoadUpdateInfo, which fills the shared
 * _updateInfo. checkUpdate compares that record with the version kept in version.xml, and
 * buildWWWFolder copies the bundled www assets. Callbacks then run the css download, the big.js
 * download and replacePage in turn, and only that last step records the new version.
 * updatedSuccess and getCurrentStartPagePath read the recorded version to find the installed start
 * page.
 */
package com.zendevo.tiyu20;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendevo.tiyu20.rlog.AppLog;
import com.zendevo.tiyu20.util.DeviceInfo;
import com.zendevo.tiyu20.util.ReadVersionXML;
import com.zendevo.tiyu20.util.UpdateVer;
import com.zendevo.tiyu20.util.Version;
import com.zendevo.tiyu20.util.WriteVersionXML;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序开始连网检查是否有新版本，如果有，将更新信息存入本地
 */

public class UpdateService {
	private static final String TAG = "update";

	/**
	 * 更新目标文件夹：
	 */
	String _targetFolderPath = Environment.getExternalStorageDirectory() + Constants.Ticai.PATH;

	/**
	 * 更新信息文件
	 */
	String _updateInfoPath = _targetFolderPath + "/updateinfo";

	/**
	 * 是否可以更新
	 */
	boolean _canUpdate;

	/**
	 * json对象
	 */
	UpdateInfo _updateInfo = new UpdateInfo();
	
	/**
	 * 起始页版本号
	 */
	private Version version;
	/**
	 * Empty unless storage was mounted at construction; replacePage writes here, and it is
	 * reachable only when _canUpdate was set in that same case.
	 */
	private String versionPath = "";

	String _oldCodeVersion;

	/**
	 * asset文件夹操作
	 */
	AssetManager _assetManager;

	/**
	 * _canUpdate becomes true only if storage is mounted and the target folder exists or could be
	 * created. When no version record could be read, a Version with empty strings is used, so
	 * later comparisons never see null.
	 */
	UpdateService(Context context) {
		_assetManager = context.getAssets();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			_canUpdate = true;
			File f = new File(_targetFolderPath);
			if (!f.exists()) {
				_canUpdate = f.mkdirs();
			}
			versionPath = Environment.getExternalStorageDirectory()  + Constants.Ticai.PATH + "version.xml";
			version = readXML(versionPath);
		}
		if(version==null) {
			version = new Version();
			version.setCodeVer("");
			version.setVersionNum("");
			version.setOldcodeVer("");
		} else {
			version = readXML(versionPath);
		}
	}
	
	/**
	 * Returns true only if the recorded code version's folder holds the index page, the css file
	 * and package/big.js, and the first UpdateVer entry naming that version is flagged updated. A
	 * missing file, a null list or no match gives false.
	 */
	public Boolean updatedSuccess() {
		boolean updated = false;
		String codePath = _targetFolderPath + "/" + "www_" + version.getCodeVer();
		String cssPath = codePath + "/resources/css/" + Constants.Ticai.CSS;
		String jsPath = codePath +"/package/big.js";
		String indexPath = codePath + "/" + Constants.Ticai.INDEX;
		File f = new File(codePath);
		if(f.exists()) {
			File fu = new File(indexPath);
			File fc = new File(cssPath);
			File fj = new File(jsPath);			
			if(fu.exists() && fc.exists() && fj.exists()) {
				List<UpdateVer> updatVerList = version.getUpdateVerList();
				if(updatVerList != null) {
					for (int i = 0; i < updatVerList.size(); i++) {
						if(updatVerList.get(i).getUpdateVerStr().equals(version.getCodeVer())) {
							updated = updatVerList.get(i).isUpdate();
							break;
						}
					}					
				}
			}
		}
		return updated;
	}
	
	/**
	 * With the empty default version, this points into a folder named just www_.
	 */
	public String getCurrentStartPagePath() {
		return "file://" + _targetFolderPath + "www_" + version.getCodeVer() + "/" + Constants.Ticai.INDEX;
	}

	/**
	 * 在更新前删除老版本资源，重新生成
	 * @return 版本未变、直接检查更新时返回true
	 */
	
	public boolean isDeleteOldPath(final Context context) {
		// If the stored app version differs from the running one, the whole update folder is
		// deleted before checking and false is returned. If the versions match, checkVersion runs
		// at once and true is returned. Without an SD card nothing runs and false is returned.
		boolean updateStart = false;
		if(FileUtils.existSDCard()) {
			AppLog.d(TAG,"delete test");
			if(!version.getVersionNum().equals(DeviceInfo.getAppVersion(context))) {
				AppLog.d(TAG,"delete start");
				final String path = Environment.getExternalStorageDirectory() + Constants.Ticai.PATH;
				AppLog.d(TAG,path);
				if(FileUtils.fileIsExists(path)) {
					// Deletion and checkVersion share one thread, so the check never starts before
					// the old folder is gone.
					new Thread(new Runnable() {
						@Override
						public void run() {
							FileUtils.deleteDir(new File(path));
							AppLog.d(TAG,"delete old cache");
							checkVersion(context);
						}
					}).start();
				} else {
					checkVersion(context);
				}
				
				// Removed on the calling thread, possibly while the background deletion is still
				// running.
				final String backupPath  = Environment.getExternalStorageDirectory()+"/data/data/com.zendevo.l/";
				if(FileUtils.fileIsExists(backupPath)) {
					FileUtils.deleteDir(new File(backupPath));
				}
				AppLog.d(TAG,"delete end");
			}else{
				checkVersion(context);
				updateStart = true;
			}
		}
		return	updateStart;
	}
	/**
	 * 检查更新：如果有新版本，把更新信息存入本地
	 */
	public void checkVersion(Context context) {
		AppLog.d(TAG,"_canUpdate" + _canUpdate);
		if (_canUpdate) {
			AppLog.d(TAG,"下载updateInfoFile");
			downLoadUpdateInfo(context);
		}
	}

	/**
	 * 检查是否需要更新
	 */
	private boolean checkUpdate() {
		AppLog.d(TAG, version.getCodeVer()+_updateInfo.getCodeVer()+""+
				(version.getCodeVer().compareTo(_updateInfo.getCodeVer()) < 0));
		// Plain String.compareTo orders versions character by character. For example, local "1.2"
		// against remote "1.3" is negative, so an update follows. The empty default version is
		// below any non-empty remote one.
		return version.getCodeVer().compareTo(_updateInfo.getCodeVer()) < 0;
	}

	/**
	 * A new thread keeps the asset copy and the chained downloads off the caller; the paths come
	 * from the _updateInfo filled by the network callback.
	 */
	private void buildWWWFolder() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				String codePath = _targetFolderPath + "/" + "www_" + _updateInfo.getCodeVer();
				String cssPath = codePath + "/resources/css/" + Constants.Ticai.CSS;
				String jsPath = codePath +"/package/big.js";
				String indexPath = codePath + "/" + Constants.Ticai.INDEX;
				// 复制资源
				AppLog.d(TAG,"copy start...");
				copyFolder("www", codePath, _assetManager);
				AppLog.d(TAG,"copy end...");
				// Starts the chain css, then big.js, then replacePage; a failed download only
				// logs, so version.xml keeps the old code version.
				downLoadMyCss(cssPath, jsPath,indexPath);
			}

		}).start();
	}

	private void replacePage(final String path) {
		boolean result = false;

		// 替换目标文件
		try (InputStream is = new FileInputStream(path)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					StandardCharsets.UTF_8));
			String line = null;
			StringBuffer strBuf = new StringBuffer();
			while ((line = br.readLine()) != null) {
				strBuf.append(line);
				strBuf.append("\n");
			}

			String content = strBuf.toString();
			is.close();

			// Non-greedy match of the first CodeVer entry. For example, "CodeVer: '12'," becomes
			// "CodeVer:'13', //updated" plus a newline when the new version is 13. If no entry is
			// found, the text is kept and the rewrite still counts as success.
			Pattern pattern = Pattern.compile("CodeVer:\\s*'(.+?)'\\s*,");
			Matcher matcher = pattern.matcher(content);
			if (matcher.find()) {
				content = matcher.replaceFirst("CodeVer:'" + _updateInfo.getCodeVer()
						+ "', //updated \n");
			}

			Pattern patternVer = Pattern
					.compile("VersionNum:\\s*'(.+?)'\\s*,");
			Matcher matcherVer = patternVer.matcher(content);
			if (matcherVer.find()) {
				content = matcherVer.replaceFirst("VersionNum:'"
						+ _updateInfo.getVer() + "', //updated \n");
			}

			// 删除目标文件
			File f = new File(path);
			// An IOException from here on leaves result false and the version record untouched.
			f.delete();

			// 写入目标文件
			try (OutputStream os = new FileOutputStream(path)) {
				os.write(content.getBytes(StandardCharsets.UTF_8));
				os.flush();
			}
			result = true;

		} catch (IOException e) {
			Log.d(TAG, "write startpage ver & codeVer error.");
		}

		// 成功后，写入版本信息文件

		if (result) {
			// From here the in-memory version points at the new folder for updatedSuccess and
			// getCurrentStartPagePath; writeXML persists it.
			version.setCodeVer(_updateInfo.getCodeVer());
			version.setVersionNum(_updateInfo.getVer());
			List<UpdateVer> updatVerList = version.getUpdateVerList();
			if(updatVerList == null) {
				updatVerList = new ArrayList<UpdateVer>();
			} 
			UpdateVer updateVer = new UpdateVer();
			updateVer.setUpdate(true);;
			updateVer.setUpdateVerStr(_updateInfo.getCodeVer());
			// Entries are only appended, so one code version can appear more than once;
			// updatedSuccess takes the first match.
			updatVerList.add(updateVer);
			version.setUpdateVerList(updatVerList);
			writeXML(versionPath, version);
			AppLog.d(TAG,"update success");
		}
	}

	/**
	 * 下载更新信息
	 */
	private void downLoadUpdateInfo(final Context context) {
		AppLog.d(TAG,"下载downLoadUpdateInfo");
		// The previous saved reply is dropped first, so a failed request or bad JSON leaves no
		// updateinfo file.
		new File(_updateInfoPath).delete();

		// App version and device id each go twice, as ver/VersionNum and uuid/udid.
		StringBuffer sb= new StringBuffer();
		sb.append("https://as.updates.example/release/getver.php?");
		sb.append(Constants.Ticai.UPDATE);
		sb.append("&ver=" + DeviceInfo.getAppVersion(context));
		sb.append("&uuid=" + DeviceInfo.getUUID(context));
		sb.append("&channelid=" + Constants.Ticai.CHANNEL_ID);
		sb.append("&app_id=" + Constants.Ticai.WPAPP_ID);
		sb.append("&VersionNum=" + DeviceInfo.getAppVersion(context));
		sb.append("&udid=" + DeviceInfo.getUUID(context));
		sb.append("&imsi=" + DeviceInfo.getIMSI(context));
		sb.append("&firstsource=" + DeviceInfo.getFirstSource(context));
		AppLog.d(TAG, sb.toString());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, sb.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject jsonObject;
						String updateSet = "";
						try {
							// A missing key among the six makes getString or getLong throw, which
							// skips saving and updating. updateSet is optional, and only the exact
							// value close stops the update.
							jsonObject = new JSONObject(responseInfo.result);
							_updateInfo.setCodeVer(jsonObject.getString("CodeVer"));
							_updateInfo.setDownloadUrl(jsonObject.getString("downloadUrl"));
							_updateInfo.setUpdateDescription(jsonObject.getString("updateDescription"));
							_updateInfo.setVer(jsonObject.getString("ver"));
							_updateInfo.setBigjsSize(jsonObject.getLong("bigjsSize"));
							_updateInfo.setMycssSize(jsonObject.getLong("mycssSize"));
							if(jsonObject.has("updateSet")) {
								updateSet = jsonObject.getString("updateSet");
							}
							if(!"close".equals(updateSet)) {
								AppLog.d(TAG,"可以更新");
								DeviceInfo.WriteUpdateInfo(_updateInfo);

								File saveFile = new File(_updateInfoPath);
								// A failure while serializing is only printed; the version check
								// below still runs.
								try (FileOutputStream out = new FileOutputStream(saveFile);
										ObjectOutputStream objOut = new ObjectOutputStream(out)) {
									objOut.writeObject(_updateInfo);
									objOut.flush();
								} catch (Exception e) {
									e.printStackTrace();
								}
								//检查版本
								if(checkUpdate()) {
									/**
									 * 开始更新
									 */
									AppLog.d(TAG,"downLoadMyCss开始");
									// Reached only when the remote code version sorts after the
									// local one.
									buildWWWFolder();
								}
							}
						} catch (JSONException e) {
							AppLog.d(TAG, "json param error.");
						}
					}

					// Ignored: no retry, and the local version stays as it was.
					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}
				});
	}

	/**
	 * 下载mycss
	 */
	private void downLoadMyCss(String targetCssFolder, final String targetJsFolder, final String indexPath) {
		// targetCssFolder is the full css file path; only a successful download moves the chain on
		// to big.js.
		final String downloadMyCssUrl = "https://as.updates.example/getgfile.php?"+Constants.Ticai.UPDATE+"&css=1&CodeVer="+_updateInfo.getCodeVer() + "&ver=" + _updateInfo.getVer();
		AppLog.d(TAG, downloadMyCssUrl);

		HttpUtils http = new HttpUtils();
		http.download(downloadMyCssUrl, targetCssFolder, false, true,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
						AppLog.d(TAG, "downloading css...");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						AppLog.d(TAG,current + "/" + total);
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {

						AppLog.d(TAG,"download css success！"
								+ responseInfo.result.getPath());
						// 下载bigjs
						downLoadBigJS(targetJsFolder,indexPath);

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						AppLog.d(TAG,"download css failed" + msg);
					}
				});

	}

	/**
	 * 下载big.js
	 */
	private void downLoadBigJS(String targetJsFolder, final String indexPath) {
		// Same request with js=1 in place of css=1; success rewrites the index page, and failure
		// ends the update with a log line.
		final String downloadBigJsUrl = "https://as.updates.example/getgfile.php?"+Constants.Ticai.UPDATE+"&js=1&CodeVer="+_updateInfo.getCodeVer() + "&ver=" + _updateInfo.getVer();

		HttpUtils http = new HttpUtils();
		http.download(downloadBigJsUrl, targetJsFolder, false, true,
				new RequestCallBack<File>() {
					@Override
					public void onStart() {
						AppLog.d(TAG, "downloading js");

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

						AppLog.d(TAG, current + "/" + total);
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {

						AppLog.d(TAG,"downlaod js success! "
								+ responseInfo.result.getPath());
						// 更新引用文件版本号
						replacePage(indexPath);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						AppLog.d(TAG,"download js failed!" + msg);
					}
				});

	}

	/**
	 * An entry whose own list is null or empty is copied as a file; any other entry is descended
	 * into as a folder. If the destination cannot be created, nothing below it is copied.
	 */
	private void copyFolder(String sourceFolderPath, String destFloderPath,
			AssetManager am) {
		String[] fileArray = null;
		try {
			fileArray = am.list(sourceFolderPath);
		} catch (IOException e) {
			Log.e("ERROR", "Failed to get asset file list.", e);
		}

		boolean pathExists = true;
		File f = new File(destFloderPath);
		if (!f.exists()) {
			pathExists = f.mkdirs();
		}

		if (pathExists) {
			for (String fileName : fileArray) {
				String sourceName = sourceFolderPath + "/" + fileName;
				String[] subFileArray = null;
				try {
					subFileArray = am.list(sourceName);
				} catch (IOException e) {
					Log.e("ERROR", "Failed to get asset file list.", e);
				}

				if (subFileArray == null || subFileArray.length <= 0) {
					try (InputStream is = am.open(sourceName);
							OutputStream os = new FileOutputStream(destFloderPath
									+ "/" + fileName)) {
						copyFile(is, os);
						os.flush();
					} catch (IOException e) {
						Log.e("ERROR", "Failed to copy asset file: " + fileName,
								e);
					}
				} else {
					copyFolder(sourceName, destFloderPath + "/" + fileName, am);
				}
			}
		}

	}

	/**
	 * Copies in 1 KB chunks until read returns -1; the caller's try-with-resources closes both
	 * streams.
	 */
	private void copyFile(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}

	/**
	 * Empties _targetFolderPath but keeps the folder itself, stopping at the first failure. It
	 * returns false for a missing path, a non-directory or an empty folder, since flag starts
	 * false.
	 */
	public boolean DeleteAllFolder() {
		boolean flag = false;

		String dir = _targetFolderPath;
		if (!dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}
		File dirFile = new File(dir);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}

		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}

		return flag;
	}

	/**
	 * 删除单个文件
	 * 
	 * @param sPath
	 *            要删除的文件
	 * @return 删除成功返回 true，否则返回 false。
	 */
	public boolean deleteFile(String sPath) {
		// Only an existing regular file is deleted; a directory or a missing path gives false.
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
			flag = file.delete();
		}
		return flag;
	}

	/**
	 * 删除目录（文件夹）以及目录下的文件
	 * 
	 * @param sPath
	 *            被删除目录的文件路径
	 * @return 目录删除成功返回true，否则返回false
	 */
	public boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Contents go before the folder itself, since File.delete cannot remove a non-empty
		// directory; the first failure aborts and leaves earlier deletions in place.
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} else {
				// 删除子目录
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * 从xml文件中读取数据
	 * 
	 * @param path
	 */
	private static Version readXML(String path) {
		ReadVersionXML rv = new ReadVersionXML();
		return rv.ReadXML(path);
	}

	/**
	 * 写入到xml文件中
	 * 
	 * @param filename
	 * @param v
	 */
	private static void writeXML(String filename, Version v) {
		WriteVersionXML.WriterXML(filename, v); // 写入
	}


}
