/*
 * Exposes android.util.Log priority levels as constants, along with static logging entry points
 * whose bodies are empty, so every log call in the shown code has no effect. The getters read the
 * current thread's stack trace to describe the code that called them.
 */
package velbetor.lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class MyLogger {

	public static final int mlgVERBOSE = Log.VERBOSE ;
	public static final int mlgDEBUG = Log.DEBUG ;
	public static final int mlgINFO = Log.INFO ;
	public static final int mlgWARN = Log.WARN ;
	public static final int mlgERROR = Log.ERROR ;
	public static final int mlgASSERT = Log.ASSERT ;
	
	private static boolean output_file = false;
	private static File logFile = new File( Environment.getExternalStorageDirectory() + "/myLogger.logcat" );
	


	public static void appendLog(String text)
	{       
	}	
	
	
	public static void log()
	{
	}

	public static void log( String msg )
	{
	}

	public static void log( String tag, String msg )
	{
	}
	
	public static void log( int level, String msg )
	{		
	}
	
	public static void log( int level, String tag, String msg )
	{		
	}
	
	public static void log( int level, String tag, String msg_prefix, String msg )
	{		
	}
	
	public static String getFileName()
	{
		// Index 3 is taken as the frame of the getter's caller, which skips the frames that the
		// stack query and this getter add on top.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		return ste.getFileName();		
	}

	public static String getClassName()
	{
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		return ste.getClassName();		
	}

	public static String getMethodName()
	{
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		return ste.getMethodName();		
	}
	
	public static int getLineNumber()
	{
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		return ste.getLineNumber();
	}
	
	public static void dumpLogcat()
	{
	}
	
	public static String getCallBy()
	{
		// This looks one frame deeper than the getters to get the caller's caller, formatted like
		// "<by: com.a.Foo|bar()|42> ".
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		return "<by: "+ste.getClassName()+"|"+ste.getMethodName()+"()|"+ste.getLineNumber()+"> ";
	}
}
