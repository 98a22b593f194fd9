/*
 * Logs a message with its caller's stack frame and a time stamp when the given level reaches
 * LEVEL. Output goes through SLF4J at debug level. LEVEL is private and set to OFF (43), so a call
 * is logged only when its level is 43 or higher.
 */
package cn.com.brineza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debug {
	
	private static final Logger logger = LoggerFactory.getLogger(Debug.class);
	
	public static int		DEBUG_LEVEL = 0;
	public static int		INFO = 1;
	public static int		WARNNING = 2;
	public static int		ERROR = 3;
	public static int		OFF	= 43;
	
	private static int		LEVEL	= OFF;
	
	public static void println(int level,String msg)
	{
		// The stack is captured before the level check, and frame 1 is the method that called
		// println.
		StackTraceElement[] stack = (new Throwable()).getStackTrace(); 
		if( level < LEVEL )
		{
			return;
		}
		show(stack, msg);
	}
	
	public static void main(String[] args)
	{
		Debug.println(Debug.ERROR,"ba");
	}
	
    private static void show(StackTraceElement[] stack,String msg)
    {
    	// With len 2 the loop logs only stack[1], the caller of println.
    	int len = 2;
		for( int i = 1; i < len; i++ )
		{
			logger.debug(stack[i].toString());
		}
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
        logger.debug( sdf.format(new Date()) + " ********************* debug log >> " + msg);
    }
}
