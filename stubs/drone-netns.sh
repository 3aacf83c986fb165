#!/usr/bin/env bash
# Runs the drone stand-in (stubs/drone/Drone.java, built into target/classes) as a test host in a
# network namespace of its own, since both ends of the flight link bind UDP 5013. A veth pair
# joins it to this machine. Needs root and iproute2. Prints the address to give the app
# (-Dhn.device.ip=...), then runs the stand-in for the given seconds and removes the namespace.
# Usage: bash stubs/drone-netns.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
NS=drone HOST_IP=10.77.0.1 DRONE_IP=10.77.0.2
ip netns del $NS 2>/dev/null || true
ip link del veth-app 2>/dev/null || true
ip netns add $NS
trap 'ip netns del $NS 2>/dev/null || true; ip link del veth-app 2>/dev/null || true' EXIT
ip link add veth-app type veth peer name veth-drone
ip link set veth-drone netns $NS
ip addr add $HOST_IP/24 dev veth-app
ip link set veth-app up
ip netns exec $NS ip addr add $DRONE_IP/24 dev veth-drone
ip netns exec $NS ip link set veth-drone up
ip netns exec $NS ip link set lo up
echo "drone address: $DRONE_IP"
ip netns exec $NS java -Djava.awt.headless=true -cp target/classes drone.Drone "${1:-120}"
