/*
 * Checks a remote server for newer versions of the app or of a CPU-specific decoder package, asks
 * the user, downloads the APK on a background thread and launches the system installer.
 * checkUpdateInfo and checkLibffmpegVersion fetch a version XML, parse it into latest_version and
 * download_url, and compare it with an installed version; checkCPUInfo fetches a per-CPU URL and
 * downloads at once. The download thread runs mdownApkRunnable, which posts a result code to
 * mHandler, and mHandler calls installApk. mContext, downloadType and fileUtils are static, so the
 * last constructed instance's context and the last chosen download type govern install and delete
 * for every caller.
 */
package com.youku.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.youku.config.Config;
import com.youku.ui.R;
import com.youku.ui.WelcomeActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UpdateManager {
	
	/**
	 * Message codes from the download thread to mHandler; DOWN_SUCCEED leads to installation and
	 * the others show a toast.
	 */
	private static final int DOWN_SUCCEED = 0;
	private static final int DOWN_FAILED = 1;
	private static final int SD_FULL = 2;

	/** Resolves every external entity to empty content */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			// An empty reader makes each referenced entity expand to nothing, so parsing never
			// reads content from another source.
			return new InputSource(new StringReader(""));
		}
	};

	/** The context */
	private static Context mContext;
	
	/**
	 * Static, so the type chosen when a download starts also decides what installApk and deleteApk
	 * act on, for any instance.
	 */
	public static int downloadType = 0;
	
	private static FileUtils fileUtils = new FileUtils();

	private Dialog downloadDialog;	
	/**
	 * Guards the dialog buttons against a second concurrent download; set true before the thread
	 * starts and reset by the thread when it finishes.
	 */
	public boolean isDownLoading = false;

	private Thread downLoadThread;
	
	private String latest_version = null;
	private String download_url = null;
	private String software_version = null;
	private String software_description = null;

	/**
	 * Bound to the thread that builds the instance, so toasts and the install intent run there
	 * rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_SUCCEED:
				installApk(downloadType);
				break;
			case DOWN_FAILED:
				//Show the download failed message
				if(FileUtils.getDownloadStatus()==false) {
					Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case SD_FULL:
				Toast.makeText(mContext, R.string.sdcard_full, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			// Forwards the outer handler given to the two-argument constructor; with the
			// one-argument constructor it is null.
			HttpDownloader httpDownloader = new HttpDownloader(
					mContext, handler);
			// Stays 0 when downloadType matches neither branch, so success is reported and
			// installApk then finds no matching file branch and does nothing.
			int result = 0;
			if (downloadType == Config.UPDATE) { 
				result = httpDownloader.downFile(
						download_url, ".UPlayer/",
						"UpdateRelease.apk");
			}
			else if(downloadType == Config.DECODER){
				// The decoder APK goes into a subfolder named after WelcomeActivity.cpuarch, the
				// same path installApk and deleteApk build.
				result = httpDownloader.downFile(
						download_url, ".UPlayer/" + WelcomeActivity.cpuarch + "/",
						"DecodeLib.apk");
			}
			// Code 0 means success and 2 a full card; every other code counts as a failure.
			if (result == 0) {
				mHandler.sendEmptyMessage(DOWN_SUCCEED);
			} else if (result == 2) {// 2 means sdcard full
				mHandler.sendEmptyMessage(SD_FULL);
			} else {
				mHandler.sendEmptyMessage(DOWN_FAILED);
			}
			// Cleared only after the result is posted, so a new download can start only once this
			// one has ended.
			isDownLoading = false;
		};
	};
	
	private Handler handler;

	public UpdateManager(Context context) {
		this.mContext = context;
	}
	
	public UpdateManager(Context context, Handler newHandler) {
		this.mContext = context;
		this.handler = newHandler;
	}
	
	/**
	 * Compares the caller's version code with the parsed Version text: current 5 against latest 6
	 * opens the download dialog, 6 against 6 shows the newest-version toast, and 7 against 6 does
	 * nothing.
	 */
	public void checkUpdateInfo(int current_version) {
		HttpDownloader httpDownloader = new HttpDownloader(mContext);
		String string = httpDownloader
				.download("http://dl.m.youku.com/android/phone/UPlayer_Version.xml");
		// A null body means the fetch failed; it gets the same toast as malformed XML.
		if (string != null) {
			try {
				parseVersionXML(string);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, mContext.getText(R.string.parse_fail).toString(), Toast.LENGTH_SHORT)
				.show();
				return;
			}
			//UI
			if (current_version < Integer.parseInt(latest_version)) {
				showDownloadDialog();
			} else if(current_version == Integer.parseInt(latest_version)) {
				Toast.makeText(mContext, R.string.newest_version, Toast.LENGTH_SHORT)
				.show(); //Show the current latest version
			}
		} else {
			Toast.makeText(mContext, mContext.getText(R.string.parse_fail).toString(), Toast.LENGTH_SHORT)
			.show();	
		}
	}
	
	/**
	 * Analyze the update information
	 * @param xml the String of XML
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	private void parseVersionXML(String xml) throws SAXException,ParserConfigurationException, IOException {
		// Namespace awareness makes the handler receive local element names; the results land in
		// the shared fields that the version comparison and download thread read afterwards.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		UpdateXMLContentHandler handler = new UpdateXMLContentHandler();
		xmlReader.setContentHandler(handler);
		xmlReader.parse(new InputSource(new StringReader(xml)));
		latest_version = handler.getVersion();
		download_url = handler.getUrl();
	}

	private void showDownloadDialog() {
		//Analyze the update description
		String description = "";
		String description_url = null;
		// The display name of the default locale's language picks the description file; any name
		// other than the literal falls back to the English file.
		String language = Locale.getDefault().getDisplayLanguage();
		if(language.equals("中文")){
			description_url = "http://dl.m.youku.com/android/phone/Version_Description_CH.xml";
		}
		else {
			description_url = "http://dl.m.youku.com/android/phone/Version_Description_EN.xml";
		}
		HttpDownloader httpDownloader = new HttpDownloader(mContext);
		String string = httpDownloader.download(description_url);
		if (string != null) {
			try {
				parseDescriptionXML(string);
				// The description is a semicolon-separated list; each item is trimmed and put on
				// its own line, so "Faster start; New skin" becomes two lines.
				String[] sub_description = software_description.split(";");
				for (int i = 0; i < sub_description.length; i++) {
					description += sub_description[i].trim() + '\n';
				}
			} catch (Exception e) {
				// A parse failure leaves description empty, but the dialog is still shown.
				e.printStackTrace();
			}
		}
		else {
			Toast.makeText(mContext, mContext.getText(R.string.parse_fail).toString(), Toast.LENGTH_SHORT)
			.show();	
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.new_version);
		builder.setIcon(R.drawable.dialog);
		builder.setMessage(mContext.getText(R.string.upgrade_hint_version).toString() + software_version
				+ '\n' + '\n' +
				mContext.getText(R.string.upgrade_hint_description).toString()
				+ '\n' + description);
		builder.setPositiveButton(R.string.down_load, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Ignores taps while a download is running; downloadType must be set before
				// deleteApk, which picks the file to remove from it.
				if (isDownLoading == false) {
					downloadType = Config.UPDATE;
					deleteApk();
					dialog.dismiss();
					isDownLoading = true;
					downloadApk();
				}
			}
		});
		builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
	}
	
	private void parseDescriptionXML(String xml) throws SAXException,ParserConfigurationException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		DescriptionXMLContentHandler handler = new DescriptionXMLContentHandler();
		xmlReader.setContentHandler(handler);
		xmlReader.parse(new InputSource(new StringReader(xml)));
		software_version = handler.getVersion();
		software_description = handler.getDescription();
	}

	private void uninstallApk() {
		// Opens the system uninstall screen for the package named in this URI.
		Uri packageURI = Uri.parse("package:com.youku.ui");
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		mContext.startActivity(uninstallIntent);
	}

	private void downloadApk() {
		// Each call creates and starts a new thread and overwrites the previous reference.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}
	
	/**
	 * Starts the package installer for the file of the given type; if that file is absent or the
	 * type matches neither constant, nothing happens. FLAG_ACTIVITY_NEW_TASK lets the intent start
	 * from a non-activity context.
	 */
	public static void installApk(int installType) {
		if (installType == Config.UPDATE) { //Install new version
			if(fileUtils.isFileExist(".UPlayer/UpdateRelease.apk")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setDataAndType(Uri.parse("file://"+fileUtils.getFilePath(".UPlayer/UpdateRelease.apk")),
		                "application/vnd.android.package-archive");
				mContext.startActivity(i);
			}
		}
		else if (installType == Config.DECODER) { //Install new FFmpeg Lib
			if(fileUtils.isFileExist(".UPlayer/" + WelcomeActivity.cpuarch + "/DecodeLib.apk")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setDataAndType(Uri.parse("file://"+fileUtils.getFilePath(".UPlayer/" + WelcomeActivity.cpuarch + "/DecodeLib.apk")),
		                "application/vnd.android.package-archive");
				mContext.startActivity(i);
			}			
		}
	}

	public static void deleteApk() {	//Delete old installation package
		// Removes only the file belonging to the current downloadType, then its folders from
		// innermost to outermost.
		if(fileUtils.isFileExist(".UPlayer/UpdateRelease.apk") && downloadType == Config.UPDATE) {
			fileUtils.deleteFile(".UPlayer/UpdateRelease.apk");	
			fileUtils.deleteFile(".UPlayer/");
		}
		else if(fileUtils.isFileExist(".UPlayer/" + WelcomeActivity.cpuarch + "/DecodeLib.apk") && downloadType == Config.DECODER) {
			fileUtils.deleteFile(".UPlayer/" + WelcomeActivity.cpuarch + "/DecodeLib.apk");	
			fileUtils.deleteFile(".UPlayer/" + WelcomeActivity.cpuarch);
			fileUtils.deleteFile(".UPlayer/");
		}
	}
	
	/**
	 * Resolves the decoder URL for WelcomeActivity.cpuarch and starts the download at once, with
	 * no dialog and no isDownLoading check; a failed fetch is reported to the outer handler, so
	 * this path requires the two-argument constructor.
	 */
	public void checkCPUInfo() { //Get the decoder library url for this CPU from server
		HttpDownloader httpDownloader = new HttpDownloader(mContext);
		String string = httpDownloader.download("http://dl.m.youku.com/android/phone/CPU_ABI_Version.xml");
		if (string != null) {
			try {
				parseCPUXML(string, WelcomeActivity.cpuarch);
			} catch (Exception e) {
				// Clearing the URL keeps one left by an earlier check from being downloaded after
				// a parse failure.
				download_url = null;
				Toast.makeText(mContext, mContext.getText(R.string.parse_fail).toString(), Toast.LENGTH_SHORT)
				.show();
				e.printStackTrace();
			}
			
			if(download_url != null) {
				downloadType = Config.DECODER;
				deleteApk();
				isDownLoading = true;
				downloadApk();
			}
		}
		else {
			handler.sendEmptyMessage(WelcomeActivity.FAILED_DOWNLOAD_DECODER);
		}
	}
	
	private void parseCPUXML(String xml,String cpu) throws SAXException,ParserConfigurationException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		CPUXMLContentHandler handler = new CPUXMLContentHandler();
		xmlReader.setContentHandler(handler);
		xmlReader.parse(new InputSource(new StringReader(xml)));
		// A null result from the handler means no download is started.
		download_url = handler.getUrl(cpu);
	}

	public void checkLibffmpegVersion() {
		List<PackageInfo> installList = mContext.getPackageManager().getInstalledPackages(0);
		//Get current version
		String packName = null;
		// Stays -1 when the decoder package is not installed, so any server version of 0 or more
		// brings up the dialog.
		int versionCode = -1;
		for(int i = 0; i < installList.size(); i++) {
			PackageInfo pInfo = installList.get(i);
			packName = pInfo.packageName;
			if(packName.equals("com.youku.ui."+Config.cpuarch)) {
				versionCode = pInfo.versionCode;
				break;
			}
		}
		HttpDownloader httpDownloader = new HttpDownloader(mContext);			
		String string = httpDownloader
				.download("http://dl.m.youku.com/android/phone/FFmpeg_Version.xml");
		if (string != null) {
			try {
				//Get latest version
				parseVersionXML(string);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, mContext.getText(R.string.parse_fail).toString(), Toast.LENGTH_SHORT)
				.show();
				return;
			}
			//UI
			if (versionCode < Integer.parseInt(latest_version)) {
				// The parsed URL acts as a prefix completed with the CPU name: a URL ending in
				// "lib_" with arch "abc" becomes "lib_abc.apk".
				download_url += (Config.cpuarch+".apk");
				showDownloadLibDialog();
			} else if(versionCode == Integer.parseInt(latest_version)) {
				Toast.makeText(mContext, R.string.newest_lib_version, Toast.LENGTH_SHORT)
				.show(); //Show the current latest version
			}
		} else {
			Toast.makeText(mContext, mContext.getText(R.string.parse_fail).toString(), Toast.LENGTH_SHORT)
			.show();	
		}
	}
	
	/**
	 * Offers the decoder download with a fixed message; its positive button uses the same guard
	 * and call order as the update dialog and the download_url completed by checkLibffmpegVersion.
	 */
	private void showDownloadLibDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.new_version);
		builder.setIcon(R.drawable.dialog);
		builder.setMessage(R.string.upgrade_ffmpeg_version);
		builder.setPositiveButton(R.string.down_load, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isDownLoading == false) {
					downloadType = Config.UPDATE;
					deleteApk();
					dialog.dismiss();
					isDownLoading = true;
					downloadApk();
				}
			}
		});
		builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
	}
}
