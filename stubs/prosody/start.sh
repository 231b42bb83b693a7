#!/bin/sh
# Starts the stand-in chat server (Debian's prosody) on 127.0.0.1:5222 for the host chat.example.
# Idempotent: exits at once when the port already accepts. Data and log live in $PROSODY_DATA.
PORT_OPEN='exec 3<>/dev/tcp/127.0.0.1/5222' 
if bash -c "$PORT_OPEN" 2>/dev/null; then exit 0; fi
export PROSODY_DATA="${PROSODY_DATA:-/tmp/prosody-data}"
mkdir -p "$PROSODY_DATA"
CFG="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
nohup prosody -F --config "$CFG" > "$PROSODY_DATA/stdout.log" 2>&1 &
i=0
while [ $i -lt 100 ]; do
    if bash -c "$PORT_OPEN" 2>/dev/null; then exit 0; fi
    i=$((i + 1)); sleep 0.1
done
echo "prosody did not start, see $PROSODY_DATA" >&2
exit 1
