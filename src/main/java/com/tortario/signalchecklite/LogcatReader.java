/*
 * Runs logcat as a child process to dump the current log once, at warning level and above, with
 * the tags listed below silenced or limited to errors. It reads the output line by line into a
 * string, keeps at most the last 32000 characters, and appends a size footer; it returns null if
 * the process cannot start.
 */
package com.tortario.signalchecklite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatReader {
	
	public static String readLogcat() {
		String str = null;
		// dump the log with timestamps, silencing noisy tags
		String cmdargs[] = {
				"logcat",
				"-d",
				"-v",
				"time",
				"SpannableStringBuilder:S",
				"BugSenseHandler:S",
				"Resources:S",
				"MediaPlayer:S",
				"MediaPlayer-JNI:S",
				"InputEventReceiver:S",
				"KeyCharacterMap:S",
				"SystemReader:S",
				"ResourceType:S",
				"art:S",
				"ine.signalchec:S",
				"CellInfoLte:E",
				"Notification:E",
				"*:W"
		};
		int lcsize = 32000;
		BufferedReader reader = null;
		Process process;
		try {
			process = Runtime.getRuntime().exec(cmdargs);
		} catch (IOException e) {
			return null;
		}
        try {
            String line;
            String sep = System.getProperty("line.separator");
        	StringBuilder log = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()),1024);     	
        	while ((line = reader.readLine()) != null) {
				// Reading stops at the first line containing this text, so it and every later line
				// are left out.
				if (line.contains("resource failed to call close")) break;
        		log.append(line);
        		log.append(sep);
        	}
			if (log.toString().length()<lcsize){
        		str =  log.toString();   
        	} else {
        		// Keeps the tail, so a 50000-character log keeps characters 18000 to 50000.
        		int stIndex = log.toString().length()-lcsize;
        		int endIndex = log.toString().length();
        		str = "<<CUT>>" + log.toString().substring(stIndex, endIndex); 
        	}       	
        	// The count includes the "<<CUT>>" prefix, so a trimmed log reports 32007/32000.
        	str = str + "\nLCSIZE: " + str.length() + "/" + lcsize;        	
    	} catch (IOException e) {
        	// A read failure happens before str is set, so this returns null.
        	return str;
    	}
    	finally {
            process.destroy();
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    //ignore it
                }
            }
        }
    	return str; 
	  }
}
