/*
 * Adds a contact to the XMPP roster on a background thread. It turns a bare user name into a full
 * address and skips the add when the roster already holds the name.
 */
package com.selmetia.xmpp;

import com.selmetia.util.Logger;

import org.jivesoftware.smack.Roster;

class AddRosterEntryThread extends Thread {
	final CacheManager owner;
	private final String rosterName;


	AddRosterEntryThread(CacheManager owner, String rostername) {
		this.owner = owner;
		this.rosterName = rostername;
	}

	@Override
	public void run() {
		try {
			if (owner.connection != null) {
				Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
				String jid = rosterName;
				if (!rosterName.contains(owner.serviceName))
					jid = rosterName + "@" + owner.serviceName;
				String name = rosterName;
				if (rosterName.contains("@"))
					name = rosterName.substring(0, rosterName.indexOf("@"));

				Roster roster = owner.connection.getRoster();

				if (!roster.contains(name)) {

					roster.createEntry(jid, name, null);
					Logger.logChat("Adding " + jid + " in roster");
				} else {

					Logger.logChat(rosterName + "Already present");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
