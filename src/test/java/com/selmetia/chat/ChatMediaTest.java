/*
 * Covers media in chat against the test server and a second XMPP user. A picture picked from the
 * gallery is uploaded and sent as a pipe-separated File message that carries its server address
 * and a Base64 thumbnail. A received File message shows a preview, is downloaded into the media
 * directory and opens in ViewMedia. A picture that was never uploaded is viewed from its address,
 * and a video opens in the video view. A file pushed over XMPP file transfer is saved and shown. A
 * transfer offer whose data never arrives leaves no message behind.
 */
package com.selmetia.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.selmetia.R;
import com.selmetia.ui.ChatScreen;
import com.selmetia.ui.ViewMedia;
import com.selmetia.util.StorageUtil;
import com.selmetia.xmpp.CacheManager;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Send a picture, view received media, a file received over XMPP file transfer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest extends ChatPeerTest {

	@Test
	public void aPickedPictureIsUploadedAndSentAsAFileMessage() throws Exception {
		twoUsers();
		PacketCollector toBob = chats(peer(friend));
		ChatScreen chat = openChat(friend).get();
		byte[] picture = jpeg(640, 480);
		File picked = file(File.createTempFile("picked", ".jpg"), picture);

		chat.findViewById(R.id.id_iv_SendFile).performClick();
		// Item 1 of the attach dialog starts a pick for result. The test checks the action and
		// request code 291, then answers with the temp file's URI as the picked data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(291, pick.requestCode);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Message[] got = new Message[1];
		// The one-slot array lets the lambda hand back the polled message. Polling continues until
		// the upload has finished and the message reaches the friend.
		waitFor(() -> (got[0] = (Message) toBob.pollResult()) != null);
		// The body has the form File|mime type|address|thumbnail. The file name at the end of the
		// address must match the server's copy and also the copy kept in the local media
		// directory.
		String[] parts = got[0].getBody().split("\\|");
		assertEquals("File", parts[0]);
		assertEquals("image/jpeg", parts[1]);
		String name = parts[2].substring(parts[2].lastIndexOf('/') + 1);
		assertEquals(server.url() + "/media/" + name, parts[2]);
		assertArrayEquals(picture, server.file(name));
		byte[] thumb = Base64.decode(parts[3]);
		assertNotNull(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
		assertArrayEquals(picture, Files.readAllBytes(new File(StorageUtil.getMediaDir(), name).toPath()));

		// the placeholder row became the sent message
		Cursor rows = messages(friend);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals(got[0].getBody(), rows.getString(rows.getColumnIndex("user_message")));
		// The stored body equals what the friend received, and message_type is 3 for this sent
		// file row.
		assertEquals(3, rows.getInt(rows.getColumnIndex("message_type")));
		ListView list = (ListView) chat.findViewById(R.id.id_chat_lv_ChatContainer);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.id_iv_MyPreview).getVisibility());
	}

	@Test
	public void aReceivedPictureIsDownloadedAndOpensInViewMedia() throws Exception {
		twoUsers();
		XMPPTCPConnection bob = peer(friend);
		ChatScreen chat = openChat(friend).get();
		byte[] picture = jpeg(320, 240);
		// The picture goes to the server under the friend's session, so the message points at an
		// address that really serves the bytes.
		String url = upload(friend, friendSession, picture);
		say(bob, "File|image/jpeg|" + url + "|" + Base64.encodeBytes(jpeg(40, 30)));

		ListView list = (ListView) chat.findViewById(R.id.id_chat_lv_ChatContainer);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.id_iv_UserPreview).getVisibility());
		File local = new File(StorageUtil.getMediaDir(), url.substring(url.lastIndexOf('/') + 1));
		// The download runs in the background. The file is complete once its length equals the
		// picture's byte count.
		waitFor(() -> local.length() == picture.length);

		list.performItemClick(row, 0, 0);
		Intent view = shadowOf(chat).getNextStartedActivity();
		// A picture that is already downloaded opens from its local file path with the file
		// scheme.
		assertEquals("file://" + local.getAbsolutePath(), view.getStringExtra("path"));
		assertEquals("image", view.getStringExtra("type"));
		ViewMedia media = Robolectric.buildActivity(ViewMedia.class, view).setup().get();
		assertEquals(View.VISIBLE, media.findViewById(R.id.ivViewImage).getVisibility());
		assertEquals(View.GONE, media.findViewById(R.id.vvViewVideo).getVisibility());
	}

	@Test
	public void aPictureThatIsNotHereYetIsViewedFromItsAddressAndAVideoInTheVideoView() throws Exception {
		twoUsers();
		XMPPTCPConnection bob = peer(friend);
		ChatScreen chat = openChat(friend).get();
		// Nothing was uploaded under this name, so there is no local copy and the viewer is handed
		// the remote address itself.
		String url = server.url() + "/media/not-uploaded.jpeg";
		say(bob, "File|image/jpeg|" + url + "|" + Base64.encodeBytes(jpeg(40, 30)));
		// a message without a thumbnail
		say(bob, "File|video/mp4|" + server.url() + "/media/clip.mp4|");

		ListView list = (ListView) chat.findViewById(R.id.id_chat_lv_ChatContainer);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		assertEquals(url, shadowOf(chat).getNextStartedActivity().getStringExtra("path"));

		row = list.getAdapter().getView(1, null, list);
		// A video message with an empty thumbnail part still gets the video preview.
		assertEquals(View.VISIBLE, row.findViewById(R.id.id_iv_UserVideoPreview).getVisibility());
		list.performItemClick(row, 1, 1);
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals("video", view.getStringExtra("type"));
		// A video intent shows the video view. A picture intent shows the image view and hides the
		// video view.
		ViewMedia media = Robolectric.buildActivity(ViewMedia.class, view).setup().get();
		assertEquals(View.VISIBLE, media.findViewById(R.id.vvViewVideo).getVisibility());
	}

	@Test
	public void aFileSentOverXmppIsSavedAndShownInTheChat() throws Exception {
		twoUsers();
		XMPPTCPConnection bob = peer(friend);
		CacheManager.getInstance(context).reconnect();
		waitFor(() -> CacheManager.getInstance(context).isConnected());
		byte[] picture = jpeg(320, 240);
		String name = "beach" + System.nanoTime() + ".jpg";
		File sent = file(new File(System.getProperty("java.io.tmpdir"), name), picture);

		OutgoingFileTransfer transfer = new FileTransferManager(bob)
				.createOutgoingFileTransfer("+" + me + "@localhost/hafa");
		transfer.sendFile(sent, "a picture");
		File saved = new File(StorageUtil.getMediaDir(), name);
		// A completed transfer is recorded as one row in the friend's thread, and the file is
		// saved under its sent name in the media directory.
		waitFor(() -> messages(friend).getCount() == 1);
		assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));

		ChatScreen chat = openChat(friend).get();
		ListView list = (ListView) chat.findViewById(R.id.id_chat_lv_ChatContainer);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.id_iv_UserPreview).getVisibility());
		// the picture is here: no download is waited for
		assertEquals(View.GONE, row.findViewById(R.id.id_pb_user).getVisibility());
		list.performItemClick(row, 0, 0);
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals("file://" + saved.getAbsolutePath(), view.getStringExtra("path"));
		assertEquals("image", view.getStringExtra("type"));
	}

	@Test
	public void aFileOfferWhoseDataNeverComesIsNotKept() throws Exception {
		twoUsers();
		XMPPTCPConnection bob = peer(friend);
		// The default is kept so that the 2 s wait applies only to the connection the app makes
		// inside the try. Anything connecting later gets the old value back.
		int replyTimeout = SmackConfiguration.getDefaultPacketReplyTimeout();
		// the app's connection waits 2 s, not 5, for the data to start
		SmackConfiguration.setDefaultPacketReplyTimeout(2000);
		try {
			CacheManager.getInstance(context).reconnect();
			waitFor(() -> CacheManager.getInstance(context).isConnected());
		} finally {
			SmackConfiguration.setDefaultPacketReplyTimeout(replyTimeout);
		}

		// the app accepts the offer, and then bob never opens the stream
		FileTransferNegotiator.getInstanceFor(bob).negotiateOutgoingTransfer("+" + me + "@localhost/hafa",
				"never" + System.nanoTime(), "never.jpg", 1000, "a picture", 5000);
		// Once the IncomingFileReceiver thread has ended, the app has given up on the stream, and
		// no message row may remain.
		waitFor(() -> !running("IncomingFileReceiver"));
		assertEquals(0, messages(friend).getCount());
	}
}
