/*
 * Forwards operations to an engine class loaded from another installed package. The constructor
 * searches installed apps for matching metadata, the component permission and a matching
 * signature. It then loads the dispatcher class from that package's code and creates an instance.
 * runOperation calls the engine's runOperation by reflection and returns its Message. Failures in
 * either step are logged and never thrown. A constructor failure leaves engine null, and a call
 * failure returns a Message with what 0 and the exception in obj.
 */
package com.htc.htctwitter.method;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

import com.htc.sphere.operation.OperationRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class TwitterLibDispatcher extends OperationRunner {
	private static final String logTag = TwitterLibDispatcher.class.getSimpleName();
	private Object engine = null;
	/**
	 * Looked up on the first call and reused for every call after that.
	 */
	private Method runMethod = null;

	public TwitterLibDispatcher(Context context) {
		super();
		try {
			PackageManager packageManager = context.getPackageManager();
			String pkgName = null;

			// Find an installed package that declares itself as the Twitter engine, holds the component permission
			// and is signed with the same certificate as this application
			List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo app : applications) {
				if ((app.metaData != null) && app.metaData.containsKey("com.htc.sense.socialnetwork.twitter") &&
					"com.htc.sense.socialnetwork.twitter".equals(app.metaData.get("com.htc.sense.socialnetwork.twitter"))) {
					if (packageManager.checkPermission("com.htc.sense.permission.twitter.USE_TWITTER_COMPONENT", app.packageName) == PackageManager.PERMISSION_GRANTED &&
						packageManager.checkSignatures(context.getPackageName(), app.packageName) == PackageManager.SIGNATURE_MATCH) {
						pkgName = app.packageName;
						// The first match wins. With no match, pkgName stays null when it is
						// passed to createPackageContext.
						break;
					}
				}
			}

			String className = "com.htc.engine.twitter.api.TwitterEngineDispatcher";
			// CONTEXT_INCLUDE_CODE gives this context a class loader over the engine package's
			// code, which loadClass relies on to find the engine class.
			Context enginePackageContext = context.createPackageContext(pkgName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			Class engineClass = enginePackageContext.getClassLoader().loadClass(className);
			// Needs a public no-argument constructor. Exceptions thrown inside it arrive wrapped
			// as InvocationTargetException.
			engine = engineClass.getConstructor().newInstance();

		} catch(ClassNotFoundException e) {
			Log.e(logTag, "reflection error", e);
		} catch(SecurityException e) {
			Log.e(logTag, "reflection error", e);
		} catch(NoSuchMethodException e) {
			Log.e(logTag, "reflection error", e);
		} catch(IllegalArgumentException e) {
			Log.e(logTag, "reflection error", e);
		} catch(InstantiationException e) {
			Log.e(logTag, "reflection error", e);
		} catch(IllegalAccessException e) {
			Log.e(logTag, "reflection error", e);
		} catch(InvocationTargetException e) {
			Log.e(logTag, "reflection error", e);
		} catch(PackageManager.NameNotFoundException e) {
			Log.e(logTag, "reflection error", e);
		} catch(Exception e) {
			Log.e(logTag, e.toString());
			Log.e(logTag, "reflection error", e);
		}
	}

	@Override
	public Message runOperation(String operation, Object input) {
		Message ret = Message.obtain();

		try {
			// If the constructor failed, engine is null and engine.getClass throws
			// NullPointerException, which the final catch handles.
			if(runMethod == null) {
				runMethod = engine.getClass().getMethod("runOperation", new Class[]{String.class, Object.class});
			}
			// On success the engine's own Message is returned as is, in place of the one obtained
			// above.
			ret = (Message)runMethod.invoke(engine, operation, input);
			return ret;
		} catch(IllegalArgumentException e) {
			ret.obj = e;
			Log.e(logTag, "IllegalArgumentException");
			Log.e(logTag, "Invoke error", e);
		} catch(IllegalAccessException e) {
			ret.obj = e;
			Log.e(logTag, "IllegalAccessException");
			Log.e(logTag, "Invoke error", e);
		} catch(InvocationTargetException e) {
			ret.obj = e;
			Log.e(logTag, "InvocationTargetException");
			Log.e(logTag, "Invoke error", e);
		} catch(SecurityException e) {
			ret.obj = e;
			Log.e(logTag, "SecurityException");
			Log.e(logTag, "Invoke error", e);
		} catch(NoSuchMethodException e) {
			ret.obj = e;
			Log.e(logTag, "NoSuchMethodException");
			Log.e(logTag, "Invoke error", e);
		} catch(Exception e) {
			ret.obj = e;
			Log.e(logTag, "Exception");
			Log.e(logTag, "Invoke error", e);
		}
		// Reached only after an exception, whose object each catch has already put in obj.
		ret.what = 0;
		return ret;
	}
}
