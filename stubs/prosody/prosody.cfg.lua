-- Stand-in: the config of Debian's prosody, the XMPP (chat) server the app's xmpp.CacheManager logs in to
-- in tests and in the start example. Run it from the repository root, so the relative paths below land
-- under target/:  prosody --config stubs/prosody/prosody.cfg.lua &   (stop it by killing that pid)
-- The app's side: network.AppConfig xmppHost = "127.0.0.1", xmppPort = 5222, xmppServiceName = "localhost".

-- .ci/run starts it as root; mod_posix (which refuses root and handles daemonize/pidfile) is not loaded
run_as_root = true
daemonize = false

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
proxy65_ports = { 5000 }

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"register";
	"vcard_legacy";
	"blocklist";
	"ping";
	"proxy65";
}

-- in-band registration: the API replacement creates "+<number>"/pin when it verifies the SMS pin
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

-- relative to the working directory prosody is started in (the repository root); it must exist
data_path = "target/prosody"
log = {
	info = "target/prosody.log";
}

VirtualHost "localhost"
	proxy65_address = "127.0.0.1"
