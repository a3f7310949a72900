/*
 * Accepts one incoming XMPP file offer and downloads it into the media directory on its own
 * thread. After starting the receive, it checks the transfer once a second until it is done, and
 * cancels it on error. A completed download is recorded as an incoming chat message that points at
 * the saved file, and the owner's chat listener, if set, is notified.
 */
package com.selmetia.xmpp;

import com.selmetia.util.Logger;
import com.selmetia.util.StorageUtil;

import java.io.File;

import org.jivesoftware.smackx.filetransfer.FileTransfer.Status;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

class IncomingFileReceiver extends Thread {
	final IncomingFileListener listener;
	private final FileTransferRequest request;


	IncomingFileReceiver(IncomingFileListener listener, FileTransferRequest request) {
		this.listener = listener;
		this.request = request;
	}

	@Override
	public void run() {

		String description = request.getDescription();

		String requestor = request.getRequestor();
		String streamID = request.getStreamID();
		Logger.logChat("requester:" + requestor);
		Logger.logChat("streamID:" + streamID);

		Logger.logChat("Incoming file, desc:" + description);
		IncomingFileTransfer incomingFileTransfer = request.accept();

		Logger.logChat("incoming filename:" + request.getFileName());

		Logger.logChat("Incoming filelength:" + request.getFileSize() + "  " + request.getRequestor());

		Logger.logChat("Incoming file mime type:" + request.getMimeType());

		// only the last path segment of the sender's file name is used
		File mediaFile = new File(StorageUtil.getMediaDir(), new File(incomingFileTransfer.getFileName()).getName());

		try {
			incomingFileTransfer.recieveFile(mediaFile);
		} catch (Exception e) {
			Logger.logChatError("Got Exception in receiving");
			e.printStackTrace();
			// the transfer never started, so it never ends either
			return;
		}

		// An interrupted sleep is only logged, and the loop keeps checking the transfer.
		while (!incomingFileTransfer.isDone()) {
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				Logger.logChatError(e.getMessage());
			}

			if (incomingFileTransfer.getStatus().equals(Status.error)) {
				Logger.logChatError(incomingFileTransfer.getError() + "----" + incomingFileTransfer.getException());
				incomingFileTransfer.cancel();
			}
			if (incomingFileTransfer.getException() != null) {
				Logger.logChatError("transfer ended with some exception");
				incomingFileTransfer.getException().printStackTrace();
			}
		}
		// Only a transfer that completed is kept; one that failed or was cancelled is dropped.
		if (incomingFileTransfer.getStatus().equals(Status.complete)) {
			Logger.logChat("Transer done");
			String jid = requestor;
			if (jid.contains("@")) {
				int index = jid.indexOf("@");

				jid = jid.substring(0, index);
			}

			// The message body is "File|", the MIME type, "|" and the saved file's absolute path,
			// and the stream ID is passed along with it.
			listener.owner.saveIncomingMessage(jid, "File|" + request.getMimeType() + "|" + mediaFile.getAbsolutePath(), streamID, 3, "1", "0");

			// The listener is optional. Without one, the message is stored and no one is notified.
			if (listener.owner.chatListener != null) {
				listener.owner.chatListener.onNewMessage();
			}
		}

	}
}
