/*
 * Prints an error header and message to standard output and any stack trace to standard error,
 * then exits with status 2.
 */
package com.ellenix.cp.team.sync.inout;

import java.io.PrintStream;

public class Logger {
	
	private static final String PREFIX = "CodePrism 룰 체크중에 아래와 같은 에러가 발생 했습니다.\n";
	private static PrintStream err = System.err;
	private static PrintStream out = System.out;

	public static void error(String msg , Throwable e) {
		out.println(PREFIX+msg);
		if( e != null ) e.printStackTrace(err);
		System.exit(2);
	}

}
