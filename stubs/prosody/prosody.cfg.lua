-- Stand-in chat server: Debian's prosody on loopback for the app's XMPP jobs (stubs/prosody/start.sh runs it).
local dir = os.getenv("PROSODY_DATA") or "/tmp/prosody-data"
data_path = dir
certificates = dir
run_as_root = true
log = { info = dir .. "/prosody.log" }
plugin_paths = {}
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "vcard", "ping", "lastactivity", "offline", "register" }
modules_disabled = { "s2s", "tls" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
VirtualHost "chat.example"
