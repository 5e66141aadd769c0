/*
 * Checks a remote server for a newer version of the running app and reports the result with
 * toasts, dialogs or a status-bar notification. checkForUpdate decides under a static lock whether
 * a check may start, then runs checkForUpdates on a new thread. That thread downloads an XML
 * document, parses it into VersionInfo records, stores them and selected server key/value pairs in
 * the default shared preferences, and compares the installed version code. The result is posted
 * through a Handler to showUI. The static busyChecking flag and thread let only one check run at a
 * time across instances, and preferences hold the times, popup ids and notification ids that
 * throttle repeats.
 */
package cmn;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateChecker {
	/**
	 * The ordinal is sent to the server as the silent parameter, 0 for a user check and 1 for a
	 * silent one. User checks skip the time limits and always give feedback.
	 */
	private enum CheckMode {
		CHECK_FROM_USER,
		SILENT_CHECK_FROM_APP
	}
	
	private static final String UPDATE_HOST = "http://updates.example/";
	private static final String LAST_UPDATE_PREF = "lastUpdateCheck";
	private static final String LAST_FAILED_PREF = "lastFailedCheck";
	
	/**
	 * Silent checks wait this long after the last successful check.
	 */
	private static final int UPDATE_HOURS = 24;
	final static String LAST_NOTIFICATION_SHOWN = "lastNotification";
	/**
	 * Silent checks also wait this long after the last failed check before retrying.
	 */
	private static final int UPDATE_FAILED_MINUTES = 60;
	static final String LAST_POPUP_SHOWN = "lastPopup";

	/**
	 * Static, so a check started by any instance blocks new checks while the thread is alive.
	 */
	private static Thread thread;
	/**
	 * Guards busyChecking so the test in isUpdateNeeded and the setting of the flag happen
	 * together, and two callers cannot both start a check.
	 */
	private final static ReentrantLock mutex = new ReentrantLock();
	final static boolean TESTING_MODE = false;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the object must
	 * be built on a thread with a Looper, such as the UI thread. showUI then runs on that thread.
	 */
	private final Handler handler = new Handler();

	private final Context context;
	
	/**
	 * These fields are written by the background thread in checkForUpdates and read by showUI
	 * after the handler post.
	 */
	private volatile CheckMode checkMode;
	private volatile boolean hasError;
	private volatile VersionInfo info;
	private volatile boolean updateNeeded;
	
	private static volatile boolean busyChecking = false;
	private AppProperties appProps;
	
	public UpdateChecker(Context context, AppProperties propertiesFile) {
		this.context = context;
		this.appProps = propertiesFile;
	}

	public static boolean isBusyChecking() {
		try
		{
			mutex.lock();
			return busyChecking;
		}
		finally
		{
			mutex.unlock();
		}
	}
	
	/**
	 * One app entry from the server document, keyed by packageName.
	 */
	public static class VersionInfo implements Externalizable{
		
		public String positiveButton;
		public String negativeButton;
		
		/**
		 * Only name, otherAppText and updateUrl are written and read, in the same order in both
		 * methods. Objects restored by retrieveFromPrefs have defaults (null or 0) in all other
		 * fields.
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			this.name = (String) in.readObject();
			this.otherAppText = (String) in.readObject();
			this.updateUrl = (String) in.readObject();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(name);
			out.writeObject(otherAppText);
			out.writeObject(updateUrl);
		}

		String packageName;
		public int updateId;
		int currentVersion;
		int prefCurrentVersion;
		String text;
		String updateUrl;
		String noUpdateText;
		String noUpdateLink;
		String otherAppText;
		String name;
		int notificationId;
		String notificationTitle;
	}
	
	private static class VersionInfoHandler extends DefaultHandler
	{
	    ArrayList<VersionInfo> versions = new ArrayList<VersionInfo>();
	    Map<String,String> keyValues = new HashMap<String,String>();
	    
	    public List<VersionInfo> getParsedData() 
	    {
	        return versions;
	    }
	    
	    @Override
	    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
	        // localName is filled because retrieveVersionInformation turns on namespace awareness.
	        // Each info element adds one entry. A missing currentVersion or prefCurrentVersion
	        // makes Integer.parseInt throw NumberFormatException, which aborts the parse.
	        if (localName.equals("info")) 
	        {
	        	String packageName = atts.getValue("package");
	        	VersionInfo info = new VersionInfo();
	        	String currentVersion = atts.getValue("currentVersion");
	        	info.packageName = packageName;
	        	info.currentVersion = Integer.parseInt(currentVersion);	
	        	currentVersion = atts.getValue("prefCurrentVersion");
	        	info.prefCurrentVersion = Integer.parseInt(currentVersion);	
	        	info.text = atts.getValue("text");
	        	info.updateUrl = atts.getValue("update");
	        	info.noUpdateText = atts.getValue("noUpdateText");
	        	info.noUpdateLink = atts.getValue("noUpdateLink");
	        	info.otherAppText = atts.getValue("otherAppText");
	        	info.name = atts.getValue("name");
	        	
	        	String id = atts.getValue("notificationId");
	        	// A missing id becomes 0, which never passes the greater-than tests against the
	        	// stored ids, since those default to 0.
	        	info.notificationId = id == null ? 0 : Integer.parseInt(id);

	        	String updateId = atts.getValue("updateId");
	        	info.updateId = updateId == null ? 0 : Integer.parseInt(updateId);
	        	
	        	info.notificationTitle = atts.getValue("notificationTitle"); 

	        	info.positiveButton = atts.getValue("positiveButton");
	        	info.negativeButton = atts.getValue("negativeButton");
	        	
	        	
	        	versions.add(info);
	        }
	        // If a key repeats, the last value wins.
	        if (localName.equals("keyvalue"))
	        {
	        	String key = atts.getValue("key");
	        	String value = atts.getValue("value");
	        	keyValues.put(key, value);
	        }
	    }
	}

    /**
     * Clears the list first, so a missing "apps" preference or any decode or deserialisation
     * failure leaves it empty. The exception is printed, not thrown.
     */
    public static void retrieveFromPrefs(SharedPreferences prefs, final List<VersionInfo> versions) {
    	versions.clear();

		try
    	{
    		ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(prefs.getString("apps", "")));
			ObjectInputStream ois = new ObjectInputStream(bis);
			@SuppressWarnings("unchecked")
			List<VersionInfo> list = (List<VersionInfo>) ois.readObject();
			versions.addAll(list);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
        
	}
	
	/**
	 * Returns true only when download, parse, serialisation and the preference commit all finish.
	 * Any exception gives false. The parsed entries may already have been added to versions by
	 * then.
	 */
	private boolean retrieveVersionInformation(int versionCode, List<VersionInfo> versions) throws FactoryConfigurationError 
	{
		try
	    {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // never load external entities referenced by the downloaded document
	        xr.setEntityResolver(new EntityResolver() {
	        	@Override
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	        VersionInfoHandler versionInfoHandler = new VersionInfoHandler();
	        xr.setContentHandler(versionInfoHandler);
	        
	        String extraInfo = "";
	        if (appProps.getExtraInfo() != null)
	        	extraInfo = appProps.getExtraInfo();
	        
	        String packageName =  AppProperties.getAppName(context);
	        
	        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	        // The id is stored as an int and widened. It is sent as nid so the server knows the
	        // last notification shown.
	        long lastNotification = pref.getInt(LAST_NOTIFICATION_SHOWN, 0);
	        
	        String host = UPDATE_HOST;
	        
	        StringBuffer extraParameters = new StringBuffer();
	        // Each application argument adds "&key=value" in the map's iteration order.
	        for (Map.Entry<String, String> arg: appProps.getArgumentMap().entrySet()) {
	        	extraParameters.append("&" + arg.getKey() + "=" + arg.getValue());
	        }
	        
	    	// For a silent check with last notification 3 and one argument k=v, the request is the
	    	// host plus the package name plus ".xml?silent=1&extrainfo=&nid=3&k=v".
	    	URLConnection conn = new URL(String.format("%s%s.xml?silent=%d&extrainfo=%s&nid=%d%s", host, packageName, checkMode.ordinal(), extraInfo, lastNotification, extraParameters)).openConnection();
	        
	        InputStream in = conn.getInputStream();
	        // The stream is closed even when parsing throws.
	        try {
	        	xr.parse(new InputSource(in));
	        } finally {
	        	in.close();
	        }
	        versions.addAll(versionInfoHandler.getParsedData());
	        SharedPreferences.Editor editor = pref.edit();
	        
	    	// The whole list is Java-serialised and Base64-encoded under "apps", the format that
	    	// retrieveFromPrefs reads back.
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oss = new ObjectOutputStream(bos);
			oss.writeObject(versions);
			oss.close();
			bos.close();
	        editor.putString("apps", Base64.encode(bos.toByteArray()));
	        
	        // Set when at least one SCM key is stored, so AdConfig.touchConfig runs once, after
	        // the commit has written the new values.
	        boolean touchSCMView = false;
	        
	        for (String key : versionInfoHandler.keyValues.keySet())
	        {
	        	// the server sets only the SCM configuration, never the app's own preferences
	        	if (!key.equals(AdConfig.SCM_PROVIDER_CONFIG) && !key.equals(AdConfig.SCM_SETTINGS_CONFIG))
	        		continue;
	        	editor.putString(key, versionInfoHandler.keyValues.get(key));
	        	SCMLog.e(String.format("%s: %s", key, versionInfoHandler.keyValues.get(key)));
	        	touchSCMView = true;
	        }
	        
	        editor.commit();
	        
	        if (touchSCMView)
	        {
	        	AdConfig.touchConfig();
	        }
	        
	        return true;
	    }
	    catch (RuntimeException ex)
	    {
	    	ex.printStackTrace();
	    }
		catch (Exception e) {
			e.printStackTrace();
		}
	    
	    return false;
	}
	
	/**
	 * Success and failure are saved under separate keys so isUpdateNeeded can apply the 24-hour
	 * wait and the 60-minute wait separately.
	 */
	@SuppressWarnings("deprecation")
	private void saveLastUpdateTime() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    if (hasError)
	    	editor.putLong(LAST_FAILED_PREF, new Date().getTime());
	    else
	    	editor.putLong(LAST_UPDATE_PREF, new Date().getTime());
	    editor.commit();
	}

	/**
	 * Runs on the handler's thread after the background check. Both the error path and the normal
	 * path clear busyChecking, which lets the next check start.
	 */
	private void showUI() {
		saveLastUpdateTime();
		
		if (hasError)
		{
			if (checkMode == CheckMode.CHECK_FROM_USER) {
				Toast.makeText(context, "检查更新时发生错误，请稍后再试。", Toast.LENGTH_SHORT).show();
			}
			
			try
			{
				mutex.lock();
				busyChecking = false;
			}
			finally
			{
				mutex.unlock();
			}
			
			return;
		}
		
		// A user check always gets a dialog. A silent check with no update falls through to the
		// notification logic.
		if (updateNeeded || checkMode == CheckMode.CHECK_FROM_USER)
		{
			String messageText = null;
			
			if (updateNeeded)
				messageText = info.text;
			else
			{
				if (info.noUpdateText.length() > 0)
					messageText = info.noUpdateText;
				else
					messageText = "此版本是最新的！";
			}
			
			if (updateNeeded)
			{
				showUpdateAlert();
			}
			else 
			{
				// With no link, a plain OK dialog is shown. Otherwise the positive button opens
				// the link in a viewer.
				if (info.noUpdateLink.length() == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(messageText).setPositiveButton("确定", null).create().show();

				}
				else
				{
					final String gotoUrl = info.noUpdateLink;
					
					DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent goDownload = new Intent(Intent.ACTION_VIEW);
							goDownload.setData(Uri.parse(gotoUrl));
							context.startActivity(goDownload);
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(messageText).setPositiveButton("继续", click).setNegativeButton("稍后", null).create().show();
				}
			}
		}
		else {
			handleNotification();
		}			
		
		try
		{
			mutex.lock();
			busyChecking = false;
		}
		finally
		{
			mutex.unlock();
		}
	}
	
	/**
	 * A silent check shows the popup only for a newer updateId. For example, with stored 3 and
	 * updateId 5, the popup shows and 5 is saved. The next silent check with 5 shows nothing.
	 * Math.max keeps a user check from lowering the stored id.
	 */
	private void showUpdateAlert() {
		int lastUpdateId = info.updateId;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
		int lastPopupShown = pref.getInt(LAST_POPUP_SHOWN, 0);
		
		if (checkMode == CheckMode.CHECK_FROM_USER || lastUpdateId > lastPopupShown) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(LAST_POPUP_SHOWN, Math.max(lastUpdateId, lastPopupShown));
			editor.commit();
			final String gotoUrl = info.updateUrl;
	        
	        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	Intent goDownload = new Intent(Intent.ACTION_VIEW);
		    		goDownload.setData(Uri.parse(gotoUrl));
		    		context.startActivity(goDownload);
				}
			};
	        // Default labels and title are used when the server omits them.
	        String positiveName = info.positiveButton;
	    	if (positiveName == null)
	    		positiveName = "更新";
	    	
	        String negativeButton = info.negativeButton;
	    	if (negativeButton == null)
	    		negativeButton = "取消";
	        
	        String title = info.notificationTitle;
	        if (title == null)
	        	title = "新的可用版本"; 
	        
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder.setMessage(info.text).setTitle(title).setPositiveButton(positiveName, click).setNegativeButton(negativeButton, null).create().show();			
		}
	}
	
	/**
	 * Uses the system error icon unless the context is an SCMApp, which supplies its own.
	 */
	private void handleNotification() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		long lastNotification = pref.getInt(LAST_NOTIFICATION_SHOWN, 0);
		
		if (info.notificationId > lastNotification)
		{
			int icon = android.R.drawable.stat_notify_error; 
			if (context instanceof SCMApp)
				icon = ((SCMApp)context).getNotificationId();
			
			showNotification(icon, info.notificationId, info.notificationTitle, info.text, info.updateUrl);
		}
	}
	
	/**
	 * true maps to SILENT_CHECK_FROM_APP and false to CHECK_FROM_USER.
	 */
	public void checkForUpdate(boolean silent) {
		checkForUpdate(silent ? CheckMode.SILENT_CHECK_FROM_APP : CheckMode.CHECK_FROM_USER);
	}
	
	/**
	 * If a check is already running, or the time limits are not met, nothing happens and
	 * busyChecking stays unchanged.
	 */
	public void checkForUpdate(CheckMode checkMode) {
		
		boolean updateNeeded = false;
		try
		{
			mutex.lock();
			updateNeeded = isUpdateNeeded(context, checkMode);
			
			if (updateNeeded)
			{			
				busyChecking = true;
				SCMLog.e("Starting update");
			}
		}
		finally
		{
			mutex.unlock();
		}
		
		if (updateNeeded)
		{
			// Set before the thread starts, so the background thread sees the mode.
			this.checkMode = checkMode;
						
			if (checkMode == CheckMode.CHECK_FROM_USER) {
				Toast.makeText(context, "检查更新", Toast.LENGTH_SHORT).show();
			}

			final Runnable check = new Runnable() {
				public void run() {					
					checkForUpdates(new Runnable() {
						public void run() {
							showUI();
						}
					});			
				}
			};
		  
			thread = new Thread(check);			
			thread.start();
		}
		
		
	}

	/**
	 * Silent example: a success 25 hours ago and a failure 2 hours ago allow a check. A success 23
	 * hours ago blocks it, as does a failure 30 minutes ago. A running thread or busyChecking
	 * blocks every mode.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isUpdateNeeded(Context context, CheckMode checkMode) {
		boolean updateNeeded;
		if ((thread != null && thread.isAlive()) || busyChecking)
		{
			updateNeeded = false;
		}
		else
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			
			
			long lastUpdate = settings.getLong(LAST_UPDATE_PREF, 0);
			long lastFailedUpdate = settings.getLong(LAST_FAILED_PREF, 0);
			long currentDate = new Date().getTime();
			
			// A user check skips both time windows.
			if (checkMode != CheckMode.CHECK_FROM_USER && currentDate < lastUpdate + 1000l * 3600 * UPDATE_HOURS)
			{
				updateNeeded = false;
			}
			else
			{
				if (checkMode == CheckMode.CHECK_FROM_USER)
					updateNeeded = true;
				else
					updateNeeded = currentDate > lastUpdate + 1000l * 3600 * UPDATE_HOURS && currentDate > lastFailedUpdate + 1000l * 60 * UPDATE_FAILED_MINUTES;
			}
		}
		return updateNeeded;
	}
	
	/**
	 * Runs on the background thread. It sets hasError, info and updateNeeded, then posts r to the
	 * handler.
	 */
	private void checkForUpdates(Runnable r) {
		int versionCode = 0;
        boolean error = false;
        
		try
        {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	error = true;
        }
		
        List<VersionInfo> list = new ArrayList<VersionInfo>();
        
        if (!error && retrieveVersionInformation(versionCode, list))
        	error = false;
        else
        	error = true;
        
        VersionInfo info = null;
        // If several entries match the package, the last one wins.
        for (VersionInfo i: list)
	    {
	    	if (i.packageName.equals(context.getPackageName()))
	    		info = i;
	    }
	    
	    boolean needed = false;
	    if (info != null)
	    {
	    	int currentVersion = info.currentVersion;
	    	
	    	// User checks compare against prefCurrentVersion and silent checks against
	    	// currentVersion. With versionCode 10, prefCurrentVersion 12 and currentVersion 9, a
	    	// user check finds an update and a silent one does not.
	    	if (this.checkMode != CheckMode.CHECK_FROM_USER)
	    		currentVersion = info.currentVersion;	    	
	    	else		
	    		currentVersion = info.prefCurrentVersion;
	    
	    	if (versionCode < currentVersion)
	    		needed = true;
	    }
	    else error = true;
	    
	    // A missing entry for this package counts as an error even when the download succeeded.
	    this.hasError = error;
	    
		this.info = info;
		this.updateNeeded = needed;
		
	    this.handler.post(r);
	}
	
	/**
	 * Shows the notification only when notificationId exceeds the stored id. For example, with
	 * stored 4, id 5 is shown and then saved, while id 4 is skipped.
	 */
	private void showNotification(int iconId, int notificationId, String title, String text, String url) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		long lastNotification = pref.getInt(LAST_NOTIFICATION_SHOWN, 0);
		
		if (notificationId > lastNotification)
		{
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(iconId, text, System.currentTimeMillis());
			
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse(url));
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
			notification.setLatestEventInfo(context, title, text, contentIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// Every notification uses the fixed id 0, so a new one replaces the previous one.
			final int NOTIFICATION_ID = 0;
			notificationManager.notify(NOTIFICATION_ID, notification);
			
			SharedPreferences.Editor editor = pref.edit();
			// Saving the id stops the same notification from being shown again.
			editor.putInt(LAST_NOTIFICATION_SHOWN, notificationId);
			editor.commit();
		}		
	}
			
}
