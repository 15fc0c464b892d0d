package com.belvator.hook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * We must drain the output of the started process so we need
 * to run this independently. In order to implement this
 * requirement we have created this class. 
 */
public class AgentThread implements Runnable {

	private InputStream is = null;
	
	public AgentThread(InputStream is) {
		this.is = is;
	}
		
	/**
	 * Reads the child's output to EOF and throws it away. EOF normally comes when the process
	 * closes its output.
	 */
	private void read() {
		BufferedReader bufferedReader = null;
		InputStreamReader isReader = null;
		try {
			if (is != null) {
				isReader = new InputStreamReader(is);
				bufferedReader = new BufferedReader(isReader);

				while (bufferedReader.readLine() != null) {
				}
			}
		}

		catch (IOException exp) {
			exp.printStackTrace();
		} finally {         
			try {
				if (is != null) {
					// Setting is to null keeps a second call from closing it again.
					is.close();
					is = null;
				}
				if (isReader != null) {
					isReader.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Throwable thw) {
				thw.printStackTrace();
			}
		}
	}

	public void run() {
		this.read();
	}
}
