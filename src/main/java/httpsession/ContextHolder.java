/*
 * Lazily created, process-wide holder for the application context; getAppContext returns null
 * until init has run.
 */
package httpsession;

import android.content.Context;

public class ContextHolder {

	private static ContextHolder instance = null;
	private Context context = null;
	
	private ContextHolder() {
		
	}
	
	public static synchronized ContextHolder getInstance() {
		
		if (null == instance) {
			
			instance = new ContextHolder();
		}
		
		return instance;
	}

	public void init(Context ctx) {

		context = ctx.getApplicationContext();
	}

	public Context getAppContext() {

		return context;
	}
}
