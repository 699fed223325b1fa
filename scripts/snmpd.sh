#!/bin/bash
# Starts / stops Debian's snmpd (apt-get install snmpd snmp) with scripts/snmpd.conf on
# udp 127.0.0.1:16161 as a peer of the SNMP device / forward (plug-in 005):
#   read community xccread, write community xccwrite (sysContact.0 / sysLocation.0),
#   v3 user xccuser (authPriv, SHA "xccauthpass", AES "xccprivpass"), all on the system group.
#
# usage: scripts/snmpd.sh [start|stop|status]   (default start; start does nothing when it runs)
#   env XCC_SNMPD_DIR  state folder: pid file, log, persistent data (default /tmp/xcc-snmpd)
set -eu

ROOT="$(cd "$(dirname "$0")/.." && pwd)"
DIR="${XCC_SNMPD_DIR:-/tmp/xcc-snmpd}"
PID="$DIR/snmpd.pid"
# no MIB files are needed (numeric OIDs); Debian's snmpd would otherwise log each missing one
export MIBDIRS=/nonexistent MIBS=

running() {
	[ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null
}

case "${1:-start}" in
start)
	if running; then
		echo "snmpd runs (pid $(cat "$PID"))"
		exit 0
	fi
	if [ ! -x /usr/sbin/snmpd ]; then
		echo "snmpd is not installed: apt-get install -y snmpd snmp" >&2
		exit 1
	fi
	# a fresh persistent folder: createUser is applied once to it
	rm -rf "$DIR"
	mkdir -p "$DIR/persist"
	SNMP_PERSISTENT_DIR="$DIR/persist" /usr/sbin/snmpd -C -c "$ROOT/scripts/snmpd.conf" -Lf "$DIR/snmpd.log" -p "$PID"
	for i in $(seq 1 50); do
		if running && snmpget -v2c -c xccread -r 0 -t 1 127.0.0.1:16161 1.3.6.1.2.1.1.5.0 >/dev/null 2>&1; then
			echo "snmpd started on udp 127.0.0.1:16161 (pid $(cat "$PID"))"
			exit 0
		fi
		sleep 0.2
	done
	echo "snmpd did not start, see $DIR/snmpd.log" >&2
	exit 1
	;;
stop)
	if running; then
		kill "$(cat "$PID")"
	fi
	;;
status)
	running && echo "snmpd runs (pid $(cat "$PID"))" || { echo "snmpd is not running"; exit 1; }
	;;
*)
	echo "usage: $0 [start|stop|status]" >&2
	exit 2
	;;
esac
