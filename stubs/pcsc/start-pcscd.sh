#!/bin/bash
# Stand-in: replaces the PC/SC card reader: starts Debian's pcscd, whose vpcd driver (vsmartcard-vpcd)
# offers the virtual readers "Virtual PCD 00 00" and "Virtual PCD 00 01"; VpcdCardLauncher puts a
# simulated card into them over 127.0.0.1 (ports 35963 and 35964). Does nothing when pcscd runs.
set -euo pipefail

if pidof pcscd >/dev/null; then
  echo "pcscd runs"
  exit 0
fi
if [ ! -f /etc/reader.conf.d/vpcd ]; then
  echo "vpcd is not installed (Debian package vsmartcard-vpcd)" >&2
  exit 1
fi
# systemd's socket would start pcscd with --auto-exit, which quits while only the card is connected
if command -v systemctl >/dev/null && systemctl is-active --quiet pcscd.socket 2>/dev/null; then
  systemctl stop pcscd.socket
fi
pcscd
for _ in $(seq 50); do
  if [ -S /run/pcscd/pcscd.comm ] && pidof pcscd >/dev/null; then
    echo "pcscd started"
    exit 0
  fi
  sleep 0.2
done
echo "pcscd did not start" >&2
exit 1
