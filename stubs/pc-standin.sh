#!/usr/bin/env bash
# Runs the PC stand-in (pc_standin.py) as another host, since the app binds port 5394 itself:
# in the network namespace cursorr-pc, joined to this machine by a veth pair, this side
# cursorr-host 10.213.77.1/24, the stand-in's side 10.213.77.2/24. Makes the link when missing
# (needs root); "--link-only" stops there. Other arguments go to the stand-in.
set -euo pipefail
ns=cursorr-pc
if ! ip link show cursorr-host >/dev/null 2>&1; then
    ip netns add "$ns" 2>/dev/null || true
    ip link add cursorr-host type veth peer name cursorr-pc
    ip link set cursorr-pc netns "$ns"
    ip addr add 10.213.77.1/24 dev cursorr-host
    ip link set cursorr-host up
    ip netns exec "$ns" ip addr add 10.213.77.2/24 dev cursorr-pc
    ip netns exec "$ns" ip link set cursorr-pc up
    ip netns exec "$ns" ip link set lo up
fi
[ "${1:-}" = "--link-only" ] && exit 0
exec ip netns exec "$ns" python3 -u "$(dirname "$0")/pc_standin.py" "$@"
