package com.selmetia.xmpp;

import com.selmetia.util.Logger2;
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

		// The request details are read here only for logging.
		String description = request.getDescription();

		String requestor = request.getRequestor();
		String streamID = request.getStreamID();
		Logger2.logChat("requester:" + requestor);
		Logger2.logChat("streamID:" + streamID);

		Logger2.logChat("Incoming file, desc:" + description);
		// The request is always accepted, and only after that are its name, size and type logged.
		IncomingFileTransfer incomingFileTransfer = request.accept();

		Logger2.logChat("incoming filename:" + request.getFileName());

		Logger2.logChat("Incoming filelength:" + request.getFileSize() + "  " + request.getRequestor());

		Logger2.logChat("Incoming file mime type:" + request.getMimeType());

		// only the last path segment of the sender's file name is used
		File mediaFile = new File(StorageUtil.getMediaDir(), new File(incomingFileTransfer.getFileName()).getName());

		try {
			// This starts the transfer. Completion is polled below once per second.
			incomingFileTransfer.recieveFile(mediaFile);
		} catch (Exception e) {
			Logger2.logChatError("Got Exception in receiving");
			e.printStackTrace();
			// the transfer never started, so it never ends either
			return;
		}

		while (!incomingFileTransfer.isDone()) {
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				Logger2.logChatError(e.getMessage());
			}

			if (incomingFileTransfer.getStatus().equals(Status.error)) {
				Logger2.logChatError(incomingFileTransfer.getError() + "----" + incomingFileTransfer.getException());
				incomingFileTransfer.cancel();
			}
			if (incomingFileTransfer.getException() != null) {
				Logger2.logChatError("transfer ended with some exception");
				incomingFileTransfer.getException().printStackTrace();
			}
		}
		// Only a transfer that completed is kept; one that failed or was cancelled is dropped.
		if (incomingFileTransfer.getStatus().equals(Status.complete)) {
			Logger2.logChat("Transer done");
			String jid = requestor;
			// The sender JID is cut at "@", e.g. "123@host/res" becomes "123".
			if (jid.contains("@")) {
				int index = jid.indexOf("@");

				jid = jid.substring(0, index);
			}

			listener.owner.saveIncomingMessage(jid, "File|" + request.getMimeType() + "|" + mediaFile.getAbsolutePath(), streamID, 3, "1", "0");

			// The chat listener is notified only if one is set.
			if (listener.owner.chatListener != null) {
				listener.owner.chatListener.onNewMessage();
			}
		}

	}
}
