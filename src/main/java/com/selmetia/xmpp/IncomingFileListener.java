/*
 * Receives XMPP file transfer offers and hands each one to a new IncomingFileReceiver thread, so
 * the callback returns without waiting for the download.
 */
package com.selmetia.xmpp;

import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

class IncomingFileListener implements FileTransferListener {
	final CacheManager owner;


	IncomingFileListener(CacheManager owner) {
		this.owner = owner;
	}

	@Override
	public void fileTransferRequest(FileTransferRequest request) {
		new IncomingFileReceiver(this, request).start();
	}
}
