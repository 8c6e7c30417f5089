package com.ibm.ed.tool.lom;

import com.ibm.ed.util.lom.IReplyQProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Listener for console inputs. Use to signal program control, such as 'quit'.
 */

class KbdListener extends Thread {
	String kbdInput;
	private GetReplyQ grq; 
	private IReplyQProcessor rqp;
	private String EC;
	
	public KbdListener(String EC, GetReplyQ grq, IReplyQProcessor rqp) {
		this.EC = EC;
		this.grq = grq;
		this.rqp = rqp;
	}
	
	@Override
	public void run() {
		System.out.println(EC+"Type 'quit' to exit..\n");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true)
			try {
				kbdInput = in.readLine();
				if ( kbdInput == null ) {
					// The console has reached its end, so no 'quit' can follow.
					return;
				}
				if ( kbdInput.equalsIgnoreCase("quit") ) {
					// System.exit does not run the finally block in start(), so both stop methods
					// are called here first.
					grq.stop();
					rqp.stop();
					System.exit(0);
				} else {
					System.out.println(EC+"Type 'quit' to exit..\n");
				}
			} catch (IOException e) {
				System.err.println(EC+"Console error: "+e.getMessage());
			}
	}
	
}
