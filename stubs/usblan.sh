#!/usr/bin/env bash
# Stand-in for the USB LAN link and the host PC: a veth pair whose device end usb0
# (169.254.77.1/24) stays in this namespace and whose host end (169.254.77.2/24) sits in the
# network namespace hdahost. "up" also links the device tools that the app runs by path to this
# machine's own. Run the host PC's requests as: ip netns exec hdahost curl ...
set -e
down() {
    ip link del usb0 2>/dev/null || true
    ip netns del hdahost 2>/dev/null || true
}
case "$1" in
up)
    if ! ip netns exec hdahost ip link show hdahost0 >/dev/null 2>&1; then
        down
        ip netns add hdahost
        ip link add usb0 type veth peer name hdahost0
        ip link set hdahost0 netns hdahost
        ip addr add 169.254.77.1/24 dev usb0
        ip link set usb0 up
        ip netns exec hdahost ip addr add 169.254.77.2/24 dev hdahost0
        ip netns exec hdahost ip link set hdahost0 up
        ip netns exec hdahost ip link set lo up
    fi
    mkdir -p /system/bin
    for tool in cat df chmod; do
        ln -sf "$(command -v "$tool")" "/system/bin/$tool"
    done
    ;;
down)
    down
    ;;
*)
    echo "usage: $0 up|down" >&2
    exit 2
    ;;
esac
