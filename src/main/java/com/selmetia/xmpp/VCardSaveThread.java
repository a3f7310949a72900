/*
 * Uploads the user's avatar to the server as a vCard on a background thread, compressing the image
 * file first. An empty path or a missing connection does nothing.
 */
package com.selmetia.xmpp;

import com.selmetia.HowfarApplication;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.ImageType;
import com.selmetia.util.Logger;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

class VCardSaveThread extends Thread {
	final CacheManager owner;
	private final String avatarPath;


	VCardSaveThread(CacheManager owner, String avatarPath) {
		this.owner = owner;
		this.avatarPath = avatarPath;
	}

	@Override
	public void run() {
		try {
			if (avatarPath.length() > 0) {
				if (owner.connection != null) {
					Logger.logChat("image to save on vcard:" + avatarPath);
					VCard vcard = new VCard();

					vcard.setAvatar(BitmapUtils.compressBitmap(HowfarApplication.appContext, avatarPath, ImageType.TYPE_AVATAR, 100));

					vcard.save(owner.connection);
					Logger.logChat("User image saved on vcard");
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
			Logger.logChat("User image couldn't save on vcard");
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Logger.logChat("User image couldn't save on vcard");
		}
	}
}
