/*
 * Builds a raw XMPP IQ "set" stanza in the urn:xmpp:blocking namespace, which applies elementName
 * to one jid for the owner's account.
 */
package com.selmetia.xmpp;

import org.jivesoftware.smack.packet.Packet;

class BlockingIqPacket extends Packet {
	final CacheManager owner;
	private final String packetId;
	private final String elementName;
	private final String jid;


	BlockingIqPacket(CacheManager owner, String packetId, String elementName, String jid) {
		this.owner = owner;
		this.packetId = packetId;
		this.elementName = elementName;
		this.jid = jid;
	}

	@Override
	public CharSequence toXML() {
		return buildBlockXml();
	}


	public String buildBlockXml() {
		// The sender is "+" plus the owner's user name and service, and every value is inserted
		// into the XML as given.
		return "<iq from=\"" + "+" + this.owner.userName + "@" + this.owner.serviceName + "\" type=\"set\" id=\"" + this.packetId + "\"" + "><" + elementName + " xmlns=\"urn:xmpp:blocking\"><item jid=\"" + jid
				+ "\"/></" + elementName + "></iq>";
	}

}
