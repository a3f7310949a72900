-- The config of Debian's prosody, the XMPP (chat) server that the app's xmpp.CacheManager
-- logs in to in the tests and the start example. Start it from the repository root, where the
-- relative paths below resolve, after creating its data directory:
--   mkdir -p target/prosody && prosody --config stubs/prosody/prosody.cfg.lua &
-- and stop it with: kill $(cat target/prosody/prosody.pid)   (or kill the pid of that background job)
-- The app's side: network.AppConfig xmppHost = "127.0.0.1", xmppPort = 5222, xmppServiceName = "localhost".

-- .ci/run starts it as root, in the foreground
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

-- relative to the directory prosody is started in; prosody does not create it
data_path = "target/prosody"
-- relative to the same directory
log = {
	info = "target/prosody/prosody.log";
}
-- relative to data_path
pidfile = "prosody.pid"

VirtualHost "localhost"
	proxy65_address = "127.0.0.1"
