/*
 * Pairs a member id with a retry count and a request thread that starts when the node is built.
 */
package com.ibm.ed.tool.bluegroups;

class CWA2RequestThreadNode {
	protected CWA2RequestThread thread = null;
    public int numOfRetries = 1;
    public String memberId;

	public CWA2RequestThreadNode(String memberId) {
        this.memberId = memberId;
        thread = new CWA2RequestThread(memberId);
        // The thread is already running when the constructor returns the node.
        thread.start();
	}
}
