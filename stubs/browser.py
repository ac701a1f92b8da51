#!/usr/bin/env python3
"""Stand-in for the browser that starts a native messaging host.

Usage: python3 stubs/browser.py HOST-COMMAND [ARGS...] < messages
Starts the host, sends each line of standard input to it as one message
(4-byte little-endian length, then the UTF-8 bytes), prints each reply on a
line as it arrives, then closes the host's stdin and waits for it to exit."""
import struct
import subprocess
import sys
import threading


def print_replies(out):
    while True:
        length = out.read(4)
        if len(length) < 4:
            return
        print(out.read(struct.unpack("<I", length)[0]).decode("utf-8"), flush=True)


host = subprocess.Popen(sys.argv[1:], stdin=subprocess.PIPE, stdout=subprocess.PIPE)
reader = threading.Thread(target=print_replies, args=(host.stdout,))
reader.start()
for line in sys.stdin:
    data = line.strip().encode("utf-8")
    if data:
        host.stdin.write(struct.pack("<I", len(data)) + data)
        host.stdin.flush()
host.stdin.close()
reader.join()
sys.exit(host.wait())
