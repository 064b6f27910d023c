#!/bin/sh
# Runs the Maven tests inside a private network namespace made for this run: loopback plus a veth
# pair whose both ends stay inside it, 10.77.0.2/24 on one end (where the TV stand-ins listen,
# with the multicast route SSDP needs). Nothing sent there can leave the machine. Dependencies are
# resolved outside first, the tests run offline inside, and the namespace is deleted afterwards,
# also when the tests fail or the run is interrupted. Needs root and iproute2.
# Usage, from anywhere: sh .ci/netns-test.sh [maven arguments...]
#   e.g. sh .ci/netns-test.sh -B    or    sh .ci/netns-test.sh -Dtest=RemoteTest
# Exits with Maven's status.
set -e
cd "$(dirname "$0")/.."
# The whole build without running a test, so every plugin and dependency is fetched here.
mvn -q -B "$@" test -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false
# Surefire picks its JUnit 4 provider only when it runs tests.
surefire=$(sed -n '/<artifactId>maven-surefire-plugin</{n;s:.*<version>\(.*\)</version>.*:\1:p;}' pom.xml)
mvn -q -B dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:"$surefire"

ns=daldevia-test-$$
trap 'ip netns delete "$ns" 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM
ip netns add "$ns"
ip netns exec "$ns" sh -ec 'ip link set lo up
  ip link add v0 type veth peer name v1
  ip addr add 10.77.0.2/24 dev v0
  ip link set v0 up
  ip link set v1 up
  ip route add 224.0.0.0/4 dev v0'
ip netns exec "$ns" mvn -o "$@" test
