/*
 * Parses nothing: every IQ handed to it yields null, and the parser is left untouched.
 */
package com.selmetia.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Intentionally ignore the packet
 * 
 */
class NullIqProvider implements IQProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) {
		return null;
	}
}
