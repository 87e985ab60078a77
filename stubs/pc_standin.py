#!/usr/bin/env python3
"""Stand-in for the PC program that the app drives (the real one moves the PC's pointer and
can't be had here). Written from the app's own code: it answers the discovery broadcast on
port 1236, answers permission requests on port 5394, sends "Alive" to a connected phone and
prints every message it receives, decoded, one line each. Lines typed on its standard input:
"stop" sends "Stop" to the connected phone, "quit" ends it.
Run it through pc-standin.sh, which puts it on a host of its own."""
import argparse
import json
import select
import socket
import sys
import time

DISCOVERY_PORT = 1236
CLIENT_PORT = 5394
ALIVE_INTERVAL = 5.0


def describe(message):
    kind = message.get("type")
    if kind == "Mouse_2D":
        return "move %d %d sensitivity %.2f" % (message["x"], message["y"], message["sensitivity"])
    if kind == "Scroll":
        return "scroll %d %d sensitivity %.2f" % (message["x"], message["y"], message["sensitivity"])
    if kind == "Mouse_3D":
        q = message["quaternion"]
        return "3d w=%.4f x=%.4f y=%.4f z=%.4f init=%s sensitivity %.2f" % (
            q["w"], q["x"], q["y"], q["z"], str(message["init"]).lower(), message["sensitivity"])
    if kind == "Mouse_Button":
        return "button " + message["data"]
    if kind == "Hardware_Button":
        return "hardware " + message["data"]
    if kind == "Stop":
        return "stop"
    return "unknown " + json.dumps(message)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--name", default="Test PC", help="the name the PC answers with")
    parser.add_argument("--version", type=int, default=3, help="the PC program's version")
    parser.add_argument("--deny", action="store_true", help="deny permission requests")
    args = parser.parse_args()

    discovery = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    discovery.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    discovery.bind(("", DISCOVERY_PORT))
    client = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    client.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    client.bind(("", CLIENT_PORT))
    reply = json.dumps({"serverInfo": args.name, "serverHasVersion": True, "serverVersion": args.version})
    print("ready %s version %d" % (args.name, args.version), flush=True)

    phone = None
    last_alive = 0.0
    while True:
        readable, _, _ = select.select([discovery, client, sys.stdin], [], [], 1.0)
        if discovery in readable:
            data, sender = discovery.recvfrom(1024)
            if data.decode(errors="replace") == "Cursorr:BroadcastRequest":
                discovery.sendto(reply.encode(), sender)
                print("discovery request from %s" % sender[0], flush=True)
        if client in readable:
            data, sender = client.recvfrom(4096)
            try:
                message = json.loads(data.decode())
            except ValueError:
                print("unreadable " + data.decode(errors="replace"), flush=True)
                continue
            if message.get("type") == "Permission":
                device = json.loads(message["data"]).get("deviceName")
                answer = "Denied" if args.deny else "Allowed"
                print("permission request from %s (%s): %s" % (device, sender[0], answer), flush=True)
                client.sendto(answer.encode(), sender)
                phone = None if args.deny else sender
                last_alive = 0.0
                continue
            print(describe(message), flush=True)
            if message.get("type") == "Stop":
                phone = None
        if sys.stdin in readable:
            command = sys.stdin.readline()
            if command == "" or command.strip() == "quit":
                return
            if command.strip() == "stop" and phone:
                client.sendto(b"Stop", phone)
                print("sent stop", flush=True)
                phone = None
        if phone and time.monotonic() - last_alive >= ALIVE_INTERVAL:
            client.sendto(b"Alive", phone)
            last_alive = time.monotonic()


if __name__ == "__main__":
    main()
